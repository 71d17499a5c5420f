/*
 * Draws a developer settings screen into the given stage with two tabs, and sends anyone without
 * dev access straight to onBack. show picks the tab from the bansTab field, so it redraws the
 * whole scene from scratch each time, and every action that changes what is shown simply calls
 * show again. open wraps either tab's body in the shared frame with the tab strip and swaps the
 * stage's scene. bansTab and search live on the component, so the chosen tab and search text
 * survive these rebuilds and later visits.
 */
package org.example.kardgame.dev;

import java.util.Set;
import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The developer panel.
 *
 * <p>Only developers see this screen: {@link DevAccess} is checked on every show; anyone
 * else is sent straight back.</p>
 *
 * <p>Two tabs:</p>
 * <ul>
 *   <li><b>Rules</b>: switchable settings, the home theme, a stamina refill and a reset to
 *       the shipped defaults.</li>
 *   <li><b>Banned cards</b>: pick cards out of the game, searchable by name.</li>
 * </ul>
 */
@Component
public class DevView {

    private final CardCatalog catalog;
    private final CampaignService campaign;
    /**
     * Which tab show draws. It stays set across calls, so coming back reopens the last tab.
     */
    private boolean bansTab;
    /**
     * The last ban-search text, restored into the field each time the bans tab is rebuilt.
     */
    private String search = "";

    public DevView(CardCatalog catalog, CampaignService campaign) {
        this.catalog = catalog;
        this.campaign = campaign;
    }

    public void show(Stage stage, Runnable onBack) {
        // Checked on every call, including each internal redraw.
        if (!DevAccess.isDev()) {
            onBack.run();
            return;
        }
        if (bansTab) {
            showBans(stage, onBack);
            return;
        }

        VBox list = new VBox(10);
        list.setPadding(new Insets(8));
        // One row per toggle. The box starts from the current setting and writes the new value the
        // moment it is clicked.
        for (DevSettings.Toggle t : DevSettings.Toggle.values()) {
            CheckBox box = new CheckBox(t.label());
            box.setSelected(DevSettings.on(t));
            box.setStyle("-fx-text-fill: #f5ead2; -fx-font-size: 15px; -fx-font-weight: bold;");
            box.setOnAction(e -> DevSettings.set(t, box.isSelected()));
            // Adds the shipped default after the description, e.g. "(Ships off.)".
            Label about = ArenaTheme.text(
                    t.description() + "  (Ships " + (t.shipped() ? "on" : "off") + ".)",
                    12, "#e2d3b4", false);
            about.setWrapText(true);
            VBox row = ForgeTheme.styled(new VBox(4, box, about), "forge-slot");
            row.setPadding(new Insets(10, 12, 10, 12));
            list.getChildren().add(row);
        }

        // The theme picker.
        HBox themes = ArenaTheme.row(8);
        // The current skin's button is drawn as selected. Clicking sets the skin, then redraws.
        for (UiSkin skin : UiSkin.values()) {
            Button b = ForgeTheme.toggle(new Button(skin.title), skin == UiSkin.current());
            b.setOnAction(e -> {
                UiSkin.set(skin);
                show(stage, onBack); // redraw with the new theme selected
            });
            themes.getChildren().add(b);
        }
        Label themeAbout = ArenaTheme.text(
                "The town and every menu wear this theme, from the next screen you open. Kept on this machine.",
                12, "#e2d3b4", false);
        themeAbout.setWrapText(true);
        VBox themeRow = ForgeTheme.styled(new VBox(6,
                ForgeTheme.label("Home theme", "forge-heading"), themes, themeAbout),
                "forge-slot");
        themeRow.setPadding(new Insets(10, 12, 10, 12));
        // Index 0 places the theme above the toggles, and the stamina row at index 1 goes just
        // below it.
        list.getChildren().add(0, themeRow);

        // Refills campaign stamina through the campaign service.
        Label staminaNote = ArenaTheme.text(
                "Fills this account's campaign stamina to 150 on the server.",
                12, "#e2d3b4", false);
        staminaNote.setWrapText(true);
        Button refill = ForgeTheme.quietButton("Refill campaign stamina");
        // Only a RuntimeException is caught. Its message is shown in the note instead of leaving
        // the handler.
        refill.setOnAction(e -> {
            try {
                campaign.devRefillStamina();
                staminaNote.setText("Stamina refilled to 150.");
            } catch (RuntimeException failed) {
                staminaNote.setText("Couldn't refill: " + failed.getMessage());
            }
        });
        VBox staminaRow = ForgeTheme.styled(new VBox(6,
                ForgeTheme.label("Campaign stamina", "forge-heading"), refill, staminaNote),
                "forge-slot");
        staminaRow.setPadding(new Insets(10, 12, 10, 12));
        list.getChildren().add(1, staminaRow);

        Button reset = ForgeTheme.quietButton("Reset to shipped");
        reset.setOnAction(e -> {
            // The full redraw makes every checkbox show the restored defaults.
            DevSettings.reset();
            show(stage, onBack);
        });

        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // The reset button goes in the frame's bottom bar.
        open(stage, onBack, new VBox(scroll), reset);
    }

