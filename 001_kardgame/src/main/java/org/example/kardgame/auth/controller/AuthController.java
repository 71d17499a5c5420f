package org.example.kardgame.auth.controller;

import java.io.IOException;

import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.ServerSession;
import org.springframework.stereotype.Component;

/**
 * Thin auth controller for the JavaFX client. {@code login}/{@code register} sign in through
 * {@link ServerSession} and return the account then held in {@link ClientState}. They throw
 * {@link IOException} when the sign-in fails (the login view surfaces that message).
 */
@Component
public class AuthController {

    /**
     * Returns whatever ClientState holds once signIn returns. Sign-in failures propagate as
     * IOException.
     */
    public UserAccount login(String username, String password) throws IOException {
        ServerSession.signIn(username, password, /* register= */ false);
        return ClientState.account();
    }

    public UserAccount register(String username, String password) throws IOException {
        ServerSession.signIn(username, password, /* register= */ true);
        return ClientState.account();
    }

    /**
     * Reads the client's held account without contacting the server.
     */
    public UserAccount currentUser() {
        return ClientState.account();
    }
}
