/*
 * Names the two saved decks a player can keep, each with a display title.
 */
package org.example.kardgame.gameplay.service;

/** The saved decks a player keeps. Stored and sent by constant name, so the names are fixed. */
public enum DeckSlot {
    PLAYER("Player Deck"),
    BOT("Bot Deck");

    private final String displayName;

    DeckSlot(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
