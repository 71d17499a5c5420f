package org.example.kardgame.shop.model;

import java.util.List;
import java.util.Set;

import org.example.kardgame.gameplay.model.card.CreatureCard;

/** The roll from one pack — what the opening animation reveals. */
public record PackOpenResult(CardPack pack, List<CreatureCard> cards,
                             /** Keys of cards the player didn't own before this pack. */
                             Set<String> newKeys) {
}
