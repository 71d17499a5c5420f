/*
 * Creates accounts and signs in through AuthController, then checks what ClientState holds
 * afterwards. A fresh account logs in with the password "secret" and carries no dev, admin or
 * playtest flag. It has a 5000-gold purse and some cards. A taken name, a wrong password and an
 * empty password each raise an IOException whose message is the exact text the login screen shows.
 * The second test ends by asking the account service who is signed in, so the refusals must not
 * have ended the earlier session.
 */
package org.example.kardgame.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.junit.jupiter.api.Test;

/** Creating an account and signing in, and the refusals the login screen shows as they are. */
class SignInTest {
    private final AuthController auth = new AuthController();

    @Test
    void anAccountIsCreatedThenSignedInWithItsPurseAndStarterCards() throws IOException {
        String name = StandIn.signUp("newcomer").getUsername();
        UserAccount account = auth.login(name, "secret");
        assertEquals(name, account.getUsername());
        assertTrue(account.getId() > 0);
        assertFalse(ClientState.dev() || ClientState.admin() || ClientState.playtest());
        assertEquals(5000, ClientState.WALLET.balance(Currency.GOLD));
        assertTrue(ClientState.INVENTORY.total() > 0);
    }

    @Test
    void refusalsSayWhyAndTheSessionStillWorks() throws IOException {
        String name = StandIn.signUp("taken").getUsername();
        assertEquals("That username is already taken.",
                assertThrows(IOException.class, () -> auth.register(name, "other")).getMessage());
        assertEquals("That password is wrong.",
                assertThrows(IOException.class, () -> auth.login(name, "wrong")).getMessage());
        assertEquals("Enter a username and a password.",
                assertThrows(IOException.class, () -> auth.login(name, "")).getMessage());
        assertEquals(name, RemoteApis.proxy(AccountService.class).me().getUsername());
    }
}
