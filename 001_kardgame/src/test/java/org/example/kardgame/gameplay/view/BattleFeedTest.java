/*
 * Starts a bot duel with the home folder pointed at a temporary directory. It presses Auto until a
 * "deployed" line shows in the battle feed, then presses the Battle feed icon and expects no such
 * label left on screen.
 */
package org.example.kardgame.gameplay.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.scene.control.Label;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The battle feed shows a played card, and its button turns it off. */
class BattleFeedTest {

    @Test
    void aPlayedCardShowsInTheFeedAndItsButtonHidesIt(@TempDir Path home) throws Exception {
        // The feed keeps its on/off choice in the preferences under the home folder.
        System.setProperty("user.home", home.toString());
        App.startBotDuel("feeder");
        // Auto plays the turn so a card is deployed without the test picking one.
        App.pressIcon("Auto");
        App.await(Label.class, l -> "deployed".equals(l.getText()));
        App.pressIcon("Battle feed");
        assertTrue(App.find(Label.class, l -> "deployed".equals(l.getText())).isEmpty());
    }
}
