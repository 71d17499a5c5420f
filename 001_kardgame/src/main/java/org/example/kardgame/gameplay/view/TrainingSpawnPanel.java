/*
 * Gives training mode a floating tray for placing creatures on the board at will. Picking a
 * creature in the list sets armed. The constructor hands the controller a spawner whose spawnAt
 * calls spawn for a tile, and spawn finds a matching pool card, picks its owner from enemySide and
 * asks the game state to place it. Every change to armed or to the side goes through refreshHint,
 * which rewrites the hint and, through refreshPreview, the board's highlighted tiles.
 */
package org.example.kardgame.gameplay.view;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.gameplay.controller.GameController;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Spawn tray for training mode: pick a creature from the pool and click board tiles to spawn a
 * copy of it on your side or the enemy's.
 */
final class TrainingSpawnPanel {
    private final GameState state;
    private final GameBoardView board;
    /**
     * The constructor calls this once to fill the list, and spawn calls it again on each spawn to
     * find the card to place.
     */
    private final Supplier<List<CreatureCard>> pool;

    private final StackPane root = new StackPane();
    private final ListView<CreatureCard> list = new ListView<>();
    private final Label hint = text("", 12, "#b9a58a");
    /**
     * The side that spawns go to, starting on the enemy's; both spawn and the preview predicate
     * read it.
     */
    private boolean enemySide = true;
    /**
     * Mirrors the list selection. While it is null, spawn returns null and no tiles are
     * highlighted.
     */
    private CreatureCard armed;

