package org.example.kardgame.staticmap;

import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** F9 on the town map opens the placement panel for a dev account. */
class PlacementKeyTest {

    @Test
    void f9OnTheMapOpensThePlacementPanel() throws Exception {
        System.setProperty("standin.devs", "placer");
        Stage stage = App.signUpThroughLogin("placer");
        App.press("Skip tour");
        App.key(stage, KeyCode.F9);
        App.await(Label.class, l -> "Placements".equals(l.getText()));
    }
}
