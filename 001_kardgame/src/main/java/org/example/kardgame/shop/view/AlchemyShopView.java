/*
 * Builds two JavaFX screens from one renderer: the Shop, returned as a popup node, and the
 * Alchemist, shown as a full scene on a stage. Each opening creates an inner Screen that holds the
 * wallet, the inventory and a close callback. Its draw method rebuilds the whole window (tab
 * strip, scrolling tab content and balance bar) after every tab click, toggle flip or purchase.
 * Purchases go through spend, which asks for confirmation on affordable premium prices. They then
 * call the shop, pack or transmutation service and redraw with either a success line or the
 * message of the IllegalStateException the service threw. The selected tabs live on this Spring
 * component rather than on Screen, so later Screens opened through this component start on the tab
 * last chosen.
 */
package org.example.kardgame.shop.view;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.shop.catalog.PackCatalog;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.CardOffer;
import org.example.kardgame.shop.model.CardPack;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PackOpenResult;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.example.kardgame.shop.service.PackOpeningService;
import org.example.kardgame.shop.service.TransmutationService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The Shop and the Alchemist screens, drawn with ForgeTheme;
 * this class fills their tabs with contents.
 */
@Component
public class AlchemyShopView {

    /**
     * Each constant carries the text shown on its tab button.
     */
    private enum Tab {
        WARES("Wares"), PACKS("Packs"), TRANSMUTE("Transmute"), COLLECTION("Collection");
        final String label;
        Tab(String label) { this.label = label; }
    }

    /**
     * A kind fixes the window title and which tabs appear, in strip order; the two kinds share no
     * tab.
     */
    private enum Kind {
        SHOP("The Shop", Tab.WARES, Tab.PACKS),
        ALCHEMIST("The Alchemist", Tab.TRANSMUTE, Tab.COLLECTION);
        final String title;
        final Tab[] tabs;
        Kind(String title, Tab... tabs) { this.title = title; this.tabs = tabs; }
    }

    // Tab choice is kept on the view, so it survives redraws.
    private Tab shopTab = Tab.WARES;
    /**
     * The Shop and the Alchemist keep separate selections, so switching tabs in one never moves
     * the other.
     */
    private Tab alchemistTab = Tab.TRANSMUTE;

    /**
     * Services are held for the view's lifetime and shared by every Screen it creates.
     */
    private final AlchemyShopService wares;
    private final PackOpeningService packs;
    private final TransmutationService alchemy;
    private final CardCatalog catalog;

    /**
     * Spring supplies all four services through this constructor.
     */
    public AlchemyShopView(AlchemyShopService wares,
                           PackOpeningService packs,
                           TransmutationService alchemy,
                           CardCatalog catalog) {
        this.wares = wares;
        this.packs = packs;
        this.alchemy = alchemy;
        this.catalog = catalog;
    }

    /** The Alchemist as a full screen on the given stage. */
    public void show(Stage stage, UserAccount account, PlayerWallet wallet,
                     CardInventory inventory, Runnable onBack) {
        // No host is passed, so draw takes its standalone branch and builds a new Scene on the
        // stage.
        new Screen(Kind.ALCHEMIST, stage, null, wallet, inventory, onBack).draw(null, false);
    }

    /** The Shop as a popup node over the treasury wallpaper. */
    public Node shopPopup(PlayerWallet wallet, CardInventory inventory, Runnable onClose) {
        // The window is capped at 980 by 660 and pinned to the right, leaving the wallpaper
        // visible on the left.
        StackPane host = new StackPane();
        host.setMaxSize(980, 660);
        StackPane.setAlignment(host, Pos.CENTER_RIGHT);
        StackPane.setMargin(host, new javafx.geometry.Insets(28, 40, 28, 28));
        // The skinned backdrop wraps host; redraws only replace host's children, so the backdrop
        // is built once per popup.
        StackPane scene = ForgeTheme.skin(ForgeTheme.backdrop(
                UiSkin.Wallpaper.SHOP_TREASURY, host));
        // A fresh popup always starts with paying in rubies switched off.
        wallet.setPayWithRubies(false);
        // Drawing into host fills the popup before it is returned, so the caller gets a finished
        // node.
        new Screen(Kind.SHOP, null, host, wallet, inventory, onClose).draw(null, false);
        return scene;
    }

