package org.example.kardgame.shop.model;

import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * A pack definition: its price, how many cards it holds, the rank weights
 * and the guaranteed minimum rank.
 *
 * @param weights rank weights, one per {@link CardRank}.
 */
public record CardPack(String id, String name, String blurb,
                       Currency currency, int price,
                       int cards, double[] weights, CardRank guaranteed) {
}
