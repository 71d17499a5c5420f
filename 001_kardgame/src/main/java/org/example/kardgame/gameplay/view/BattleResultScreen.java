/*
 * Builds the static, stateless end-of-battle overlay for one viewer. build decides the outcome
 * through viewerWon, collects the viewer and every allied player into one side set, and reads the
 * current BattleStats once. It then hands that same state, stats and side to summary and rankings,
 * which fill the two tabs. Every label comes from the shared text helper, and both tab bodies are
 * wrapped by scroll. The finished panel is placed inside a forge frame on a dimmed layer, and the
 * caller adds that layer to the scene.
 */
package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.GameFont;

/**
 * The end-of-battle screen: victory or defeat, turn count and duration, and
 * per-stat summaries and rankings for the viewer's side, shown over a dimmed
 * backdrop.
 */
public final class BattleResultScreen {

    private static final String GOLD = "#f0c060";
    private static final String TEXT = "#f0e8d8";
    private static final String DIM = "#a89c88";

    private BattleResultScreen() {}

    /**
     * @param onClose runs when "View Board" is pressed.
     * @param onBack runs when "Leave" is pressed, or {@code null} to hide the
     * leave button.
     */
    public static StackPane build(GameState state, PlayerId viewer,
                                  Runnable onClose, Runnable onBack) {
        boolean won = viewerWon(state, viewer);
        // The insertion-ordered set puts the viewer first and keeps each id once, even when the
        // allied check also matches the viewer; this order later fixes the column order in the
        // rankings grid.
        Set<PlayerId> side = new LinkedHashSet<>();
        side.add(viewer);
        for (Player p : state.getAllPlayers())
            if (p.getPlayerId().isAlliedWith(viewer)) side.add(p.getPlayerId());
        BattleStats stats = BattleStats.current();

        Label title = new Label(won ? "VICTORY" : "DEFEAT");
        title.setFont(GameFont.of(FontWeight.BOLD, 56));
        title.setTextFill(Color.web(won ? GOLD : "#e05a4a"));
        title.setEffect(new DropShadow(24, Color.web(won ? "#ff8a00" : "#7a0000")));

        // Elapsed wall-clock seconds at build time, truncated by integer division. For example,
        // 125 s shows as "2:05" and 3725 s crosses the hour branch as "1:02:05".
        long secs = (System.currentTimeMillis() - state.getStartedAtMillis()) / 1000;
        String time = secs >= 3600
                ? String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60)
                : String.format("%d:%02d", secs / 60, secs % 60);
        Label totals = text("Turns: " + state.getTurnNumber()
                + "    ·    Time: " + time, 15, DIM, true);

        // Both tabs read the same stats snapshot and side set, so their numbers agree.
        TabPane tabs = new TabPane(new Tab("Summary", summary(state, stats, side)),
                new Tab("Rankings", rankings(state, stats, side)));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.setPrefSize(820, 430);
        tabs.setStyle("-fx-background-color: transparent;");

        Button view = button("View Board");
        // onClose is run without a null check, so callers must always supply it; only onBack is
        // optional.
        view.setOnAction(e -> onClose.run());
        HBox buttons = new HBox(10, view);
        if (onBack != null) {
            Button back = button("Leave");
            back.setOnAction(e -> onBack.run());
            buttons.getChildren().add(back);
        }
        buttons.setAlignment(Pos.CENTER);

