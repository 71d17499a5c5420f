/*
 * Builds the placement editor's side window and keeps it in step with a Host that owns the scene
 * and selection state. The constructor wires the picker and four buttons: Reset and Revert
 * delegate to the host, while Copy and Save work on ScenePlacements.current() directly. refresh
 * rebuilds the tabs, the item list, the selection, the texts and the heading from the host. The
 * syncing flag stops the picker's listener from echoing those programmatic changes back into
 * host.select. The host must already answer scene, items and details when the constructor's final
 * refresh runs.
 */
package org.example.kardgame.staticmap.view;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.staticmap.model.ScenePlacements;
import org.example.kardgame.ui.ForgeTheme;

/**
 * The placement panel's controls: scene tabs, item picker and buttons.
 * Edits are forwarded to the {@link Host}.
 */
final class PlacementPanel {

    /** What the panel asks of its owner. */
    interface Host {
        /**
         * An index into SCENES (0 Town, 1 Guild Hall, 2 Shop); only 0 selects the town help text.
         */
        int scene();

        void showScene(int scene);

        List<Item> items();

        String selectedKey();

        void select(String key);

        String details();

        void resetSelected();

        void revertAll();

        void close();
    }

    /** A labelled list entry; {@code key} is the id passed to {@link Host#select}. */
    record Item(String key, String label) {
        /**
         * The ComboBox shows an item through toString, so the label is displayed instead of the
         * record's text form.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Tab order defines the scene index: the button at position i calls host.showScene(i).
     */
    private static final String[] SCENES = {"Town", "Guild Hall", "Shop"};
    private static final String HELP_TOWN =
            "Drag a plaque or a highlight. Drag a gold corner to reshape it, "
            + "double-click an edge to add one, right-click a corner to remove it. "
            + "Arrows nudge 1 px, Shift 10.";
    private static final String HELP_SCENE = "Drag an icon to move it. Arrows nudge, Shift for bigger steps.";

    private final Host host;
    private final VBox node;
    private final HBox sceneTabs = new HBox(4);
    private final ComboBox<Item> picker = new ComboBox<>();
    private final Label details = ForgeTheme.label("", "forge-text");
    private final Label help = ForgeTheme.label("", "forge-caption");
    private final Label status = ForgeTheme.status("", false);
    private final Label skinLine = ForgeTheme.label("", "forge-heading");

    /** Guards the change-listener while {@link #refresh} rewrites the list. */
    private boolean syncing;

    PlacementPanel(Host host) {
        this.host = host;

        picker.setMaxWidth(Double.MAX_VALUE);
        // Only changes made while refresh is not running reach the host, and a cleared value
        // (null) is never forwarded.
        picker.valueProperty().addListener((o, was, now) -> {
            if (!syncing && now != null) {
                host.select(now.key());
            }
        });

        details.setWrapText(true);
        help.setWrapText(true);
        status.setWrapText(true);

        Button reset = ForgeTheme.quietButton("Reset");
        reset.setOnAction(e -> {
            host.resetSelected();
            // The status text is set after the host call regardless; the heading's unsaved marker
            // updates on the next refresh.
            say("Put back to the traced default.", false);
        });

        Button revert = ForgeTheme.quietButton("Revert");
        revert.setOnAction(e -> {
            host.revertAll();
            say("Unsaved changes dropped.", false);
        });

        Button copy = ForgeTheme.quietButton("Copy");
        copy.setOnAction(e -> {
            ClipboardContent text = new ClipboardContent();
            // Copies the current skin's text, unsaved edits included, without writing any file.
            text.putString(ScenePlacements.current().toText());
            Clipboard.getSystemClipboard().setContent(text);
            say("Placements copied to the clipboard.", false);
        });

        Button save = ForgeTheme.button("Save");
        save.setOnAction(e -> {
            try {
                Path file = ScenePlacements.current().save();
                say("Saved to " + file, false);
            } catch (IOException ex) {
                say("Couldn't save: " + ex.getMessage(), true);
            }
            // Runs after a failure as well, so the heading drops "unsaved changes" only when the
            // save cleared the dirty flag.
            refresh();
        });

        VBox body = new VBox(8, skinLine, sceneTabs, picker, details, help, status);
        HBox bottom =
                ForgeTheme.bottomBar(reset, revert, ForgeTheme.spacer(), copy, save);
        // The window's close button is bound to host.close.
        node = ForgeTheme.window("Placements", "Close (F9)", host::close, null, body, bottom);
        node.setPrefWidth(300);
        node.setMaxWidth(300);
        node.setMaxHeight(Region.USE_PREF_SIZE);
        ForgeTheme.skin(node);

        // These constraints take effect only when the node is placed inside a StackPane.
        StackPane.setAlignment(node, Pos.TOP_RIGHT);
        StackPane.setMargin(node, new Insets(18));
        refresh();
    }

    VBox node() {
        return node;
    }

    /** Re-read everything: tabs and heading can change under us. */
    void refresh() {
        // Set before any picker change, so the setAll and setValue calls below do not trigger
        // host.select.
        syncing = true;
        try {
            sceneTabs.getChildren().clear();
            for (int i = 0; i < SCENES.length; i++) {
                // A per-iteration copy, because the lambda cannot capture the loop variable i.
                int scene = i;
                Button tab = ForgeTheme.tab(SCENES[i], i == host.scene());
                tab.setOnAction(e -> host.showScene(scene));
                sceneTabs.getChildren().add(tab);
            }

            List<Item> items = host.items();
            // Records compare by key and label, so the list is replaced only when its contents
            // differ, which leaves an unchanged picker alone.
            if (!picker.getItems().equals(items)) {
                picker.getItems().setAll(items);
            }
            Item selected = items.stream()
                    .filter(it -> it.key().equals(host.selectedKey()))
                    .findFirst().orElse(null);
            // When the host's key is not in the list, the first item is chosen and sent to the
            // host directly, since the listener is muted; an empty list leaves the picker empty.
            if (selected == null && !items.isEmpty()) {
                selected = items.get(0);
                host.select(selected.key());
            }
            picker.setValue(selected);
            // Read after any host.select above, so the text describes the item now selected.
            details.setText(host.details());
            help.setText(host.scene() == 0 ? HELP_TOWN : HELP_SCENE);

            String skin = ScenePlacements.current().skin().title;
            skinLine.setText(ScenePlacements.current().isDirty() ? skin + ": unsaved changes" : skin);
        } finally {
            // Cleared in finally, so an exception from the host cannot leave the listener muted
            // for good.
            syncing = false;
        }
    }

    private void say(String text, boolean bad) {
        status.setText(text);
        // Both classes are removed before one is added, so the label never carries both.
        status.getStyleClass().removeAll("forge-status-bad", "forge-status-good");
        status.getStyleClass().add(bad ? "forge-status-bad" : "forge-status-good");
    }
}
