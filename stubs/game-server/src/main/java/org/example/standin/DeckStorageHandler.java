package org.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckRules;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.DeckStorage;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: the calling account's saved decks. It is also the storage behind
 * the stand-in's own {@link DeckPersistence}, so decks load as the caller's.
 */
@Component
public class DeckStorageHandler implements DeckStorage {
    /** Looked up when first used, as the persistence is built on this storage. */
    private final ObjectProvider<DeckPersistence> persistence;

    public DeckStorageHandler(ObjectProvider<DeckPersistence> persistence) {
        this.persistence = persistence;
    }

    @Override
    public boolean has(DeckSlot slot) {
        return !stored(slot).isEmpty();
    }

    @Override
    public void store(DeckSlot slot, Map<String, Integer> selection) {
        check(selection);
        Caller.get().decks.put(slot, new LinkedHashMap<>(selection));
    }

    @Override
    public Map<String, Integer> stored(DeckSlot slot) {
        return Caller.get().decks.getOrDefault(slot, Map.of());
    }

    /** Refuses a deck that can't be saved: 002's {@link DeckPersistence#checkSelection} and {@link DeckRules}. */
    void check(Map<String, Integer> selection) {
        DeckPersistence.checkSelection(selection);
        DeckRules.check(selection, persistence.getObject()::cardOf, false);
    }
}