    TrainingSpawnPanel(GameState state, GameBoardView board, GameController controller,
                       Supplier<List<CreatureCard>> pool) {
        this.state = state;
        this.board = board;
        this.pool = pool;

        List<CreatureCard> all = pool.get();

        Button mine = button("My side");
        Button enemy = button("Enemy side");
        Runnable sides = () -> {
            ForgeTheme.toggle(mine, !enemySide);
            ForgeTheme.toggle(enemy, enemySide);
            refreshHint();
        };
        mine.setOnAction(e -> { enemySide = false; sides.run(); });
        enemy.setOnAction(e -> { enemySide = true; sides.run(); });
        // Run once so the button highlight and the hint match the starting side before any click.
        sides.run();

        TextField search = new TextField();
        search.setPromptText("Search creatures…");
        search.setFocusTraversable(false);
        search.textProperty().addListener((o, was, now) -> {
            String q = now.trim().toLowerCase(Locale.ROOT);
            // Filters the snapshot taken at build time. The lower-cased query may match anywhere
            // in the same label the cells show, and a blank query restores the whole list.
            list.getItems().setAll(all.stream()
                    .filter(c -> q.isEmpty() || label(c).toLowerCase(Locale.ROOT).contains(q))
                    .toList());
        });
        list.getItems().setAll(all);
        list.setPrefSize(300, 300);
        list.setFocusTraversable(false);
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(CreatureCard c, boolean empty) {
                super.updateItem(c, empty);
                // Cells are reused as the list scrolls or filters, so an empty cell must drop the
                // text and colour of the item it held before.
                if (empty || c == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(label(c));
                setStyle("-fx-text-fill: " + c.getRank().getHexColor() + "; -fx-font-weight: bold; "
                        + "-fx-background-color: " + (isSelected() ? "#6b4114" : "#1a1410") + ";");
            }
        });
        list.setStyle("-fx-background-color: #1a1410; -fx-control-inner-background: #1a1410;");
        list.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
            // Clearing the selection, as the stop button does, sets armed back to null and so
            // disarms spawning.
            armed = now;
            refreshHint();
        });

        Button stop = button("Stop spawning");
        stop.setOnAction(e -> list.getSelectionModel().clearSelection());
        Button clear = button("Clear board");
        clear.setOnAction(e -> {
            state.clearBoardForTraining();
            controller.playPendingBeats();
        });

        VBox panel = new VBox(8,
                text("Training  ·  Spawn", 16, "#f0e8d8"),
                new HBox(8, mine, enemy),
                search, list, hint,
                new HBox(8, stop, clear));
        panel.setPadding(new Insets(12));
        panel.getStyleClass().add("forge-popup");
        panel.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        panel.setVisible(false);
        hint.setWrapText(true);
        hint.setMaxWidth(300);

        Button toggle = button("⚔ Spawn");
        toggle.setOnAction(e -> {
            panel.setVisible(!panel.isVisible());
            ForgeTheme.toggle(toggle, panel.isVisible());
        });

        VBox column = new VBox(6, toggle, panel);
        // With pick-on-bounds off, clicks on the transparent parts of this overlay reach the board
        // underneath instead of being caught here.
        column.setPickOnBounds(false);
        column.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        StackPane.setAlignment(column, Pos.TOP_LEFT);
        StackPane.setMargin(column, new Insets(4, 0, 0, 10));
        root.getChildren().add(column);

        ForgeTheme.skin(root);
        root.setPickOnBounds(false);

        // armed() reports whether a creature is selected, and spawnAt forwards a tile to spawn.
        controller.setTrainingSpawner(new GameController.TrainingSpawner() {
            @Override
            public boolean armed() { return armed != null; }

            @Override
            public CreatureCard spawnAt(int row, int col) { return TrainingSpawnPanel.this.spawn(row, col); }
        });
        refreshHint();
    }

    Node getRoot() { return root; }

    private CreatureCard spawn(int row, int col) {
        // Returns null when nothing is armed, when no pool card has the armed name and rank, or
        // when the state refuses the tile; otherwise it returns the card placed.
        if (armed == null) return null;
        // Look up a fresh copy of the armed card from the pool.
        CreatureCard fresh = pool.get().stream()
                .filter(c -> c.getName().equals(armed.getName()) && c.getRank() == armed.getRank())
                .findFirst()
                .orElse(null);
        if (fresh == null) return null;

        PlayerId owner = enemySide ? enemyAt(row) : PlayerId.PLAYER_1;
        board.preloadSprites(List.of(fresh));
        if (!state.spawnForTraining(fresh, owner, row, col)) {
            // This message stays until the next refreshHint. The sky-row note is added only when
            // the board marks that row as sky.
            hint.setText("Can't spawn there — use an empty tile in that side's zone"
                    + (state.getBoard().isSkyRow(row) ? " (sky rows take flyers only)." : "."));
            return null;
        }
        refreshHint();
        return fresh;
    }

    /** The far (odd) seat of this row's lane, or another enemy seat whose training set isn't empty. */
    private PlayerId enemyAt(int row) {
        GameMode mode = state.getGameMode();
        // The lane index is row divided by rows per lane, capped at the last lane, and Math.max
        // keeps a zero row count from dividing by zero. The far seat is index*2+1: with 4 rows per
        // lane and 2 lanes, row 5 gives 1 and seat 3, and row 9 gives 2, capped to 1, so also seat
        // 3.
        PlayerId lane = PlayerId.forSeat(
                Math.min(mode.lanes() - 1, row / Math.max(1, mode.rowsPerLane())) * 2 + 1);
        if (!state.getTraining().isEmpty(lane)) return lane;
        // Empty lane seat: fall back to any enemy seat that isn't empty.
        for (PlayerId id : mode.slots()) {
            if (!id.isLeftSeat() && !state.getTraining().isEmpty(id)) return id;
        }
        // If no enemy seat has a non-empty set, the lane's own seat is returned anyway.
        return lane;
    }

    /** While armed, highlight exactly the tiles a spawn could legally land on. */
    private void refreshPreview() {
        // The local copy fixes which card the predicate tests; any later change to armed goes
        // through refreshHint, which rebuilds the predicate.
        CreatureCard c = armed;
        if (c == null) {
            board.setSpawnPreview(null);
            return;
        }
        board.setSpawnPreview((row, col) -> {
            Tile tile = state.getBoard().getTile(row, col);
            // The owner is worked out per row, the same way spawn does it, so each lane's tiles
            // are judged for that lane's enemy seat.
            PlayerId owner = enemySide ? enemyAt(row) : PlayerId.PLAYER_1;
            // A missing or occupied tile fails first. After that, the board must accept this card
            // for that owner at that tile, and the row must be able to hold it.
            return tile != null
                    && !tile.hasCard()
                    && state.getBoard().canPlaceAt(row, col, c, owner)
                    && state.getBoard().canHold(row, c);
        });
    }

    private void refreshHint() {
        // Updating the preview here means each change to armed or to the side refreshes the
        // highlight and the text together.
        refreshPreview();
        hint.setText(armed == null
                ? "Pick a creature, then click tiles to spawn it."
                : "Click " + (enemySide ? "the enemy" : "your") + " zone to spawn " + armed.getName()
                        + ". Click as often as you like.");
    }

    /**
     * The same text drives both the cell display and the search, so a search also matches rank and
     * race names.
     */
    private static String label(CreatureCard c) {
        return c.getName() + "  ·  " + c.getRank().getDisplayName()
                + (c.getRace() == null ? "" : "  ·  " + c.getRace().getDisplayName());
    }

    private static Button button(String text) {
        Button b = ForgeTheme.styled(ForgeTheme.quietButton(text), "forge-compact");
        b.setFocusTraversable(false);
        return b;
    }

    private static Label text(String s, int size, String color) {
        Label l = new Label(s);
        l.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold; -fx-font-size: " + size + "px;");
        return l;
    }
}
