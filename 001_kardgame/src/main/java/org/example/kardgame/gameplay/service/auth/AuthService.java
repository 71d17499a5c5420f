package org.example.kardgame.gameplay.service.auth;

/**
 * Legacy placeholder, scheduled for removal.
 *
 * @deprecated No longer used.
 */
@Deprecated(forRemoval = true)
public final class AuthService {
    /**
     * The private constructor blocks instantiation; the class has no other members.
     */
    private AuthService() {}
}
