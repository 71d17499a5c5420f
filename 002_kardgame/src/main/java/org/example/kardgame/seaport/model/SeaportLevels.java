package org.example.kardgame.seaport.model;

/**
 * The Seaport's levelling: its upgrade costs and the per-level resource bonuses.
 */
public final class SeaportLevels {
    private SeaportLevels() {}

    /** The highest Seaport level. */
    public static final int MAX = 20;

    /** Cost to reach level {@code n} (index 0/1 unused — you start at 1). */
    private static final int[] COST = {0, 0, 25, 70, 160, 300, 800, 1500, 2300, 3400, 5000,
            8000, 13000, 20000, 29000, 40000, 50000, 70000, 95000, 115000, 125000};

    /** Cost to upgrade from {@code level} to the next; 0 at the maximum. */
    public static int upgradeCost(int level) {
        // Example: upgradeCost(1) is COST[2] = 25, and upgradeCost(19) is 125000. Level 20 and
        // above costs 0 because there is no next level.
        return level >= MAX ? 0 : COST[level + 1];
    }

    /**
     * Percent bonus on a map's resources at this level: crystal +15% from level 2 and +30% from 16,
     * gold +15% from 4 and +30% from 14, exp +15% from 5 and +30% from 12.
     */
    public static int crystalBonusPct(int level) { return level >= 16 ? 30 : level >= 2 ? 15 : 0; }
    /**
     * Each bonus steps from 0 to 15 to 30 percent. Example: level 14 gives crystal 15, gold 30 and
     * exp 30.
     */
    public static int goldBonusPct(int level)    { return level >= 14 ? 30 : level >= 4 ? 15 : 0; }
    public static int expBonusPct(int level)     { return level >= 12 ? 30 : level >= 5 ? 15 : 0; }
}
