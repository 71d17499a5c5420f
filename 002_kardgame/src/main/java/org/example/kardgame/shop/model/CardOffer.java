package org.example.kardgame.shop.model;

import org.example.kardgame.gameplay.model.card.CreatureCard;

/** One slot of the rotating shop: which card this is, and what it costs. */
public record CardOffer(String cardKey, CreatureCard card, Currency currency, int price) {
}
