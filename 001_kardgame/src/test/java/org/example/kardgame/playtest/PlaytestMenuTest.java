/*
 * Drives the running app through the playtest menu. For each screen it waits for the menu heading,
 * presses the button, waits for that screen's heading and presses its close control. Each screen
 * must lead back to the menu, or the next round waits in vain.
 */
package org.example.kardgame.playtest;

import javafx.scene.control.Label;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** The playtest menu's row of buttons opens each of its screens, and each comes back to the menu. */
class PlaytestMenuTest {

    @Test
    void eachButtonOpensItsScreen() throws Exception {
        System.setProperty("standin.playtesters", "menutester");
        // The Battle Room needs a hero figure, which the stand-in serves from its placeholders.
        System.setProperty("standin.assets", "../stubs/game-server/assets");
        App.signUpThroughLogin("menutester");
        // Each row holds the button to press, the heading to wait for and the control that closes
        // the screen. The Card Guide's heading differs from its button.
        String[][] screens = {{"Battle Setup", "Battle Setup", "Back"}, {"Multiplayer", "Multiplayer", "✕"},
                {"Battle Room", "Battle Room", "✕"}, {"Training Room", "Training Room", "✕"},
                {"Card Guide", "Guide", "✕"}, {"Battle Log", "Battle Log", "✕"}};
        for (String[] s : screens) {
            App.await(Label.class, l -> "Playtest Preview".equals(l.getText()));
            App.press(s[0]);
            App.await(Label.class, l -> s[1].equals(l.getText()));
            App.press(s[2]);
        }
    }
}
