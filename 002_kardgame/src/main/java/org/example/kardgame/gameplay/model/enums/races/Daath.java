/*
 * Holds a single Daath card constant with its display name and an art slug taken from the constant
 * name.
 */
package org.example.kardgame.gameplay.model.enums.races;

public enum Daath {
    ABYSSAL_GUARDIAN("Abyssal Guardian");

    private final String displayName;

    Daath(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Lowercases the constant name and keeps the underscores, so ABYSSAL_GUARDIAN gives
     * "abyssal_guardian".
     */
    public String artSlug() {
        return name().toLowerCase();
    }
}
