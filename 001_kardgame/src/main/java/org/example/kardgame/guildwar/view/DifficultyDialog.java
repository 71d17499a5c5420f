/*
 * Shows a modal forge-styled popup for one castle, with one row per WarDifficulty value. Each row
 * compares the rung's stars with the castle's stars earned. That comparison decides whether the
 * rung can still be picked and how many new stars a win adds. Attack closes the popup and then
 * hands the chosen difficulty to the callback. Cancel closes it without calling the callback. show
 * blocks in showAndWait until the popup closes.
 */
package org.example.kardgame.guildwar.view;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Asks how hard to hit.
 *
 * <p>Rungs whose stars the castle has already given up are dimmed and cannot
 * be picked.
 */
public class DifficultyDialog {

    private final WarCastleEntity castle;
    private final Consumer<WarDifficulty> onChoose;

    /**
     * The castle is read while building rows, so its stars earned at the time show is called
     * decide which rungs are open.
     */
    public DifficultyDialog(WarCastleEntity castle, Consumer<WarDifficulty> onChoose) {
        this.castle = castle;
        this.onChoose = onChoose;
    }

    public void show(Window owner) {
        ScenePopup dialog = new ScenePopup();
        dialog.useForgeLook();
        dialog.initOwner(owner);
        // Application-modal blocks input to every other window until a rung is picked or the popup
        // is cancelled.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Assault — " + castle.getDefenderDisplayName());

        VBox root = ForgeTheme.styled(ForgeTheme.apply(new VBox(10)), "forge-well");
        root.setPadding(new Insets(18));

        root.getChildren().addAll(buildHeader(), WarTheme.divider());
        for (WarDifficulty difficulty : WarDifficulty.values()) {
            root.getChildren().add(buildRow(difficulty, dialog));
        }
        root.getChildren().addAll(WarTheme.divider(), buildFooter(dialog));

        dialog.setScene(new Scene(root, 470, 470));
        dialog.showAndWait();
    }

    private VBox buildHeader() {
        VBox header = new VBox(4);
        header.getChildren().addAll(
                WarTheme.title(castle.getDefenderDisplayName() + "'s castle"),
                WarTheme.body(castle.getStarsEarned()
                        + " of 5 stars already taken · a win banks every star up to the rung you clear"));
        return header;
    }

    private HBox buildRow(WarDifficulty difficulty, ScenePopup dialog) {
        // A rung counts as banked when its stars do not exceed those already earned. With 3 stars
        // taken, a 2-star rung is banked and a 4-star rung is open.
        boolean alreadyOwned = difficulty.stars() <= castle.getStarsEarned();
        // Banked rungs compute 0 here, so an open rung always shows a positive gain, such as +1
        // for the 4-star rung above.
        int gain = Math.max(0, difficulty.stars() - castle.getStarsEarned());

        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10, 12, 10, 12));
        row.getStyleClass().add("forge-slot");
        row.setStyle(alreadyOwned ? "-fx-opacity: 0.55;"
                : "-fx-effect: dropshadow(gaussian, " + difficulty.hexColor() + ", 8, 0.2, 0, 0);");

        VBox labels = new VBox(2);
        Label name = new Label(difficulty.displayName());
        name.setStyle("-fx-font-family: " + WarTheme.FONT_DISPLAY
                + ";-fx-font-size: 15px;-fx-font-weight: bold;-fx-text-fill: "
                + (alreadyOwned ? "#7a6a55" : difficulty.hexColor()) + ";");
        // Locale.ROOT keeps a decimal point whatever the user's locale, so 1.5 always prints as
        // "1.50".
        String detail = alreadyOwned
                ? "Already cleared — no new stars"
                : "Defenders ×" + String.format(Locale.ROOT, "%.2f",
                difficulty.statMultiplier()) + " health or damage";
        labels.getChildren().addAll(name, WarTheme.caption(detail));

        VBox stars = new VBox(2);
        stars.setAlignment(Pos.CENTER);
        stars.getChildren().addAll(
                WarTheme.starRow(difficulty.stars(), WarDifficulty.MAX_STARS, 12.0),
                WarTheme.caption(alreadyOwned ? "banked"
                        : "+" + gain + (gain == 1 ? " star" : " stars")));

        Button fight = WarTheme.primaryButton("Attack");
        // Disabling banked rungs means onChoose only ever receives a rung that can add stars.
        fight.setDisable(alreadyOwned);
        fight.setOnAction(e -> {
            // The popup is closed before the callback runs, so the callback does not run on top of
            // this modal.
            dialog.close();
            onChoose.accept(difficulty);
        });

        row.getChildren().addAll(labels, WarTheme.spacer(), stars, fight);
        return row;
    }

    private HBox buildFooter(ScenePopup dialog) {
        Button cancel = WarTheme.secondaryButton("Cancel");
        cancel.setOnAction(e -> dialog.close());

        HBox footer = new HBox(8);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.getChildren().addAll(
                WarTheme.caption("Health or damage is rolled per castle — "
                        + "the tooltip after you pick says which"),
                WarTheme.spacer(),
                cancel);
        return footer;
    }
}
