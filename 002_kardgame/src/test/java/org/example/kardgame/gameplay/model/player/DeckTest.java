/*
 * Checks that Deck's shuffle is reproducible through GameRng. Reseeding before the shuffle must
 * give the same draw order every time, an order other than the unshuffled list, and a different
 * order for another seed.
 */
package org.example.kardgame.gameplay.model.player;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.service.HumanSeed;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeckTest {

    /**
     * reseed is a static call, so without this its seed would stay set for tests that run after
     * this one.
     */
    @AfterEach
    void unseed() { GameRng.unseed(); }

    /** Shuffles the cards under the seed and draws them all, as card name/rank. */
    static List<String> shuffledDraws(List<? extends Card> cards, long seed) {
        Deck deck = new Deck();
        cards.forEach(deck::add);
        // The seed is set just before shuffle, so every call with the same seed starts the shuffle
        // from the same state.
        GameRng.reseed(seed);
        deck.shuffle();
        List<String> drawn = new ArrayList<>();
        while (!deck.isEmpty()) drawn.add(deck.draw().map(c -> c.getName() + "/" + c.getRank()).orElseThrow());
        // Once the deck is empty, draw must give an empty Optional and not throw.
        assertTrue(deck.draw().isEmpty());
        return drawn;
    }

    @Test
    void sameSeedDrawsTheSameOrder() {
        List<? extends Card> cards = new HumanSeed().buildDeck();
        List<String> unshuffled = cards.stream().map(c -> c.getName() + "/" + c.getRank()).toList();
        List<String> first = shuffledDraws(cards, 7);
        // A freshly built deck is used here, so the equal orders come from the seed and not from
        // reusing the same card objects.
        assertEquals(first, shuffledDraws(new HumanSeed().buildDeck(), 7));
        // Without this check, a shuffle that did nothing would also pass the equality check above.
        assertNotEquals(unshuffled, first, "shuffle left the order unchanged");
        assertNotEquals(first, shuffledDraws(cards, 8), "the seed had no effect");
    }
}
