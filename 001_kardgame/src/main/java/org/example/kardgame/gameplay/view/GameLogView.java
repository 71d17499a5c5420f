package org.example.kardgame.gameplay.view;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.example.kardgame.ui.GameFont;

/**
 * A live, scrollable battle log for a match: a dark-themed, read-only text pane that collects
 * battle-log lines as they arrive.
 */
public class GameLogView implements BattleLogSink {
    private final VBox root;
    private final TextArea area;

    public GameLogView(double width, double height) {
        Label title = new Label("Battle Log");
        title.setStyle("-fx-text-fill: #f0c060;"
                + "-fx-font-weight: bold;"
                + "-fx-font-size: 13px;");

        area = new TextArea();
        area.setEditable(false);
        area.setWrapText(true);
        area.setFocusTraversable(false);
        area.setStyle("-fx-control-inner-background: #0d0d0d;"
                + "-fx-text-fill: #d8d8d8;"
                + "-fx-highlight-fill: #3a2f18;"
                + GameFont.CSS + "-fx-font-size: 12px;"
                + "-fx-background-color: #0d0d0d;");
        VBox.setVgrow(area, Priority.ALWAYS);

        root = new VBox(6, title, area);
        root.setPadding(new Insets(8));
        // Equal pref, min and max widths keep the layout from stretching or squeezing the log.
        root.setPrefWidth(width);
        root.setMinWidth(width);
        root.setMaxWidth(width);
        root.setPrefHeight(height);
        root.setStyle("-fx-background-color: #141414;"
                + "-fx-border-color: #333333;"
                + "-fx-border-width: 1 1 0 0;");
    }

    /** The panel node to place in the game's layout. */
    public Region getRoot() {
        return root;
    }

    /**
     * Appends one battle-log line and scrolls to it. Safe to call from any thread; off the FX thread
     * the append is posted with {@link Platform#runLater}.
     */
    @Override
    public void log(String line) {
        // Null or empty lines are dropped, so no blank line is ever appended.
        if (line == null || line.isEmpty()) return;
        // TextArea must only be touched on the FX thread. Calls already on it append at once and
        // keep their order with other FX work. Other threads post the append.
        if (Platform.isFxApplicationThread()) append(line);
        else Platform.runLater(() -> append(line));
    }

    private void append(String line) {
        area.appendText(line + "\n");
        // Double.MAX_VALUE is clamped to the largest scroll offset, which pins the view to the
        // newest line.
        area.setScrollTop(Double.MAX_VALUE);
    }

    /**
     * Unlike log, this does not go through runLater, so call it on the FX thread.
     */
    public void clear() {
        area.clear();
    }
}
