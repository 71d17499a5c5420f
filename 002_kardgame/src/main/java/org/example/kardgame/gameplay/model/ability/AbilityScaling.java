package org.example.kardgame.gameplay.model.ability;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * Per-ability scaling on a creature's card rank: every rank tier above a floor
 * adds one to an ability's base magnitude. Scaling only ever adds, so a card is
 * never weaker than its base print.
 */
public final class AbilityScaling {

    /** Default floor: ranks at or below this keep the printed ability. */
    public static final CardRank ELITE_FLOOR = CardRank.EPIC;

    private AbilityScaling() {
    }

    /**
     * How many tier steps a creature earns above {@code floor}: zero at or
     * below the floor. A null creature, rank or floor earns none.
     */
    public static int stepsAbove(CreatureCard self, CardRank floor) {
        // Any null input earns no steps rather than failing.
        if (self == null || self.getRank() == null || floor == null) {
            return 0;
        }
        // Clamped at zero. For example, tier 5 against a floor of tier 3 gives 2 steps, while tier
        // 2 gives 0.
        return Math.max(0, self.getRank().getTier() - floor.getTier());
    }

    /** Steps measured against the default {@link #ELITE_FLOOR} (Epic). */
    public static int eliteSteps(CreatureCard self) {
        return stepsAbove(self, ELITE_FLOOR);
    }

    /** Base magnitude plus one for every step above {@code floor}. */
    public static int valueFrom(int baseValue, CreatureCard self, CardRank floor) {
        return baseValue + stepsAbove(self, floor);
    }

    /** Base magnitude plus one for every step above the default floor (Epic). */
    public static int eliteValue(int baseValue, CreatureCard self) {
        // Same result as valueFrom(baseValue, self, ELITE_FLOOR).
        return baseValue + eliteSteps(self);
    }

    /**
     * The effective value for one named stat of one ability: the base magnitude
     * plus the flat bonuses from the creature's ascension and gear for that
     * ability and stat key. A null creature yields the base unchanged.
     */
    public static int value(int baseValue, CreatureCard self, String ability, String key) {
        if (self == null) {
            return baseValue;
        }
        // Ignores rank entirely. Only the ascension and gear bonuses for this exact ability and
        // key are added, each flat.
        return baseValue + self.getAscensionBonus().abilityStat(ability, key)
                + self.getGearBonus().abilityStat(ability, key);
    }

    /** Whether the creature's ascension unlocked {@code clause} on the named ability. */
    public static boolean unlocked(CreatureCard self, String ability, String clause) {
        // A null creature has nothing unlocked.
        return self != null && self.getAscensionBonus().unlocked(ability, clause);
    }
}
