/*
 * Builds the Honor Shop popup, where a player spends Honor Medals on cards grouped into one tab
 * per card rank. popup creates a host pane and a redraw action that rebuilds the whole window from
 * scratch. Each rebuild asks HonorShopService which ranks are unlocked, what the selected rank's
 * shelf holds and what each card costs, and reads the medal balance from the wallet. Tab clicks
 * and Buy clicks change the selected rank or the shared notice, then call redraw, so every label
 * reflects the latest wallet and inventory.
 */
package org.example.kardgame.arena.view;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * Spend Honor Medals on ranked-reward cards, section by section by rank. A tier's cards stay
 * readable but locked until its unlock tier is reached.
 */
@Component
public class HonorShopView {

    private final HonorShopService shop;
    /**
     * The selected tab is kept in an instance field rather than per popup, so a reopened shop
     * starts on the last rank chosen. It starts at COMMON.
     */
    private CardRank rank = CardRank.COMMON;

    public HonorShopView(HonorShopService shop) {
        this.shop = shop;
    }

    /** The whole shop as one content node. */
    public Node popup(String username, PlayerWallet wallet, CardInventory inventory,
                      Runnable onClose) {
        StackPane host = new StackPane();
        // One-element arrays let the button lambdas change these values. redraw[0] refers to
        // itself, so any button can rebuild the window that contains it.
        Runnable[] redraw = new Runnable[1];
        String[] notice = {null};
        boolean[] noticeBad = {false};
        // Each run replaces the host's only child with a freshly built window. No widget from an
        // earlier build is reused.
        redraw[0] = () -> host.getChildren().setAll(ForgeTheme.ornate(
                window(username, wallet, inventory, onClose, redraw[0], notice, noticeBad)));
        redraw[0].run();
        // Caps the shop at 820×600 inside the backdrop, whatever the screen size.
        host.setMaxSize(820, 600);
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.ARENA_GATE, host));
    }

    private VBox window(String username, PlayerWallet wallet, CardInventory inventory,
                        Runnable onClose, Runnable redraw, String[] notice, boolean[] noticeBad) {
        // Fetched once per rebuild and used only in the locked-rank message.
        RankTier best = shop.bestTier(username);
        HBox strip = ForgeTheme.tabStrip();
        for (CardRank r : CardRank.values()) {
            boolean open = shop.unlocked(username, r);
            // A lock glyph is appended to ranks not yet unlocked, and the tab equal to the
            // selected rank is drawn as active.
            Button b = ForgeTheme.tab(r.getDisplayName() + (open ? "" : "  🔒"), r == rank);
            // Switching tabs clears the notice, so a purchase message does not carry over to
            // another rank.
            b.setOnAction(e -> { rank = r; notice[0] = null; redraw.run(); });
            strip.getChildren().add(b);
        }
        // A null wallet shows a balance of 0, so any offer with a positive price is shown as
        // unaffordable.
        int balance = wallet == null ? 0 : wallet.balance(Currency.HONOR);
        strip.getChildren().addAll(ForgeTheme.spacer(),
                ForgeTheme.pill(ForgeTheme.medal(18), ForgeTheme.amount(String.valueOf(balance), true)));

        VBox rows = new VBox(6);
        rows.setPadding(new Insets(8));
        boolean open = shop.unlocked(username, rank);
        RankTier needs = HonorShopService.unlockTier(rank);
        rows.getChildren().add(ForgeTheme.label(open
                ? rank.getDisplayName() + " cards: " + HonorShopService.priceFor(rank) + " medals each"
                : rank.getDisplayName() + " cards open at " + needs.getDisplayName()
                + " — your best is " + best.getDisplayName(),
                "forge-text"));
        List<HonorShopService.Offer> shelf = shop.shelf(rank);
        if (shelf.isEmpty()) {
            rows.getChildren().add(ForgeTheme.label("No " + rank.getDisplayName()
                    + " creatures yet.", "forge-text"));
        }
        for (HonorShopService.Offer o : shelf) {
            Label name = ForgeTheme.label(o.card().getName(), "forge-name");
            Label race = ForgeTheme.label(o.card().getRace() == null ? ""
                    : o.card().getRace().getDisplayName(), "forge-text");
            Label owned = ForgeTheme.label(inventory == null ? ""
                    : "Owned " + inventory.count(o.key()), "forge-text");
            // Affordability only changes how the cost button looks. Whether it is disabled depends
            // only on the rank being unlocked, so a click on an unaffordable offer still reaches
            // shop.buy.
            boolean affordable = balance >= o.price();
            Button buy = ForgeTheme.costButton("Buy", ForgeTheme.medal(16), o.price(), affordable);
            buy.setDisable(!open);
            buy.setOnAction(e -> {
                try {
                    // A successful buy's returned text becomes a normal notice. An
                    // IllegalStateException's message becomes an error notice. Both paths then
                    // redraw to refresh the balance and the Owned counts.
                    notice[0] = shop.buy(username, o, wallet, inventory);
                    noticeBad[0] = false;
                } catch (IllegalStateException ex) {
                    notice[0] = ex.getMessage();
                    noticeBad[0] = true;
                }
                redraw.run();
            });
            HBox row = ForgeTheme.row(10, name, race, ForgeTheme.spacer(), owned, buy);
            if (open) {
                ForgeTheme.styled(row, "forge-slot");
            } else {
                // Locked rows are still listed, so their cards stay readable, but they get the
                // locked style and a disabled Buy button.
                ForgeTheme.locked(row);
            }
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(6, 10, 6, 10));
            rows.getChildren().add(row);
        }

        ScrollPane body = new ScrollPane(ForgeTheme.styled(rows, "forge-panel"));
        body.setFitToWidth(true);
        // With no notice set, the status bar shows the default hint about how medals are earned.
        HBox bottom = ForgeTheme.bottomBar(ForgeTheme.status(notice[0] == null
                ? "Every ranked match pays Honor Medals: 10 a win, 3 a loss, more on the "
                + "bigger boards." : notice[0], noticeBad[0]));
        return ForgeTheme.window("Honor Shop", "Close", onClose, strip, body, bottom);
    }
}