    /** The banned cards tab: a checkbox per card name in the catalog. */
    private void showBans(Stage stage, Runnable onBack) {
        // Case-insensitive ordering sorts names alphabetically and also merges names differing
        // only in case into one entry.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Card c : catalog.allCards()) names.add(c.getName());

        Label count = ArenaTheme.text("", 12, "#e2d3b4", false);
        // Counts DevSettings' banned names, run once now and again after each checkbox change.
        Runnable recount = () -> count.setText(DevSettings.bannedNames().size() + " banned");
        recount.run();

        // A checkbox per card, filtered by search; rebuilt whenever the search changes.
        FlowPane grid = new FlowPane(8, 8);
        grid.setPadding(new Insets(8));

        TextField find = new TextField(search);
        find.setPromptText("Search by name");
        find.setPrefWidth(240);

        // Rebuilds the grid from scratch. The search is trimmed and lowercased, and an empty
        // search shows every name. For example, " fire " matches "Fireball".
        Runnable fill = () -> {
            grid.getChildren().clear();
            String q = search.trim().toLowerCase();
            for (String name : names) {
                if (!q.isEmpty() && !name.toLowerCase().contains(q)) continue;
                CheckBox box = new CheckBox(name);
                box.setSelected(DevSettings.banned(name));
                box.setStyle("-fx-text-fill: #f5ead2; -fx-font-size: 13px; -fx-font-weight: bold;");
                box.setOnAction(e -> {
                    // Each click writes the ban right away. No save step is needed.
                    DevSettings.setBanned(name, box.isSelected());
                    recount.run();
                });
                HBox cell = ForgeTheme.styled(new HBox(box), "forge-slot");
                cell.setPadding(new Insets(6, 10, 6, 10));
                cell.setPrefWidth(250);
                grid.getChildren().add(cell);
            }
        };
        // search is stored before the rebuild so the text also survives a full redraw of the
        // screen.
        find.textProperty().addListener((o, was, now) -> {
            search = now;
            fill.run();
        });
        fill.run();

        Label about = ArenaTheme.text(
                "A banned card is taken out of every deck and backup, yours and the bots', at every rank, from the next match. The Grimoire still lists it.",
                12, "#e2d3b4", false);
        about.setWrapText(true);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox body = new VBox(8, ArenaTheme.row(10, find, count), about, scroll);
        body.setPadding(new Insets(8));

        Button clear = ForgeTheme.quietButton("Unban all");
        // Redraws so every box appears unchecked after the bans are cleared.
        clear.setOnAction(e -> {
            DevSettings.clearBans();
            show(stage, onBack);
        });

        open(stage, onBack, body, clear);
    }

    /**
     * Shared frame for both tabs, with the passed button in the bottom bar.
     */
    private void open(Stage stage, Runnable onBack, VBox body, Button bottomAction) {
        // The flag passed to tab marks the active tab. Clicking a tab sets bansTab and redraws
        // through show.
        Button rules = ForgeTheme.tab("Rules", !bansTab);
        rules.setOnAction(e -> {
            bansTab = false;
            show(stage, onBack);
        });
        Button bans = ForgeTheme.tab("Banned cards", bansTab);
        bans.setOnAction(e -> {
            bansTab = true;
            show(stage, onBack);
        });
        HBox strip = ForgeTheme.tabStrip(rules, bans);
        Label tag = ArenaTheme.text("For development: changes apply from the next match and are kept on this machine.",
                12, "#b9a58a", false);
        tag.setPadding(new Insets(0, 0, 8, 0));
        strip.getChildren().addAll(ArenaTheme.spacer(), tag);

        // The large bottom inset leaves room below the window.
        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.THRONE_GATE,
                ForgeTheme.window("Developer", "Back to town", onBack, strip, body,
                        ForgeTheme.bottomBar(ArenaTheme.spacer(), bottomAction)),
                new Insets(18, 22, 128, 22));
        stage.setTitle("Cards of Magic - Developer");
        // The new scene is handed to ScreenSwitcher, then the stage is shown.
        ScreenSwitcher.show(stage, new Scene(root));
        stage.show();
    }
}
