package org.example.kardgame.gameplay.service;

import java.util.List;
import java.util.Map;

import org.example.kardgame.api.RemoteApi;

/**
 * A collection of saved decks a player can load, keyed by deck name. Each deck maps card names
 * to counts.
 */
@RemoteApi
public interface DeckLibrary {

    /** The names of the saved decks. */
    List<String> names();

    /** Saves {@code deck} under {@code name}. */
    void save(String name, Map<String, Integer> deck);

    /** The saved deck named {@code name}. */
    Map<String, Integer> load(String name);

    /** Renames a saved deck. */
    void rename(String oldName, String newName);

    /** Deletes a saved deck. */
    void delete(String name);
}
