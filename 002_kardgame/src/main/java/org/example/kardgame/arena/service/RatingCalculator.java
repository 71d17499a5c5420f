/*
 * Computes one player's rating change from the two sides' ratings with the Elo expected-score
 * curve. A fixed win or loss base is scaled by how surprising the result was and by team size. The
 * result holds the rating before, the change, the rating after and whether the player won; only
 * the after value is held at the current tier floor on a loss.
 */
package org.example.kardgame.arena.service;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.model.RatingChange;
import org.springframework.stereotype.Component;

/**
 * Elo-style rating changes, worked out from the ratings of the two sides going in.
 */
@Component
public class RatingCalculator {

    /** Base change for a win and a loss, before it is scaled by surprise and format. */
    public static final int WIN_BASE = 25;
    public static final int LOSS_BASE = 20;

    /** Bounds on how much a single result's surprise can scale the base change. */
    public static final double MIN_SURPRISE = 0.35;
    public static final double MAX_SURPRISE = 1.75;

    /** Weight applied to changes in four-a-side formats. */
    public static final double FOUR_V_FOUR_WEIGHT = 0.8;

    /**
     * The change for a player on the side that {@code won} or lost, read against the other
     * side's rating. Negative whenever they lose.
     */
    public RatingChange change(int rating, int ownSide, int otherSide, boolean won, ArenaFormat format) {
        // Elo's expectation for the side being measured, read off the difference.
        double expected = 1.0 / (1.0 + Math.pow(10.0, (otherSide - ownSide) / 400.0));

        // An even match scales the base by 1; an unexpected result scales it up, an expected one down.
        double surprise = won
                ? (1.0 - expected) / 0.5
                : expected / 0.5;
        // Equal ratings give an expectation of 0.5 and a surprise of 1, so +25 or -20. At 1400
        // against 1800 the expectation is about 0.09: a win gives 1.82, capped to 1.75 for +44,
        // and a loss gives 0.18, raised to 0.35 for -7.
        surprise = Math.max(MIN_SURPRISE, Math.min(MAX_SURPRISE, surprise));

        // Any format with a team size of 4 is weighted, so an even four-a-side win gives
        // round(20.0) = +20.
        double weight = format.getTeamSize() == 4 ? FOUR_V_FOUR_WEIGHT : 1.0;

        int raw = (int) Math.round((won ? WIN_BASE : -LOSS_BASE) * surprise * weight);

        // raw keeps the computed change; only after is lifted by the tier floor below.
        int after = rating + raw;
        // A loss never drops the rating below the floor of the tier the player is in.
        if (!won) after = Math.max(after, RankTier.forRating(rating).getFloor());
        return new RatingChange(rating, raw, after, won);
    }
}
