/*
 * Looks up a fixed per-name value in one of two tiers (10 or 5) so combat code can read a
 * creature's printed base figure by its card name; unknown names and null give zero.
 */
package org.example.kardgame.gameplay.model.combat;

import java.util.Map;

public final class BaseCrit {

    public static final int HARD_HITTER = 10;

    public static final int FIGHTER = 5;

    private BaseCrit() {}

    /**
     * The table is immutable, and Map.ofEntries throws at class load if a name is listed twice.
     * Lookups are exact and case-sensitive.
     */
    private static final Map<String, Integer> PRINTED = Map.ofEntries(
            Map.entry("Khamael", HARD_HITTER),
            Map.entry("Set", HARD_HITTER),
            Map.entry("Odin", HARD_HITTER),
            Map.entry("Anubis", HARD_HITTER),
            Map.entry("Sekhmet", HARD_HITTER),
            Map.entry("Imp Brute", HARD_HITTER),
            Map.entry("Necro Warlord", HARD_HITTER),
            Map.entry("Bastet", HARD_HITTER),
            Map.entry("Imp Ranger", HARD_HITTER),
            Map.entry("Necro Gladiator", HARD_HITTER),

            Map.entry("Michael", FIGHTER),
            Map.entry("Gabriel", FIGHTER),
            Map.entry("Metatron", FIGHTER),
            Map.entry("Honorious Angel", FIGHTER),
            Map.entry("Horus", FIGHTER),
            Map.entry("Imp Knight", FIGHTER),
            Map.entry("Advanced Imp", FIGHTER),
            Map.entry("Ember Vanguard", FIGHTER),
            Map.entry("Aureate Sun Marshal", FIGHTER),
            Map.entry("Light Warrior", FIGHTER),
            Map.entry("Storm Golem", FIGHTER),
            Map.entry("Blue Demon General", FIGHTER),
            Map.entry("Bael", FIGHTER),
            Map.entry("Archfiend Dragon Knight", FIGHTER),
            Map.entry("Ethereal Harvester", FIGHTER),
            Map.entry("Abyssal Guardian", FIGHTER),
            Map.entry("Abyssal Star Eater", FIGHTER)
    );

    /**
     * For example, of("Odin") returns 10 and of("Storm Golem") returns 5. of("odin") returns 0
     * because no key matches exactly.
     */
    public static int of(String name) {
        return name == null ? 0 : PRINTED.getOrDefault(name, 0);
    }
}
