/*
 * Shows a popup deck builder that edits a sorted working copy of the player's saved war deck and
 * hands it to WarDeckService only when Save is pressed. Clicking a catalog tile goes through
 * add(), clicking a deck row goes through remove(), and both end in refresh(), which redraws the
 * counter, the rows and the status line from the map. The seeded, Grimoire and Clear actions
 * replace the working copy and leave it unsaved. show() must run first, because it creates the
 * popup that Save and Cancel close and fills the display names the rows use.
 */
package org.example.kardgame.guildwar.view;

import java.util.Map;
import java.util.TreeMap;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.guildwar.model.DeckImport;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.example.kardgame.ui.ForgeTheme;

/**
 * The guild war deck builder: a catalog of every creature card to click from,
 * the deck with its {@code size / max} counter, and the war rules in-line
 * so a refused save explains itself.
 */
public class WarDeckDialog
{
    /**
     * Size of each catalog card tile, used both for the Canvas and for the area CardArt draws
     * into.
     */
    private static final double TILE_W = 78, TILE_H = 114;

    private final String username;
    private final WarDeckService warDecks;
    private final GuildWarSettings settings;
    private final GuildShopService shop;
    private final Runnable onSaved;

    /**
     * Card key to copy count, built in the constructor from the saved deck. Edits change only this
     * map until Save succeeds, and the TreeMap lists rows in key order.
     */
    private final Map<String, Integer> deck;

    /**
     * Card key to "name (rank)" label, filled while show() builds the catalog; name() falls back
     * to the raw key for any key missing here.
     */
    private final Map<String, String> names = new TreeMap<>();
    private final VBox deckRows = new VBox(3);
    private final Label count = new Label();
    private final Label status = new Label();
    /**
     * Created in show(); the Save and Cancel handlers close it, so they rely on show() having run.
     */
    private ScenePopup popup;

    public WarDeckDialog(
        String username, WarDeckService warDecks, GuildWarSettings settings,
        GuildShopService shop, Runnable onSaved)
    {
        this.username = username;
        this.warDecks = warDecks;
        this.settings = settings;
        this.shop = shop;
        this.onSaved = onSaved;
        // A fresh TreeMap holding the saved entries, so adding or removing cards does not write
        // into the map returned by saved().
        this.deck = new TreeMap<>(warDecks.saved(username));
    }

    public void show()
    {
        popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("War deck — defends your castle and attacks with you");

        // Catalog on the left, the deck being built on the right.
        FlowPane catalog = new FlowPane(6, 6);
        catalog.setPadding(new Insets(6));
        catalog.setPrefWrapLength(504);
        for (CreatureCard card : warDecks.catalog())
        {
            names.put(DeckPersistence.keyOf(card),
                card.getName() + " (" + card.getRank().getDisplayName() + ")");
            catalog.getChildren().add(tile(card));
        }
        ScrollPane catalogScroll = new ScrollPane(catalog);
        catalogScroll.setFitToWidth(true);
        catalogScroll.setPrefViewportWidth(520);
        catalogScroll.setPrefViewportHeight(470);
        catalogScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        ScrollPane deckScroll = new ScrollPane(deckRows);
        deckScroll.setFitToWidth(true);
        deckScroll.setPrefViewportHeight(330);
        deckScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        // The rules text is built from the same settings that add() checks, so the shown limits
        // match the ones applied.
        String rules = "At most " + settings.warDeckSize() + " cards and "
            + settings.warDeckMaxCopies() + " copies of a card; at least "
            + settings.warDeckMinToDefend() + " to defend."
            + (settings.warDeckRequiresOwnership()
                ? " Only cards bought in the guild shop." : "")
            + " Without a saved deck your castle defends with a seeded one.";
        VBox right = new VBox(8, count,
            WarTheme.caption("Click a row to remove a copy."),
            deckScroll, WarTheme.caption(rules));
        right.setPrefWidth(300);

        Button seeded = WarTheme.secondaryButton("Fill with seeded deck");
        seeded.setOnAction(e ->
        {
            // Clearing first means the seeded deck replaces the current cards rather than merging
            // its counts into them.
            deck.clear();
            deck.putAll(warDecks.seeded(username));
            refresh("Filled with your seeded deck — not saved yet.", false);
        });
        Button grimoire = WarTheme.secondaryButton(
            "Load from Grimoire");
        grimoire.setOnAction(e -> chooseGrimoireDeck());
        Button clear = WarTheme.secondaryButton("Clear");
        clear.setOnAction(e ->
        {
            deck.clear();
            refresh("Cleared — not saved yet.", false);
        });
        Button save = WarTheme.primaryButton("Save");
        save.setOnAction(e ->
        {
            // WarDeckService.save is the final check; a refusal comes back as an
            // IllegalArgumentException whose message is shown in the red status line while the
            // dialog and the unsaved deck stay open.
            try
            {
                warDecks.save(username, deck);
                popup.close();
                // Runs only after a save that did not throw, and after the popup has closed.
                onSaved.run();
            }
            catch (IllegalArgumentException refused)
            {
                refresh(refused.getMessage(), true);
            }
        });
        Button cancel = WarTheme.secondaryButton("Cancel");
        cancel.setOnAction(e -> popup.close());
        HBox buttons = new HBox(8, seeded, grimoire, clear,
            WarTheme.spacer(), cancel, save);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox root = ForgeTheme.styled(
            ForgeTheme.apply(new VBox(10,
                new HBox(14, catalogScroll, right), status, buttons)),
            "forge-well");
        root.setPadding(new Insets(12));

        // The first refresh fills the counter and rows; the hint appears only when the working
        // copy is empty, including a saved deck with no cards.
        refresh(deck.isEmpty()
            ? "No war deck saved yet — your castle defends with a seeded deck."
            : "", false);
        popup.setContent(root, 900, 620);
        popup.show();
    }

