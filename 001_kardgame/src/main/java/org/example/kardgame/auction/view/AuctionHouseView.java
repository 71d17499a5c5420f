/*
 * Builds the auction house screen as a JavaFX scene, with five tabs: browsing and bidding on lots,
 * listing owned cards for sale, tracking one's own auctions, the bids one leads, and collecting
 * mailed parcels. Each call to show creates a fresh Screen, whose draw method settles the
 * service's state, rebuilds the whole scene for the current tab and installs it on the stage.
 * Every button that changes auction state goes through attempt. That method redraws the screen
 * with the message the service returns, or with a refusal shown as an error. Tab and filter
 * choices live on the view object itself, so they carry over from one visit to the next. The sell
 * selection and auction length live on each Screen and start fresh on every visit.
 */
package org.example.kardgame.auction.view;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.auction.entity.AuctionListing;
import org.example.kardgame.auction.entity.AuctionMail;
import org.example.kardgame.auction.model.AuctionRules;
import org.example.kardgame.auction.service.AuctionService;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * Screen-filling auction hall. Browse the board, bid/buyout, sell from the
 * inventory, watch your own auctions, bids, and the mailbox.
 */
@Component
public class AuctionHouseView {

    /**
     * The service behind every query and action on this screen, such as listing the board,
     * bidding, listing a card and collecting mail.
     */
    private final AuctionService auctions;

    public AuctionHouseView(AuctionService auctions) {
        this.auctions = auctions;
    }

    /**
     * Opens the screen on the tab last used, with no status message; onBack is handed to the
     * window's back control.
     */
    public void show(Stage stage, UserAccount me, PlayerWallet wallet,
                     CardInventory inventory, Runnable onBack) {
        new Screen(stage, me, wallet, inventory, onBack).draw(null, false);
    }

    // ===== tabs & filters =================================================

    private enum Tab { BROWSE("Browse"), SELL("Sell"), MINE("My Auctions"),
            BIDS("My Bids"), MAIL("Mailbox");
        /**
         * Text on the tab button; the Mail tab adds a parcel count to it when parcels are waiting.
         */
        final String label;
        Tab(String label) { this.label = label; }
    }

    private enum Kind {
        ALL("All cards"), CREATURES("Creatures"), SKILLS("Skills");
        final String label;
        Kind(String label) { this.label = label; }
        /**
         * The combo box displays items through toString, so this makes it show the readable label
         * instead of the constant name.
         */
        @Override public String toString() { return label; }
    }

