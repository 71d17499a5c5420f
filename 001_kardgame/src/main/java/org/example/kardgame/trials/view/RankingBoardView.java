/*
 * Builds the Ranking Board popup, with a Team Trials tab and an Arena ladders tab, and a separate
 * popup listing help requests. All data comes from TrialsService and ArenaProfileService. popup
 * first settles last week's rewards and catches up deck borrowing. It then draws through a redraw
 * runnable that rebuilds the whole window each time a tab, format or action changes. The selected
 * tab, the pending notice and its error flag live in one-element arrays that the lambdas share,
 * while the chosen ladder format is an instance field. Player actions run through an act consumer,
 * which turns a returned message or an IllegalStateException into the status line and redraws.
 */
package org.example.kardgame.trials.view;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.service.ArenaProfileService;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.trials.model.TrialsRules;
import org.example.kardgame.trials.service.TrialsService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The Ranking Board popup: the Helper Board, the weekly reward ladder, this
 * week's personal milestones and the Trial-deck lending controls on one tab;
 * the Arena ladders on the other.
 */
@Component
public class RankingBoardView {

    /**
     * Declaration order sets the order of the tab buttons in the strip.
     */
    private enum Tab { TRIALS, ARENA }

    /**
     * Portrait size passed to ArenaTheme.portrait for every name cell on both boards.
     */
    private static final double PORTRAIT = 26;

    /**
     * Starts at the first declared format. It is kept on the instance rather than per popup, so a
     * later popup from the same instance opens on the format picked last.
     */
    private ArenaFormat ladderFormat = ArenaFormat.values()[0];

    private final TrialsService trials;
    private final ArenaProfileService arena;

    public RankingBoardView(TrialsService trials, ArenaProfileService arena) {
        this.trials = trials;
        this.arena = arena;
    }

