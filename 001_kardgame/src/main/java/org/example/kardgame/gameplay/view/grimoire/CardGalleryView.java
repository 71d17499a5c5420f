/*
 * Groups the given cards by race, then name, then rank, and shows them as a faction list beside a
 * scrolling table with one row per card name and one column per rank. The constructor builds the
 * map, the faction toggles and the rank header once, then calls refresh, which rebuilds every row
 * from the shared `shown` faction and `query` text. The search field and the faction buttons both
 * drive refresh: a non-blank query searches names in all factions, while a blank one shows only
 * the selected faction.
 */
package org.example.kardgame.gameplay.view.grimoire;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Gallery of every distinct card, faction by faction, each name's prints
 * across all ranks laid out in rows.
 *
 * <p>The caller passes every card and a hover hook; this view owns its own
 * layout.</p>
 */
public final class CardGalleryView {

    /** Cell size of one card in the gallery. */
    private static final double CARD_W = 130, CARD_H = 190, GAP = 10;
    private static final String GOLD = "#f3cd82";

    /**
     * Races and names keep the order in which they first appear in the input; ranks sit in an
     * EnumMap so they iterate in declaration order. A second card with the same race, name and
     * rank replaces the first.
     */
    private final Map<CreatureRace, Map<String, Map<CardRank, CreatureCard>>> byRace = new LinkedHashMap<>();
    private final BiConsumer<Node, Card> hover;

    private final VBox rows = new VBox(10);
    private final BorderPane root = new BorderPane();
    /**
     * Stays null only when no cards were given, in which case refresh shows the no-match message.
     */
    private CreatureRace shown;
    private String query = "";

    /**
     * @param cards every card to show (distinct names are computed from these)
     * @param hover invoked for every drawn cell with its node and card
     */
    public CardGalleryView(List<CreatureCard> cards, BiConsumer<Node, Card> hover) {
        this.hover = hover;
        for (CreatureCard c : cards) {
            byRace.computeIfAbsent(c.getRace(), r -> new LinkedHashMap<>())
                    .computeIfAbsent(c.getName(), n -> new EnumMap<>(CardRank.class))
                    .put(c.getRank(), c);
        }

        TextField search = new TextField();
        search.setPromptText("Search cards…");
        // The query is trimmed, so text made only of spaces counts as empty and falls back to the
        // faction view.
        search.textProperty().addListener((obs, was, now) -> { query = now.trim(); refresh(); });

        // left: search + faction filter —
        // empty search shows one faction, a name does a global search across all
        ToggleGroup group = new ToggleGroup();
        VBox factions = new VBox(6);
        for (CreatureRace race : byRace.keySet()) {
            ToggleButton b = new ToggleButton(race.getDisplayName() + "   " + byRace.get(race).size());
            b.setToggleGroup(group);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setAlignment(Pos.CENTER_LEFT);
            b.selectedProperty().addListener((obs, was, on) -> ForgeTheme.toggle(b, on));
            ForgeTheme.toggle(b, false);
            b.setOnAction(e -> {
                // A ToggleGroup lets a click deselect the active button; selecting it again keeps
                // exactly one faction highlighted.
                if (!b.isSelected()) b.setSelected(true); // exactly one faction always shown
                shown = race;
                // Clearing the search means the chosen faction is shown rather than an older
                // global search.
                search.clear();
                refresh();
            });
            factions.getChildren().add(b);
            // The first race in map order, taken from the first card's race, starts out selected.
            if (shown == null) { shown = race; b.setSelected(true); }
        }
        ScrollPane factionScroll = scroll(factions);
        VBox left = new VBox(10, search, factionScroll);
        left.setPrefWidth(160);
        left.setMinWidth(160);
        left.setPadding(new Insets(14, 12, 14, 12));
        VBox.setVgrow(factionScroll, Priority.ALWAYS);

        // right: fixed rank header + one row per card, in a single scroller
        HBox header = new HBox(GAP);
        header.setPadding(new Insets(0, 0, 0, 8));
        for (CardRank r : CardRank.values()) {
            Label l = label(r.getDisplayName() + "  " + "★".repeat(r.starCount()), 12);
            l.setStyle(l.getStyle() + "-fx-text-fill: " + r.getHexColor() + ";");
            l.setMinWidth(CARD_W);
            l.setMaxWidth(CARD_W);
            l.setAlignment(Pos.CENTER);
            header.getChildren().add(l);
        }
        rows.setPadding(new Insets(8));
        ScrollPane rowScroll = scroll(rows);
        VBox right = new VBox(8, header, rowScroll);
        right.setPadding(new Insets(14, 10, 14, 6));
        VBox.setVgrow(rowScroll, Priority.ALWAYS);

        // Counts distinct names per race, so a name used in two races counts twice: races holding
        // 3 and 4 names give 7.
        int names = byRace.values().stream().mapToInt(Map::size).sum();
        Label footer = label(names + " cards · " + cards.size() + " prints across " + byRace.size()
                + " factions", 13);
        footer.setPadding(new Insets(6, 16, 10, 16));

        root.setLeft(left);
        root.setCenter(right);
        root.setBottom(footer);
        BorderPane.setAlignment(footer, Pos.CENTER_RIGHT);
        root.getStyleClass().add("forge-panel");
        refresh();
    }

