package org.example.kardgame.gameplay.view.auth;

/**
 * Retired login screen, scheduled for removal.
 */
@Deprecated(forRemoval = true)
public final class LoginView {

    /**
     * Private constructor: this class can never be instantiated.
     */
    private LoginView() {}
}