    /**
     * One open Shop or Alchemist window; exactly one of stage and host is set by its creator, and
     * that choice decides where draw puts the window.
     */
    private final class Screen {
        private final Kind kind;
        private final Stage stage;      // null when embedded
        private final StackPane host;   // null when standalone
        private final PlayerWallet wallet;
        private final CardInventory inventory;
        private final Runnable onBack;

        Screen(Kind kind, Stage stage, StackPane host,
               PlayerWallet wallet, CardInventory inventory, Runnable onBack) {
            this.kind = kind;
            this.stage = stage;
            this.host = host;
            this.wallet = wallet;
            this.inventory = inventory;
            // Closing the shop always drops the rubies-for-gem switch again.
            this.onBack = () -> {
                wallet.setPayWithRubies(false);
                onBack.run();
            };
        }

        /**
         * Reads the outer field that matches this kind, so the selection set by a tab button is
         * seen on the next draw.
         */
        private Tab tab() {
            return kind == Kind.SHOP ? shopTab : alchemistTab;
        }

        /**
         * Rebuilds every part of the window from current wallet, inventory and service state;
         * message and bad go to the status slot in the bottom bar.
         */
        void draw(String message, boolean bad) {
            Tab tab = tab();

            HBox strip = ForgeTheme.tabStrip();
            for (Tab t : kind.tabs) {
                Button b = ForgeTheme.tab(t.label, t == tab);
                // Each handler stores its own tab in the outer field and then redraws, which is
                // what actually swaps the content.
                b.setOnAction(e -> {
                    if (kind == Kind.SHOP) shopTab = t; else alchemistTab = t;
                    draw(null, false);
                });
                strip.getChildren().add(b);
            }
            // The rotation countdown appears only on the Wares tab. toHours gives whole hours and
            // toMinutesPart the leftover 0 to 59 minutes, so 307 minutes left reads "5h 7m".
            if (tab == Tab.WARES) {
                Duration left = AlchemyShopService.untilRotation();
                Label rotation = ForgeTheme.label(
                        "New wares in " + left.toHours() + "h "
                                + left.toMinutesPart() + "m (00:00 UTC)",
                        "forge-caption");
                rotation.setPadding(new javafx.geometry.Insets(0, 0, 8, 0));
                strip.getChildren().addAll(ForgeTheme.spacer(), rotation);
            }

            // The switch covers every Tab constant, so a new constant fails to compile until it
            // gets a case here.
            Node content = switch (tab) {
                case WARES -> waresTab();
                case PACKS -> packsTab();
                case TRANSMUTE -> transmuteTab();
                case COLLECTION -> collectionTab();
            };
            ScrollPane scroll = new ScrollPane(content);
            scroll.setFitToWidth(true);

            // Gold uses the plain amount style; gems and rubies go through balance, which tints
            // the number with the currency's colour.
            HBox bottom = ForgeTheme.bottomBar(
                    ForgeTheme.pill(ForgeTheme.coin(18),
                            ForgeTheme.amount(String.valueOf(wallet.balance(Currency.GOLD)), true)),
                    ForgeTheme.pill(ForgeTheme.gem(18), balance(Currency.GEMS)),
                    ForgeTheme.pill(ForgeTheme.ruby(18), balance(Currency.RUBY)));
            // Only the Shop shows the rubies switch; the Alchemist's transmute button is priced in
            // gold.
            if (kind == Kind.SHOP) {
                // The rubies-for-gem switch: on, gem prices are paid in
                // rubies one for one.
                ToggleButton rubies =
                        ForgeTheme.toggle(new ToggleButton("Pay with rubies"),
                                wallet.payWithRubies());
                rubies.setGraphic(ForgeTheme.ruby(14));
                rubies.setTooltip(new Tooltip(
                        "Pay gem prices in rubies, one for one"));
                // The wallet flag is flipped first so the redraw sees it: priced buttons then show
                // the ruby icon and recheck affordability.
                rubies.setOnAction(e -> {
                    wallet.setPayWithRubies(!wallet.payWithRubies());
                    draw(null, false); // repaints prices and balances
                });
                bottom.getChildren().add(rubies);
            }
            bottom.getChildren().addAll(ForgeTheme.spacer(), ForgeTheme.status(message, bad));

            // setAll replaces the previous window in the popup; in the standalone branch every
            // redraw builds and switches to a new Scene.
            if (host != null) {
                host.getChildren().setAll(ForgeTheme.ornate(ForgeTheme.window(
                        kind.title, "Close", onBack, strip, scroll, bottom)));
            } else {
                StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.ALCHEMIST_LAB, ForgeTheme.window(
                        kind.title, "Back to the map", onBack, strip, scroll, bottom),
                        new Insets(18, 22, 128, 22));
                Scene scene = new Scene(root);
                stage.setTitle("Cards of Magic - Alchemical Shop");
                ScreenSwitcher.show(stage, scene);
                stage.show();
            }
        }

