/*
 * Starts a bot duel, waits for an enabled End Turn button, and sends Enter to the stage. Then, on
 * the JavaFX thread, it checks that the button is disabled and still on the stage's current scene,
 * so the key ended the turn without leaving the battle.
 */
package org.example.kardgame.gameplay.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** In a battle with a Back bar, Enter ends the turn and stays in the battle. */
class EnterEndsTurnTest {

    @Test
    void enterEndsTheTurnAndStaysInTheBattle() throws Exception {
        Stage stage = App.startBotDuel("enterer");
        // Waiting for the enabled button first means the disabled state read afterwards can only
        // come from the key.
        Button endTurn = App.await(Button.class, b -> "End Turn".equals(b.getText()) && !b.isDisabled());
        App.key(stage, KeyCode.ENTER);
        assertTrue(App.fx(() -> endTurn.isDisabled() && endTurn.getScene() == stage.getScene()), "Enter ends the turn");
    }
}
