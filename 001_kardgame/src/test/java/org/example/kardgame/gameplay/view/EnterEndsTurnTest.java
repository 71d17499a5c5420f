package org.example.kardgame.gameplay.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** In a battle with a Back bar, Enter goes where the scene sends it and ends the turn. */
class EnterEndsTurnTest {

    @Test
    void enterEndsTheTurnAndStaysInTheBattle() throws Exception {
        Stage stage = App.startBotDuel("enterer");
        Button endTurn = App.await(Button.class, b -> "End Turn".equals(b.getText()) && !b.isDisabled());
        assertTrue(App.fx(() -> {
            Scene scene = stage.getScene();
            // As the scene delivers a key: to the focused node, else to the scene.
            Event.fireEvent(scene.getFocusOwner() != null ? scene.getFocusOwner() : scene, new KeyEvent(
                    KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return endTurn.isDisabled() && endTurn.getScene() == scene;
        }), "Enter ends the turn");
    }
}
