package org.example.kardgame.gameplay.model.ascension;

import java.util.List;
import java.util.stream.Collectors;

import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * One numbered milestone on a creature's ascension ladder: a rank band, a plus level within it, and
 * the grants it hands out.
 */
public record AscensionStep(CardRank rank, int plus, List<Grant> grants) {

    /**
     * Immutable copy; a null list or element throws.
     */
    public AscensionStep {
        grants = List.copyOf(grants);
    }

    /** Whether the card has reached this milestone — rank band first, then the plus level inside it. */
    public boolean reachedBy(CardRank atRank, int atPlus) {
        // A lower tier counts whatever the plus: LEGENDARY +3 is reached by GODLIKE +0, not by
        // LEGENDARY +2.
        return rank.getTier() < atRank.getTier() || (rank == atRank && plus <= atPlus);
    }

    public String label() {
        return rank.getDisplayName() + " +" + plus;
    }

    public String describe() {
        return grants.stream().map(Grant::describe).collect(Collectors.joining(" · "));
    }
}
