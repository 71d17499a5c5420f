/*
 * Builds a developer-only utility window over a running battle, where a developer can multiply or
 * set creature health and refresh hands, and each change is reported as a string through
 * onChanged. show creates every control and wires its handlers straight against the given
 * GameState. The static open field keeps just one such window alive at a time. Side filters are
 * read from seat 1's point of view. hands does the hand actions, and refill keeps the creature
 * picker in step with the board.
 */
package org.example.kardgame.dev;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * A developer dialog for the battle: scale or set creature health and adjust hands.
 */
public final class DevHealthDialog {

    /**
     * The dialog now showing, or null. show closes any earlier one before replacing it, and the
     * stage's hidden handler clears this field again.
     */
    private static Stage open;

    private DevHealthDialog() {}

    public static void show(Window owner, GameState state, Consumer<String> onChanged) {
        // Without dev access or a state, no window opens at all.
        if (!DevAccess.isDev() || state == null) return;
        // Closing fires the old stage's hidden handler, which clears open before the new stage is
        // stored below.
        if (open != null) open.close();

        // Ally and enemy are judged against this seat: a card or player is an ally when
        // PLAYER_1.isAlliedWith its owner.
        PlayerId us = PlayerId.PLAYER_1;

        ToggleGroup sides = new ToggleGroup();
        RadioButton enemies = radio("Enemies", sides);
        RadioButton allies = radio("Allies", sides);
        RadioButton both = radio("Both", sides);
        enemies.setSelected(true);

        // Range 0.1 to 20, starting at 2.0, in steps of 0.25.
        Spinner<Double> factor = new Spinner<>(0.1, 20, 2.0, 0.25);
        factor.setEditable(true);
        factor.setPrefWidth(90);
        CheckBox heroes = new CheckBox("Heroes' life too");
        heroes.setStyle(TEXT);
        Button scale = new Button("Scale HP");
        scale.setOnAction(e -> {
            double k = factor.getValue();
            // With "Enemies" chosen, foes is true and friends false; with "Both", neither radio is
            // the excluding one, so both flags are true.
            boolean foes = !allies.isSelected();
            boolean friends = !enemies.isSelected();
            int n = 0;
            for (CreatureCard c : state.getBoard().getAllCreatures()) {
                // Dead creatures are neither scaled nor counted in n.
                if (!c.isAlive()) continue;
                boolean ally = us.isAlliedWith(c.getOwnerId());
                // An ally is skipped unless friends is set, and a foe unless foes is set.
                if (ally ? !friends : !foes) continue;
                c.devScaleHealth(k);
                n++;
            }
            // Heroes follow the same side rule but are not counted in n.
            if (heroes.isSelected()) {
                for (Player p : state.getAllPlayers()) {
                    boolean ally = us.isAlliedWith(p.getPlayerId());
                    if (ally ? !friends : !foes) continue;
                    p.devScaleHealth(k);
                }
            }
            // For example, "Both" gives "all", and "Allies" gives foes false, so "ally".
            String side = foes && friends ? "all" : foes ? "enemy" : "ally";
            onChanged.accept("[Dev] " + side + " HP x" + k + " (" + n + " creatures"
                    + (heroes.isSelected() ? " and heroes" : "") + ")");
        });

        ComboBox<CreatureCard> pick = new ComboBox<>();
        pick.setPrefWidth(260);
        // Shows name, owner name (or the raw owner id when the state has no such player), then
        // current over effective max health. fromString returns null, so conversion only runs from
        // card to text.
        pick.setConverter(new StringConverter<>() {
            @Override
            public String toString(CreatureCard c) {
                if (c == null) return "";
                Player owner = state.getPlayer(c.getOwnerId());
                return c.getName() + "  (" + (owner == null ? c.getOwnerId() : owner.getName()) + ")  "
                        + c.getHealth() + "/" + c.effectiveMaxHealth();
            }
            @Override
            public CreatureCard fromString(String s) { return null; }
        });
        // Accepts 1 to 99999 and starts at 10 until a creature is picked.
        Spinner<Integer> hp = new Spinner<>(1, 99999, 10, 1);
        hp.setEditable(true);
        hp.setPrefWidth(90);
        // Re-read the board as the combo opens so the listed health is current.
        pick.setOnShowing(e -> refill(pick, state));
        // Picking a creature loads its current health into the spinner as a starting point.
        pick.valueProperty().addListener((o, was, c) -> {
            if (c != null) hp.getValueFactory().setValue(c.getHealth());
        });
        refill(pick, state);
        Button set = new Button("Set HP");
        set.setOnAction(e -> {
            CreatureCard c = pick.getValue();
            // Does nothing if no creature is picked or the picked one has died since.
            if (c == null || !c.isAlive()) return;
            c.devSetHealth(hp.getValue());
            // The message reads health back from the card after the call rather than echoing the
            // spinner value.
            onChanged.accept("[Dev] " + c.getName() + " HP set to " + c.getHealth());
            // Rebuilds the list so the shown health text is fresh, then puts c back as the
            // selection.
            refill(pick, state);
            pick.setValue(c);
        });

        // --- Hands ---
        ToggleGroup handSides = new ToggleGroup();
        RadioButton handEnemies = radio("Enemies", handSides);
        RadioButton handAllies = radio("Allies", handSides);
        RadioButton handBoth = radio("Both", handSides);
        // Hand actions default to allies, while health scaling defaults to enemies.
        handAllies.setSelected(true);
        Button ready = new Button("Cooldowns to 0");
        Button fill = new Button("Fill hand");
        Button readyAndFill = new Button("Both");
        // The three buttons differ only in the ready and fill flags passed to hands. The summary
        // string goes to onChanged.
        ready.setOnAction(e -> onChanged.accept(hands(state, handEnemies, handAllies, true, false)));
        fill.setOnAction(e -> onChanged.accept(hands(state, handEnemies, handAllies, false, true)));
        readyAndFill.setOnAction(e -> onChanged.accept(hands(state, handEnemies, handAllies, true, true)));

        VBox root = new VBox(10,
                heading("Scale creature HP"),
                row(enemies, allies, both),
                row(label("Multiplier"), factor, heroes),
                scale,
                new Separator(),
                heading("Set one creature's HP"),
                pick,
                row(label("HP"), hp, set),
                new Separator(),
                heading("Hands"),
                row(handEnemies, handAllies, handBoth),
                row(ready, fill, readyAndFill),
                label("Dev only. Changes apply now; allies are seat 1's side."));
        root.setPadding(new Insets(14));
        root.setStyle("-fx-background-color: #1b1712;");

        // A utility stage owned by the caller's window and kept above it.
        Stage stage = new Stage(StageStyle.UTILITY);
        stage.initOwner(owner);
        stage.setTitle("Dev - Battle");
        stage.setScene(new Scene(root));
        stage.setAlwaysOnTop(true);
        // Clears open only while it still refers to this stage, so a newer dialog's reference
        // survives.
        stage.setOnHidden(e -> {
            if (open == stage) open = null;
        });
        open = stage;
        stage.show();
    }

