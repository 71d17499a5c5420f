/*
 * Keeps saved war decks and dealt seeded lineups per username in memory. A player's effective deck
 * is the saved one if there is one; otherwise it is a seeded lineup, dealt once and kept until
 * redeal. save stores a deck only when problem finds nothing wrong with it.
 */
package org.example.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.guildwar.entity.WarDeckEntity;
import org.example.kardgame.guildwar.model.DeckImport;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link WarDeckService}, each commander's war deck — the one saved,
 * or else a seeded lineup — checked against the {@link GuildWarSettings} war-deck limits.
 */
@Component
public class WarDeckServiceHandler {
    private final CardCatalog catalog;
    private final DeckPersistence persistence;
    private final GuildWarSettings settings;
    private final GuildShopServiceHandler shop;
    private final Map<String, WarDeckEntity> saved = new HashMap<>();
    /** Seeded lineups dealt so far, by username. */
    private final Map<String, Map<String, Integer>> seeded = new HashMap<>();
    private int deals;

    public WarDeckServiceHandler(CardCatalog catalog, DeckPersistence persistence, GuildWarSettings settings,
                                 GuildShopServiceHandler shop) {
        this.catalog = catalog;
        this.persistence = persistence;
        this.settings = settings;
        this.shop = shop;
    }

    public List<CreatureCard> catalog() {
        return catalog.allCreatures();
    }

    public Map<String, Integer> saved(String username) {
        WarDeckEntity deck = saved.get(username);
        return deck == null ? Map.of() : deck.getCards();
    }

    public Map<String, Integer> seeded(String username) {
        return seeded.computeIfAbsent(username, this::deal);
    }

    /** The caller's saved Grimoire decks, by slot name. */
    public Map<String, Map<String, Integer>> grimoireDecks() {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        Caller.get().decks.forEach((slot, deck) -> { if (!deck.isEmpty()) out.put(slot.getDisplayName(), deck); });
        return out;
    }

    /**
     * Keeps the creatures, main and backup alike, up to the copy and size limits in the deck's own
     * order; counts the spells and skills skipped and the creatures cut (or unknown) as dropped.
     */
    public DeckImport importDeck(Map<String, Integer> raw) {
        Set<String> creatures = creatureKeys();
        Map<String, Integer> cards = new LinkedHashMap<>();
        int spells = 0, dropped = 0;
        for (Map.Entry<String, Integer> e : raw.entrySet()) {
            String key = DeckPersistence.unBackup(e.getKey());
            int n = DeckPersistence.copies(e.getValue());
            if (DeckPersistence.isSpellKey(key) || DeckPersistence.isSkillKey(key)) {
                spells += n;
                continue;
            }
            int kept = !creatures.contains(key) ? 0 : Math.min(n, Math.min(
                    settings.warDeckMaxCopies() - cards.getOrDefault(key, 0),
                    settings.warDeckSize() - WarDeckService.size(cards)));
            if (kept > 0) cards.merge(key, kept, Integer::sum);
            dropped += n - Math.max(0, kept);
        }
        return new DeckImport(cards, spells, dropped);
    }

    public void save(String username, Map<String, Integer> deck) {
        String problem = problem(username, deck);
        if (problem != null) throw new IllegalArgumentException(problem);
        saved.computeIfAbsent(username, WarDeckEntity::new).replaceCards(deck);
    }

    String problem(String username, Map<String, Integer> deck) {
        if (WarDeckService.size(deck) > settings.warDeckSize())
            return "A war deck holds at most " + settings.warDeckSize() + " cards.";
        Set<String> creatures = creatureKeys();
        for (Map.Entry<String, Integer> e : deck.entrySet()) {
            if (!creatures.contains(e.getKey())) return e.getKey() + " is not a creature card.";
            String name = persistence.cardOf(e.getKey()).getName();
            if (e.getValue() > settings.warDeckMaxCopies())
                return "At most " + settings.warDeckMaxCopies() + " copies of " + name + ".";
            if (settings.warDeckRequiresOwnership() && shop.owned(username, e.getKey()) < e.getValue())
                return "You own fewer than " + e.getValue() + " copies of " + name + ".";
        }
        if (WarDeckService.size(deck) < settings.warDeckMinToDefend())
            return "A war deck needs at least " + settings.warDeckMinToDefend() + " cards to defend.";
        return null;
    }

    boolean hasCustomDeck(String username) {
        return saved.containsKey(username);
    }

    /** The saved deck, or the seeded one when none is saved. */
    Map<String, Integer> effective(String username) {
        return hasCustomDeck(username) ? saved(username) : seeded(username);
    }

    List<Card> instantiate(Map<String, Integer> deck) {
        return new ArrayList<>(persistence.loadDeck(deck));
    }

    /** Deals the player a new seeded lineup. */
    void redeal(String username) {
        seeded.put(username, deal(username));
    }

    /**
     * A seeded lineup. The code base has no rule for it, so this is the stand-in's choice:
     * {@link WarDeckService#SEEDED_DISTINCT} catalogue creatures drawn at random (seeded from the
     * name and the deals made so far), as many copies of each as the limits allow.
     */
    private Map<String, Integer> deal(String username) {
        List<CreatureCard> all = catalog.allCreatures();
        Random rnd = new Random(Objects.hash(username, deals++));
        Map<String, Integer> deck = new LinkedHashMap<>();
        while (deck.size() < WarDeckService.SEEDED_DISTINCT && WarDeckService.size(deck) < settings.warDeckSize())
            deck.putIfAbsent(DeckPersistence.keyOf(all.get(rnd.nextInt(all.size()))),
                    Math.min(settings.warDeckMaxCopies(), settings.warDeckSize() - WarDeckService.size(deck)));
        return deck;
    }

    private Set<String> creatureKeys() {
        return catalog.allCreatures().stream().map(DeckPersistence::keyOf).collect(Collectors.toSet());
    }

    void clear() {
        saved.clear();
        seeded.clear();
    }
}
