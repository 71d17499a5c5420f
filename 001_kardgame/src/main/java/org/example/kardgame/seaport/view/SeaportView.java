/*
 * Builds the seaport popup as a JavaFX node that is fully rebuilt from the player's SeaportService
 * state after every action. popup owns a host pane and a self-referencing redraw closure. Every
 * button sends its service call through one shared handler, which stores the returned message, or
 * an IllegalStateException's text marked as an error, as the status notice and then redraws. While
 * an expedition is out, a one-second Timeline refreshes its progress and running haul. Both redraw
 * and removal from the scene stop that timer, so a stale timer never keeps ticking on a discarded
 * window.
 */
package org.example.kardgame.seaport.view;

import java.time.Duration;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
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

import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.seaport.model.Expedition;
import org.example.kardgame.seaport.model.SeaportLevels;
import org.example.kardgame.seaport.model.SeaportState;
import org.example.kardgame.seaport.service.SeaportService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * Port management: shows the fleet in port or at sea, and the expedition
 * routes with the seaport level each one needs. The whole window rebuilds
 * from state after every action.
 */
@Component
public class SeaportView {

    private final SeaportService seaport;
    private final CityHallService cityHall;

    public SeaportView(SeaportService seaport, CityHallService cityHall) {
        this.seaport = seaport;
        this.cityHall = cityHall;
    }

