/*
 * A player's draw pile kept as a list whose index 0 is the top card. Cards are added at the
 * bottom, drawn from the top, and counted by name for display.
 */
package org.example.kardgame.gameplay.model.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.game.GameRng;

/** A player's draw pile. Cards are drawn from the top; shuffling uses the game's shared RNG. */
public class Deck {
    private final List<Card> cards = new ArrayList<>();

    /**
     * New cards go to the bottom, so they are drawn last unless the pile is shuffled.
     */
    public void add(Card card) { cards.add(card); }

    /**
     * Removes only the first equal card and reports whether one was found.
     */
    public boolean remove(Card card) { return cards.remove(card); }

    public boolean isEmpty() { return cards.isEmpty(); }

    public int size() { return cards.size(); }

    public Optional<Card> draw() {
        // Drawing from an empty pile gives an empty Optional rather than throwing.
        return cards.isEmpty() ? Optional.empty() : Optional.of(cards.remove(0));
    }

    /** Shuffled through GameRng, so a reseeded game draws the same cards on every client. */
    public void shuffle() { Collections.shuffle(cards, GameRng.get()); }

    /** Card name to copies left in the pile. */
    public Map<String, Integer> composition() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counting [A, B, A] gives {A=2, B=1}, with keys in the order each name is first seen,
        // counted from the top down.
        for (Card c : cards) counts.merge(c.getName(), 1, Integer::sum);
        return counts;
    }

    /** A copy of the pile, holding the same card instances. */
    public List<Card> snapshot() { return new ArrayList<>(cards); }
}
