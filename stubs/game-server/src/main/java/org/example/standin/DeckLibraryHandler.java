package org.example.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.service.DeckLibrary;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link DeckLibrary}, the calling account's named decks, kept in
 * {@link Account#library} and checked as a saved deck is ({@link DeckStorageHandler#check}).
 */
@Component
public class DeckLibraryHandler {
    private final DeckStorageHandler storage;

    public DeckLibraryHandler(DeckStorageHandler storage) {
        this.storage = storage;
    }

    public List<String> names() {
        return new ArrayList<>(Caller.get().library.keySet());
    }

    /** Saves the deck under that name, over any deck already called so. */
    public void save(String name, Map<String, Integer> deck) {
        storage.check(deck);
        Caller.get().library.put(name, new LinkedHashMap<>(deck));
    }

    public Map<String, Integer> load(String name) {
        Map<String, Integer> deck = Caller.get().library.get(name);
        if (deck == null) throw new IllegalStateException("There is no deck called " + name + ".");
        return deck;
    }

    public void rename(String oldName, String newName) {
        Map<String, Map<String, Integer>> library = Caller.get().library;
        String name = newName.trim();
        if (name.isEmpty()) throw new IllegalStateException("A deck needs a name.");
        if (!name.equals(oldName) && library.containsKey(name))
            throw new IllegalStateException("There is already a deck called " + name + ".");
        Map<String, Integer> deck = load(oldName);
        library.remove(oldName);
        library.put(name, deck);
    }

    public void delete(String name) {
        Caller.get().library.remove(name);
    }
}
