/*
 * Marks the account as a playtester through the system property before sign-up, so the server
 * sends it to the playtest menu, then walks the Grimoire in the order it requires.
 */
package org.example.kardgame;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/**
 * A playtest account lands on the playtest menu; its Grimoire starts a bot duel from the Play
 * button, after the opponent is picked, once the deck is big enough to play, and not before.
 */
class PlaytestRouteTest {

    @Test
    void playtesterLandsOnTheMenuAndPlaysFromTheGrimoire() throws Exception {
        System.setProperty("standin.playtesters", "tester");
        App.signUpThroughLogin("tester");
        App.await(Label.class, l -> "Playtest Preview".equals(l.getText()));

        App.press("Grimoire");
        App.press("Play");
        // A refused Play shows nothing to wait for, so a fixed pause comes before the check that
        // no End Turn button is showing.
        Thread.sleep(1500);
        assertTrue(App.find(Button.class, b -> "End Turn".equals(b.getText())).isEmpty(),
                "an empty deck does not start a game");

        App.press("Strongest");
        App.press("Play");
        App.press("Easy");
        App.await(Button.class, b -> "End Turn".equals(b.getText()));
    }
}
