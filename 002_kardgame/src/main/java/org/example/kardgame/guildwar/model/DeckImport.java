/*
 * Reports an imported deck's card counts and how many spells and other cards were left out; size
 * sums the copies.
 */
package org.example.kardgame.guildwar.model;

import java.util.Map;

/**
 * The result of converting a Grimoire export into a war deck.
 */
public record DeckImport(Map<String, Integer> cards, int spellsSkipped, int cardsDropped) {

    public int size() {
        return cards.values().stream().mapToInt(Integer::intValue).sum();
    }
}
