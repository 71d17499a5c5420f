package org.example.kardgame.guildwar.model;

import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * One card on offer at the guild shop.
 */
public record ShopOffer(String cardKey, CreatureCard card, int price, boolean boughtToday, int owned) {
}