        /**
         * The label colour comes from the currency's hexColor, applied as an inline style.
         */
        private Label balance(Currency c) {
            Label l = ForgeTheme.label(String.valueOf(wallet.balance(c)), "forge-strong");
            l.setStyle("-fx-text-fill: " + c.hexColor() + ";");
            return l;
        }

        /** A cost button showing the icon of the currency actually paid with. */
        private Button priced(String verb, Currency c, int price) {
            // The icon follows wallet.payer(c), while affordability is checked against c and
            // price. With rubies on, a gem price shows a ruby icon.
            return ForgeTheme.costButton(verb, icon(wallet.payer(c), 16), price,
                    wallet.canAfford(c, price));
        }

        private Node waresTab() {
            FlowPane shelf = shelf();
            // Offers come from the rotation for today's date, so the shelf changes when
            // AlchemyShopService.today changes.
            for (CardOffer offer : wares.rotation(AlchemyShopService.today()).offers()) {
                VBox tile = cardTile(offer.card(), 130, 190);
                // Legendary and higher cards get the featured frame and a ribbon naming their
                // rank.
                if (featured(offer.card().getRank())) {
                    feature(tile, offer.card().getRank().getDisplayName());
                }
                // A sold offer shows a label in place of its buy button, so it cannot be bought
                // twice from this screen.
                if (wares.isSold(offer.cardKey())) {
                    tile.getChildren().add(ForgeTheme.label("Sold", "forge-caption", "forge-strong"));
                } else {
                    Button buy = priced("Buy", offer.currency(), offer.price());
                    buy.getStyleClass().add("forge-button-blue");
                    // The click goes through spend for confirmation, then attempt runs wares.buy;
                    // a refusal from buy becomes a red status message rather than an error.
                    buy.setOnAction(e -> spend(offer.currency(), offer.price(),
                            offer.card().getName(), () -> attempt(() -> {
                        wares.buy(wallet, inventory, offer.cardKey());
                        return "Bought " + offer.card().getName() + ".";
                    })));
                    tile.getChildren().add(buy);
                }
                shelf.getChildren().add(tile);
            }
            return shelf;
        }

