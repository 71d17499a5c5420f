package org.example.kardgame.skilltree.model;

/**
 * 6 ranks per node. Each rank defines a multiplier: effective stat value =
 * {@link StatType#perRankPercent()} * multiplier * rank number.
 */
public enum NodeRank {
    /**
     * Rank numbers must stay 1..6, consecutive and in declaration order. next() steps by ordinal,
     * while ofRank() matches on the rank field.
     */
    APPRENTICE   (1, "Apprentice",   1.00),
    ADEPT        (2, "Adept",        1.20),
    EXPERT       (3, "Expert",       1.45),
    MASTER       (4, "Master",       1.75),
    GRANDMASTER  (5, "Grandmaster",  2.10),
    GODLIKE      (6, "Godlike",      2.50);

    private final int rank;
    private final String displayName;
    private final double multiplier;

    NodeRank(int rank, String displayName, double multiplier) {
        this.rank = rank;
        this.displayName = displayName;
        this.multiplier = multiplier;
    }

    public int rank()                { return rank; }
    public String displayName()      { return displayName; }
    public double multiplier()       { return multiplier; }

    /**
     * Any value outside 1..6, such as 0 or 7, throws.
     */
    public static NodeRank ofRank(int r) {
        for (NodeRank nr : values()) if (nr.rank == r) return nr;
        throw new IllegalArgumentException("No NodeRank for rank=" + r);
    }

    /** The following rank, or this one if already at the top. */
    public NodeRank next() {
        int i = this.ordinal();
        // GODLIKE.next() returns GODLIKE itself, so use isMax() to detect the top rank.
        return i + 1 < values().length ? values()[i + 1] : this;
    }

    public boolean isMax() { return this == GODLIKE; }
}
