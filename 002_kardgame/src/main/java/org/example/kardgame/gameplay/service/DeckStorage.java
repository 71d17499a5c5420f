package org.example.kardgame.gameplay.service;

import java.util.Map;

import org.example.kardgame.api.RemoteApi;

/**
 * Where a deck lives once it is saved: a selection filed under a slot.
 */
@RemoteApi
public interface DeckStorage {

    /** Whether the slot has a deck in it. */
    boolean has(DeckSlot slot);

    /** Files a deck under the slot. */
    void store(DeckSlot slot, Map<String, Integer> selection);

    /** The deck the slot holds, as card key to copies. */
    Map<String, Integer> stored(DeckSlot slot);
}
