package org.example.kardgame.trials.model;

/**
 * The Trials numbers: daily allowances, help points, the weekly board's gem bands and the weekly
 * point milestones.
 */
public final class TrialsRules {

    /**
     * This class only holds constants and is never instantiated.
     */
    private TrialsRules() {}

    /** Rewarded runs a day. */
    public static final int REWARD_RUNS_PER_DAY = 2;

    /** The points one help is worth. */
    public static final int HELP_POINTS = 10;

    /** Multiplier applied to newcomers. */
    public static final double NEWCOMER_BONUS = 1.5;

    /** Days a player counts as a newcomer. */
    public static final int NEWCOMER_DAYS = 14;

    /** Weights for repeated helps between the same pair. */
    public static final double[] SAME_PAIR = {1.0, 0.5};

    /** The rank bands of the weekly board. */
    public static final int[][] BANDS = {{1, 1}, {2, 2}, {3, 3}, {4, 10}, {11, 20}, {21, 50}};

    /**
     * This matches the last band, which ends at rank 50, and boardGems pays nothing past 50.
     */
    public static final int BOARD_ROWS = 50;

    /** Cumulative trial points a week's milestones sit at. */
    public static final int[] MILESTONE_POINTS = {30, 100, 250, 500};
    /**
     * These arrays run parallel to MILESTONE_POINTS by index. The four milestones fit the bit set
     * in TrialsState.
     */
    public static final int[] MILESTONE_GOLD = {500, 1_000, 2_000, 3_000};
    public static final int[] MILESTONE_GEMS = {0, 10, 20, 40};

    public static final int LEAD_GEMS_PER_STAGE = 5;

    /** At most this many helps a day are credited. */
    public static final int CREDITED_HELPS_PER_DAY = 30;

    /** Help requests a player may send a day. */
    public static final int HELP_REQUESTS_PER_DAY = 6;

    /** Gems for a board rank; nothing below rank 50 or for an invalid rank. */
    public static int boardGems(int rank) {
        // Zero and negative ranks pay nothing.
        if (rank < 1) {
            return 0;
        }
        if (rank == 1) {
            return 360;
        }
        if (rank == 2) {
            return 300;
        }
        if (rank == 3) {
            return 240;
        }
        if (rank <= 10) {
            // Pay falls by 10 per rank, from 180 at rank 4 to 120 at rank 10.
            return 180 - (rank - 4) * 10;
        }
        if (rank <= 20) {
            return 90;
        }
        if (rank <= BOARD_ROWS) {
            return 60;
        }
        return 0;
    }
}