    private enum Sort {
        /**
         * CHEAP and DEAR compare each lot's lowest acceptable next bid, not its start price, so a
         * lot with bids sorts by what it would cost now.
         */
        ENDING("Ending soonest"), CHEAP("Lowest price"), DEAR("Highest price"), NEWEST("Newest");
        final String label;
        Sort(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /**
     * These filter fields sit on the view rather than on a Screen, so they outlast each Screen and
     * are still set when the player comes back.
     */
    private Tab tab = Tab.BROWSE;
    private String search = "";
    private CardRank rankFilter;                 // null = any
    private Kind kind = Kind.ALL;
    private Sort sort = Sort.ENDING;

    // ===== screen engine ==================================================

    private final class Screen {
        private final Stage stage;
        private final UserAccount me;
        private final PlayerWallet wallet;
        private final CardInventory inventory;
        private final Runnable onBack;

        // Sell-form state lives across redraws so a refresh keeps it.
        private String sellKey;
        /**
         * A fresh Screen starts with the DAY length; the length buttons change it and the choice
         * holds until the screen is left.
         */
        private AuctionRules.Length sellLength = AuctionRules.Length.DAY;

        Screen(Stage stage, UserAccount me, PlayerWallet wallet,
               CardInventory inventory, Runnable onBack) {
            this.stage = stage;
            this.me = me;
            this.wallet = wallet;
            this.inventory = inventory;
            this.onBack = onBack;
        }

        /**
         * Rebuilds the entire scene from scratch; message and bad feed the status area in the
         * bottom bar, with bad marking it as an error. tick runs first so that the mail count,
         * board and balances drawn below reflect the service's latest settled state.
         */
        void draw(String message, boolean bad) {
            auctions.tick();
            long parcels = auctions.mailCount(me.getId());

            // Top tabs.
            HBox strip = ForgeTheme.tabStrip();
            for (Tab t : Tab.values()) {
                // For example, with 3 parcels waiting the tab reads "Mailbox (3)"; with none it
                // shows the bare label.
                String text = t == Tab.MAIL && parcels > 0
                        ? t.label + " (" + parcels + ")" : t.label;
                Button b = ForgeTheme.tab(text, t == tab);
                // Switching tabs clears any status message, because the whole screen is redrawn
                // with a null message.
                b.setOnAction(e -> { tab = t; draw(null, false); });
                strip.getChildren().add(b);
            }

            Node content = switch (tab) {
                case BROWSE -> browseTab();
                case SELL -> sellTab();
                case MINE -> mineTab();
                case BIDS -> bidsTab();
                case MAIL -> mailTab();
            };

            Button refresh = ForgeTheme.quietButton("Refresh");
            refresh.setOnAction(e -> draw(null, false));
            HBox bottom = ForgeTheme.bottomBar(
                    ForgeTheme.pill(ForgeTheme.coin(18), balance(Currency.GOLD)),
                    ForgeTheme.pill(ForgeTheme.gem(18), balance(Currency.GEMS)),
                    ForgeTheme.pill(ForgeTheme.ruby(18), balance(Currency.RUBY)),
                    ForgeTheme.spacer(),
                    ForgeTheme.status(message, bad),
                    refresh);

            StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.AUCTION_HALL,
                    ForgeTheme.window("Auction House", "Back to the map",
                            onBack, strip, content, bottom),
                    new Insets(18, 22, 128, 22));
            stage.setTitle("Cards of Magic - Auction House");
            // A new Scene is built on each redraw, so any control state not copied into fields,
            // such as a typed bid amount, is lost.
            ScreenSwitcher.show(stage, new Scene(root));
            stage.show();
        }

        private Label balance(Currency c) {
            Label l = ForgeTheme.label(String.valueOf(wallet.balance(c)), "forge-strong");
            l.setStyle("-fx-text-fill: " + c.hexColor() + ";");
            return l;
        }

        /**
         * Runs a service action, then redraws with its returned text as a normal message. An
         * IllegalStateException counts as a refusal: it plays the denied sound and shows the
         * exception's message as an error. Any other exception is not caught here.
         */
        private void attempt(Supplier<String> action) {
            try {
                draw(action.get(), false);
            } catch (IllegalStateException refused) {
                UiSfx.play("ui_denied");
                draw(refused.getMessage(), true);
            }
        }

        // ----- browse --------------------------------------------------

        private Node browseTab() {
            TextField find = new TextField(search);
            find.setPromptText("Search by name");
            find.setPrefWidth(220);
            ComboBox<String> rank = new ComboBox<>();
            rank.getItems().add("All ranks");
            for (CardRank r : CardRank.values()) rank.getItems().add(r.getDisplayName());
            // Index 0 is the "All ranks" entry, so a rank sits one past its ordinal; for example,
            // a rank with ordinal 2 is selected at index 3.
            rank.getSelectionModel().select(rankFilter == null ? 0 : rankFilter.ordinal() + 1);
            ComboBox<Kind> kinds = new ComboBox<>();
            kinds.getItems().addAll(Kind.values());
            kinds.getSelectionModel().select(kind);
            ComboBox<Sort> sorts = new ComboBox<>();
            sorts.getItems().addAll(Sort.values());
            sorts.getSelectionModel().select(sort);

            VBox list = new VBox(8);
            // Filter changes only refill this list instead of calling draw, so the filter
            // controls, including the search field being typed into, are not replaced.
            Runnable refill = () -> fillBoard(list);

            find.textProperty().addListener((obs, prev, now) -> { search = now; refill.run(); });
            rank.setOnAction(e -> {
                int i = rank.getSelectionModel().getSelectedIndex();
                // A selected index of 0 means any rank, and -1 (nothing selected) is treated the
                // same; otherwise index i maps back to CardRank.values()[i - 1].
                rankFilter = i <= 0 ? null : CardRank.values()[i - 1];
                refill.run();
            });
            kinds.setOnAction(e -> { kind = kinds.getValue(); refill.run(); });
            sorts.setOnAction(e -> { sort = sorts.getValue(); refill.run(); });

            // Fills the list once now, so the board shows before any filter is touched.
            refill.run();

            HBox filters = ForgeTheme.row(10, find, rank, kinds, sorts, ForgeTheme.spacer(),
                    ForgeTheme.label("Bids at least 1 gem over the last. Outbid gems come back by mail.",
                            "forge-caption"));

            VBox page = new VBox(10, filters, scroll(list));
            // Child 1 is the scroll pane; letting it grow gives the list all the height the filter
            // row leaves.
            VBox.setVgrow(page.getChildren().get(1), Priority.ALWAYS);
            return page;
        }

        /**
         * Rebuilds the rows in place from the current board, applying the search, rank and kind
         * filters first, then the chosen sort.
         */
        private void fillBoard(VBox list) {
            // The search text is trimmed and lowercased, and names are lowercased too, so matching
            // ignores case. For example, " Drake" matches "Ember Drake".
            String needle = search.trim().toLowerCase();
            Comparator<AuctionListing> order = switch (sort) {
                case ENDING -> Comparator.comparing(AuctionListing::getEndsAt);
                case CHEAP -> Comparator.comparingInt(this::askingPrice);
                case DEAR -> Comparator.comparingInt(this::askingPrice).reversed();
                case NEWEST -> Comparator.comparing(AuctionListing::getCreatedAt).reversed();
            };
            List<AuctionListing> lots = auctions.board().stream()
                    .filter(listing -> {
                        Card c = auctions.cardOf(listing.getCardKey());
                        // A listing whose card key no longer resolves to a card is hidden rather
                        // than shown without art.
                        if (c == null) return false;
                        if (rankFilter != null && c.getRank() != rankFilter) return false;
                        if (kind == Kind.CREATURES && !(c instanceof CreatureCard)) return false;
                        // Skills are defined here as every card that is not a CreatureCard.
                        if (kind == Kind.SKILLS && c instanceof CreatureCard) return false;
                        return needle.isEmpty() || c.getName().toLowerCase().contains(needle);
                    })
                    .sorted(order)
                    .toList();

            list.getChildren().clear();
            for (AuctionListing l : lots) list.getChildren().add(lotRow(l));
            if (lots.isEmpty()) {
                list.getChildren().add(ForgeTheme.label("No lots match.", "forge-caption"));
            }
        }

        /**
         * The lowest bid AuctionRules will accept next on this lot, worked out from its start
         * price and current bid.
         */
        private int askingPrice(AuctionListing l) {
            return AuctionRules.minBid(l.getStartPrice(), l.getCurrentBid());
        }

        /**
         * Asks for confirmation before spending gems. The prompt is skipped
         * when the figure is not a positive amount the wallet can cover.
         */
        private void confirmGems(String what, String figure, Runnable act) {
            // Commas are stripped before parsing, so "1,250" is read as 1250.
            int gems;
            try {
                gems = Integer.parseInt(figure.trim().replace(",", ""));
            } catch (NumberFormatException bad) {
                act.run();                   // not a number: the real call reports it
                return;
            }
            // Only a positive figure the gem balance can cover gets a prompt. Anything else goes
            // straight to the action, whose service call refuses it and reports the reason.
            if (gems <= 0 || wallet.balance(Currency.GEMS) < gems) {
                act.run();                   // nothing to confirm: the real call decides
                return;
            }
            // The action runs only if the player confirms in the popup.
            ScenePopup.confirmSpend(what,
                    ForgeTheme.row(4, ForgeTheme.gem(16), ForgeTheme.amount(gems + "", true)),
                    act);
        }

        /**
         * Falls back to a generic phrase so the confirmation text still reads correctly for a card
         * that cannot be found.
         */
        private static String lotName(Card card) {
            return card == null ? "this lot" : card.getName();
        }

        /** One lot on the board or in "my bids", with the right actions. */
        private Node lotRow(AuctionListing l) {
            Card card = auctions.cardOf(l.getCardKey());

            // With a bid in place the box shows the leading bid; otherwise it shows the start
            // price. The buyout line follows.
            VBox priceBox = new VBox(3,
                    priceLine(l.hasBid() ? "Leading bid" : "Start price",
                            l.hasBid() ? l.getCurrentBid() : l.getStartPrice()),
                    l.hasBuyout() ? priceLine("Buyout", l.getBuyoutPrice())
                            : ForgeTheme.label("No buyout", "forge-caption"));
            if (l.hasBid()) {
                boolean mine = me.getId().equals(l.getBidderId());
                priceBox.getChildren().add(ForgeTheme.label(
                        mine ? "You lead" : "by " + l.getBidderName(),
                        mine ? "forge-enough" : "forge-caption"));
            }

            HBox actions = ForgeTheme.row(8);
            if (me.getId().equals(l.getSellerId())) {
                actions.getChildren().add(ForgeTheme.label("Your auction", "forge-caption"));
            } else {
                // This figure both fills the bid field and is the cost shown on the Bid button.
                // The amount actually bid is whatever the field holds when the bid is made.
                int least = AuctionRules.minBid(l.getStartPrice(), l.getCurrentBid());
                // No bid field appears when the player already leads, or when the lowest
                // acceptable bid has reached the buyout. For example, with a buyout of 100 and a
                // minimum bid of 100, only "Buy now" is offered.
                boolean bidOpen = !me.getId().equals(l.getBidderId())
                        && (!l.hasBuyout() || least < l.getBuyoutPrice());
                if (bidOpen) {
                    TextField amount = new TextField(String.valueOf(least));
                    amount.setPrefWidth(90);
                    Button bid = ForgeTheme.costButton("Bid", ForgeTheme.gem(16), least,
                            wallet.balance(Currency.GEMS) >= least);
                    // The field text is parsed only when the bid is made. An empty or non-positive
                    // entry makes parse throw IllegalStateException, which attempt shows as an
                    // error.
                    Runnable place = () -> attempt(() -> UiSfx.then(
                            auctions.bid(me, wallet, inventory, l.getId(),
                                    parse(amount.getText(), "bid")), "bid"));
                    Runnable ask = () -> confirmGems(
                            "Bid on " + lotName(card), amount.getText(), place);
                    bid.setOnAction(e -> ask.run());
                    // Pressing Enter in the amount field goes through the same confirmation as the
                    // button.
                    amount.setOnAction(e -> ask.run());
                    actions.getChildren().addAll(amount, bid);
                }
                if (l.hasBuyout()) {
                    Button buy = ForgeTheme.costButton("Buy now",
                            ForgeTheme.gem(16), l.getBuyoutPrice(),
                            wallet.balance(Currency.GEMS) >= l.getBuyoutPrice());
                    buy.setOnAction(e -> confirmGems(
                            "Buy " + lotName(card) + " now",
                            l.getBuyoutPrice() + "",
                            () -> attempt(() -> auctions.buyout(me, wallet, inventory, l.getId()))));
                    actions.getChildren().add(buy);
                }
            }

            Label seller = ForgeTheme.label("Seller: " + l.getSellerName(), "forge-caption");
            // Time left is measured once, against the clock at draw time. It does not count down
            // on screen until the next redraw.
            Label left = ForgeTheme.label("\u23F3 " + AuctionRules.timeLeft(
                    Duration.between(Instant.now(), l.getEndsAt())), "forge-text");
            VBox middle = new VBox(3, seller, left);

            return row(card, l.getQuantity(), middle, priceBox, actions);
        }

        private Node priceLine(String what, int gems) {
            return ForgeTheme.row(5, ForgeTheme.label(what, "forge-caption"),
                    ForgeTheme.gem(14), ForgeTheme.amount(gems + "", true));
        }

        // ----- sell ------------------------------------------------------

        private Node sellTab() {
            FlowPane grid = new FlowPane(10, 10);
            grid.setPadding(new Insets(6));
            // Each inventory entry maps a card key to the number owned, and each becomes one
            // clickable tile. Keys that resolve to no card are skipped.
            for (Map.Entry<String, Integer> entry : inventory.all().entrySet()) {
                Card card = auctions.cardOf(entry.getKey());
                if (card == null) continue;
                VBox tile = ForgeTheme.styled(new VBox(3,
                        cardCanvas(card, 84, 122),
                        ForgeTheme.label(card.getName(), "forge-name"),
                        rankLabel(card),
                        ForgeTheme.label("\u00D7" + entry.getValue(), "forge-amount")),
                        "forge-slot");
                tile.setAlignment(Pos.TOP_CENTER);
                tile.setPrefWidth(110);
                // Outlines the tile of the card picked for sale, so the selection stays visible
                // after each redraw.
                if (entry.getKey().equals(sellKey)) {
                    tile.setStyle("-fx-border-color: #f3cd82; -fx-border-width: 2; -fx-border-radius: 6;");
                }
                // A click does a full redraw, so the sell form on the right is rebuilt for the new
                // card.
                tile.setOnMouseClicked(e -> { sellKey = entry.getKey(); draw(null, false); });
                tile.setCursor(Cursor.HAND);
                grid.getChildren().add(tile);
            }
            // The empty message also appears when the inventory has entries but none of them
            // resolve to a card.
            if (grid.getChildren().isEmpty()) {
                grid.getChildren().add(ForgeTheme.label("You own no cards to sell.", "forge-caption"));
            }

            HBox split = new HBox(14, scroll(grid), sellForm());
            HBox.setHgrow(split.getChildren().get(0), Priority.ALWAYS);
            return split;
        }

        /**
         * Builds the listing form for the selected card. Quantity, start price and length feed a
         * preview of the price band, fee and payout, and the start button submits the listing to
         * the service.
         */
        private Node sellForm() {
            VBox form = ForgeTheme.styled(new VBox(8), "forge-slot");
            form.setPrefWidth(340);
            form.setMinWidth(340);

            // The limit of 15 is fixed in this text; the service's own check decides whether
            // another listing is accepted.
            long running = auctions.activeCount(me.getId());
            form.getChildren().add(ForgeTheme.label("Auctions running: "
                    + running + "/15", "forge-caption"));

            // Treats a card that is no longer owned, for example after its last copy was listed,
            // the same as having no selection.
            Card card = sellKey == null || inventory.count(sellKey) == 0
                    ? null : auctions.cardOf(sellKey);
            if (card == null) {
                form.getChildren().add(ForgeTheme.label(
                        "Pick a card on the left to auction it.", "forge-text"));
                form.getChildren().add(rulesNote());
                return form;
            }

            int owned = inventory.count(sellKey);
            CardRank rank = card.getRank();
            // The quantity range runs from 1 to the number owned, so a listing can never ask for
            // more copies than the inventory holds.
            Spinner<Integer> qty = new Spinner<>(1, owned, 1);
            qty.setEditable(true);
            qty.setPrefWidth(90);

            // lo and hi are per-card limits for the rank; the band shown below scales them by
            // quantity.
            int lo = AuctionRules.minPrice(rank);
            int hi = AuctionRules.maxPrice(rank);
            TextField start = new TextField(String.valueOf(lo));
            // The suggested buyout is the rank's fair price, clamped into [lo, hi]. For example,
            // with lo 10, hi 50 and a fair price of 60, it shows 50. When lo equals hi, the field
            // is left blank, meaning no buyout.
            TextField buyout = new TextField(lo == hi ? ""
                    : String.valueOf(Math.min(hi, Math.max(lo, AuctionRules.fairPrice(rank)))));
            buyout.setPromptText("none");
            Label band = ForgeTheme.label("", "forge-caption");
            Label fee = ForgeTheme.label("", "forge-text");
            Label payout = ForgeTheme.label("", "forge-text");
            Button go = ForgeTheme.button("Start auction");

            // Refreshes the preview labels from the current quantity, length and start price. It
            // runs on every change to those inputs, but not on buyout edits, since none of the
            // labels depend on the buyout.
            Runnable update = () -> {
                int n = qty.getValue();
                band.setText("Price range for this lot: "
                        + (lo * n) + "\u2013" + (hi * n) + " gems");
                int f = AuctionRules.fee(sellLength, n);
                fee.setText("Listing fee: " + f + " gold (" + sellLength.feePerCard
                        + " per card, back if it sells)");
                // Text that is not a number falls back to 0, which hides the payout line instead
                // of raising an error while the player is still typing.
                int p = parseOr(start.getText(), 0);
                payout.setText(p > 0 ? "Sold at " + p + " gems you receive "
                        + AuctionRules.payout(p) + " rubies" : "");
                go.setGraphic(ForgeTheme.row(4, ForgeTheme.coin(16),
                        ForgeTheme.amount(String.valueOf(f),
                                wallet.balance(Currency.GOLD) >= f)));
            };

            HBox lengths = ForgeTheme.row(6);
            for (AuctionRules.Length len : AuctionRules.Length.values()) {
                ToggleButton b = ForgeTheme.toggle(new ToggleButton(len.hours + "h"),
                        len == sellLength);
                b.setOnAction(e -> {
                    sellLength = len;
                    // Restyles every length button by index. This works only because the buttons
                    // were added in the same order as Length.values().
                    for (int i = 0; i < AuctionRules.Length.values().length; i++) {
                        ForgeTheme.toggle((ToggleButton) lengths.getChildren().get(i),
                                AuctionRules.Length.values()[i] == len);
                    }
                    update.run();
                });
                lengths.getChildren().add(b);
            }

            qty.valueProperty().addListener((obs, a, b) -> update.run());
            start.textProperty().addListener((obs, a, b) -> update.run());
            update.run();

            // A blank buyout is sent as 0. Any other buyout text, and the start price, must pass
            // parse, or attempt shows its error.
            go.setOnAction(e -> attempt(() -> {
                String said = auctions.list(me, wallet, inventory, sellKey, qty.getValue(),
                        parse(start.getText(), "start price"),
                        buyout.getText().isBlank() ? 0 : parse(buyout.getText(), "buyout"),
                        sellLength);
                // Clearing the selection before returning means the redraw in attempt shows the
                // "pick a card" prompt instead of a card with no copies left.
                if (inventory.count(sellKey) == 0) sellKey = null;
                return said;
            }));

            HBox head = ForgeTheme.row(10,
                    cardCanvas(card, 84, 122),
                    new VBox(4,
                            ForgeTheme.label(card.getName(), "forge-heading"),
                            rankLabel(card),
                            ForgeTheme.label("You own " + owned, "forge-caption")));

            form.getChildren().addAll(head,
                    field("Quantity", qty), field("Start price", start),
                    field("Buyout", buyout),
                    band, field("Length", lengths), fee, payout, go,
                    rulesNote());
            return form;
        }

        private Node field(String name, Node input) {
            Label l = ForgeTheme.label(name, "forge-caption");
            l.setMinWidth(80);
            return ForgeTheme.row(8, l, input);
        }

        private Node rulesNote() {
            Label l = ForgeTheme.label(
                    "Buyers pay gems; you are paid in rubies, less the house's "
                            + "5% cut (at least 1). "
                            + "Rubies pay for anything the Shop sells for gems. "
                            + "The listing fee is gold; a cancelled auction keeps it.",
                    "forge-caption");
            l.setWrapText(true);
            l.setMaxWidth(320);
            return l;
        }

        // ----- my auctions ----------------------------------------------

        private Node mineTab() {
            VBox list = new VBox(8);
            // Only the first 40 auctions the service returns are shown; the running count above
            // them comes from the service separately.
            List<AuctionListing> lots = auctions.mine(me.getId()).stream().limit(40).toList();
            list.getChildren().add(ForgeTheme.label("Running: "
                    + auctions.activeCount(me.getId()) + "/15",
                    "forge-caption"));
            for (AuctionListing l : lots) {
                Card card = auctions.cardOf(l.getCardKey());
                if (card == null) continue;
                boolean open = l.getStatus() == AuctionListing.Status.ACTIVE;
                // Each listing status gets its own wording; only active auctions show time left.
                String state = switch (l.getStatus()) {
                    case ACTIVE -> "\u23F3 " + AuctionRules.timeLeft(
                            Duration.between(Instant.now(), l.getEndsAt()));
                    case SOLD -> "Sold to " + l.getBidderName();
                    case EXPIRED -> "No bids \u2014 returned";
                    case CANCELLED -> "Cancelled";
                };
                VBox info = new VBox(3, ForgeTheme.label(state,
                        open ? "forge-text" : "forge-caption"),
                        ForgeTheme.label("Fee paid: " + l.getListingFee() + " gold",
                                "forge-caption"));
                VBox priceBox = new VBox(3,
                        priceLine(l.hasBid() ? (open ? "Leading bid" : "Final price")
                                        : "Start price",
                                l.hasBid() ? l.getCurrentBid() : l.getStartPrice()),
                        l.hasBuyout() ? priceLine("Buyout", l.getBuyoutPrice())
                                : ForgeTheme.label("No buyout", "forge-caption"));
                HBox actions = ForgeTheme.row(8);
                // Cancelling is offered only while an auction is active and has no bids. Once a
                // bid is placed, the auction runs to its end.
                if (open && !l.hasBid()) {
                    Button cancel = ForgeTheme.quietButton("Cancel");
                    cancel.setOnAction(e ->
                            attempt(() -> auctions.cancel(me, l.getId())));
                    actions.getChildren().add(cancel);
                } else if (open) {
                    actions.getChildren().add(ForgeTheme.label(
                            "Bid on \u2014 runs to the end", "forge-caption"));
                }
                list.getChildren().add(row(card, l.getQuantity(), info, priceBox, actions));
            }
            // The empty message depends only on the service's list. If every listing was skipped
            // for an unknown card, the page shows just the running count.
            if (lots.isEmpty()) {
                list.getChildren().add(ForgeTheme.label(
                        "You have not auctioned anything yet \u2014 try the Sell tab.",
                        "forge-caption"));
            }
            return scroll(list);
        }

        // ----- my bids --------------------------------------------------

        private Node bidsTab() {
            VBox list = new VBox(8);
            // Reuses the board row layout. Since the player leads each of these lots, lotRow shows
            // no bid field, only a buyout button where one exists.
            List<AuctionListing> lots = auctions.leading(me.getId());
            for (AuctionListing l : lots) {
                if (auctions.cardOf(l.getCardKey()) == null) continue;
                list.getChildren().add(lotRow(l));
            }
            if (lots.isEmpty()) {
                list.getChildren().add(ForgeTheme.label(
                        "You lead no bids right now. Outbid gems are in your Mailbox.",
                        "forge-caption"));
            }
            return scroll(list);
        }

        // ----- mailbox --------------------------------------------------

        private Node mailTab() {
            VBox list = new VBox(8);
            List<AuctionMail> parcels = auctions.mailbox(me.getId());
            if (!parcels.isEmpty()) {
                Button all = ForgeTheme.button("Collect all");
                // The result text and the "collect" sound tag go through UiSfx.then before attempt
                // shows the text.
                all.setOnAction(e -> attempt(
                        () -> UiSfx.then(auctions.collectAll(me, wallet, inventory), "collect")));
                list.getChildren().add(ForgeTheme.row(10,
                        ForgeTheme.label(parcels.size() + " parcel(s) waiting", "forge-text"),
                        ForgeTheme.spacer(), all));
            }
            for (AuctionMail m : parcels) {
                // Parcels without a card key show currency art. Those with a key show the card, or
                // a blank placeholder if the key no longer resolves.
                Node art = m.getCardKey() == null
                        ? currencyArt(m) : cardCanvasOrBlank(auctions.cardOf(m.getCardKey()));
                Label note = ForgeTheme.label(m.getNote(), "forge-text");
                note.setWrapText(true);
                VBox text = new VBox(4, note,
                        ForgeTheme.label(auctions.contents(m), "forge-amount"));
                HBox.setHgrow(text, Priority.ALWAYS);
                Button take = ForgeTheme.button("Collect");
                take.setOnAction(e -> attempt(() -> UiSfx.then(
                        auctions.collect(me, wallet, inventory, m.getId()), "collect")));
                list.getChildren().add(ForgeTheme.styled(ForgeTheme.row(14, art, text, take),
                        "forge-slot"));
            }
            if (parcels.isEmpty()) {
                list.getChildren().add(ForgeTheme.label("Your mailbox is empty.",
                        "forge-caption"));
            }
            return scroll(list);
        }

        private Node currencyArt(AuctionMail m) {
            // Picks one icon by priority: rubies first, then gems, otherwise gold.
            StackPane p = new StackPane(m.getRubies() > 0 ? ForgeTheme.ruby(40)
                    : m.getGems() > 0 ? ForgeTheme.gem(40) : ForgeTheme.coin(40));
            p.setPrefSize(56, 82);
            return p;
        }

        // ----- shared row --------------------------------------------------

        private Node row(Card card, int quantity, Node middle, Node prices, Node actions) {
            VBox name = new VBox(3,
                    ForgeTheme.label(card.getName(), "forge-name"),
                    rankLabel(card),
                    ForgeTheme.label(card instanceof CreatureCard ? "Creature" : "Skill",
                            "forge-caption"));
            name.setPrefWidth(200);
            // A count is shown only for lots of two or more; a single card shows none.
            if (quantity > 1) name.getChildren().add(
                    ForgeTheme.label("\u00D7" + quantity, "forge-amount"));
            ((Region) middle).setPrefWidth(190);
            ((Region) prices).setPrefWidth(190);
            HBox row = ForgeTheme.row(14, cardCanvas(card, 56, 82), name, middle, prices,
                    ForgeTheme.spacer(), actions);
            return ForgeTheme.styled(row, "forge-slot");
        }
    }

