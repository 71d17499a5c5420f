/*
 * Holds a single Fiend card constant with its display name and an art slug taken from the constant
 * name.
 */
package org.example.kardgame.gameplay.model.enums.races;

public enum Fiend {
    ARCHFIEND_DRAGON_KNIGHT("Archfiend Dragon Knight");

    private final String displayName;

    Fiend(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Lowercases the whole constant name, so ARCHFIEND_DRAGON_KNIGHT gives
     * "archfiend_dragon_knight".
     */
    public String artSlug() {
        return name().toLowerCase();
    }
}
