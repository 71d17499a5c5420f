package org.example.kardgame.gameplay.view;

import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.ui.ForgeTheme;

/** The bot difficulty picker: a themed popup listing every {@link BotDifficulty}. */
public final class BotDifficultyPicker {
    private BotDifficultyPicker() {}

    /** Pops the picker and hands the chosen level to {@code onPick} (never
     *  called on cancel). Without a design layer there is nowhere to pop —
     *  MEDIUM is picked directly. */
    public static void pick(java.util.function.Consumer<BotDifficulty> onPick) {
        // With no design layer the popup is skipped and MEDIUM is chosen at once.
        if (ChatOverlay.designLayer() == null) {
            onPick.accept(BotDifficulty.MEDIUM); return;
        }
        ScenePopup popup = new ScenePopup();
        popup.setTitle("Choose your opponent");
        popup.useForgeLook();
        javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(6);
        box.setPadding(new javafx.geometry.Insets(8));
        for (BotDifficulty level : BotDifficulty.values()) {
            javafx.scene.control.Button go = ForgeTheme.button(level.displayName());
            // Lets every level button stretch to the full width of the box.
            go.setMaxWidth(Double.MAX_VALUE);
            // The popup closes before onPick runs.
            go.setOnAction(e -> { popup.close(); onPick.accept(level); });
            javafx.scene.control.Label blurb =
                    new javafx.scene.control.Label(level.blurb());
            blurb.setWrapText(true);
            blurb.setMaxWidth(340);
            blurb.setStyle("-fx-text-fill: #b9a58a; -fx-font-size: 11px;");
            box.getChildren().addAll(go, blurb);
        }
        javafx.scene.control.Button cancel = ForgeTheme.quietButton("Cancel");
        // Cancel only closes the popup; onPick is never called.
        cancel.setOnAction(e -> popup.close());
        box.getChildren().add(cancel);
        popup.setContent(box, 360, 270);
        popup.show();
    }
}
