package org.example.kardgame.shop.model;

import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * A transmutation recipe: {@link #copies} of a card of {@link #from} rank
 * plus {@link #goldCost} gold make one card of {@link #to} rank.
 */
public record TransmutationRecipe(CardRank from, CardRank to, int copies, int goldCost) {
}