    /**
     * Settlement and borrowing catch-up run once here, before the first draw, so their combined
     * message shows only on the first render.
     */
    public Node popup(String username, PlayerWallet wallet, Runnable onClose,
                      Runnable onEnterTrials, Runnable onOpenArena) {
        StackPane host = new StackPane();
        // Each one-element array lets the lambdas below change a value that every redraw then
        // reads.
        final Tab[] tab = {Tab.TRIALS};
        String[] notice = {null};
        boolean[] noticeBad = {false};

        StringBuilder away = new StringBuilder();
        String settled = trials.settleLastWeek(username, wallet);
        if (settled != null) away.append(settled);
        int borrowed = trials.catchUpBorrowing(username);
        // The borrowing text is joined to any settlement text with a space. For example, a
        // settlement message plus 3 borrowed points gives that message followed by "NPC leaders
        // borrowed your Trial deck: +3 Help Points."
        if (borrowed > 0) away.append(away.length() > 0 ? " " : "")
                .append("NPC leaders borrowed your Trial deck: +").append(borrowed).append(" Help Points.");
        if (away.length() > 0) notice[0] = away.toString();

        // One-element array so the redraw lambda can pass itself on to the window.
        Runnable[] redraw = new Runnable[1];
        // The whole window is rebuilt and swapped into host. redraw[0] is read only when the
        // lambda runs, after the assignment, so the window always receives the live runnable.
        redraw[0] = () -> host.getChildren().setAll(
                ForgeTheme.ornate(window(username, wallet, onClose, onEnterTrials,
                        onOpenArena, tab, redraw[0], notice, noticeBad)));
        redraw[0].run();

        // Caps the popup's size inside the full-screen backdrop.
        host.setMaxSize(1060, 660);
        StackPane.setMargin(host, new Insets(24, 36, 24, 24));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.THRONE_GATE, host));
    }

    private VBox window(String username, PlayerWallet wallet, Runnable onClose,
                        Runnable onEnterTrials, Runnable onOpenArena,
                        Tab[] tab, Runnable redraw, String[] notice, boolean[] noticeBad) {
        // A successful action's returned string becomes a normal notice, and an
        // IllegalStateException's message becomes an error notice. Only that exception type is
        // caught, so any other failure propagates and skips the redraw.
        Consumer<Supplier<String>> act = action -> {
            try {
                notice[0] = action.get();
                noticeBad[0] = false;
            } catch (IllegalStateException ex) {
                notice[0] = ex.getMessage();
                noticeBad[0] = true;
            }
            redraw.run();
        };

        HBox strip = ForgeTheme.tabStrip();
        for (Tab t : Tab.values()) {
            Button b = ForgeTheme.tab(t == Tab.TRIALS ? "Team Trials  ·  Helper Board" : "Arena ladders",
                    t == tab[0]);
            // Switching tabs drops any pending notice, so the new tab opens on its hint text.
            b.setOnAction(e -> { tab[0] = t; notice[0] = null; redraw.run(); });
            strip.getChildren().add(b);
        }

        Node body = tab[0] == Tab.TRIALS
                ? trialsBody(username, wallet, act, onClose, onEnterTrials)
                : arenaBody(username, onClose, onOpenArena, redraw);

        String hint = tab[0] == Tab.TRIALS
                ? "Help Points come from helping other leaders' runs and from lending your Trial deck."
                : "The Arena's ladders, one per format.";
        // The notice is shown once and then cleared. Unless another action sets a new one, the
        // next redraw falls back to the tab's hint.
        HBox bottom = ForgeTheme.bottomBar(ForgeTheme.status(notice[0] == null ? hint : notice[0], noticeBad[0]));
        notice[0] = null;
        return ForgeTheme.window("Ranking Board", "Close", onClose, strip, body, bottom);
    }

    // -- Team Trials ----------------------------------------------------

    private Node trialsBody(String username, PlayerWallet wallet,
                            Consumer<Supplier<String>> act, Runnable onClose,
                            Runnable onEnterTrials) {
        String week = TrialsService.thisWeek();
        List<TrialsService.BoardRow> board = trials.board(week, username);
        // The player's own row, or an unranked placeholder when they have none.
        TrialsService.BoardRow me = board.stream().filter(TrialsService.BoardRow::mine).findFirst()
                .orElse(new TrialsService.BoardRow(0, username, 0, false, true));

        // Only the text after the first 'W' of the week string is shown. If there is no 'W',
        // indexOf returns -1 and the whole string is kept.
        Label title = ForgeTheme.label("Helper Board  ·  week " + week.substring(week.indexOf('W') + 1),
                "forge-heading");
        Label resets = ForgeTheme.label("Resets in " + span(TrialsService.untilReset())
                + " (Monday 00:00 UTC). The top 50 are paid in gems.", "forge-text");
        resets.setWrapText(true);
        // For the unranked placeholder this passes rank 0 to boardGems.
        int gems = TrialsRules.boardGems(me.rank());
        // Zero points always shows the no-points text, whatever the rank.
        Label standing = ForgeTheme.label(me.points() == 0
                        ? "You have no Help Points yet this week."
                        : "You: #" + me.rank() + " with " + me.points() + " Help Points"
                        + (gems > 0 ? ", on course for " + gems + " gems." : ". Reach the top 50 for gems."),
                "forge-enough");
        standing.setWrapText(true);

        Button enter = ForgeTheme.button("Enter Team Trials");
        // The popup closes before Trials is entered, so the two views never sit on screen
        // together.
        enter.setOnAction(e -> { onClose.run(); onEnterTrials.run(); });

        VBox words = new VBox(4, title, resets, standing);
        HBox.setHgrow(words, Priority.ALWAYS);
        HBox head = ForgeTheme.row(12, words, enter);
        head.setAlignment(Pos.CENTER_LEFT);
        VBox headPanel = ForgeTheme.styled(new VBox(head), "forge-panel");
        headPanel.setPadding(new Insets(10, 14, 10, 14));

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(3);
        grid.setPadding(new Insets(8, 12, 8, 12));
        String[] heads = {"Rank", "Helper", "Help Points", "Reward"};
        // Row 0 holds the headings, so board rows start at grid row 1.
        for (int c = 0; c < heads.length; c++) grid.add(ForgeTheme.label(heads[c], "forge-name"), c, 0);

        int r = 1;
        for (TrialsService.BoardRow row : board) {
            // The board is taken as sorted by rank, and the loop stops at the first row ranked
            // past BOARD_ROWS.
            if (row.rank() > TrialsRules.BOARD_ROWS) break;
            addRow(grid, r++, row);
        }
        // The player's row is repeated under a "⋮" marker when it falls below the shown ranks or
        // has none (rank 0). A player already inside the top rows was drawn by the loop above and
        // is not added twice.
        if (me.rank() > TrialsRules.BOARD_ROWS || me.rank() == 0) {
            grid.add(ForgeTheme.label("⋮", "forge-text"), 0, r++);
            addRow(grid, r, me);
        }
        ScrollPane boardScroll = new ScrollPane(ForgeTheme.styled(grid, "forge-panel"));
        boardScroll.setFitToWidth(true);
        boardScroll.setPrefWidth(470);
        VBox.setVgrow(boardScroll, Priority.ALWAYS);

        VBox side = new VBox(10, rewardsPanel(), milestonesPanel(username, wallet, act),
                deckPanel(username, act));
        ScrollPane sideScroll = new ScrollPane(side);
        sideScroll.setFitToWidth(true);
        HBox.setHgrow(sideScroll, Priority.ALWAYS);
        HBox columns = new HBox(12, boardScroll, sideScroll);
        VBox.setVgrow(columns, Priority.ALWAYS);
        return new VBox(10, headPanel, columns);
    }

    /**
     * Fills the four columns of one grid row, with the player's own row in the highlight style.
     * Ranks that earn no gems show a dash.
     */
    private void addRow(GridPane grid, int r, TrialsService.BoardRow row) {
        String style = row.mine() ? "forge-enough" : "forge-text";
        grid.add(ForgeTheme.label("#" + row.rank(), style), 0, r);
        grid.add(named(avatarOf(row), row.name() + (row.mine() ? "  (you)" : ""), style), 1, r);
        grid.add(ForgeTheme.label(String.valueOf(row.points()), style), 2, r);
        int gems = TrialsRules.boardGems(row.rank());
        grid.add(gems > 0
                ? ForgeTheme.row(4, ForgeTheme.gem(14), ForgeTheme.label(String.valueOf(gems), style))
                : ForgeTheme.label("-", "forge-text"), 3, r);
    }

    /**
     * Each band is a [from, to] rank pair, shown as a single rank when both ends match. The band
     * starting at rank 4 shows a fixed range of text in place of one computed value.
     */
    private static Node rewardsPanel() {
        VBox panel = panel("Weekly rewards");
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(3);
        for (int i = 0; i < TrialsRules.BANDS.length; i++) {
            int[] band = TrialsRules.BANDS[i];
            String ranks = band[0] == band[1] ? "#" + band[0] : "#" + band[0] + " to #" + band[1];
            String gems = band[0] == 4
                    ? "180 down to 120"
                    : String.valueOf(TrialsRules.boardGems(band[0]));
            grid.add(ForgeTheme.label(ranks, "forge-text"), 0, i);
            grid.add(ForgeTheme.row(4, ForgeTheme.gem(14), ForgeTheme.label(gems + " gems", "forge-text")), 1, i);
        }
        Label paid = ForgeTheme.label("Paid automatically the first time you visit after the reset.",
                "forge-caption");
        paid.setWrapText(true);
        panel.getChildren().addAll(grid, paid);
        return panel;
    }

    /**
     * MILESTONE_POINTS, MILESTONE_GOLD and MILESTONE_GEMS are read at the same index m. The gold
     * and gems arrays must therefore be at least as long as the points array.
     */
    private Node milestonesPanel(String username, PlayerWallet wallet, Consumer<Supplier<String>> act) {
        VBox panel = panel("This week's milestones");
        // The player's points, read once for every row.
        int mine = trials.myPoints(username);
        for (int m = 0; m < TrialsRules.MILESTONE_POINTS.length; m++) {
            int need = TrialsRules.MILESTONE_POINTS[m];
            int gold = TrialsRules.MILESTONE_GOLD[m];
            int gems = TrialsRules.MILESTONE_GEMS[m];
            HBox pay = ForgeTheme.row(6, ForgeTheme.coin(14), ForgeTheme.label(String.valueOf(gold), "forge-text"));
            if (gems > 0) pay.getChildren().addAll(ForgeTheme.gem(14),
                    ForgeTheme.label(String.valueOf(gems), "forge-text"));

            Node action;
            if (trials.milestoneClaimed(username, m)) {
                action = ForgeTheme.label("Claimed", "forge-caption");
            } else {
                Button claim = ForgeTheme.quietButton("Claim");
                // The button stays disabled until the player's points reach the threshold. For
                // example, with 60 of 100 points it is disabled and the counter reads 60/100.
                claim.setDisable(mine < need);
                // Effectively final copy of the loop index for the lambda.
                int milestone = m;
                // The claim's result message passes through UiSfx.then with a sound key. If the
                // claim throws an IllegalStateException, act shows that message as an error
                // instead.
                claim.setOnAction(e -> act.accept(() -> org.example.kardgame.ui.UiSfx.then(
                        trials.claimMilestone(username, milestone, wallet), "reward_claim")));
                action = claim;
            }
            // The count is capped at the threshold, so 130 points against a 100 milestone shows
            // 100/100.
            HBox row = ForgeTheme.row(10, ForgeTheme.count(Math.min(mine, need), need),
                    ForgeTheme.label("Help Points", "forge-text"), pay, ForgeTheme.spacer(), action);
            row.setAlignment(Pos.CENTER_LEFT);
            panel.getChildren().add(row);
        }
        return panel;
    }

    private Node deckPanel(String username, Consumer<Supplier<String>> act) {
        VBox panel = panel("Your Trial deck");
        // The loan text needs both the lending flag and a non-empty lent deck. Lending with an
        // empty deck shows the not-lent text while still offering the update and stop buttons.
        boolean lending = trials.state(username).isLending();
        List<org.example.kardgame.gameplay.model.card.Card> lent = trials.lentDeck(username);
        Label status = ForgeTheme.label(lending && !lent.isEmpty()
                        ? "On loan: " + lent.size() + " cards, power " + RoomDecks.deckPower(lent)
                          + ". Every clear it helps earns you Help Points, even while you're away."
                        : "Not lent. Lend a copy of your Grimoire deck so other leaders can seat it.",
                "forge-text");
        status.setWrapText(true);

        Button lend = ForgeTheme.quietButton(lending ? "Update from Grimoire" : "Lend my Grimoire deck");
        // Lending again while already lending refreshes the copy from the current Grimoire deck,
        // which is why the label changes.
        lend.setOnAction(e -> act.accept(() -> trials.lendGrimoireDeck(username)));
        HBox buttons = ForgeTheme.row(8, lend);
        // The stop button exists only while lending is on.
        if (lending) {
            Button stop = ForgeTheme.quietButton("Stop lending");
            stop.setOnAction(e -> act.accept(() -> trials.stopLending(username)));
            buttons.getChildren().add(stop);
        }
        panel.getChildren().addAll(status, buttons);
        return panel;
    }

    // -- Adventurers asking for help -----------------------------------

    /** How many help requests are still open. */
    public int openRequests(String username) {
        // Counts only requests not yet done. The int cast assumes the count fits in an int.
        return (int) trials.helpRequests(username).stream().filter(r -> !r.done()).count();
    }

    /**
     * The help requests for this player. "Join" closes the popup and hands
     * the request to {@code onJoin}.
     */
    public Node requestsPopup(String username, Runnable onClose,
                              java.util.function.Consumer<TrialsService.HelpRequest> onJoin,
                              Runnable onOpenBoard) {
        VBox list = new VBox(8);
        for (TrialsService.HelpRequest r : trials.helpRequests(username)) {
            Label who = ForgeTheme.label(r.leader() + (r.newcomer() ? "  ·  new adventurer" : ""), "forge-name");
            Label what = ForgeTheme.label("Asks for help with Stage " + r.stage().number() + "  ·  "
                    + r.stage().title() + (r.newcomer() ? ". Helping a newcomer pays half again." : "."),
                    "forge-text");
            what.setWrapText(true);

            Node action;
            // Finished requests show a caption instead of a button, so they cannot be joined
            // again.
            if (r.done()) {
                action = ForgeTheme.label("Helped", "forge-caption");
            } else {
                Button join = ForgeTheme.button("Join");
                // The popup closes before the request is handed on.
                join.setOnAction(e -> { onClose.run(); onJoin.accept(r); });
                action = join;
            }
            VBox words = new VBox(2, who, what);
            HBox.setHgrow(words, Priority.ALWAYS);
            HBox row = ForgeTheme.row(12, words, action);
            row.setAlignment(Pos.CENTER_LEFT);
            VBox card = ForgeTheme.styled(new VBox(row), "forge-panel");
            card.setPadding(new Insets(8, 12, 8, 12));
            list.getChildren().add(card);
        }
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Label intro = ForgeTheme.label("Join a run and play your own seat beside the leader. Helping pays no loot, only Help Points for the weekly Helper Board.",
                "forge-text");
        intro.setWrapText(true);
        VBox body = new VBox(10, intro, scroll);
        Button board = ForgeTheme.quietButton("Helper Board");
        board.setOnAction(e -> { onClose.run(); onOpenBoard.run(); });
        HBox bottom = ForgeTheme.bottomBar(ForgeTheme.status("New requests every day (UTC).", false),
                ForgeTheme.spacer(), board);
        // The window is given null for the tab strip because this popup has no tabs.
        StackPane host = new StackPane(ForgeTheme.ornate(ForgeTheme.window(
                "Adventurers asking for help", "Close", onClose, null, body, bottom)));
        host.setMaxSize(640, 560);
        StackPane.setMargin(host, new Insets(24, 36, 24, 24));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.ARENA_GATE, host));
    }

    // -- Arena ladders --------------------------------------------------

    private Node arenaBody(String username, Runnable onClose, Runnable onOpenArena, Runnable redraw) {
        FlowPane formats = new FlowPane(6, 6);
        for (ArenaFormat format : ArenaFormat.values()) {
            Button b = ForgeTheme.toggle(ForgeTheme.quietButton(format.getDisplayName()),
                    format == ladderFormat);
            // Changing the format also leaves the Trials notice state untouched, because only the
            // tab buttons clear the notice.
            b.setOnAction(e -> { ladderFormat = format; redraw.run(); });
            formats.getChildren().add(b);
        }

        VBox panel = panel(ladderFormat.getDisplayName());
        List<ArenaProfile> ladder = arena.leaderboard(ladderFormat);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(3);
        // Ten ranks per column, at most two columns.
        final int rows = 10;
        // Shows up to 20 entries. Indexes 0 to 9 fill columns 0 to 3, indexes 10 to 19 fill
        // columns 5 to 8, and column 4 is the gap between them. For example, i = 13 lands in
        // column 5, row 3, labelled #14.
        for (int i = 0; i < Math.min(2 * rows, ladder.size()); i++) {
            ArenaProfile p = ladder.get(i);
            String style = p.getUsername().equals(username) ? "forge-enough" : "forge-text";
            int col = i < rows ? 0 : 5;
            int row = i % rows;
            grid.add(ForgeTheme.label("#" + (i + 1), style), col, row);
            grid.add(named(p.getAvatar(), p.getUsername(), style), col + 1, row);
            grid.add(ArenaTheme.tierChip(p.getTier()), col + 2, row);
            grid.add(ForgeTheme.label(String.valueOf(p.getRating()), style), col + 3, row);
        }
        // The gutter is added only when a second column exists.
        if (ladder.size() > rows) {
            javafx.scene.layout.Region gutter = new javafx.scene.layout.Region();
            gutter.setMinWidth(24);
            grid.add(gutter, 4, 0);
        }
        // The empty message sits in cell (0, 0), which no entry uses when the ladder is empty.
        if (ladder.isEmpty()) grid.add(ForgeTheme.label("Nobody has played this format yet.", "forge-text"), 0, 0);

        panel.getChildren().add(grid);
        ScrollPane scroll = new ScrollPane(panel);
        scroll.setFitToWidth(true);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Button open = ForgeTheme.button("Open the Arena");
        open.setOnAction(e -> { onClose.run(); onOpenArena.run(); });
        HBox head = ForgeTheme.row(12, ForgeTheme.label("Ranked ladders", "forge-heading"),
                ForgeTheme.spacer(), open);
        head.setAlignment(Pos.CENTER_LEFT);
        return new VBox(10, head, formats, scroll);
    }

    // -- Shared bits ----------------------------------------------------

    private static HBox named(org.example.kardgame.arena.model.ArenaAvatar avatar, String name, String style) {
        HBox cell = ForgeTheme.row(8, ArenaTheme.portrait(avatar, PORTRAIT, null),
                ForgeTheme.label(name, style));
        cell.setAlignment(Pos.CENTER_LEFT);
        return cell;
    }

    /**
     * Real players get their Arena avatar. NPCs get a painted avatar picked by the hash of their
     * name, and floorMod keeps a negative hash inside the list range. The same NPC name therefore
     * always gets the same portrait, and an empty painted list falls back to DEFAULT.
     */
    private org.example.kardgame.arena.model.ArenaAvatar avatarOf(TrialsService.BoardRow row) {
        if (!row.npc()) return arena.avatarOf(row.name());
        var painted = org.example.kardgame.arena.model.ArenaAvatar.painted();
        return painted.isEmpty() ? org.example.kardgame.arena.model.ArenaAvatar.DEFAULT
                : painted.get(Math.floorMod(row.name().hashCode(), painted.size()));
    }

    private static VBox panel(String heading) {
        VBox panel = ForgeTheme.styled(new VBox(8, ForgeTheme.label(heading, "forge-heading")), "forge-panel");
        panel.setPadding(new Insets(10, 14, 10, 14));
        return panel;
    }

    /**
     * Negative durations clamp to zero, and leftover seconds are dropped. For example, 1500
     * minutes gives "1d 1h", 75 gives "1h 15m" and 30 gives "30m".
     */
    private static String span(java.time.Duration d) {
        long m = Math.max(0, d.toMinutes());
        if (m >= 1440) return (m / 1440) + "d " + ((m % 1440) / 60) + "h";
        if (m >= 60) return (m / 60) + "h " + (m % 60) + "m";
        return m + "m";
    }
}