    // ===== helpers =========================================================

    private static ScrollPane scroll(Node content) {
        ScrollPane s = new ScrollPane(content);
        s.setFitToWidth(true);
        VBox.setVgrow(s, Priority.ALWAYS);
        return s;
    }

    /**
     * Creatures use their own rank label text, other cards the rank's display name; the colour
     * always comes from the card's rank.
     */
    private static Label rankLabel(Card card) {
        Label rank = new Label(card instanceof CreatureCard cc
                ? cc.rankLabel() : card.getRank().getDisplayName());
        rank.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: "
                + card.getRank().getHexColor() + ";");
        return rank;
    }

    private static Canvas cardCanvas(Card card, double w, double h) {
        Canvas c = new Canvas(w, h);
        CardArt.drawCard(c.getGraphicsContext2D(), card, 0, 0, w, h, null);
        return c;
    }

    /**
     * A translucent rounded rectangle keeps mail rows the same 56 by 82 size when the card cannot
     * be found.
     */
    private static Node cardCanvasOrBlank(Card card) {
        if (card != null) return cardCanvas(card, 56, 82);
        Canvas c = new Canvas(56, 82);
        c.getGraphicsContext2D().setFill(Color.web("#00000055"));
        c.getGraphicsContext2D().fillRoundRect(0, 0, 56, 82, 8, 8);
        return c;
    }

    /**
     * Strict parse for amounts that are submitted. Commas are stripped and the value must be
     * positive, so "1,500" gives 1500, while "0", "-3" or "abc" all throw IllegalStateException,
     * which attempt shows as a refusal.
     */
    private static int parse(String text, String what) {
        try {
            int v = Integer.parseInt(text.trim().replace(",", ""));
            if (v <= 0) throw new NumberFormatException();
            return v;
        } catch (NumberFormatException bad) {
            throw new IllegalStateException("Enter a whole number of gems for the " + what + ".");
        }
    }

    /**
     * Lenient parse for live previews. It also strips commas but does not check the sign, and
     * returns the fallback instead of throwing.
     */
    private static int parseOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim().replace(",", ""));
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }
}
