package org.example.kardgame.arena.model;

/**
 * The outcome of a settled arena match: the rating before, the raw change, the
 * rating after, and whether the match was won.
 */
public record RatingChange(int before, int raw, int after, boolean won) {

    /** Points actually applied. */
    public int applied() { return after - before; }

    /** Whether less was lost than the raw change asked for. */
    public boolean floorProtected() { return applied() > raw; }

    /**
     * Tiers compare by ordinal, so jumping two tiers still counts as promoted and dropping a tier
     * never does.
     */
    public RankTier tierBefore() { return RankTier.forRating(before); }
    public RankTier tierAfter() { return RankTier.forRating(after); }

    /** Did this result push the player up a tier? */
    public boolean promoted() { return tierAfter().ordinal() > tierBefore().ordinal(); }

    /** "+37" / "−12" / "±0". */
    public String appliedText() {
        // Before 10, raw −25, after 0: applied is −10, floorProtected is true, and the text is
        // "−10" with a typographic minus.
        int d = applied();
        return d > 0 ? "+" + d : d < 0 ? "−" + (-d) : "±0";
    }
}
