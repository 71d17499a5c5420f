/*
 * Builds the reputation popup: a list of race and class standings, a summary of the selected one,
 * and a lower tab with either its milestone rewards or, for races, a card shop. Like the quest
 * log, popup owns a redraw closure that rebuilds the whole window from fresh standings, and every
 * action goes through run. run stores the returned message, or an IllegalStateException's message
 * as an error, and then redraws. The selected track and the active tab are fields on the bean, so
 * they persist across rebuilds and across popups opened from the same instance.
 */
package org.example.kardgame.reputation.view;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.reputation.model.RepLevels;
import org.example.kardgame.reputation.model.RepMilestone;
import org.example.kardgame.reputation.model.RepTrack;
import org.example.kardgame.reputation.service.ReputationService;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The reputation popup: standings per race and class, their milestone rewards,
 * and a reputation shop for races.
 */
@Component
public class ReputationView {

    private final ReputationService reputation;
    /**
     * The track selected in the list; null until the first window build chooses one.
     */
    private RepTrack picked;
    /**
     * True while the shop tab is shown; window forces it off for class tracks, which have no shop.
     */
    private boolean shopTab;

    public ReputationView(ReputationService reputation) {
        this.reputation = reputation;
    }

    /**
     * Same structure as the quest log popup, with the wallet and card inventory passed through to
     * claims and purchases.
     */
    public Node popup(String username, PlayerWallet wallet, CardInventory inventory,
                      Runnable onClose) {
        StackPane host = new StackPane();
        Runnable[] redraw = new Runnable[1];
        String[] notice = {null};
        boolean[] noticeBad = {false};
        redraw[0] = () -> host.getChildren().setAll(
                ForgeTheme.ornate(window(username, wallet, inventory, onClose, redraw[0], notice, noticeBad)));
        redraw[0].run();
        host.setMaxSize(900, 600);
        StackPane.setMargin(host, new Insets(28, 40, 28, 28));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.WAR_COUNCIL, host));
    }

    private VBox window(String username, PlayerWallet wallet, CardInventory inventory,
                        Runnable onClose, Runnable redraw,
                        String[] notice, boolean[] noticeBad) {
        List<ReputationService.Standing> all = reputation.standings(username);
        // On first open, the track with the most points is preselected.
        if (picked == null) {
            picked = all.stream().max((a, b) -> Long.compare(a.points(), b.points()))
                    .map(ReputationService.Standing::track).orElse(null);
        }
        // Standings are matched by track equality, so the selection survives the fresh objects
        // each rebuild returns. A track missing from the list falls back to the first standing.
        ReputationService.Standing current = all.stream()
                .filter(s -> s.track().equals(picked)).findFirst().orElse(all.get(0));
        picked = current.track();
        if (!picked.isRace()) shopTab = false; // no shop for class reputation

        VBox list = new VBox(4);
        list.setPadding(new Insets(4));
        // Starts as null so the first standing always gets a heading. After that, a heading is
        // added each time the list switches between races and classes.
        Boolean races = null;
        for (ReputationService.Standing s : all) {
            if (races == null || races != s.track().isRace()) {
                races = s.track().isRace();
                Label head = ForgeTheme.label("◈  " + (races ? "Races" : "Classes"), "forge-heading");
                HBox band = ForgeTheme.styled(ForgeTheme.row(0, head), "forge-panel");
                band.setAlignment(Pos.CENTER);
                band.setPadding(new Insets(5, 10, 5, 10));
                list.getChildren().add(band);
            }
            // The star marks a standing with at least one claimable milestone.
            boolean ready = Arrays.stream(RepMilestone.values()).anyMatch(s::claimable);
            Button b = ForgeTheme.toggle(new Button(s.track().displayName()
                    + "  Lv " + s.level() + (ready ? "  ★" : "")), s == current);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setOnAction(ev -> {
                picked = s.track();
                notice[0] = null;
                redraw.run();
            });
            list.getChildren().add(b);
        }
        ScrollPane listScroll = new ScrollPane(list);
        listScroll.setFitToWidth(true);
        listScroll.setPrefWidth(220);
        listScroll.setMinWidth(220);

        VBox right = new VBox(10, standingPanel(current));
        HBox.setHgrow(right, Priority.ALWAYS);
        Button rewards = ForgeTheme.tab("Rewards", !shopTab);
        rewards.setOnAction(e -> {
            shopTab = false;
            notice[0] = null;
            redraw.run();
        });
        HBox tabs = ForgeTheme.tabStrip(rewards);
        if (picked.isRace()) {
            Button shop = ForgeTheme.tab("Reputation Shop", shopTab);
            shop.setOnAction(e -> {
                shopTab = true;
                notice[0] = null;
                redraw.run();
            });
            tabs.getChildren().add(shop);
        }
        // Both panels receive the same consumer, which hands each action's Supplier to run so
        // success and failure are reported the same way.
        Node lower = shopTab
                ? shopPanel(current, wallet, a -> run(a, notice, noticeBad, redraw), username, inventory)
                : milestonePanel(current, a -> run(a, notice, noticeBad, redraw), username, wallet, inventory);
        VBox.setVgrow(lower, Priority.ALWAYS);
        right.getChildren().addAll(tabs, lower);

        HBox body = new HBox(10, listScroll, right);
        HBox bottom = ForgeTheme.bottomBar(
                ForgeTheme.status(notice[0] == null
                                ? "Win matches to earn reputation for every race and class in your deck."
                                : notice[0],
                        noticeBad[0]));
        return ForgeTheme.window("Reputation", "Close", onClose, null, body, bottom);
    }

    /**
     * Runs an action, shows its returned text as a normal notice or an IllegalStateException's
     * message as an error, and always redraws. Any other exception propagates and skips the
     * redraw.
     */
    private static void run(Supplier<String> action, String[] notice, boolean[] noticeBad, Runnable redraw) {
        try {
            notice[0] = action.get();
            noticeBad[0] = false;
        } catch (IllegalStateException ex) {
            notice[0] = ex.getMessage();
            noticeBad[0] = true;
        }
        redraw.run();
    }

    /**
     * Formats with grouping for the default locale, so 12345 becomes "12,345" in an English
     * locale.
     */
    private static String n(long v) {
        return NumberFormat.getIntegerInstance().format(v);
    }

    /**
     * Whole values drop the decimal, so 2.0 becomes "2%" and 2.4 becomes "2.4%". The one-decimal
     * form uses the default locale's separator.
     */
    private static String pct(double v) {
        return (v == Math.rint(v) ? String.valueOf((int) v) : String.format("%.1f", v)) + "%";
    }

    private VBox standingPanel(ReputationService.Standing s) {
        Label title = ForgeTheme.label(s.track().displayName() + " reputation", "forge-heading");
        HBox head = ForgeTheme.row(0, title);
        head.setAlignment(Pos.CENTER);
        Label level = ForgeTheme.label("Level " + s.level() + " / 50", "forge-name");
        // Fills the bar to the fraction of the current level already earned. With levelStart 1000,
        // nextLevelAt 1500 and 1200 points, the bar is at 0.4. A maxed standing is drawn full
        // without the division.
        ProgressBar bar = new ProgressBar(s.maxed() ? 1.0
                : (double) (s.points() - s.levelStart()) / (s.nextLevelAt() - s.levelStart()));
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        Label pts = ForgeTheme.label(s.maxed() ? n(s.points()) + " (max)"
                : n(s.points()) + " / " + n(s.nextLevelAt()), "forge-text");
        HBox progress = ForgeTheme.row(10, level, bar, pts);
        progress.setAlignment(Pos.CENTER_LEFT);
        // Race tracks show the same rate for both crit and block; class tracks show crit only.
        String rates = s.track().isRace()
                ? "Your " + s.track().displayName() + " creatures: Crit "
                + pct(s.ratePct()) + ", Block " + pct(s.ratePct())
                : "Your " + s.track().displayName() + " skill cards: Crit "
                + pct(s.ratePct());
        // A null lowest rank means nothing more can be earned. COMMON is worded as "every" card,
        // and any other rank is shown as that rank and higher.
        CardRank lowest = RepLevels.lowestEarning(s.level());
        String earning = lowest == null
                ? "Maxed: nothing more to earn."
                : "Earning from " + (lowest == CardRank.COMMON ? "every"
                : lowest.getDisplayName() + " and higher")
                + (s.track().isRace() ? " creature cards" : " skill cards (4× a creature's points)")
                + " in a winning deck.";
        VBox panel = ForgeTheme.styled(new VBox(6, head, progress,
                ForgeTheme.label(rates + "  (+0.4% per level)", "forge-enough"),
                ForgeTheme.label(earning, "forge-text")), "forge-panel");
        panel.setPadding(new Insets(10, 14, 12, 14));
        return panel;
    }

    /**
     * The milestone rows for one track, each with its reward and a claim button.
     */
    private ScrollPane milestonePanel(ReputationService.Standing s, Consumer<Supplier<String>> act,
                                      String username, PlayerWallet wallet, CardInventory inventory) {
        VBox rows = new VBox(6);
        rows.setPadding(new Insets(8));
        for (RepMilestone m : RepMilestone.values()) {
            Label lv = ForgeTheme.label("Lv " + m.level, "forge-name");
            lv.setMinWidth(54);
            Label what = ForgeTheme.label(reputation.describe(s.track(), m), "forge-text");
            what.setWrapText(true);
            HBox.setHgrow(what, Priority.ALWAYS);
            what.setMaxWidth(Double.MAX_VALUE);
            Button claim = ForgeTheme.button(s.claimed(m) ? "Claimed"
                    : s.level() >= m.level ? "Claim" : "Locked");
            claim.setDisable(!s.claimable(m));
            claim.setMinWidth(96);
            // The claim is wrapped in a Supplier, so it runs inside run's try block; the reward
            // sound is attached through UiSfx.then only when claim returns normally.
            claim.setOnAction(e -> act.accept(() ->
                    UiSfx.then(reputation.claim(username, s.track(), m, wallet, inventory), "reward_claim")));
            HBox row = ForgeTheme.row(10, lv, what, claim);
            // Rows whose level has been reached are drawn as slots; the rest use the locked
            // styling.
            if (s.level() >= m.level) {
                ForgeTheme.styled(row, "forge-slot");
            } else {
                ForgeTheme.locked(row);
            }
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(6, 10, 6, 10));
            rows.getChildren().add(row);
        }
        ScrollPane scroll = new ScrollPane(ForgeTheme.styled(rows, "forge-panel"));
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Lists the race's shelf offers. An empty shelf shows a single message instead of rows.
     */
    private ScrollPane shopPanel(ReputationService.Standing s, PlayerWallet wallet,
                                 Consumer<Supplier<String>> act, String username, CardInventory inventory) {
        VBox rows = new VBox(6);
        rows.setPadding(new Insets(8));
        List<ReputationService.Offer> shelf = reputation.shelf(s.track().race());
        if (shelf.isEmpty()) {
            rows.getChildren().add(ForgeTheme.label(
                    "No " + s.track().displayName() + " cards yet.", "forge-text"));
        }
        for (ReputationService.Offer o : shelf) {
            // An offer is open once the standing's level reaches its unlock level; closed offers
            // show a lock with that level.
            boolean open = s.level() >= o.unlockLevel();
            Label name = ForgeTheme.label(o.card().getName(), "forge-name");
            Label rank = ForgeTheme.label(o.card().getRank().getDisplayName(), "forge-text");
            rank.setStyle("-fx-text-fill: " + o.card().getRank().getHexColor() + ";");
            Label lock = ForgeTheme.label(open ? "" : "🔒 Lv " + o.unlockLevel(), "forge-text");
            // A null wallet counts as unable to afford anything.
            boolean affordable = wallet != null && wallet.canAfford(o.currency(), o.price());
            javafx.scene.Node icon = o.currency() == Currency.GEMS
                    ? ForgeTheme.gem(16) : ForgeTheme.coin(16);
            Button buy = ForgeTheme.costButton("Buy", icon, o.price(), affordable);
            // The buy button is disabled only by the level lock. Affordability changes how the
            // cost button is drawn and whether a confirmation is asked; an unaffordable click goes
            // straight to the purchase, and an IllegalStateException from it becomes a red notice
            // through run.
            buy.setDisable(!open);
            // Affordable premium purchases ask for confirmation first.
            Runnable purchase = () -> act.accept(() -> reputation.buy(username, o, wallet, inventory));
            buy.setOnAction(e -> {
                // Only premium-currency offers the player can afford ask for confirmation first;
                // the purchase runs only if the popup invokes it.
                if (o.currency().premium() && affordable) {
                    ScenePopup.confirmSpend(
                            o.card().getName(),
                            ForgeTheme.row(4, ForgeTheme.gem(16),
                                    ForgeTheme.amount(String.valueOf(o.price()), true)),
                            purchase);
                } else {
                    purchase.run();
                }
            });
            HBox row = ForgeTheme.row(10, name, rank, ForgeTheme.spacer(), lock, buy);
            if (open) {
                ForgeTheme.styled(row, "forge-slot");
            } else {
                ForgeTheme.locked(row);
            }
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(6, 10, 6, 10));
            rows.getChildren().add(row);
        }
        ScrollPane scroll = new ScrollPane(ForgeTheme.styled(rows, "forge-panel"));
        scroll.setFitToWidth(true);
        return scroll;
    }
}
