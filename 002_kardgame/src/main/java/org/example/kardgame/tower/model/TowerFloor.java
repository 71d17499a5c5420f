package org.example.kardgame.tower.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

/**
 * The Ascension Tower in numbers: fifty floors, five factions, a boss every tenth floor and an
 * archangel at the summit.
 */
public record TowerFloor(int number) {

    /**
     * tier() picks Tier.values()[(number - 1) / 10], so COUNT must stay ten times the number of
     * tiers.
     */
    public static final int COUNT = 50;

    /** The tower's factions, in climbing order; each spans ten floors. */
    public enum Tier {
        IMP_WARRENS("Imp Warrens", "The tower's cellars, where the pit's rank and file squabble over every stair.",
                List.of(CreatureRace.IMP, CreatureRace.DEMON),
                List.of("imp/imp_knight", "imp/imp_brute", "imp/imp_ranger", "imp/advanced_imp",
                        "demon/astarte_guard_imp"),
                "demon/blue_demon_general"),
        BONE_CRYPTS("Bone Crypts", "Floors walled with the bones of climbers who stopped here, some of them still standing.",
                List.of(CreatureRace.UNDEAD),
                List.of("undead/skeleton_axeman", "undead/skeleton_knight", "undead/bloodbone_hound",
                        "undead/shadow_mercenary", "undead/blood_bone_mage", "undead/electric_bone_mage",
                        "undead/necro_sorcerer", "undead/necro_gladiator"),
                "undead/necro_warlord"),
        SANDS_OF_THE_NILE("Sands of the Nile", "Halls of sand and gold where the old gods judge whoever climbs past them.",
                List.of(CreatureRace.EGYPTIAN),
                List.of("egyptian/anubis", "egyptian/bastet", "egyptian/hathor", "egyptian/horus",
                        "egyptian/isis", "egyptian/osiris", "egyptian/ptah", "egyptian/sekhmet", "egyptian/thoth"),
                "egyptian/apep"),
        INFERNAL_COURT("Infernal Court", "The princes of Hell hold court on these floors, and none of them bows.",
                List.of(CreatureRace.DEMON),
                List.of("demon/demon_interrogator", "demon/demon_magus", "demon/stolas", "demon/gaap",
                        "demon/bael", "demon/belial", "demon/astaroth", "demon/archfiend_dragon_knight"),
                "demon/asmodeus"),
        GATES_OF_HEAVEN("Gates of Heaven", "The last floors open onto the sky, and the archangels guard the summit.",
                List.of(CreatureRace.ANGEL, CreatureRace.ENOCHIAN),
                List.of("archangels/haniel", "archangels/khamael", "archangels/raziel", "archangels/sandalphon",
                        "archangels/tzadkiel", "archangels/tzaphkiel", "archangels/uriel", "archangels/raphael",
                        "archangels/gabriel", "archangels/michael"),
                "archangels/metatron");

        private final String title;
        private final String flavour;
        private final List<CreatureRace> races;
        private final List<String> guardians;
        private final String boss;

        Tier(String title, String flavour, List<CreatureRace> races, List<String> guardians, String boss) {
            this.title = title;
            this.flavour = flavour;
            this.races = races;
            this.guardians = guardians;
            this.boss = boss;
        }

        public String title() { return title; }
        public String flavour() { return flavour; }
        public List<CreatureRace> races() { return races; }
        /**
         * With ten floors per tier, GATES_OF_HEAVEN (ordinal 4) spans floors 41 to 50.
         */
        public int firstFloor() { return ordinal() * 10 + 1; }
        public int lastFloor() { return ordinal() * 10 + 10; }

        public List<TowerFloor> floors() {
            List<TowerFloor> out = new ArrayList<>();
            // This list is unmodifiable, while all() hands back a list the caller may change.
            for (int n = firstFloor(); n <= lastFloor(); n++) out.add(new TowerFloor(n));
            return Collections.unmodifiableList(out);
        }
    }

    /**
     * Every derived value below assumes 1..COUNT, so out-of-range floors are rejected here.
     */
    public TowerFloor {
        if (number < 1 || number > COUNT) throw new IllegalArgumentException("No tower floor " + number);
    }

    public static List<TowerFloor> all() {
        List<TowerFloor> out = new ArrayList<>();
        for (int n = 1; n <= COUNT; n++) out.add(new TowerFloor(n));
        return out;
    }

    /** Which faction this floor climbs through. */
    public Tier tier() { return Tier.values()[(number - 1) / 10]; }

    /** Every tenth floor is a boss. */
    public boolean isBoss() { return number % 10 == 0; }

    /** The top floor. */
    public boolean isSummit() { return number == COUNT; }

    /**
     * The guardian on this floor. A boss floor sends the faction's boss; every other floor draws from the
     * faction's folk, climbing through the roster until it repeats.
     */
    public String guardian() {
        if (isBoss()) return tier().boss;
        List<String> g = tier().guardians;
        // Non-boss floors use indices 0..8, and the modulo wraps short rosters. For example,
        // IMP_WARRENS floor 7 gives 6 % 5 = 1, which is "imp/imp_brute".
        return g.get(((number - 1) % 10) % g.size());
    }

    /** The guardian's life: at least 100, rising with the floor. */
    public int guardianLife() {
        // The 100 floor holds through floor 39 (20 + 78 = 98). Floor 30's boss gets 95 and is
        // raised to 100, floor 40 gets 115, and floor 50 gets 135.
        return Math.max(100, 20 + number * 2 + (isBoss() ? 15 : 0));
    }

    /** The strategy bar the guardian plays to: climbing guardians think harder. */
    public BotDifficulty level() {
        // Floors 1-9 map to 0, 10-24 to 1 and 25 and up to 2. Boss floors above 10 jump straight
        // to 2, so floor 20 gets 2 but floor 10 stays at 1. BotDifficulty needs at least three
        // constants.
        int tier = (number < 10) ? 0 : (number < 25) ? 1 : 2;
        return BotDifficulty.values()[isBoss() && number > 10 ? 2 : tier];
    }

    /** How far the guardian's deck is cut, growing with the floor, at most six. */
    public int deckCut() {
        // Floor 1 gives 0, floor 10 gives 1 + 1 = 2, and floor 50 gives 6 + 1 = 7, capped at 6.
        return Math.min(6, (number - 1) / 8 + (isBoss() ? 1 : 0));
    }

    /** Skills the guardian brings: none below floor 10, at most three. */
    public int bossSkills() {
        // Floor 10 gives 0 + 1 = 1, floor 36 gives 3, and floor 40 gives 3 + 1 = 4, capped at 3.
        return number < 10 ? 0 : Math.min(3, number / 12 + (isBoss() ? 1 : 0));
    }

    /** Gold for the floor, tripled on boss floors. */
    public int goldReward() {
        // Floor 1 pays 60, floor 10 pays 150 × 3 = 450, and floor 50 pays 550 × 3 = 1650.
        int gold = 50 + number * 10;
        return isBoss() ? gold * 3 : gold;
    }
}
