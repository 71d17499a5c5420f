/*
 * Checks that a dev account can open the town map's placement panel with F9, and that choosing a
 * different building in its picker changes the plaque readout.
 */
package org.example.kardgame.staticmap;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/**
 * F9 on the town map opens the placement panel for a dev account; a building picked from its list
 * shows that building's readout.
 */
class PlacementKeyTest {

    @Test
    void f9OpensThePlacementPanelWhosePickerShowsEachBuildingsReadout() throws Exception {
        // This is set before sign-up so that the account named placer is treated as the dev
        // account the class comment requires for F9.
        System.setProperty("standin.devs", "placer");
        Stage stage = App.signUpThroughLogin("placer");
        App.press("Skip tour");
        App.key(stage, KeyCode.F9);
        App.await(Label.class, l -> "Placements".equals(l.getText()));

        // The readout is captured before the picker changes so the two texts can be compared.
        Label readout = App.await(Label.class, l -> String.valueOf(l.getText()).startsWith("Plaque: "));
        String first = App.fx(readout::getText);
        ComboBox<?> picker = App.await(ComboBox.class, c -> true);
        // Selecting index 1 assumes the picker holds at least two buildings, and that the second
        // one's plaque text differs from the first one's.
        App.fx(() -> { picker.getSelectionModel().select(1); return null; });
        assertNotEquals(first, App.fx(readout::getText));
    }
}
