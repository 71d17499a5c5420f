package org.example.kardgame.seaport.model;

import java.time.Duration;

/**
 * A naval expedition map: its resource points per hour sailed, the seaport level it needs, and its
 * maximum counted sail time.
 */
public enum Expedition {

    // displayName + exp/gold/crystal points + the seaport level needed to set sail + its max sea time (hours).
    FLAME_DRAGON_ISLAND("Flame Dragon Island",     2,  2, 2,  1, 12),
    /**
     * Columns: exp, gold and crystal points, then seaport level needed, then max hours. Example:
     * Ghost Ship pays 4 × 15 = 60 exp per hour, capped at 12 hours, so 720 exp.
     */
    HAUNTED_MINE       ("Haunted Mine",            1,  1, 4,  3, 12),
    NAUTICAL_SILK_ROAD ("Nautical Silk Road",      1,  4, 1,  5, 12),
    GHOST_SHIP         ("Ghost Ship",              4,  1, 1,  7, 12),
    TOMB_OF_THE_DRAGON ("Tomb of the Dragon",      3,  3, 3,  9,  4),
    MYSTERIOUS_WATERS  ("Mysterious Waters",       5,  1, 1, 11,  4),
    BLOODY_TRADE_ROUTE ("Bloody Trade Route",      1,  5, 1, 13,  4),
    DIAMOND_ISLAND     ("Diamond Island",          1,  1, 5, 15,  4),
    DOOMSDAY_MOUNTAIN  ("Doomsday Mountain",       6,  3, 3, 16, 48),
    GREEN_MIRROR_LAKE  ("Green Mirror Lake",       3,  6, 3, 18, 48),
    HOLY_MOUNTAIN_ZENITH("Holy Mountain Zenith",   3,  3, 6, 20, 48);

    /** Amount of each resource per point per hour sailed. */
    public static final int EXP_PER_POINT_HOUR = 15;
    public static final int GOLD_PER_POINT_HOUR = 25;
    public static final int CRYSTALS_PER_POINT_HOUR = 30;

    public final String displayName;
    /** Resource points (1–6) per hour sailed. */
    public final int exp;
    public final int gold;
    public final int crystal;
    /** The seaport level you must reach before this map can be sailed (seaport starts at 1). */
    public final int seaportLevel;
    /**
     * Stored as a Duration so countedHours can compare it directly against the time sailed.
     */
    public final Duration maxTime;

    Expedition(String displayName, int exp, int gold, int crystal, int seaportLevel, int maxHours) {
        this.displayName = displayName;
        this.exp = exp;
        this.gold = gold;
        this.crystal = crystal;
        this.seaportLevel = seaportLevel;
        this.maxTime = Duration.ofHours(maxHours);
    }

    /** Hours that count toward the payout: the time sailed, capped at this map's maximum. */
    public double countedHours(Duration sailed) {
        // Anything longer than the cap counts as exactly the cap. Example: 20 hours at sea on a
        // 4-hour map counts as 4.
        Duration counted = sailed.compareTo(maxTime) > 0 ? maxTime : sailed;
        // A negative duration counts as 0 hours. toSeconds drops any fraction of a second.
        return Math.max(0.0, counted.toSeconds() / 3600.0);
    }
}
