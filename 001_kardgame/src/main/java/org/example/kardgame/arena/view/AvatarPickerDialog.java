package org.example.kardgame.arena.view;

import static org.example.kardgame.arena.view.ArenaTheme.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.ui.ForgeTheme;

/**
 * A popup for choosing the arena portrait: a preview of the selection, one
 * tab per creature race (plus "All"), and a paged 3x3 grid of the portraits
 * the player may wear.
 *
 * <p>A portrait other than the default is wearable once its character is in
 * the grimoire or an owned inventory entry names it.
 */
public class AvatarPickerDialog {

    /** The player's inventory; while unset every portrait is wearable. */
    private static CardInventory collection;
    /** Grimoire art slug → creature race. */
    private static Map<String, CreatureRace> grimoire = Map.of();
    /**
     * Both fields are static, so this replaces the inventory and the grimoire for every dialog.
     * When cards share an art slug, the first race seen wins. Cards without a race are left out.
     */
    public static void useCollection(CardInventory inventory, Collection<? extends CreatureCard> grimoireCards) {
        collection = inventory;
        Map<String, CreatureRace> races = new HashMap<>();
        for (CreatureCard c : grimoireCards)
            if (c.getRace() != null) races.putIfAbsent(SpriteRegistry.artSlug(c.getName()), c.getRace());
        grimoire = Map.copyOf(races);
    }

    /** The race of {@code a}'s character in the grimoire, or null if it has none. */
    public static CreatureRace raceOf(ArenaAvatar a) {
        return a.cardName() == null ? null : grimoire.get(SpriteRegistry.artSlug(a.cardName()));
    }

    /** Whether the player may wear {@code a}; DEFAULT always is. */
    public static boolean unlocked(ArenaAvatar a) {
        // With no inventory set, every portrait is wearable.
        if (collection == null || a == ArenaAvatar.DEFAULT) return true;
        if (a.cardName() == null) return false;
        // The grimoire first, then any owned inventory id naming the card.
        if (grimoire.containsKey(SpriteRegistry.artSlug(a.cardName()))) return true;
        // For a card slug s, an inventory key with a positive count unlocks the portrait when the
        // key starts with s in upper case plus "_", or starts with "CARD_" and contains "_s_".
        String slug = "_" + SpriteRegistry.artSlug(a.cardName()) + "_";
        String named = SpriteRegistry.artSlug(a.cardName()).toUpperCase() + "_";
        return collection.all().entrySet().stream().anyMatch(e -> e.getValue() > 0
                && (e.getKey().startsWith(named)
                || (e.getKey().startsWith("CARD_") && e.getKey().contains(slug))));
    }

    /**
     * Nine portraits per page, three by three.
     */
    private static final int COLS = 3, ROWS = 3, PER_PAGE = COLS * ROWS;
    private static final double TILE = 64, CELL_W = 104;

    private final ArenaAvatar current;
    private final Consumer<ArenaAvatar> onPick;
    private ArenaAvatar selected;
    /** The race tab showing, or null for all portraits. */
    private CreatureRace tab;
    private int page;

    public AvatarPickerDialog(ArenaAvatar current, Consumer<ArenaAvatar> onPick) {
        // A null current portrait is treated as DEFAULT. A null tab means "All".
        this.current = current == null ? ArenaAvatar.DEFAULT : current;
        this.onPick = onPick;
        this.selected = this.current;
        // Open on the tab that holds the current portrait.
        this.tab = raceOf(this.current);
    }