        private Node packsTab() {
            FlowPane shelf = shelf();
            // The pack whose guaranteed rank has the highest ordinal is marked "Best value" below,
            // compared by reference; with an empty catalogue top is null and nothing is featured.
            CardPack top = PackCatalog.all().stream()
                    .max(Comparator.comparingInt(p -> p.guaranteed().ordinal())).orElse(null);
            for (CardPack pack : PackCatalog.all()) {
                Canvas box = new Canvas(150, 150);
                drawPack(box.getGraphicsContext2D(), pack);
                Label name = ForgeTheme.label(pack.name(), "forge-heading");
                Label blurb = ForgeTheme.label(pack.blurb(), "forge-caption");
                blurb.setWrapText(true);
                blurb.setMaxWidth(190);
                Button open = priced("Open", pack.currency(), pack.price());
                // Pack opening handles its refusal inline rather than through attempt, because
                // success must also play a sound and open the reveal popup.
                open.setOnAction(e -> spend(pack.currency(), pack.price(), pack.name(), () -> {
                    try {
                        PackOpenResult result = packs.open(pack, wallet, inventory);
                        UiSfx.play("pack_open");
                        // Redrawing before reveal updates balances and the status line behind the
                        // popup that follows.
                        draw("Opened " + pack.name() + ".", false);
                        reveal(result);
                    } catch (IllegalStateException refused) {
                        UiSfx.play("ui_denied");
                        draw(refused.getMessage(), true);
                    }
                }));
                VBox tile = ForgeTheme.styled(new VBox(6, box, name, blurb, open), "forge-tray");
                if (pack == top) feature(tile, "Best value");
                tile.setAlignment(Pos.TOP_CENTER);
                tile.setPrefWidth(210);
                shelf.getChildren().add(tile);
            }
            return shelf;
        }