        VBox panel = new VBox(10, title, totals, tabs, buttons);
        panel.setAlignment(Pos.TOP_CENTER);
        panel.setPadding(new Insets(16, 20, 16, 20));
        // Forge window inside an ornate frame, on a dimmed full-size layer.
        VBox frame = ForgeTheme.styled(new VBox(panel), "forge-window");
        // The frame and the ornate wrapper are both capped at 880x620 so the full-size StackPane
        // layer can't stretch them; the layer itself grows to cover the window.
        frame.setMaxSize(880, 620);
        StackPane ornate = ForgeTheme.ornate(frame, false);
        ornate.setMaxSize(880, 620);
        StackPane layer = ForgeTheme.skin(new StackPane(ornate));
        // A 60% black fill behind the centered window gives the dimmed backdrop.
        layer.setStyle("-fx-background-color: rgba(0,0,0,0.6);");
        return layer;
    }

    /** Card art + top-creature callout per stat category. */
    private static Region summary(GameState state, BattleStats stats, Set<PlayerId> side) {
        FlowPane grid = new FlowPane(10, 10);
        grid.setPadding(new Insets(12));
        grid.setAlignment(Pos.TOP_CENTER);
        for (BattleStats.Stat s : BattleStats.Stat.values()) {
            // The side set limits the ranking to the viewer's team, so enemy creatures never
            // appear here.
            List<BattleStats.Entry> ranked = stats.ranking(s, side);
            if (ranked.isEmpty()) continue;
            // Entry 0 is shown as the category leader; a stat with no entries for this side gets
            // no tile at all.
            BattleStats.Entry top = ranked.get(0);
            Canvas art = new Canvas(60, 84);
            CardArt.drawCard(art.getGraphicsContext2D(), top.creature(),
                    0, 0, 60, 84, null);
            Label stat = text(s.label(), 11, GOLD, true);
            Label name = text(top.creature().getName(), 13, TEXT, true);
            Label owner = text(ownerName(state, top.owner()), 11, DIM, false);
            Label value = text(String.valueOf(top.value()), 20, TEXT, true);
            VBox words = new VBox(2, stat, name, owner, value);
            words.setMaxWidth(170);
            HBox tile = new HBox(10, art, words);
            tile.setAlignment(Pos.CENTER_LEFT);
            tile.setPadding(new Insets(8));
            tile.setPrefWidth(250);
            ForgeTheme.styled(tile, "forge-slot");
            grid.getChildren().add(tile);
        }
        // When every stat is skipped, a message stands in for the tiles so the tab is never blank.
        if (grid.getChildren().isEmpty())
            grid.getChildren().add(text("No creature on your side made the record books "
                    + "this time.", 13, DIM, false));
        return scroll(grid);
    }

    /** A per-player totals grid for every stat anyone scored in, followed by
     *  the full ranked list of creatures per stat. */
    private static Region rankings(GameState state, BattleStats stats, Set<PlayerId> side) {
        VBox col = new VBox(12);
        col.setPadding(new Insets(12));
        GridPane totals = new GridPane();
        totals.setHgap(18);
        totals.setVgap(3);
        totals.add(text("Players", 14, GOLD, true), 0, 0);
        // The list freezes the side's order. Column 0 holds the stat labels, so player c goes in
        // column c + 1.
        List<PlayerId> players = new ArrayList<>(side);
        for (int c = 0; c < players.size(); c++)
            totals.add(text(ownerName(state, players.get(c)), 12, TEXT, true), c + 1, 0);
        int row = 1;
        for (BattleStats.Stat s : BattleStats.Stat.values()) {
            boolean any = false;
            // A stat row appears only when at least one player's total is above zero. row advances
            // only for added rows, so skipped stats leave no gaps in the grid.
            for (PlayerId p : players) any |= stats.playerTotal(p, s) > 0;
            if (!any) continue;
            totals.add(text(s.label(), 12, DIM, false), 0, row);
            for (int c = 0; c < players.size(); c++)
                totals.add(text(String.valueOf(stats.playerTotal(players.get(c), s)), 12, TEXT, false), c + 1, row);
            row++;
        }
        col.getChildren().add(totals);
        for (BattleStats.Stat s : BattleStats.Stat.values()) {
            List<BattleStats.Entry> ranked = stats.ranking(s, side);
            if (ranked.isEmpty()) continue;
            VBox section = new VBox(2, text(s.label(), 14, GOLD, true));
            for (int i = 0; i < ranked.size(); i++) {
                BattleStats.Entry e = ranked.get(i);
                // Places are 1-based ("#1", "#2", ...), and only first place is drawn in gold.
                Label place = text("#" + (i + 1), 12, i == 0 ? GOLD : DIM, true);
                place.setMinWidth(34);
                Label who = text(e.creature().getName() + "  —  " + ownerName(state, e.owner()), 12, TEXT, false);
                who.setPrefWidth(520);
                HBox item = new HBox(6, place, who, text(String.valueOf(e.value()), 12, TEXT, true));
                section.getChildren().add(item);
            }
            col.getChildren().add(section);
        }
        return scroll(col);
    }

    /**
     * Did {@code viewer}'s side win? Checks the viewer against the whole
     * winning team's roster when there is a winning team, and falls back to
     * {@code winnerId} alone otherwise.
     */
    public static boolean viewerWon(GameState state, PlayerId viewer) {
        // With a winning team, the viewer wins if any member is the viewer or allied with it, so a
        // viewer missing from the roster still wins through an ally.
        if (state.getWinnerTeam() != null)
            return state.getWinnerTeam().getMembers().stream()
                    .anyMatch(p -> p.getPlayerId() == viewer
                            || p.getPlayerId().isAlliedWith(viewer));
        PlayerId w = state.getWinnerId();
        // No winning team and no winner id counts as a loss, so this screen then shows DEFEAT.
        return w != null && (w == viewer || w.isAlliedWith(viewer));
    }

    private static String ownerName(GameState state, PlayerId id) {
        Player p = state.getPlayer(id);
        // An unknown id falls back to the id's own string form rather than a blank name.
        return p != null ? p.getName() : String.valueOf(id);
    }

    private static ScrollPane scroll(Region content) {
        ScrollPane sp = new ScrollPane(content);
        // Fitting to the viewport width lets the FlowPane in the summary wrap its 250-wide tiles
        // into rows instead of scrolling sideways.
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        return sp;
    }

    private static Label text(String s, int size, String color, boolean bold) {
        Label l = new Label(s);
        l.setWrapText(true);
        // The color is inserted into inline CSS as given, so it must be a valid CSS color such as
        // the hex constants above. Wrapping is on so long creature names break within their
        // maximum widths.
        l.setStyle("-fx-text-fill: " + color + "; -fx-font-size: " + size + "px;"
                + (bold ? " -fx-font-weight: bold;" : ""));
        return l;
    }

    /** Themed action button. */
    private static Button button(String s) {
        return ForgeTheme.button(s);
    }
}
