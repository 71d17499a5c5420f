/*
 * Checks that a synthetic primary click on the town map canvas, placed by the bar layout
 * arithmetic, opens the Battle Log.
 */
package org.example.kardgame.staticmap;

import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;

/** The town map's action bar leads to the Battle Log. */
class TownBarTest {

    @Test
    void theBarsBattleLogOpensTheBattleLog() throws Exception {
        App.signUpThroughLogin("logreader");
        App.press("Skip tour");
        // The wait for a canvas at least 1280 wide makes sure the map is laid out before the click
        // position is derived from its size.
        Canvas map = App.await(Canvas.class, c -> c.getWidth() >= 1280);
        App.fx(() -> {
            // The bar's ten buttons share the width from x = 412 to 44 short of the right edge,
            // up to 104 each, 14 in from the bar's left; the Battle Log is the ninth.
            double slot = Math.min(104, (map.getWidth() - 456) / 10);
            double x = 412 + 14 + slot * 8.5, y = map.getHeight() - 112 + 40;
            // The event is a single primary click with no modifier keys, not synthesized, no popup
            // trigger, and marked still since press.
            Event.fireEvent(map, new MouseEvent(MouseEvent.MOUSE_CLICKED, x, y, x, y, MouseButton.PRIMARY,
                    1, false, false, false, false, true, false, false, false, false, true, null));
            return null;
        });
        App.await(Label.class, l -> "Battle Log".equals(l.getText()));
    }
}
