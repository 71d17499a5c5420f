/*
 * Registers ascension kits for eleven cards into a caller-supplied map keyed by card name. Each
 * kit is built from six grants in the fixed order EPIC 2, EPIC 3, LEGENDARY 2, LEGENDARY 3,
 * GODLIKE 2, GODLIKE 3, and Kit.ladder later slots them into a nine-step profile. In every kit
 * here the second and fourth grants are clause unlocks and the other four are numeric tweaks, all
 * tied to one ability name per card.
 */
package org.example.kardgame.gameplay.model.ascension;

import static org.example.kardgame.gameplay.model.ascension.Kit.clause;
import static org.example.kardgame.gameplay.model.ascension.Kit.num;

import java.util.Map;

final class EgyptianKits {

    private EgyptianKits() {
    }

    /**
     * Map.put replaces any kit already stored under the same name, so a name already present in
     * the map is overwritten by these entries.
     */
    static void addTo(Map<String, Kit> k) {
        // The ability name sits in a local so every grant of the kit carries the identical string;
        // a mistyped literal would file that tweak under a different ability.
        final String WEIGH = "Weighing of the Heart";
        // Anubis: the "heal" key appears at EPIC 2, LEGENDARY 2 and GODLIKE 3 with amounts 1, 1
        // and 2, while "mark" at GODLIKE 2 is a separate key.
        k.put("Anubis", new Kit(
                num(WEIGH, "heal", 1, "+1 healed per kill"),
                clause(WEIGH, "The Scales",
                        "each kill Marks the enemy nearest him: enemy ranged attacks in its row must hit it"),
                num(WEIGH, "heal", 1, "+1 healed per kill"),
                clause(WEIGH, "Guide of the Dead", "each kill heals adjacent allies 2"),
                num(WEIGH, "mark", 1, "+1 Mark turn"),
                num(WEIGH, "heal", 2, "+2 healed per kill")));

        final String CAT = "Cat's Pride";
        // Bastet: "shield" 1 sits at EPIC 2, LEGENDARY 2 and GODLIKE 3; the GODLIKE 2 "dodge" 5 is
        // a percentage only in its label and is stored as a plain AbilityStat, not a Passive
        // grant.
        k.put("Bastet", new Kit(
                num(CAT, "shield", 1, "every ally she heals gains a 1-point shield"),
                clause(CAT, "Nine Lives of the Cat",
                        "on placement, every ally gains +10% Dodge"),
                num(CAT, "shield", 1, "+1 shield"),
                clause(CAT, "Slayer of Apep",
                        "on placement, the strongest enemy is Poisoned 2"),
                num(CAT, "dodge", 5, "+5% Nine Lives Dodge"),
                num(CAT, "shield", 1, "+1 shield")));

        final String MUSIC = "Music of Joy";
        // Hathor: "sycamore" at GODLIKE 2 is its own key, apart from the three "heal" entries at
        // EPIC 2, LEGENDARY 2 and GODLIKE 3.
        k.put("Hathor", new Kit(
                num(MUSIC, "heal", 1, "+1 player healing"),
                clause(MUSIC, "Lady of the Sycamore", "adjacent allies also heal 1 each turn"),
                num(MUSIC, "heal", 1, "+1 player healing"),
                clause(MUSIC, "Mirror of Hathor", "adjacent allies gain 10% Reflect"),
                num(MUSIC, "sycamore", 1, "+1 Sycamore healing"),
                num(MUSIC, "heal", 1, "+1 player healing")));

        final String EYE = "Eye of Horus";
        // Horus: "bonus" 1 appears three times, and "hit" 5 at GODLIKE 2 is kept under a separate
        // key.
        k.put("Horus", new Kit(
                num(EYE, "bonus", 1, "+1 row damage"),
                clause(EYE, "Eye of Providence", "allies in his row gain 10% Hit"),
                num(EYE, "bonus", 1, "+1 row damage"),
                clause(EYE, "Avenger of Osiris", "allies in his row gain 10% Pierce"),
                num(EYE, "hit", 5, "+5% Providence Hit"),
                num(EYE, "bonus", 1, "+1 row damage")));

        final String WINGS = "Wings of Magic";
        // Isis: every "shield" step is worth 2, at EPIC 2, LEGENDARY 2 and GODLIKE 3.
        k.put("Isis", new Kit(
                num(WINGS, "shield", 2, "the ally she heals gains a 2-point shield"),
                clause(WINGS, "Words of Power", "the ally she heals is cured of Poison, Bleeding and Burning"),
                num(WINGS, "shield", 2, "+2 shield"),
                clause(WINGS, "Wings of Isis", "adjacent allies gain 10% Dodge"),
                num(WINGS, "dodge", 5, "+5% Wings Dodge"),
                num(WINGS, "shield", 2, "+2 shield")));

        final String NILE = "Eternal Return";
        // Osiris: the NILE local holds "Eternal Return"; "extra" carries 2, 2 and 3 at EPIC 2,
        // LEGENDARY 2 and GODLIKE 3.
        k.put("Osiris", new Kit(
                num(NILE, "extra", 2, "+2 player healing"),
                clause(NILE, "The Green Nile", "when he dies, allies in his row heal 3"),
                num(NILE, "extra", 2, "+2 player healing"),
                clause(NILE, "Lord of the Afterlife",
                        "when he dies, adjacent allies cannot die for 2 turns"),
                num(NILE, "nile", 2, "+2 Nile healing"),
                num(NILE, "extra", 3, "+3 player healing")));

        final String FORGE = "Hand of the Creator";
        // Ptah: the LEGENDARY 3 unlock describes as "Unlocks Hand of the Creator — Memphite Forge:
        // allies in his row also gain a 2-point shield".
        k.put("Ptah", new Kit(
                num(FORGE, "heal", 1, "+1 row healing"),
                clause(FORGE, "Creator's Word", "allies in his row also gain +1 armour for 3 turns"),
                num(FORGE, "heal", 1, "+1 row healing"),
                clause(FORGE, "Memphite Forge", "allies in his row also gain a 2-point shield"),
                num(FORGE, "armour", 1, "+1 Creator's Word armour"),
                num(FORGE, "heal", 1, "+1 row healing")));

        final String RA = "Solar Radiance";
        // Ra: "damage" appears only at EPIC 2, while "burn" 1 fills LEGENDARY 2, GODLIKE 2 and
        // GODLIKE 3.
        k.put("Ra", new Kit(
                num(RA, "damage", 1, "+1 radiance damage"),
                clause(RA, "Sunstroke", "scorched enemies Burn 1"),
                num(RA, "burn", 1, "+1 Sunstroke Burning"),
                clause(RA, "Ra-Horakhty", "he heals 1 for each enemy scorched (up to 3)"),
                num(RA, "burn", 1, "+1 Sunstroke Burning"),
                num(RA, "burn", 1, "+1 Sunstroke Burning")));

        final String SEKHMET = "Lioness Rage";
        // Sekhmet: "start" sits at EPIC 2, "perHit" at LEGENDARY 2 and GODLIKE 3, and "poison" at
        // GODLIKE 2.
        k.put("Sekhmet", new Kit(
                num(SEKHMET, "start", 1, "+1 damage before any hit"),
                clause(SEKHMET, "Plague of the Lioness", "whoever wounds her is Poisoned 1"),
                num(SEKHMET, "perHit", 1, "+1 damage per hit survived"),
                clause(SEKHMET, "Cure of Sekhmet", "each hit she survives heals her 1"),
                num(SEKHMET, "poison", 1, "+1 Plague Poison"),
                num(SEKHMET, "perHit", 1, "+1 damage per hit survived")));

        final String STORM = "Storm of Chaos";
        // Set: the GODLIKE 2 "blind" amount is 10, unlike the other keys here, which step by 1.
        k.put("Set", new Kit(
                num(STORM, "storm", 1, "+1 storm damage"),
                clause(STORM, "Sandstorm", "the storm's victim is Blinded (30% miss)"),
                num(STORM, "storm", 1, "+1 storm damage"),
                clause(STORM, "Lord of the Red Land", "the storm strikes the two weakest enemies"),
                num(STORM, "blind", 10, "+10% Sandstorm miss"),
                num(STORM, "storm", 1, "+1 storm damage")));

        final String THOTH = "Sacred Scrolls";
        // Thoth: "haste" 1 appears three times; "reckon" 5 at GODLIKE 2 is its own key.
        k.put("Thoth", new Kit(
                num(THOTH, "haste", 1, "each card he draws comes 1 turn closer"),
                clause(THOTH, "Lunar Reckoning",
                        "each turn, the enemy nearest him loses 10% Hit and Dodge"),
                num(THOTH, "haste", 1, "+1 turn closer"),
                clause(THOTH, "Words of Thoth",
                        "the first card he draws each turn is ready at once"),
                num(THOTH, "reckon", 5, "+5% Reckoning"),
                num(THOTH, "haste", 1, "+1 turn closer")));
    }
}