    private StackPane tile(CreatureCard card)
    {
        Canvas canvas = new Canvas(TILE_W, TILE_H);
        CardArt.drawCard(canvas.getGraphicsContext2D(), card,
            0, 0, TILE_W, TILE_H, null);
        StackPane tile = new StackPane(canvas);
        tile.setStyle("-fx-cursor: hand;");

        // Ownership badge, shown only when the war deck requires owned cards.
        String key = DeckPersistence.keyOf(card);
        // The owned count is read once, when the tile is built, so the badge does not change while
        // the dialog is open.
        if (settings.warDeckRequiresOwnership())
        {
            Label owned = new Label("owned ×" + shop.owned(username, key));
            owned.setStyle("-fx-font-size: 9px; -fx-text-fill: #f3cd82; "
                + "-fx-background-color: rgba(0,0,0,0.7); -fx-padding: 1 3 1 3;");
            StackPane.setAlignment(owned, Pos.BOTTOM_CENTER);
            tile.getChildren().add(owned);
        }
        tile.setOnMouseClicked(e -> add(key));
        return tile;
    }

    /**
     * Checks run in a fixed order, so only the first failure is reported. With a size of 30 and 3
     * copies, a full deck says "full" even for a new card. With ownership required, owning 2 and
     * having 2 in the deck gives 2 <= 2, which is refused; owning 3 allows the third copy.
     */
    private void add(String key)
    {
        // Checked here for an immediate message; saving may still be refused.
        int total = WarDeckService.size(deck);
        int copies = deck.getOrDefault(key, 0);
        if (total >= settings.warDeckSize())
            refresh("The deck is full: " + settings.warDeckSize() + " cards.", true);
        else if (copies >= settings.warDeckMaxCopies())
            refresh("At most " + settings.warDeckMaxCopies()
                + " copies of " + name(key) + ".", true);
        else if (settings.warDeckRequiresOwnership()
            && shop.owned(username, key) <= copies)
            refresh(name(key) + ": buy another copy in the guild shop first.", true);
        else
        {
            // Inserts the key with 1 or adds 1 to the existing count.
            deck.merge(key, 1, Integer::sum);
            refresh("", false);
        }
    }

    private String name(String key)
    {
        return names.getOrDefault(key, key);
    }

