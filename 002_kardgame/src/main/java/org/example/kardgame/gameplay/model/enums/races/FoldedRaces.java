/*
 * Maps retired race names onto current CreatureRace constants. It does this in two places: when a
 * race name is parsed, and when a card key that starts with "CARD_<race>_" is read, optionally
 * behind a "BACKUP:" prefix. Names that are not folded fall through unchanged to
 * CreatureRace.valueOf or are returned as given.
 */
package org.example.kardgame.gameplay.model.enums.races;

import java.util.Locale;
import java.util.Map;

public final class FoldedRaces {

    private FoldedRaces() {
    }

    /**
     * Map.of gives an immutable map with no fixed iteration order. The order does not matter for
     * rewriteCardKey, because no "CARD_<key>_" prefix here is a prefix of another.
     */
    public static final Map<String, CreatureRace> INTO = Map.of(
            "YESOD", CreatureRace.HUMAN,
            "NETZACH", CreatureRace.UNDEAD,
            "FIEND", CreatureRace.DEMON
    );

    /**
     * A folded name matches in any case, so "fiend" returns DEMON. Any other name goes to
     * CreatureRace.valueOf, which needs the exact constant name: "Human" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static CreatureRace valueOf(String name) {
        CreatureRace folded = name == null ? null : INTO.get(name.toUpperCase(Locale.ROOT));
        return folded != null ? folded : CreatureRace.valueOf(name);
    }

    /**
     * Each "BACKUP:" prefix is kept and the rest is rewritten recursively, so
     * "BACKUP:CARD_YESOD_7" becomes "BACKUP:CARD_HUMAN_7". A key that matches no folded prefix,
     * such as "CARD_ELF_7", comes back unchanged.
     */
    public static String rewriteCardKey(String key) {
        if (key == null) return null;
        String backup = "BACKUP:";
        if (key.startsWith(backup)) return backup + rewriteCardKey(key.substring(backup.length()));
        for (Map.Entry<String, CreatureRace> entry : INTO.entrySet()) {
            String old = "CARD_" + entry.getKey() + "_";
            if (key.startsWith(old)) {
                return "CARD_" + entry.getValue().name() + "_" + key.substring(old.length());
            }
        }
        return key;
    }
}
