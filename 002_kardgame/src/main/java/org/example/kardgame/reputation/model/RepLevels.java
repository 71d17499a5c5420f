package org.example.kardgame.reputation.model;

import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * The reputation ladder: 50 levels. Total reputation in a track sets your level, and the level sets the
 * earn rate (0.4% per level).
 */
public final class RepLevels {
    private RepLevels() {}

    public static final int MAX_LEVEL = 50;

    // Cumulative total AT the start of each level: TOTAL[level] = total points needed to be that level.
    private static final long[] TOTAL = {
             0L, 1200L, 2500L, 4000L, 5600L, 7500L, 9800L, 12600L, 15900L, 19700L,
          24200L, 29400L, 35500L, 42500L, 50500L, 59600L, 70000L, 81700L, 94900L, 109500L,
         126200L,144800L,168500L,194900L,224300L,257800L,295100L,336600L, 382900L, 435700L,
         520800L,633000L,765500L,921900L,1099200L,1297300L,1516300L,1818400L,2193100L,2640300L,
        3159400L, 3752600L, 4419900L, 5177800L, 6110200L, 7149700L, 8275800L, 9514600L, 10841800L, 12287200L,
        13822900L
    };

    public static final int SKILL_MULTIPLIER = 4;

    /** Level for a track's total-points balance (0..50). */
    public static int level(long points) {
        // Negative points never pass the first threshold and land at level 0.
        int lv = 0;
        while (lv < MAX_LEVEL && points >= TOTAL[lv + 1]) lv++;
        return lv;
    }

    /** Total reputation needed to be {@code level}. */
    public static long totalFor(int level) {
        // Out-of-range levels are clamped, so totalFor(51) returns the level-50 total instead of
        // throwing.
        int lv = Math.max(0, Math.min(MAX_LEVEL, level));
        return TOTAL[lv];
    }

    /** The earn-rate percent at a level: 0.4%/level (level 10 → 4%, level 50 → 20%). */
    public static double ratePct(int level) {
        // Example: level 25 gives 10.0.
        return level * 0.4;
    }

    /** The level from which creatures of this rank no longer earn. */
    public static int expiresAt(CardRank rank) {
        // The switch covers every rank, so adding a CardRank fails to compile until it gets an
        // expiry level.
        return switch (rank) {
            case COMMON -> 16;
            case UNCOMMON -> 23;
            case RARE -> 30;
            case EPIC -> 35;
            case LEGENDARY -> 40;
            case GODLIKE -> 50;
        };
    }

    /** Points each creature of this rank returns. */
    public static int creaturePoints(CardRank rank) {
        return switch (rank) {
            case COMMON -> 10;
            case UNCOMMON -> 12;
            case RARE -> 14;
            case EPIC -> 17;
            case LEGENDARY -> 21;
            case GODLIKE -> 27;
        };
    }

    /** The lowest rank that still earns at {@code level}. */
    public static CardRank lowestEarning(int level) {
        // Relies on CardRank declaring ranks from lowest to highest.
        for (CardRank r : CardRank.values()) {
            if (level < expiresAt(r)) return r;
        }
        // Reached from level 50 on, since GODLIKE stops earning at 50.
        return null;   // no rank earns at this level
    }
}
