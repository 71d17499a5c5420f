/*
 * Builds the City Hall panel as a node and rebuilds it in place after every action. popup creates
 * a host pane and a redraw action that replaces the host's content with a fresh window, so each
 * rebuild reads current values from the hall and seaport services. window lays out three parts:
 * the building's level and upgrade button, the tax levy row, and the full level schedule. Upgrade
 * and levy clicks go through one handler that stores the result text in arrays owned by popup,
 * then redraws. The bottom status line shows that text on the next build.
 */
package org.example.kardgame.cityhall.view;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.cityhall.model.CityHallLevels;
import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.seaport.service.SeaportService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The City Hall panel: per-level taxes with the full 20-level schedule printed,
 * levying them (the first free each day, later ones for gems), and upgrading the
 * City Hall - which is what lets the Seaport climb to the same level.
 */
@Component
public class CityHallView {

    private final CityHallService hall;
    private final SeaportService seaport;

    public CityHallView(CityHallService hall, SeaportService seaport) {
        this.hall = hall;
        this.seaport = seaport;
    }

    /** The hall as a popup scene, redrawn in place after every action. */
    public Node popup(String username, PlayerWallet wallet, Runnable onClose) {
        StackPane host = new StackPane();
        // One-element arrays let the redraw lambda call itself and let each rebuilt window write
        // the notice the next build reads; popup creates them once, so they outlive every rebuild.
        Runnable[] redraw = new Runnable[1];
        String[] notice = {null};
        boolean[] noticeBad = {false};
        // setAll drops the previous window, so there is only ever one window in the host.
        redraw[0] = () -> host.getChildren().setAll(
                ForgeTheme.ornate(window(username, wallet, onClose, redraw[0], notice, noticeBad)));
        redraw[0].run();
        host.setMaxSize(820, 600);
        StackPane.setMargin(host, new javafx.geometry.Insets(28, 40, 28, 28));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.WAR_COUNCIL, host));
    }

    private VBox window(String username, PlayerWallet wallet, Runnable onClose,
                        Runnable redraw, String[] notice, boolean[] noticeBad) {
        // A returned message becomes a normal status; an IllegalStateException's message becomes a
        // flagged one; any other exception skips the redraw. The notice stays until the next
        // action replaces it.
        java.util.function.Consumer<java.util.function.Supplier<String>> act = action -> {
            try { notice[0] = action.get(); noticeBad[0] = false; }
            catch (IllegalStateException ex) { notice[0] = ex.getMessage(); noticeBad[0] = true; }
            redraw.run();
        };

        // Read once per build; the title, the tax amounts and the highlighted schedule row all use
        // this value.
        int lv = hall.level(username);

        // ---- the building ----
        Label title = ForgeTheme.label("City Hall level " + lv + " / 20", "forge-heading");
        Label port = ForgeTheme.label("Seaport level " + seaport.state(username).getLevel()
                + " (City Hall allows up to " + lv + ")", "forge-text");
        Node upgrade;
        // At the top level there is no upgrade button, only a label, so upgradeCost is never asked
        // for the level past MAX.
        if (lv >= CityHallLevels.MAX) {
            upgrade = ForgeTheme.label("Highest level", "forge-name");
        } else {
            int cost = CityHallLevels.upgradeCost(lv);
            // A null wallet counts as unable to pay, so the affordability flag is false rather
            // than a null dereference.
            Button b = ForgeTheme.costButton("Upgrade", ForgeTheme.crystal(16), cost,
                    wallet != null && wallet.canAfford(Currency.CRYSTAL, cost));
            b.setOnAction(e -> act.accept(() -> UiSfx.then(hall.upgrade(username, wallet), "upgrade")));
            upgrade = b;
        }
        HBox levelRow = ForgeTheme.row(12, new VBox(4, title, port), ForgeTheme.spacer(), upgrade);
        levelRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        VBox levelPanel = ForgeTheme.styled(new VBox(levelRow), "forge-panel");
        levelPanel.setPadding(new javafx.geometry.Insets(10, 14, 10, 14));

        // ---- the taxes ----
        int done = hall.leviesToday(username);
        // The branches below read this value three ways: below zero means no levies left today,
        // zero means the free one, and above zero is the gem price.
        int cost = hall.nextLevyCost(username);
        Label taxTitle = ForgeTheme.label("Taxes", "forge-heading");
        Label pays = ForgeTheme.label("Each collection: " + CityHallLevels.taxGold(lv)
                + " gold and " + CityHallLevels.taxCrystals(lv) + " crystals.", "forge-enough");
        Label count = ForgeTheme.label("Collected today: " + done + " / "
                + CityHallLevels.leviesPerDay() + " (the first is free, then "
                + CityHallLevels.LEVY_GEMS[0] + " and " + CityHallLevels.LEVY_GEMS[1]
                + " gems). Resets at midnight UTC.", "forge-text");
        count.setWrapText(true);
        Button collect;
        if (cost < 0) {
            collect = ForgeTheme.button("Done for today");
            collect.setDisable(true);
        } else if (cost == 0) {
            collect = ForgeTheme.button("Collect taxes");
        } else {
            collect = ForgeTheme.costButton("Levy", ForgeTheme.gem(16), cost,
                    wallet != null && wallet.canAfford(Currency.GEMS, cost));
        }
        Runnable levy = () -> act.accept(() -> UiSfx.then(hall.levy(username, wallet), "collect"));
        // Fixed when the window is built, which is safe because every levy redraws. Only paid
        // levies the wallet can afford ask for confirmation. A free levy, or one the wallet cannot
        // afford, goes straight to the service, and whatever it reports lands in the status line.
        boolean askFirst = cost > 0 && wallet != null && wallet.canAfford(Currency.GEMS, cost);
        collect.setOnAction(e -> {
            if (askFirst) ScenePopup.confirmSpend("Levy the taxes early",
                    ForgeTheme.row(4, ForgeTheme.gem(16), ForgeTheme.amount(String.valueOf(cost), true)),
                    levy);
            else levy.run();
        });
        HBox taxRow = ForgeTheme.row(12, new VBox(4, taxTitle, pays, count),
                ForgeTheme.spacer(), collect);
        taxRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        // The text column takes the spare width, so wrapped tax text does not squeeze the button.
        javafx.scene.layout.HBox.setHgrow(taxRow.getChildren().get(0), javafx.scene.layout.Priority.ALWAYS);
        VBox taxPanel = ForgeTheme.styled(new VBox(taxRow), "forge-panel");
        taxPanel.setPadding(new javafx.geometry.Insets(10, 14, 10, 14));

        // ---- the schedule table: every level, every number ----
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(4);
        grid.setPadding(new javafx.geometry.Insets(8, 14, 8, 14));
        String[] heads = {"Level", "Crystals to build", "Gold a tax", "Crystals a tax"};
        for (int c = 0; c < heads.length; c++) grid.add(ForgeTheme.label(heads[c], "forge-name"), c, 0);
        // Grid row l is level l, and row 0 holds the headings.
        for (int l = 1; l <= CityHallLevels.MAX; l++) {
            String style = l == lv ? "forge-enough" : "forge-text";
            grid.add(ForgeTheme.label((l == lv ? "\u25b6 " : "") + l, style), 0, l);
            // upgradeCost takes the current level, so the price to build level l is upgradeCost(l
            // - 1). For example, row 3 shows upgradeCost(2). Level 1 has no build price and shows
            // 0.
            grid.add(ForgeTheme.label(String.valueOf(l == 1 ? 0 : CityHallLevels.upgradeCost(l - 1)), style), 1, l);
            grid.add(ForgeTheme.label(String.valueOf(CityHallLevels.taxGold(l)), style), 2, l);
            grid.add(ForgeTheme.label(String.valueOf(CityHallLevels.taxCrystals(l)), style), 3, l);
        }
        ScrollPane table = new ScrollPane(ForgeTheme.styled(grid, "forge-panel"));
        table.setFitToWidth(true);
        VBox.setVgrow(table, javafx.scene.layout.Priority.ALWAYS);

        VBox body = new VBox(10, levelPanel, taxPanel, table);

        // With no notice yet, the status line shows a standing hint instead.
        HBox bottom = ForgeTheme.bottomBar(ForgeTheme.status(notice[0] == null
                ? "Upgrading City Hall raises its taxes and the Seaport's highest level."
                : notice[0], noticeBad[0]));
        return ForgeTheme.window("City Hall", "Close", onClose, null, body, bottom);
    }
}
