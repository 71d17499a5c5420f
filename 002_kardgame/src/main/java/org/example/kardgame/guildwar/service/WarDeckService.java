/*
 * Declares everything around a player's war deck, held as string keys mapped to copy counts. It
 * covers the creature catalog to build from, the saved selection and the seeded fallback that
 * effective chooses between, and validation through problem before save. It also offers an
 * unchecked save for admin use and conversion to live cards through instantiate. Grimoire decks
 * come in through grimoireDecks and importDeck, which report what was dropped in a DeckImport.
 */
package org.example.kardgame.guildwar.service;

import java.util.List;
import java.util.Map;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.guildwar.model.DeckImport;

/**
 * The war-deck surface: the catalog a commander builds from, the saved
 * selection, the seeded default, and the two deck builders.
 */
@RemoteApi
public interface WarDeckService {

    /**
     * How many distinct cards a seeded default shows.
     */
    int SEEDED_DISTINCT = 10;

    /**
     * Cards in a saved selection.
     */
    static int size(Map<String, Integer> deck) {
        // Sums copy counts, not distinct keys: two copies of one card and one of another give 3,
        // and an empty map gives 0. DeckImport.size counts the same way.
        return deck.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * The creatures a commander may put in a war deck.
     */
    List<CreatureCard> catalog();

    /**
     * A commander's display name, by username.
     */
    String displayName(String username);

    /**
     * The commander's saved selection, or empty when they never chose one.
     */
    Map<String, Integer> saved(@Me String username);

    /**
     * True once {@code username} has saved a deck of their own.
     */
    boolean hasCustomDeck(@Me String username);

    /**
     * Saved when present, the seeded default otherwise.
     */
    Map<String, Integer> effective(@Me String username);

    /**
     * The seeded lineup alone.
     */
    Map<String, Integer> seeded(@Me String username);

    /**
     * The seeded lineup for one castle.
     */
    Map<String, Integer> seeded(@Me String username, long castleId);

    /**
     * What is wrong with submitting {@code deck} for defence, or null when it
     * may fly.
     */
    String problem(@Me String username, Map<String, Integer> deck);

    /**
     * Saves a defence selection after checking it.
     */
    void save(@Me String username, Map<String, Integer> deck);

    /**
     * Saves with no problem/ownership validation — for fixtures and admin
     * tooling.
     */
    @AdminOnly
    void saveUnchecked(@Me String username, Map<String, Integer> deck);

    /**
     * Live deck cards for one battle side.
     */
    List<Card> instantiate(Map<String, Integer> deck);

    /**
     * Grimoire decks by name — the import surface's feed.
     */
    Map<String, Map<String, Integer>> grimoireDecks();

    /**
     * Converts an exported deck: keeps creatures, skips spells, and reports
     * dropped cards.
     */
    DeckImport importDeck(Map<String, Integer> raw);
}
