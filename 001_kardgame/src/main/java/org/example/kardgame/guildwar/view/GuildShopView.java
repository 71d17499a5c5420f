/*
 * Builds the guild shop screen for one user from GuildShopService: the token balance, the time
 * left until the shelf resets, and one tile per offer. Each Buy button calls the service and then
 * rebuilds the whole scene through the private show. It passes a success line or the refusal
 * message, so the new scene reports how the buy went. The balance, the owned counts and the
 * bought-today marks are read from the service again after each buy attempt.
 */
package org.example.kardgame.guildwar.view;

import java.time.Duration;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.guildwar.model.ShopOffer;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/** The guild shop: one tile per card, buyable once per shelf with guild tokens. */
@Component
public class GuildShopView {

    private final GuildShopService shop;

    public GuildShopView(GuildShopService shop) {
        this.shop = shop;
    }

    /**
     * Opens the shop with no status line. The private overload below is also the redraw path after
     * every buy attempt.
     */
    public void show(Stage stage, String username, Runnable onBack) {
        show(stage, username, onBack, null, false);
    }

    /**
     * A null message means no status text, as on first opening. bad marks the message as a refusal
     * when WarTheme.status draws it.
     */
    private void show(Stage stage, String username, Runnable onBack, String message, boolean bad) {
        int tokens = shop.balance(username);
        Duration left = GuildShopService.untilReset();
        // toHours gives whole hours and toMinutesPart only the leftover minutes, so a Duration of
        // 342 minutes reads "5h 42m" rather than "5h 342m".
        Label reset = WarTheme.caption("New shelf in " + left.toHours() + "h " + left.toMinutesPart()
                + "m (00:00 UTC). One of each card per shelf.");
        Label status = new Label();
        WarTheme.status(status, message, bad);

        FlowPane shelf = new FlowPane(18, 18);
        shelf.setAlignment(Pos.CENTER);
        shelf.setPadding(new Insets(12));
        for (ShopOffer offer : shop.offers(username)) {
            // The balance is read once above and handed to every tile, so all Buy buttons judge
            // affordability against the same number.
            shelf.getChildren().add(offerTile(stage, username, onBack, offer, tokens));
        }
        ScrollPane scroll = new ScrollPane(shelf);
        scroll.setFitToWidth(true);

        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.WAR_COUNCIL,
                ForgeTheme.window("Guild Shop", "Back", onBack, ForgeTheme.toolbar(reset), scroll,
                        ForgeTheme.bottomBar(ForgeTheme.pill(ForgeTheme.gem(18), ForgeTheme.amount(tokens + " guild tokens", true)),
                                WarTheme.spacer(), status)),
                new Insets(18, 22, 128, 22));
        Scene scene = new Scene(root);
        stage.setTitle("Cards of Magic - Guild Shop");
        ScreenSwitcher.show(stage, scene);
        stage.show();
    }

    private VBox offerTile(Stage stage, String username, Runnable onBack, ShopOffer offer, int tokens) {
        Canvas art = new Canvas(130, 190);
        CardArt.drawCard(art.getGraphicsContext2D(), offer.card(), 0, 0, 130, 190, null);
        Label name = ForgeTheme.label(offer.card().getName(), "forge-name");
        Label rank = new Label(offer.card().getRank().getDisplayName());
        rank.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: "
                + offer.card().getRank().getHexColor() + ";");
        // With nothing owned the caption holds a single space, so the tile still has a line in
        // that slot.
        Label owned = WarTheme.caption(offer.owned() > 0 ? "owned ×" + offer.owned() : " ");
        VBox tile = ForgeTheme.styled(new VBox(4, art, name, rank, owned), "forge-tray");
        tile.setAlignment(Pos.TOP_CENTER);
        if (offer.boughtToday()) {
            Label bought = WarTheme.caption("Bought today");
            bought.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #6fdc6a;");
            tile.getChildren().add(bought);
        } else {
            // The last argument says whether the balance covers the price: 40 tokens against a
            // price of 50 gives false. The service's buy is still what accepts or refuses.
            Button buy = ForgeTheme.costButton("Buy", ForgeTheme.gem(16), offer.price(), tokens >= offer.price());
            buy.setOnAction(e -> {
                try {
                    shop.buy(username, offer.cardKey());
                    show(stage, username, onBack, "Bought " + offer.card().getName()
                            + " for " + offer.price() + " tokens.", false);
                } catch (IllegalStateException refused) {
                    // A refused buy plays the denied sound and redraws with the exception's
                    // message shown as a bad status.
                    UiSfx.play("ui_denied");
                    show(stage, username, onBack, refused.getMessage(), true);
                }
            });
            tile.getChildren().add(buy);
        }
        return tile;
    }
}