    /**
     * Returns the themed backdrop wrapping the host pane; username and wallet are fixed for every
     * redraw of this popup, and onClose is wired to the window's Close button.
     */
    public Node popup(String username, PlayerWallet wallet, Runnable onClose) {
        StackPane host = new StackPane();
        // One-element arrays give the lambdas shared mutable slots; redraw must hold itself so
        // window can hand it to each action as the rebuild callback.
        Runnable[] redraw = new Runnable[1];
        // The notice lives outside window so the message set by an action survives the rebuild
        // that follows it.
        String[] notice = {null};
        boolean[] noticeBad = {false};
        /* The voyage progress timer runs while at sea; it is stopped when
         * the window is rebuilt or removed from the scene. */
        Timeline[] clock = {null};
        redraw[0] = () -> {
            // Stopping the previous timer before rebuilding prevents a second Timeline from
            // running alongside it and updating labels that are no longer shown.
            if (clock[0] != null) clock[0].stop();
            host.getChildren().setAll(ForgeTheme.ornate(window(username, wallet, onClose, redraw[0], notice, noticeBad, clock)));
        };
        redraw[0].run();
        // A null new scene means the popup was removed, so the running voyage timer is stopped
        // there too.
        host.sceneProperty().addListener((obs, was, now) -> {
            if (now == null && clock[0] != null) clock[0].stop();
        });

        host.setMaxSize(860, 600);
        StackPane.setMargin(host, new Insets(28, 40, 28, 28));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.WAR_COUNCIL, host));
    }

    private VBox window(String username, PlayerWallet wallet, Runnable onClose, Runnable redraw,
                        String[] notice, boolean[] noticeBad, Timeline[] clock) {
        // State is fetched anew on each redraw, so every panel below reflects the result of the
        // last action.
        SeaportState s = seaport.state(username);

        // Runs an action, shows a successful return value as a normal notice and an
        // IllegalStateException message as an error, then redraws; other exceptions propagate and
        // skip the redraw.
        java.util.function.Consumer<java.util.function.Supplier<String>> act = action -> {
            try {
                notice[0] = action.get();
                noticeBad[0] = false;
            } catch (IllegalStateException ex) {
                notice[0] = ex.getMessage();
                noticeBad[0] = true;
            }
            redraw.run();
        };

        VBox body = new VBox(10, portPanel(s, wallet, act, username), voyagePanel(s, act, username, wallet, clock));
        ScrollPane routes = routeList(s, act, username);
        VBox.setVgrow(routes, Priority.ALWAYS);
        body.getChildren().add(routes);

        HBox bottom = ForgeTheme.bottomBar(ForgeTheme.status(notice[0] == null
                ? "Expeditions earn while you play and while the game is closed." : notice[0], noticeBad[0]));
        return ForgeTheme.window("Seaport", "Close", onClose, null, body, bottom);
    }

    private VBox portPanel(SeaportState s, PlayerWallet wallet,
                           java.util.function.Consumer<java.util.function.Supplier<String>> act, String username) {
        int lv = s.getLevel();
        Label title = ForgeTheme.label("Seaport level " + lv + " / 20", "forge-heading");
        Label bonuses = ForgeTheme.label("Bonus: +" + SeaportLevels.expBonusPct(lv) + "% EXP, +"
                + SeaportLevels.goldBonusPct(lv) + "% gold, +" + SeaportLevels.crystalBonusPct(lv)
                + "% crystals", "forge-enough");

        int hallLevel = cityHall.level(username);
        Node upgrade;
        // The maximum level is checked first, then the City Hall gate: with seaport and City Hall
        // both at level 5, the panel shows "Needs City Hall level 6".
        if (lv >= SeaportLevels.MAX) {
            upgrade = ForgeTheme.label("Highest level", "forge-name");
        } else if (lv >= hallLevel) {
            upgrade = ForgeTheme.label("Needs City Hall level " + (lv + 1), "forge-name");
        } else {
            int cost = SeaportLevels.upgradeCost(lv);
            // The last argument is false when there is no wallet or it cannot cover the crystal
            // cost.
            Button b = ForgeTheme.costButton("Upgrade", ForgeTheme.crystal(16), cost,
                    wallet != null && wallet.canAfford(Currency.CRYSTAL, cost));
            b.setOnAction(e -> act.accept(() -> UiSfx.then(seaport.upgrade(username, wallet), "upgrade")));
            upgrade = b;
        }

        HBox row = ForgeTheme.row(12, new VBox(4, title, bonuses), ForgeTheme.spacer(), upgrade);
        row.setAlignment(Pos.CENTER_LEFT);
        VBox panel = ForgeTheme.styled(new VBox(row), "forge-panel");
        panel.setPadding(new Insets(10, 14, 10, 14));
        return panel;
    }

    private VBox voyagePanel(SeaportState s, java.util.function.Consumer<java.util.function.Supplier<String>> act,
                             String username, PlayerWallet wallet, Timeline[] clock) {
        Expedition e = s.getExpedition();
        VBox panel = ForgeTheme.styled(new VBox(6), "forge-panel");
        panel.setPadding(new Insets(10, 14, 10, 14));

        // With no expedition no timer is created, and the slot keeps the Timeline that redraw
        // already stopped.
        if (e == null) {
            panel.getChildren().add(ForgeTheme.label("The fleet is in port. Pick an expedition below and set sail.",
                    "forge-text"));
            return panel;
        }

        Label title = ForgeTheme.label("At sea: " + e.displayName, "forge-heading");
        Label time = ForgeTheme.label("", "forge-name");
        ProgressBar bar = new ProgressBar(0);
        bar.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        Label haul = ForgeTheme.label("", "forge-enough");
        Button home = ForgeTheme.button("Bring home");
        home.setOnAction(ev -> act.accept(() -> UiSfx.then(seaport.collect(username, wallet), "collect")));

        Runnable tick = () -> {
            java.time.Instant now = java.time.Instant.now();
            // Elapsed time is measured from the sailing time in the snapshot taken at this redraw.
            Duration sailed = Duration.between(s.getSailedAt(), now);
            // Whole seconds are used and the ratio is capped at 1; for example, 90 minutes sailed
            // on a 2-hour route gives 5400 / 7200 = 0.75.
            double frac = Math.min(1.0, (double) sailed.toSeconds() / e.maxTime.toSeconds());
            bar.setProgress(frac);
            // The shown elapsed time is capped at the route maximum, so 3 hours on a 2-hour route
            // reads 2:00:00 / 2:00:00 with the full note.
            time.setText(hms(sailed.compareTo(e.maxTime) > 0 ? e.maxTime : sailed) + " / " + hms(e.maxTime)
                    + (frac >= 1.0 ? "  (full: bring it home)" : ""));
            // The running haul comes from the service for the same instant used for the progress
            // bar.
            SeaportService.Haul h = seaport.haul(s, now);
            haul.setText("So far: " + h.exp() + " EXP, " + h.gold() + " gold, " + h.crystals() + " crystals"
                    + (sailed.compareTo(SeaportService.BONUS_AFTER) >= 0 ? ", plus a bonus roll on return" : ""));
        };
        // Running once immediately fills the labels instead of leaving them blank for the first
        // second.
        tick.run();
        // The timeline is stored in the shared slot so that redraw and the scene listener can stop
        // it.
        clock[0] = new Timeline(new KeyFrame(javafx.util.Duration.seconds(1), ev -> tick.run()));
        clock[0].setCycleCount(Timeline.INDEFINITE);
        clock[0].play();

        HBox top = ForgeTheme.row(12, title, ForgeTheme.spacer(), home);
        top.setAlignment(Pos.CENTER_LEFT);
        HBox progress = ForgeTheme.row(10, bar, time);
        progress.setAlignment(Pos.CENTER_LEFT);
        panel.getChildren().addAll(top, progress, haul);
        return panel;
    }

    private ScrollPane routeList(SeaportState s, java.util.function.Consumer<java.util.function.Supplier<String>> act, String username) {
        VBox rows = new VBox(6);
        rows.setPadding(new Insets(8));
        int lv = s.getLevel();
        boolean atSea = s.getExpedition() != null;

        for (Expedition e : Expedition.values()) {
            // A route opens once the seaport level reaches its required level.
            boolean open = lv >= e.seaportLevel;
            Label name = ForgeTheme.label(e.displayName, "forge-name");
            name.setMinWidth(180);

            /* The take for a full hour at the current level. */
            int exp = (int) Math.round(e.exp * Expedition.EXP_PER_POINT_HOUR * (100 + SeaportLevels.expBonusPct(lv)) / 100.0);
            // Gold, like EXP and crystals, is points times the per-hour rate, scaled by the level
            // bonus and rounded; a base of 200 with a 10% bonus gives 200 * 110 / 100 = 220.
            int gold = (int) Math.round(e.gold * Expedition.GOLD_PER_POINT_HOUR * (100 + SeaportLevels.goldBonusPct(lv)) / 100.0);
            int crystals = (int) Math.round(e.crystal * Expedition.CRYSTALS_PER_POINT_HOUR * (100 + SeaportLevels.crystalBonusPct(lv)) / 100.0);
            Label pays = ForgeTheme.label("An hour: " + exp + " EXP, " + gold + " gold, " + crystals + " crystals", "forge-text");
            pays.setWrapText(true);
            pays.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(pays, Priority.ALWAYS);

            // toHours truncates, so a 90-minute maximum would show as 1 h.
            Label max = ForgeTheme.label("Up to " + e.maxTime.toHours() + " h", "forge-text");
            max.setMinWidth(70);

            // Locked routes show the level they need instead of "Sail".
            Button sail = ForgeTheme.button(open ? "Sail" : "Lv " + e.seaportLevel);
            sail.setMinWidth(80);
            // Sailing is disabled while a route is locked or while any expedition is already at
            // sea.
            sail.setDisable(!open || atSea);
            // Each handler captures its own loop's expedition constant.
            sail.setOnAction(ev -> act.accept(() -> UiSfx.then(seaport.sail(username, e), "sail")));

            HBox row = ForgeTheme.styled(ForgeTheme.row(10, name, pays, max, sail), "forge-slot");
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(6, 10, 6, 10));
            rows.getChildren().add(row);
        }

        ScrollPane scroll = new ScrollPane(ForgeTheme.styled(rows, "forge-panel"));
        // Fitting to width lets the rows stretch, so the pay label can grow and wrap.
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Formats whole seconds as h:mm:ss with hours not wrapped at 24; for example, 3725 s gives
     * 1:02:05.
     */
    private static String hms(Duration d) {
        long t = d.toSeconds();
        return String.format("%d:%02d:%02d", t / 3600, (t % 3600) / 60, t % 60);
    }
}