    private void remove(String key)
    {
        // A count that would reach zero removes the key, so the map never holds zero entries; a
        // key that is absent gives -1 and the removal does nothing.
        int left = deck.getOrDefault(key, 0) - 1;
        if (left <= 0)
            deck.remove(key);
        else
            deck.put(key, left);
        refresh("", false);
    }

    /**
     * Rebuilds every row from the map on each call, so any change to the deck must be followed by
     * refresh() to show up.
     */
    private void refresh(String message, boolean bad)
    {
        count.setText("War deck " + WarDeckService.size(deck)
            + " / " + settings.warDeckSize());
        count.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #f3cd82;");
        deckRows.getChildren().clear();
        for (Map.Entry<String, Integer> e : deck.entrySet())
        {
            Label row = WarTheme.body(name(e.getKey()) + "  ×" + e.getValue());
            row.setMaxWidth(Double.MAX_VALUE);
            row.getStyleClass().add("forge-slot");
            // Appends to whatever inline style WarTheme.body set instead of replacing it.
            row.setStyle(row.getStyle()
                + " -fx-cursor: hand; -fx-padding: 4 10 4 10;");
            // Each row captures its own key, so a click removes one copy of that card.
            row.setOnMouseClicked(ev -> remove(e.getKey()));
            deckRows.getChildren().add(row);
        }
        WarTheme.status(status, message, bad);
    }

    /**
     * Pick one of the player's Grimoire decks and import it, trimmed to the
     * war rules. Each choice shows how many cards survive, and the import
     * message reports skipped spells and cards cut to fit.
     */
    private void chooseGrimoireDeck()
    {
        // Grimoire decks keyed by deck name, each a card key to count map.
        java.util.Map<String, java.util.Map<String, Integer>> sources =
            warDecks.grimoireDecks();
        ScenePopup chooser = new ScenePopup();
        chooser.useForgeLook();
        chooser.setTitle("Load from Grimoire");

        VBox list = ForgeTheme.styled(
            ForgeTheme.apply(new VBox(6)), "forge-well");
        list.setPadding(new Insets(8));
        if (sources.isEmpty())
        {
            list.getChildren().add(WarTheme.body(
                "No Grimoire decks saved yet — build one in the Grimoire first."));
        }
        for (java.util.Map.Entry<String, java.util.Map<String, Integer>> s
            : sources.entrySet())
        {
            // Parsed here, not on click: the line itself shows what survives.
            DeckImport preview = warDecks.importDeck(s.getValue());
            // Shows the before and after sizes, e.g. a 40-card Grimoire deck that imports as 30
            // reads "name — 40 cards → 30 for war".
            Button pick = WarTheme.secondaryButton(s.getKey()
                + " — " + WarDeckService.size(s.getValue()) + " cards → "
                + preview.size() + " for war");
            pick.setMaxWidth(Double.MAX_VALUE);
            pick.setOnAction(e ->
            {
                // The imported deck replaces the current one; still unsaved.
                deck.clear();
                // Takes the already trimmed cards from the preview, so the deck matches the count
                // shown on the button.
                deck.putAll(preview.cards());
                chooser.close();
                // With 3 spells skipped and 5 cards dropped the message ends " — 3 spells skipped,
                // 5 cut to fit. Not saved yet."; with no skipped spells the ", 5 cut to fit" part
                // follows the deck name directly.
                refresh("Imported " + preview.size() + " cards from " + s.getKey()
                    + (preview.spellsSkipped() > 0
                        ? " — " + preview.spellsSkipped() + " spells skipped" : "")
                    + (preview.cardsDropped() > 0
                        ? ", " + preview.cardsDropped() + " cut to fit" : "")
                    + ". Not saved yet.", false);
            });
            list.getChildren().add(pick);
        }
        Button cancel = WarTheme.secondaryButton("Cancel");
        cancel.setOnAction(e -> chooser.close());
        // Cancel is added after the deck buttons, so it stays last and also appears when there are
        // no Grimoire decks.
        list.getChildren().add(cancel);

        // Height grows by 44 per deck from a base of 90 and is capped at 420: 3 decks give 222, 8
        // decks give 442, which is held to 420.
        chooser.setContent(list, 520,
            Math.min(420, 90 + sources.size() * 44));
        chooser.show();
    }
}
