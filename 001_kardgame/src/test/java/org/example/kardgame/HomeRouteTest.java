/*
 * Signs up an ordinary account through the login screen, waits for the tour's Skip button, then
 * checks that no playtest-menu title is showing.
 */
package org.example.kardgame;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** An ordinary account lands on the town map after login, with the town tour offered. */
class HomeRouteTest {

    @Test
    void ordinaryAccountLandsOnTheTownMap() throws Exception {
        App.signUpThroughLogin("townsfolk");
        App.await(Button.class, b -> "Skip tour".equals(b.getText()));
        assertTrue(App.find(Label.class, l -> "Playtest Preview".equals(l.getText())).isEmpty());
    }
}
