/*
 * Shows a player's graveyard in a popup, folding copies of the same card into one tile with a
 * count. show reads the graveyard list and groups cards by name and rank, keeping the order in
 * which each group first appears. It lays one tile per group into a wrapping grid inside a scroll
 * pane, or shows a short message when the list is empty. tile draws the card art on a canvas and
 * adds creature stats and a copy count.
 */
package org.example.kardgame.gameplay.view;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.ui.ForgeTheme;

/** Read-only popup listing of a player's graveyard. Opens at any time without any state change. */
public class GraveyardView {
    /**
     * Canvas size for each card's art; H also sets the row height used to size the scroll
     * viewport.
     */
    private static final double W = 104;
    private static final double H = 152;

    private final Player player;

    public GraveyardView(Player player) {
        this.player = player;
    }

    public void show(Stage owner) {
        List<Card> cards = player.getGraveyard();

        // Both maps share the name|rank key, and LinkedHashMap keeps first-seen order, so tiles
        // follow graveyard order and the first card met stands in for its copies: A, B, A gives
        // tile A×2, then B.
        Map<String, Card> first = new LinkedHashMap<>();
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Card c : cards) {
            String key = c.getName() + "|" + c.getRank();
            first.putIfAbsent(key, c);
            count.merge(key, 1, Integer::sum);
        }

        ScenePopup popup = new ScenePopup();
        // The title count is the full list size with duplicates included, not the number of tiles.
        popup.setTitle(player.getName() + " — Graveyard (" + cards.size() + ")");
        popup.useForgeLook();

        Node body;
        if (cards.isEmpty()) {
            body = text("Nothing lost yet.", 13, "#f5ead2");
        } else {
            FlowPane grid = new FlowPane(10, 10);
            grid.setPadding(new Insets(6));
            grid.setPrefWrapLength(630);
            for (Map.Entry<String, Card> e : first.entrySet()) {
                grid.getChildren().add(tile(e.getValue(), count.get(e.getKey())));
            }
            ScrollPane scroll = new ScrollPane(grid);
            scroll.setFitToWidth(true);
            // (n + 4) / 5 is the number of rows for n tiles at five per row, rounded up. Each row
            // counts as H + 54 = 206 pixels, capped at 440: 7 groups give 2 rows and 412, while 11
            // groups give 3 rows and 618, which is capped to 440.
            scroll.setPrefViewportHeight(Math.min(440, (((first.size() + 4) / 5)) * (H + 54)));
            scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
            body = scroll;
        }

        Button close = ForgeTheme.quietButton("Close");
        close.setOnAction(e -> popup.close());

        VBox box = new VBox(8, body, text("Read-only — nothing returns from the graveyard.", 11, "#b9a58a"), close);
        // An empty graveyard needs only the message, so the popup height drops from 540 to 120.
        popup.setContent(box, 670, cards.isEmpty() ? 120 : 540);
        popup.show();
    }

    /** One graveyard entry: full printed-card art plus a stat line for creatures, ×N for duplicates. */
    private static Node tile(Card card, int copies) {
        Canvas art = new Canvas(W, H);
        CardArt.drawPrinted(art.getGraphicsContext2D(), card, 0, 0, W, H, null);

        VBox tile = ForgeTheme.styled(new VBox(3, art), "forge-tray");
        tile.setPadding(new Insets(6));
        tile.setAlignment(Pos.TOP_CENTER);

        // Only creature cards carry combat stats, so other cards get the art alone.
        if (card instanceof CreatureCard c) {
            tile.getChildren().add(text("ATK " + c.getDamage()
                    + "  HP " + c.getMaxHealth()
                    + "  RNG " + c.getRange()
                    + "  MOV " + c.getMovement(), 10, "#f5ead2"));
        }
        // A single copy shows no count, and the count label takes the card rank's colour.
        if (copies > 1) {
            tile.getChildren().add(text("×" + copies, 13, card.getRank().getHexColor()));
        }
        return tile;
    }

    private static Label text(String s, double size, String color) {
        Label l = new Label(s);
        l.setStyle("-fx-font-size: " + size + "px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
        return l;
    }
}
