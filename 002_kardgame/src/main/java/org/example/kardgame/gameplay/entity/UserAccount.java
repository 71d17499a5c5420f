package org.example.kardgame.gameplay.entity;

/**
 * Deprecated placeholder with no members; never instantiated.
 */
@Deprecated(forRemoval = true)
public final class UserAccount {

    /**
     * Private constructor keeps the class from ever being instantiated.
     */
    private UserAccount() {
    }
}