    public Node getRoot() {
        return root;
    }

    /** Search (any faction) when the query is non-empty, else the chosen faction. */
    private void refresh() {
        rows.getChildren().clear();
        String q = query.toLowerCase(Locale.ROOT);
        for (var race : byRace.entrySet()) {
            // With an empty query, every race except the selected one is skipped.
            if (q.isEmpty() && race.getKey() != shown) continue;
            for (var card : race.getValue().entrySet()) {
                // Case-insensitive substring match on the card name, using Locale.ROOT so the
                // lowercasing does not depend on the user's locale.
                if (!q.isEmpty() && !card.getKey().toLowerCase(Locale.ROOT).contains(q)) continue;
                rows.getChildren().add(row(card.getValue()));
            }
        }
        if (rows.getChildren().isEmpty()) {
            rows.getChildren().add(label("No cards match \"" + query + "\".", 14));
        }
    }

    private HBox row(Map<CardRank, CreatureCard> prints) {
        HBox row = new HBox(GAP);
        // Every rank gets a cell, blank when the name has no print at that rank, so each column
        // lines up with the header, which uses the same CardRank.values() order, CARD_W width and
        // GAP spacing.
        for (CardRank r : CardRank.values()) {
            CreatureCard card = prints.get(r);
            if (card == null) {
                Region blank = new Region();
                blank.setMinSize(CARD_W, CARD_H);
                row.getChildren().add(blank);
                continue;
            }
            Canvas canvas = new Canvas(CARD_W, CARD_H);
            // Fill the cell as wide as it allows, keeping a 130x190 aspect,
            // centered vertically.
            double inset = 6, cw = CARD_W - 2 * inset, ch = cw * 190.0 / 130.0;
            CardArt.drawCard(canvas.getGraphicsContext2D(), card,
                    inset, (CARD_H - ch) / 2, cw, ch, null);
            // New canvases are built on every refresh, so the hover hook is called again for each
            // redrawn cell.
            hover.accept(canvas, card);
            row.getChildren().add(canvas);
        }
        return row;
    }

    private static ScrollPane scroll(Node content) {
        ScrollPane s = new ScrollPane(content);
        // Content is stretched to the viewport width and the horizontal bar is hidden, so only
        // vertical scrolling is offered.
        s.setFitToWidth(true);
        s.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        s.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        return s;
    }

    private static Label label(String text, int size) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: " + GOLD + "; -fx-font-size: " + size + "px; -fx-font-weight: bold;");
        return l;
    }
}