        /** Shows every card drawn from a pack, face up, with newly
         *  owned cards flagged NEW. */
        private void reveal(PackOpenResult result) {
            // Shows the drawn cards in one row inside a popup sized to fit them.
            ScenePopup popup = new ScenePopup();
            popup.useForgeLook();
            popup.setTitle(result.pack().name());
            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER);
            Set<String> fresh = result.newKeys();
            for (CreatureCard card : result.cards()) {
                VBox tile = cardTile(card, 130, 190);
                // Newness is judged by the same DeckPersistence key the inventory uses, so a
                // duplicate of an owned card is not flagged.
                if (fresh.contains(DeckPersistence.keyOf(card))) {
                    tile.getChildren().add(ForgeTheme.label("NEW", "forge-enough"));
                }
                row.getChildren().add(tile);
            }
            Button done = ForgeTheme.button("Done");
            done.setOnAction(e -> popup.close());
            VBox box = ForgeTheme.styled(
                    ForgeTheme.apply(new VBox(12, row, done)), "forge-well");
            box.setAlignment(Pos.CENTER);
            box.setPadding(new javafx.geometry.Insets(12));
            // Width grows 156 per card plus 40, with a floor of 320: five cards give 820, while
            // one card would give 196 and so uses 320.
            popup.setContent(box,
                    Math.max(320, result.cards().size() * 156 + 40), 330);
            popup.show();
        }

        private Node transmuteTab() {
            VBox list = new VBox(8);
            list.setPadding(new javafx.geometry.Insets(8));
            list.getChildren().add(ForgeTheme.label(
                    "Three copies of a card, gold and rank-up items become one copy a rank higher. "
                            + "Items drop in the Campaign; elite cards need their own Sigil from Legendary on.",
                    "forge-text"));
            // Options are computed from the inventory on each draw; an empty list shows a hint
            // pointing to the Shop.
            List<TransmutationService.Option> options = alchemy.options(inventory);
            if (options.isEmpty()) {
                list.getChildren().add(ForgeTheme.label(
                        "Nothing to transmute yet — buy cards or open packs at the Shop (home bar) first.",
                        "forge-caption"));
            }
            for (TransmutationService.Option o : options) {
                Canvas from = cardCanvas(o.card(), 70, 102);
                Canvas to = cardCanvas(o.result(), 70, 102);
                Label name = ForgeTheme.label(o.card().getName(), "forge-name");
                // When the card is not ascended, the rank line tells the player to ascend it to +3
                // in the Grimoire first.
                Label ranks = new Label(o.card().getRank().getDisplayName() + "  →  "
                        + o.result().getRank().getDisplayName()
                        + (o.ascended() ? "" : "   (needs +3 first: ascend it in the Grimoire)"));
                ranks.setStyle("-fx-text-fill: " + o.result().getRank().getHexColor()
                        + "; -fx-font-weight: bold;");
                HBox needs = ForgeTheme.row(6, ForgeTheme.label("Copies", "forge-caption"),
                        ForgeTheme.count(o.owned(), o.recipe().copies()));
                // For each required item the row shows how many the bag holds against the n the
                // recipe needs.
                o.items().forEach((item, n) -> needs.getChildren().addAll(
                        ForgeTheme.label("·  " + Material.nameOf(item), "forge-caption"),
                        ForgeTheme.count(alchemy.bag().count(item), n)));
                Button go = priced("Transmute", Currency.GOLD, o.recipe().goldCost());
                // The button is disabled unless the option reports ready, regardless of whether
                // the gold price is affordable.
                go.setDisable(!o.ready());
                // transmute returns the new card; it passes through UiSfx.then with the
                // "transmute" sound key and its name goes into the success message, while a
                // refusal is caught by attempt.
                go.setOnAction(e -> attempt(() -> "Transmuted into "
                        + UiSfx
                        .then(alchemy.transmute(wallet, inventory, o.key()),
                                "transmute").getName()
                        + " (" + o.recipe().to().getDisplayName() + ")."));
                HBox row = ForgeTheme.styled(ForgeTheme.row(14, from, ForgeTheme.arrow(46, 30), to,
                        new VBox(4, name, ranks, needs), ForgeTheme.spacer(), go), "forge-slot");
                list.getChildren().add(row);
            }
            return list;
        }

        private Node collectionTab() {
            FlowPane grid = shelf();
            // Inventory entries hold only keys, so the catalogue is indexed by the same key to
            // find each card to draw.
            Map<String, CreatureCard> byKey = new HashMap<>();
            for (CreatureCard c : catalog.allCreatures()) {
                byKey.put(DeckPersistence.keyOf(c), c);
            }
            for (var e : inventory.all().entrySet()) {
                CreatureCard card = byKey.get(e.getKey());
                // Keys with no matching catalogue card are skipped rather than drawn.
                if (card == null) continue;
                VBox tile = cardTile(card, 90, 132);
                tile.getChildren().add(ForgeTheme.label("×" + e.getValue(), "forge-amount"));
                grid.getChildren().add(tile);
            }
            // The placeholder appears when nothing was added, including when every owned key was
            // skipped.
            if (grid.getChildren().isEmpty()) {
                grid.getChildren().add(ForgeTheme.label("Your collection is empty.", "forge-caption"));
            }
            return grid;
        }

        /** An affordable premium price asks for confirmation first;
         *  anything else runs at once. */
        private void spend(Currency c, int price, String what, Runnable act) {
            // Non-premium prices run at once, and so do unaffordable ones, letting the service
            // refuse and show its message instead of a pointless confirmation.
            if (!c.premium() || !wallet.canAfford(c, price)) {
                act.run();
                return;
            }
            // The confirmation shows the price with the icon of the currency actually charged, and
            // act is handed to confirmSpend.
            ScenePopup.confirmSpend(what,
                    ForgeTheme.row(4, icon(wallet.payer(c), 16),
                            ForgeTheme.amount(String.valueOf(price), true)),
                    act);
        }

        /** Runs a purchase, redrawing with the outcome either way. */
        private void attempt(Supplier<String> purchase) {
            try {
                // Only IllegalStateException is treated as a refusal; any other exception
                // propagates out of the click handler.
                draw(purchase.get(), false);
            } catch (IllegalStateException refused) {
                UiSfx.play("ui_denied");
                draw(refused.getMessage(), true);
            }
        }
    }

    /** Legendary and above get a featured tile. */
    private static boolean featured(CardRank rank) {
        // A null rank is never featured; the check relies on CardRank's declaration order putting
        // higher ranks after LEGENDARY.
        return rank != null && rank.ordinal() >= CardRank.LEGENDARY.ordinal();
    }

    /** Swaps a tile's plain frame for the featured one and adds a ribbon. */
    private static void feature(Pane tile, String label) {
        // Removing forge-tray first keeps the tile from carrying both frame styles.
        tile.getStyleClass().remove("forge-tray");
        tile.getStyleClass().add("forge-featured");
        ForgeTheme.ribbon(tile, label);
    }

    /**
     * Builds a tile with the card art at the given size, then the name, then the rank label tinted
     * with the rank's colour.
     */
    private static VBox cardTile(CreatureCard card, double w, double h) {
        Label name = ForgeTheme.label(card.getName(), "forge-name");
        Label rank = new Label(card.rankLabel());
        rank.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: "
                + card.getRank().getHexColor() + ";");
        VBox tile = ForgeTheme.styled(new VBox(4, cardCanvas(card, w, h), name, rank), "forge-tray");
        tile.setAlignment(Pos.TOP_CENTER);
        return tile;
    }

    /** A currency glyph at the given size, for compact coin rows. */
    private static Node icon(Currency c, double size) {
        // The switch covers every Currency constant, so a new currency needs a glyph here before
        // this compiles.
        return switch (c) {
            case GEMS -> ForgeTheme.gem(size);
            case RUBY -> ForgeTheme.ruby(size);
            case CRYSTAL -> ForgeTheme.crystal(size);
            case HONOR -> ForgeTheme.medal(size);
            case GOLD -> ForgeTheme.coin(size);
        };
    }

    /** A catalogue card at a compact size, drawn by the shared card engine. */
    private static Canvas cardCanvas(CreatureCard card, double w, double h) {
        Canvas c = new Canvas(w, h);
        CardArt.drawCard(c.getGraphicsContext2D(), card, 0, 0, w, h, null);
        return c;
    }

    private static void drawPack(GraphicsContext gc, CardPack pack) {
        double w = 150, h = 150;
        // The body colour is chosen by pack id; any id other than satchel or crate gets the third
        // colour.
        Color body = Color.web(switch (pack.id()) {
            case "satchel" -> "#6b4a2b";
            case "crate" -> "#3f5a7a";
            default -> "#5b3f7a";
        });
        gc.setFill(body.darker());
        // All shapes scale from the 150 by 150 canvas. Here the box starts at x 21 and y 36 and is
        // 108 by 93; the lid below spans 10% to 90% of the width.
        gc.fillRoundRect(w * 0.14, h * 0.24, w * 0.72, h * 0.62, 14, 14);
        gc.setFill(body);
        gc.fillRoundRect(w * 0.10, h * 0.16, w * 0.80, h * 0.22, 12, 12);
        gc.setStroke(Color.web("#d9a845"));
        gc.setLineWidth(3);
        gc.strokeRoundRect(w * 0.14, h * 0.24, w * 0.72, h * 0.62, 14, 14);
        gc.strokeLine(w * 0.50, h * 0.16, w * 0.50, h * 0.86);
        gc.setFill(Color.web(pack.currency().hexColor()));
        // Both dimensions use w, so the currency disc stays round; at 150 wide it is 24 across,
        // centred on the strap line.
        gc.fillOval(w * 0.42, h * 0.46, w * 0.16, w * 0.16);
        gc.setFill(Color.web("#f5ead2"));
        gc.fillText("×" + pack.cards(), w * 0.70, h * 0.80);
    }

    private static FlowPane shelf() {
        // Tiles sit 16 apart horizontally and 22 vertically, centred, with extra top padding under
        // the tab strip.
        FlowPane p = new FlowPane(16, 22);
        p.setAlignment(Pos.TOP_CENTER);
        p.setPadding(new javafx.geometry.Insets(20, 10, 10, 10));
        return p;
    }
}
