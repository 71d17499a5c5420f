/*
 * Starts a solo Challenge Hall battle through the login screen for an account named in
 * standin.playtesters. It then opens a second raw socket to the game port. On it, it registers
 * another player through the server's Accounts bean and sends HELLO with the value register
 * returns, followed by a party invite to "hall". The client's own listener must receive PINVITED
 * within twenty seconds of quiet, and the End Turn button must still be on screen afterwards.
 */
package org.example.kardgame.battleroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;

import org.example.kardgame.App;
import org.example.kardgame.StandIn;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.Wire;
import org.example.standin.Accounts;
import org.junit.jupiter.api.Test;

/** A solo Challenge Hall battle stays on screen when a party line comes in. */
class ChallengeBattleTest {

    @Test
    void aPartyInviteDuringAChallengeBattleLeavesTheBattleOnScreen() throws Exception {
        // Set before the sign-up below, so the name is already listed when the "hall" account is
        // created.
        System.setProperty("standin.playtesters", "hall");
        System.setProperty("standin.assets", "../stubs/game-server/assets"); // the room's hero figures
        App.signUpThroughLogin("hall");
        App.press("Challenge Hall");
        App.press("Start  \u00b7  Stage 1");
        App.await(Button.class, b -> "End Turn".equals(b.getText()));

        // Lines reach this listener after the client's own, on the JavaFX thread.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Only each frame's first field, its verb, is queued for the wait below.
        MatchClient.connect().addListener(f -> got.add(f.get(0)));
        try (Socket other = new Socket("127.0.0.1", StandIn.server().gamePort())) {
            OutputStream out = other.getOutputStream();
            for (String[] line : List.of(new String[]{"HELLO", StandIn.server().bean(Accounts.class).register("mate", "secret")},
                    new String[]{"PINVITE", "hall"}))
                out.write((Wire.line(line) + "\n").getBytes(StandardCharsets.UTF_8));
            String verb;
            // Other verbs are skipped. If twenty seconds pass with no line, poll returns null,
            // which ends the loop and fails the assertion below.
            do verb = got.poll(20, TimeUnit.SECONDS); while (verb != null && !verb.equals("PINVITED"));
            assertEquals("PINVITED", verb);
        }
        // Checked after the socket is closed, so the battle also survives the second player
        // dropping off.
        assertFalse(App.find(Button.class, b -> "End Turn".equals(b.getText())).isEmpty());
    }
}
