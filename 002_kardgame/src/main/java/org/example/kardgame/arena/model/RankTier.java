package org.example.kardgame.arena.model;

/**
 * Climbing rungs for arena rating.
 */
public enum RankTier {
    /**
     * Floors must rise in declaration order: forRating keeps the last tier whose floor the rating
     * reaches, and next() steps by ordinal. STARTING_RATING (1000) falls in SILVER.
     */
    BRONZE("Bronze", 0, "#a97142"),
    SILVER("Silver", 800, "#b8c0c8"),
    GOLD("Gold", 1200, "#d4a017"),
    PLATINUM("Platinum", 1600, "#5fd3c4"),
    DIAMOND("Diamond", 2000, "#6aa9f0"),
    CHAMPION("Champion", 2400, "#c96fe0");

    /** The rating a fresh ladder entry starts at. */
    public static final int STARTING_RATING = 1000;

    private final String displayName;
    private final int floor;
    private final String hexColor;

    RankTier(String displayName, int floor, String hexColor) {
        this.displayName = displayName;
        this.floor = floor;
        this.hexColor = hexColor;
    }

    public String getDisplayName() { return displayName; }
    public int getFloor() { return floor; }
    public String getHexColor() { return hexColor; }

    /** The tier a rating belongs to. */
    public static RankTier forRating(int rating) {
        // A rating below every floor, such as a negative one, stays BRONZE. 1199 gives SILVER,
        // 1200 gives GOLD.
        RankTier found = BRONZE;
        for (RankTier t : values()) {
            if (rating >= t.floor) found = t;
        }
        return found;
    }

    /** The next rung up, or {@code null} at the top. */
    public RankTier next() {
        RankTier[] all = values();
        return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
    }

    /** Rating where the next tier begins, or -1 at the top. */
    public int nextFloor() {
        RankTier n = next();
        return n == null ? -1 : n.floor;
    }

    /** 0–1 progress from this tier's floor to the next. Top tier is always full. */
    public double progress(int rating) {
        RankTier n = next();
        if (n == null) return 1.0;
        // SILVER at 1000 gives (1000 − 800) / 400 = 0.5. Ratings outside the tier are clamped to 0
        // or 1.
        int span = n.floor - floor;
        if (span <= 0) return 1.0;
        return Math.max(0, Math.min(1, (double) (rating - floor) / span));
    }
}
