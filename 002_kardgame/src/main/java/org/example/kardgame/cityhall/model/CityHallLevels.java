/*
 * Static tables for the City Hall: upgradeCost reads COST by the level being reached, levy yields
 * grow linearly with level, and LEVY_GEMS fixes how many levies fit in one day.
 */
package org.example.kardgame.cityhall.model;

/**
 * The City Hall ladder: what each level costs to reach, and what one levy returns at that level.
 */
public final class CityHallLevels {

    private CityHallLevels() {}

    /**
     * upgradeCost(19) reads COST[20] = 500,000, while upgradeCost(20) returns 0 without indexing
     * past the array.
     */
    public static final int MAX = 20;

    // Indexed by the level being reached.
    private static final int[] COST = {
        0, 0, 100, 280, 640, 1_200, 3_200, 6_000, 9_200, 13_600, 20_000,
        32_000, 52_000, 80_000, 116_000, 160_000, 212_000, 280_000, 380_000, 465_000, 500_000 };

    /** Cost to reach {@code level + 1}; 0 once the ladder is topped out. */
    public static int upgradeCost(int level) { return level >= MAX ? 0 : COST[level + 1]; }

    /** Gold a levy draws at this level. */
    public static int taxGold(int level) { return 500 * level; }

    /** Crystals a levy draws at this level. */
    public static int taxCrystals(int level) { return 100 * level; }

    /** Gem amounts for the levies beyond the first; their count sets the daily levy limit. */
    public static final int[] LEVY_GEMS = {10, 20};

    /**
     * One free levy plus one per gem entry, so with two entries the limit is 3.
     */
    public static int leviesPerDay() { return 1 + LEVY_GEMS.length; }
}