    /**
     * Hiding the stage runs its hidden handler, which resets open.
     */
    public static void close() {
        if (open != null) open.close();
    }

    /**
     * Apply a hand rule to the chosen side and describe what happened.
     */
    private static String hands(GameState state, RadioButton enemies, RadioButton allies,
                                boolean ready, boolean fill) {
        // Same side flags as the scale button: "Both" leaves foes and friends both true.
        boolean foes = !allies.isSelected();
        boolean friends = !enemies.isSelected();
        int drawn = 0;
        int readied = 0;
        for (Player p : state.getAllPlayers()) {
            boolean ally = PlayerId.PLAYER_1.isAlliedWith(p.getPlayerId());
            if (ally ? !friends : !foes) continue;
            // Draws until the hand is full or drawCard reports failure, counting each successful
            // draw.
            if (fill) while (!p.isHandFull() && p.drawCard()) drawn++;
            // Only cards not yet ready get cooldown 0 and are counted.
            if (ready) for (Card c : p.getHand()) {
                if (!c.isReady()) {
                    c.setCooldown(0);
                    readied++;
                }
            }
        }
        String side = foes && friends ? "all" : foes ? "enemy" : "ally";
        // With both flags set, the result reads like "[Dev] ally hands: 3 cards drawn, 2 cooldowns
        // set to 0".
        return "[Dev] " + side + " hands:"
                + (fill ? " " + drawn + " cards drawn" : "")
                + (fill && ready ? "," : "")
                + (ready ? " " + readied + " cooldowns set to 0" : "");
    }

    /** Refresh the creature list, keeping whatever was selected. */
    private static void refill(ComboBox<CreatureCard> pick, GameState state) {
        // Saved first, because replacing the items can drop the selection.
        CreatureCard keep = pick.getValue();
        List<CreatureCard> living = state.getBoard().getAllCreatures().stream()
                .filter(CreatureCard::isAlive).toList();
        pick.getItems().setAll(living);
        // The old choice is restored only while it is still alive and on the board.
        if (keep != null && living.contains(keep)) pick.setValue(keep);
    }

    /**
     * Shared text style for radios and labels.
     */
    private static final String TEXT = "-fx-text-fill: #e8dcc4; -fx-font-size: 13px;";

    private static RadioButton radio(String text, ToggleGroup group) {
        RadioButton r = new RadioButton(text);
        r.setToggleGroup(group);
        r.setStyle(TEXT);
        return r;
    }

    private static Label label(String text) {
        Label l = new Label(text);
        l.setStyle(TEXT);
        l.setWrapText(true);
        return l;
    }

    private static Label heading(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #e8c46a; -fx-font-size: 14px; -fx-font-weight: bold;");
        return l;
    }

    /**
     * A left-aligned, centred-vertically row with 10px gaps.
     */
    private static HBox row(Node... nodes) {
        HBox h = new HBox(10, nodes);
        h.setAlignment(Pos.CENTER_LEFT);
        return h;
    }
}
