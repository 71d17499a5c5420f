/*
 * Defines the closed set of four ascension reward kinds. Each kind is a record that renders itself
 * as one line of text through describe, and Jackson can read each one back without a type field.
 */
package org.example.kardgame.gameplay.model.ascension;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * With DEDUCTION, Jackson picks the subtype from the property names present, so the records'
 * component-name sets must stay distinct from one another.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
        @JsonSubTypes.Type(Grant.Base.class),
        @JsonSubTypes.Type(Grant.Passive.class),
        @JsonSubTypes.Type(Grant.AbilityStat.class),
        @JsonSubTypes.Type(Grant.Unlock.class)
})
public sealed interface Grant permits Grant.Base, Grant.Passive, Grant.AbilityStat, Grant.Unlock {

    String describe();

    record Base(BaseStat stat, int amount) implements Grant {
        @Override
        public String describe() {
            // Cooldown shows a minus sign (U+2212), so Base(COOLDOWN, 1) gives "−1 " plus the
            // short name; every other stat gets "+".
            String sign = stat == BaseStat.COOLDOWN ? "\u2212" : "+";
            return sign + amount + " " + stat.shortName();
        }
    }

    record Passive(PassiveStat stat, int pct) implements Grant {
        @Override
        public String describe() {
            return "+" + pct + "% " + stat.displayName();
        }
    }

    /** A numeric tweak to one of an ability's stats. */
    record AbilityStat(String ability, String key, int amount, String label) implements Grant {
        @Override
        public String describe() {
            return ability + ": " + label;
        }
    }

    /** Unlocks an extra clause of an ability. */
    record Unlock(String ability, String clause, String text) implements Grant {
        @Override
        public String describe() {
            // A null clause drops the dash, giving "Unlocks <ability>: <text>".
            String tag = clause == null ? ability : ability + " \u2014 " + clause;
            return "Unlocks " + tag + ": " + text;
        }
    }
}