    public void show() {
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("Choose a portrait");

        List<ArenaAvatar> wearable = new ArrayList<>();
        for (ArenaAvatar a : ArenaAvatar.values()) if (unlocked(a)) wearable.add(a);
        // Ordered by race; portraits without a race come first.
        wearable.sort(Comparator.comparingInt(a -> (raceOf(a) == null ? -1 : raceOf(a).ordinal())));

        // One tab per race that has a wearable portrait.
        Set<CreatureRace> races = new LinkedHashSet<>();
        // Tabs follow the declaration order of CreatureRace.
        for (CreatureRace r : CreatureRace.values()) for (ArenaAvatar a : wearable) {
            if (raceOf(a) == r) { races.add(r); break; }
        }
        // If no wearable portrait has the current portrait's race, the dialog opens on "All".
        if (tab != null && !races.contains(tab)) tab = null;

        VBox preview = new VBox(6);
        preview.setAlignment(Pos.CENTER);
        HBox tabs = new HBox(6);
        tabs.setAlignment(Pos.CENTER);
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.setAlignment(Pos.TOP_CENTER);
        grid.setMinHeight(382);

        Button prev = button("\u25c0", false), next = button("\u25b6", false);
        Label pageLabel = text("", 12, INK_DIM, true);
        HBox nav = new HBox(14, prev, pageLabel, next);
        nav.setAlignment(Pos.CENTER);

        // Redraws preview, tabs and grid; the page is clamped to the current page count.
        Runnable refresh = new Runnable() {
            public void run() {
                preview.getChildren().setAll(
                        portrait(selected, 84, "#ffd23c"),
                        text(selected.displayName(), 16, INK, true),
                        wrap(text(selected.flavour(), 12, INK_DIM, false), 360));

                tabs.getChildren().clear();
                List<CreatureRace> options = new ArrayList<>();
                // null stands for the "All" tab.
                options.add(null);
                options.addAll(races);
                for (CreatureRace r : options) {
                    Button b = button(r == null ? "All" : r.getDisplayName(), Objects.equals(r, tab));
                    b.setOnAction(ev -> { tab = r; page = 0; run(); });
                    tabs.getChildren().add(b);
                }

                List<ArenaAvatar> shown = new ArrayList<>();
                for (ArenaAvatar a : wearable) if (tab == null || raceOf(a) == tab) shown.add(a);
                // The count rounds up and is never below one: 10 portraits give 2 pages, and none
                // gives 1.
                int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
                // The clamp keeps page in range after a tab switch or a prev/next press.
                page = Math.max(0, Math.min(page, pages - 1));

                grid.getChildren().clear();
                int from = page * PER_PAGE;
                for (int i = from; i < Math.min(shown.size(), from + PER_PAGE); i++) {
                    ArenaAvatar a = shown.get(i);
                    boolean on = (a == selected);
                    // Each word goes on its own line. The minimum height keeps cells with one-line
                    // and multi-line names the same height.
                    Label name = text(a.displayName().replace(' ', '\n'), 11,
                            on ? INK : INK_DIM, on);
                    name.setTextAlignment(TextAlignment.CENTER);
                    name.setAlignment(Pos.TOP_CENTER);
                    name.setMaxWidth(CELL_W - 8);
                    name.setMinHeight(42);
                    // The selected portrait gets a gold ring and the panel style.
                    VBox cell = new VBox(4, portrait(a, TILE, on ? "#ffd23c" : null), name);
                    cell.setAlignment(Pos.TOP_CENTER);
                    cell.setPadding(new Insets(6));
                    cell.setPrefWidth(CELL_W);
                    cell.setMinWidth(CELL_W);
                    if (on) cell.getStyleClass().add("forge-panel");
                    cell.setStyle("-fx-cursor: hand;");
                    cell.setOnMouseClicked(ev -> { selected = a; run(); });
                    int slot = i - from;
                    // Row-major placement: slot 4 on a page lands in column 1, row 1.
                    grid.add(cell, slot % COLS, slot / COLS);
                }

                pageLabel.setText((page + 1) + " / " + pages);
                prev.setDisable(page == 0);
                next.setDisable(page >= pages - 1);
                nav.setVisible(pages > 1);
            }
        };
        // The buttons are disabled at either end, and refresh clamps the page anyway.
        prev.setOnAction(e -> { page--; refresh.run(); });
        next.setOnAction(e -> { page++; refresh.run(); });

        // Open on the page that holds the current portrait.
        List<ArenaAvatar> start = new ArrayList<>();
        for (ArenaAvatar a : wearable) if (tab == null || raceOf(a) == tab) start.add(a);
        // indexOf gives -1 when the selection is not on this tab, which opens page 0. An index of
        // 11 opens page 1.
        page = Math.max(0, start.indexOf(selected)) / PER_PAGE;
        refresh.run();

        Button cancel = button("Cancel", false);
        cancel.setOnAction(e -> popup.close());
        Button confirm = button("Confirm", true);
        confirm.setOnAction(e -> {
            popup.close();
            // onPick runs only on Confirm, and only when the selection differs from the portrait
            // the dialog opened with.
            if (selected != current) onPick.accept(selected);
        });
        HBox buttons = new HBox(8, text("Own a character to wear its portrait.", 11, INK_DIM, false),
                spacer(), cancel, confirm);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = ForgeTheme.styled(ForgeTheme.apply(new VBox(12,
                preview, tabs, grid, nav, buttons)), "forge-well");
        root.setPadding(new Insets(12));
        popup.setContent(root, 460, 660);
        popup.show();
    }

    /** Wrap a label's text within {@code width}. */
    private static Label wrap(Label l, double width) {
        l.setWrapText(true);
        l.setMaxWidth(width);
        return l;
    }
}
