/*
 * Builds and rebuilds a battle setup screen from a handful of mutable fields, then launches a
 * battle from those choices. show stores the stage, user and back action, hooks party updates when
 * signed in, and calls redraw, which discards and recreates every control from the current fields
 * and party state. Each button handler changes a field or calls the party client, then redraws.
 * Starting goes one of three ways: a local bot battle through GameWindow, a server-run party bot
 * battle, or the team queue. The showing flag and the battles return hook decide whether this page
 * reappears after party changes or after a battle.
 */
package org.example.kardgame.playtest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.multiplayer.OnlineBattles;
import org.example.kardgame.multiplayer.PartyClient;
import org.example.kardgame.net.DeckCode;
import org.example.kardgame.net.ServerSession;
import org.example.kardgame.ui.Device;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * Battle setup page: pick bots or players, the board format, ally seats and
 * bot levels, then start a local bot battle, a server-run party battle, or
 * join the queue. Online, it also shows the party and lets you invite people.
 */
@Component
public class BattleSetupView {

    /** Largest party size. */
    private static final int PARTY_MAX = 4;

    /**
     * Collaborators passed in through the constructor; the page only holds them and never replaces
     * them.
     */
    private final GameWindow gameWindow;
    private final RoomDecks decks;
    private final GrimoireView grimoire;
    private final PartyClient party;
    private final OnlineBattles battles;
    private final DeckPersistence deckStore;

    /**
     * Supplies a fresh seed for each bot deck built in start, so repeated battles get different
     * bot decks.
     */
    private final Random rnd = new Random();

    /**
     * Current board choice; redraw may overwrite it to follow the server queue or to fit the party
     * size.
     */
    private Format format = Format.TWO;
    /** true = join the PvP queue, false = play bots. */
    private boolean vsPlayers;
    /** Bot (true) or empty seat (false) per ally seat; index 0 is your own seat. */
    private final boolean[] allyBot = {true, true, true, true};
    /**
     * Both levels are sent by name to the server in party and queue starts, and used directly for
     * local bots.
     */
    private BotDifficulty allyLevel = BotDifficulty.MEDIUM;
    private BotDifficulty enemyLevel = BotDifficulty.MEDIUM;

    /**
     * Kept so the page can rebuild itself with the same arguments when returning from a battle.
     */
    private Stage stage;
    private String username;
    private Runnable onBack;

    private VBox panel;
    /**
     * Guards the party change callback: once false, party updates no longer trigger a redraw of a
     * page that is gone.
     */
    private boolean showing;

    /**
     * Status text shown under the setup; null hides it, and noticeBad picks error styling over
     * normal styling.
     */
    private String notice;
    private boolean noticeBad;

    public BattleSetupView(GameWindow gameWindow, RoomDecks decks, GrimoireView grimoire, PartyClient party,
                           OnlineBattles battles, DeckPersistence deckStore) {
        this.gameWindow = gameWindow;
        this.decks = decks;
        this.grimoire = grimoire;
        this.party = party;
        this.battles = battles;
        this.deckStore = deckStore;
    }

    /** Multiplayer is only possible against a live server. */
    private static boolean online() {
        return ServerSession.signedIn();
    }

    /** Shows the page (also the way back from a battle). */
    public void show(Stage stage, String username, Runnable onBack) {
        // Every call replaces the panel, so state from an earlier visit survives only in the
        // fields, not in the controls.
        this.stage = stage;
        this.username = username;
        this.onBack = onBack;
        this.showing = true;
        panel = new VBox(12);
        panel.setAlignment(Pos.TOP_CENTER);
        panel.setPadding(new Insets(24, 44, 26, 44));
        panel.setMaxWidth(900);
        panel.getStyleClass().addAll("forge-window", "forge-window-glass");
        // Checked each time because sign-in status comes from ServerSession and may change between
        // visits.
        if (online()) {
            // Redraw whenever the party state changes while this page is up.
            party.setOnChange(() -> {
                if (showing) {
                    Platform.runLater(this::redraw);
                }
            });
            // Sends our current deck code to the party at once, so other members see we have a
            // deck before we press anything.
            party.deck(myDeckCode(), null);
            party.refreshOnline();
            // Registers this page as the place to come back to after an online battle, reusing the
            // same stage, user and back action.
            battles.returnTo(() -> show(stage, username, onBack));
        }
        // Must run before the panel is wrapped in the scroll pane so the first frame already has
        // content.
        redraw();
        ScrollPane sp = new ScrollPane(panel);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox holder = new VBox(sp);
        holder.setAlignment(Pos.CENTER);
        holder.setMaxWidth(940);
        Scene scene = new Scene(ForgeTheme.skin(ForgeTheme.backdrop(
                UiSkin.Wallpaper.ARENA_GATE, holder, false)));
        ScreenSwitcher.show(stage, scene);
    }

    /** Rebuilds the page contents in place. */
    private void redraw() {
        // Party callbacks may arrive before show has built the panel; nothing is drawn until then.
        if (panel == null) {
            return;
        }
        if (online()) {
            // A pending party error replaces any earlier notice and is shown as bad; takeError is
            // read once per redraw.
            String err = party.takeError();
            if (err != null) {
                notice = err;
                noticeBad = true;
            }
        }

        // Read once so the whole redraw works from one consistent member list.
        List<String> members = members();
        boolean queued = online() && party.inTeamQueue();
        // The server's queue is authoritative: show its format.
        if (queued && Format.of(party.teamQueueMode()) != null) {
            // Format.of returns null for a mode this page does not offer, in which case the local
            // choice is kept.
            format = Format.of(party.teamQueueMode());
        }
        // A party larger than the format is corrected to one that fits.
        if (members.size() > format.perSide()
                || (!vsPlayers && inParty() && format == Format.ONE)) {
            // Example: three members with format TWO gives 3 > 2, so FOUR is chosen; two members
            // in a bot game on ONE gives TWO.
            format = members.size() > 2 ? Format.FOUR : Format.TWO;
        }

        // ---- mode: bots or another player ---------------------------------
        HBox who = new HBox(8);
        who.setAlignment(Pos.CENTER);
        Button bots = ForgeTheme.toggle(new Button("Against bots"), !vsPlayers);
        Button players = ForgeTheme.toggle(new Button("Against players"), vsPlayers);
        bots.setOnAction(e -> {
            vsPlayers = false;
            notice = null;
            redraw();
        });
        players.setOnAction(e -> {
            vsPlayers = true;
            notice = null;
            redraw();
        });
        // Player mode needs the server; queuing then locks both buttons so the side choice can't
        // change mid-queue.
        players.setDisable(!online());
        if (!online()) {
            players.setTooltip(new Tooltip("Needs the game server"));
        }
        // While queued, the side choice is locked.
        bots.setDisable(queued);
        players.setDisable(players.isDisable() || queued);
        who.getChildren().addAll(bots, players);

        // ---- format ---------------------------------------------------------
        HBox formats = new HBox(8);
        formats.setAlignment(Pos.CENTER);
        for (Format f : Format.values()) {
            // The 8v8 board is left out entirely, not just disabled, when the device does not
            // allow the wide board.
            if (f == Format.EIGHT && !Device.wideBoardAllowed()) {
                continue;
            }
            Button b = ForgeTheme.toggle(new Button(f.label), f == format);
            b.setMinWidth(90);
            b.setOnAction(e -> {
                format = f;
                redraw();
            });
            // The party must fit on one side, and a party can't play 1v1 against bots.
            boolean fits = members.size() <= f.perSide()
                    && (vsPlayers || !inParty() || f != Format.ONE);
            // A format button is usable only if the party fits on one side, the party isn't set to
            // 1v1 against bots, we are not queued, and we lead.
            b.setDisable(!fits || queued || !iLead());
            formats.getChildren().add(b);
        }
        Label formatNote = ForgeTheme.label(format.caption, "forge-caption");

        // ---- the two sides ------------------------------------------------
        VBox ours = new VBox(8, ForgeTheme.label("Your side", "forge-heading"));
        VBox theirs = new VBox(8, ForgeTheme.label("Enemy side", "forge-heading"));
        // One row per seat on each side: party members first, then queue placeholders or ally
        // seats for the rest.
        for (int i = 0; i < format.perSide(); i++) {
            if (i < members.size()) {
                ours.getChildren().add(seat(memberLabel(members.get(i))));
            } else if (vsPlayers) {
                // The queue fills it; on "start with bots" a bot takes it.
                ours.getChildren().add(seat(ForgeTheme.label("Player from the queue", "forge-caption")));
            } else {
                // Maps the seat to its allyBot slot: with a party of two in a four-seat side,
                // seats 2 and 3 use slots 1 and 2, so slot 0 is never toggled here.
                ours.getChildren().add(allySeat(i - members.size() + 1));
            }
            // Enemy seats have no settings of their own; their look depends only on the mode.
            theirs.getChildren().add(seat(vsPlayers
                    ? ForgeTheme.label("Player from the queue", "forge-caption")
                    : ForgeTheme.label("Bot", "forge-name")));
        }
        // The ally bot level only matters if some ally seat can hold a bot.
        boolean anyAllyBot = vsPlayers
                ? format.perSide() > members.size() : anyAllyBot(members.size());
        // In player mode any open ally seat may get a bot if the queue leader starts early, so the
        // ally level is enabled whenever seats outnumber members.
        ours.getChildren().add(levelRow(vsPlayers ? "Bots in open seats" : "Your bots",
                allyLevel, l -> allyLevel = l, anyAllyBot && iLead()));
        theirs.getChildren().add(levelRow(vsPlayers ? "Bots in open seats" : "Enemy bots",
                enemyLevel, l -> enemyLevel = l, iLead()));

        // The two sides read as clean side-by-side panels, not one muddled box.
        for (VBox side : new VBox[]{ours, theirs}) {
            side.setAlignment(Pos.TOP_CENTER);
            side.getStyleClass().add("forge-panel");
            side.setPadding(new Insets(14));
            side.setMinWidth(300);
            HBox.setHgrow(side, Priority.ALWAYS);
        }

        HBox sides = new HBox(18, ours, theirs);
        sides.setAlignment(Pos.TOP_CENTER);

        // The explanation text depends on the mode, party size and empty seats, so it is
        // recomputed on every redraw.
        Label explain = ForgeTheme.label(explainLine(members.size()), "forge-caption");
        explain.setWrapText(true);

        // ---- layout ---------------------------------------------------------
        VBox content = new VBox(10,
                ForgeTheme.label("Battle Setup", "forge-title"),
                who,
                ForgeTheme.label("Format", "forge-heading"),
                formats, formatNote,
                gap(2),
                sides,
                explain);
        content.setAlignment(Pos.TOP_CENTER);

        // The party panel appears only when signed in, since offline there is no party or online
        // list.
        if (online()) {
            content.getChildren().add(partyPanel(members));
        }
        if (notice != null) {
            Label n = ForgeTheme.status(notice, noticeBad);
            n.setWrapText(true);
            content.getChildren().add(n);
        }
        content.getChildren().addAll(gap(2), buttons(queued));

        // Replaces all children at once, so the old controls and their handlers are dropped on
        // each redraw.
        panel.getChildren().setAll(content);
        ForgeTheme.fullText(panel);
    }

    /**
     * Returns one guidance sentence; the queue text wins, then an empty seat warning, then party
     * or solo text.
     */
    private String explainLine(int partySize) {
        if (vsPlayers) {
            return "You join the queue for this board"
                    + (partySize > 1 ? " with your party, all on one side" : "")
                    + ". It starts when both sides are full. The player who has waited"
                    + " longest leads the queue and can start sooner with bots in the open seats.";
        }
        // Counts ally seats set to empty with the same slot mapping as allySeat; solo in a
        // two-seat side with slot 1 off gives empty = 1.
        int empty = 0;
        for (int i = partySize; i < format.perSide(); i++) {
            if (!allyBot[i - partySize + 1]) {
                empty++;
            }
        }
        // Pluralises by count: 1 gives "hero", 2 gives "heroes".
        if (empty > 0) {
            return "You fight " + empty + " hero" + (empty == 1 ? "" : "es")
                    + " short: an empty seat's lane is open to the enemy.";
        }
        return partySize > 1
                ? "Your party leader picks the format and starts the battle."
                : "Your saved Grimoire deck goes with you.";
    }

    /**
     * Builds the visible name for one member, marking yourself and, only when in a party, the
     * leader.
     */
    private Node memberLabel(String who) {
        // Offline, or before the server reports a leader, you count as the leader yourself.
        String leader = online() && party.leader() != null ? party.leader() : username;
        String text = who
                + (who.equals(username) ? " (you)" : "")
                + (inParty() && who.equals(leader) ? ", leader" : "");
        Label l = ForgeTheme.label(text, "forge-name");
        // Members without a deck on the server get a red warning under their name instead of a
        // bare label.
        if (online() && !party.hasDeck(who)) {
            VBox box = new VBox(2, l, ForgeTheme.status("No deck chosen yet", true));
            box.setAlignment(Pos.CENTER);
            return box;
        }
        return l;
    }

    /**
     * The argument is an allyBot slot, not a seat number; pressing flips that slot between bot and
     * empty and redraws.
     */
    private Node allySeat(int i) {
        Button b = ForgeTheme.toggle(
                new Button(allyBot[i] ? "Bot ally" : "Empty seat"), allyBot[i]);
        b.setMaxWidth(Double.MAX_VALUE);
        b.setTooltip(new Tooltip("Press to switch between a bot ally and an empty seat"));
        // Only the leader may change seats; offline iLead is always true.
        b.setDisable(!iLead());
        b.setOnAction(e -> {
            allyBot[i] = !allyBot[i];
            redraw();
        });
        return seat(b);
    }

    /**
     * Wraps a seat's content in a centred row of fixed minimum height so all seat rows line up
     * between the two sides.
     */
    private static Node seat(Node content) {
        HBox row = new HBox(content);
        row.setAlignment(Pos.CENTER);
        row.setMinHeight(36);
        // Only Region nodes can be told to grow, letting buttons stretch to the row width.
        if (content instanceof Region r) {
            HBox.setHgrow(r, Priority.ALWAYS);
        }
        return row;
    }

    /**
     * One button per difficulty; the chosen one is toggled on, and pressing one passes it to set
     * and redraws.
     */
    private Node levelRow(String title, BotDifficulty current, Consumer<BotDifficulty> set,
                          boolean enabled) {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER);
        for (BotDifficulty l : BotDifficulty.values()) {
            Button b = ForgeTheme.toggle(new Button(l.displayName()), l == current);
            b.setTooltip(new Tooltip(l.blurb()));
            b.setOnAction(e -> {
                set.accept(l);
                redraw();
            });
            row.getChildren().add(b);
        }
        VBox box = new VBox(4, ForgeTheme.label(title, "forge-caption"), row);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(8, 0, 0, 0));
        // Disabling the outer box disables every level button inside it at once.
        box.setDisable(!enabled);
        return box;
    }

    /** Whether any ally seat beyond the party is set to a bot. */
    private boolean anyAllyBot(int partySize) {
        // Uses the same slot mapping as allySeat and fillLetters, returning true at the first seat
        // set to a bot.
        for (int i = partySize; i < format.perSide(); i++) {
            if (allyBot[i - partySize + 1]) {
                return true;
            }
        }
        return false;
    }

    /** The guest list: invites, members, and who is around to invite. */
    private Node partyPanel(List<String> members) {
        // Only built while signed in, so every party call here talks to the server client.
        VBox box = new VBox(6);
        box.setAlignment(Pos.TOP_CENTER);
        box.getStyleClass().add("forge-panel");
        box.setPadding(new Insets(12, 16, 12, 16));

        // The count is members against PARTY_MAX, the same limit that disables invite buttons
        // below.
        HBox head = new HBox(10,
                ForgeTheme.label("Your party: " + members.size() + " of " + PARTY_MAX, "forge-heading"));
        head.setAlignment(Pos.CENTER);
        Button reportBtn = ForgeTheme.quietButton("Report a player");
        reportBtn.setOnAction(e -> FeedbackDialogs.report(null, "Battle Setup"));
        head.getChildren().add(reportBtn);
        if (inParty()) {
            Button leave = ForgeTheme.quietButton("Leave party");
            leave.setOnAction(e -> {
                party.leave();
                notice = null;
                redraw();
            });
            head.getChildren().add(leave);
        }
        box.getChildren().add(head);

        // Pending invites from the server.
        for (String from : party.invites()) {
            // One row per pending invite; joining sends our deck code along so the new party gets
            // it straight away.
            Button join = ForgeTheme.button("Join");
            join.setOnAction(e -> {
                party.accept(from, myDeckCode(), null);
                notice = null;
            });
            Button no = ForgeTheme.quietButton("Decline");
            no.setOnAction(e -> party.decline(from));
            HBox row = new HBox(8, ForgeTheme.label(from + " invites you to their party", "forge-name"),
                    join, no);
            row.setAlignment(Pos.CENTER);
            box.getChildren().add(row);
        }

        // Who can be invited: everyone online not already in the party, at most eight shown.
        List<String> others = new ArrayList<>(party.online());
        others.removeAll(members);
        FlowPane flow = new FlowPane(8, 6);
        flow.setAlignment(Pos.CENTER);
        Button refresh = ForgeTheme.quietButton("Refresh");
        refresh.setTooltip(new Tooltip("Who is online now"));
        refresh.setOnAction(e -> party.refreshOnline());
        if (others.isEmpty()) {
            flow.getChildren().add(ForgeTheme.label("Nobody else is online right now.", "forge-caption"));
        } else {
            flow.getChildren().add(ForgeTheme.label("Invite:", "forge-caption"));
            // At most the first eight names are shown; the rest are left out until the list
            // changes.
            for (String u : others.subList(0, Math.min(others.size(), 8))) {
                Button inv = ForgeTheme.quietButton(u);
                inv.setTooltip(new Tooltip("Ask " + u + " to join your party"));
                // Uses the party client's leader check directly and stops invites once the party
                // has PARTY_MAX members.
                inv.setDisable(!party.iLead() || members.size() >= PARTY_MAX);
                inv.setOnAction(e -> {
                    party.invite(u);
                    notice = "Invited " + u + ".";
                    noticeBad = false;
                    redraw();
                });
                flow.getChildren().add(inv);
            }
        }
        flow.getChildren().add(refresh);
        box.getChildren().add(flow);
        return box;
    }

    /** Start, find players / start with bots, and back. */
    private Node buttons(boolean queued) {
        // Leaving the page also cancels the queue, so a player who walks away is not kept queued.
        Button back = ForgeTheme.quietButton("Back");
        back.setOnAction(e -> {
            // From inside the queue, back means leave it first.
            if (online() && party.inTeamQueue()) {
                party.cancelQueue();
            }
            // Cleared before onBack runs so no party update redraws this page after it is left.
            showing = false;
            if (online()) {
                // Clears the return hook so a later online battle does not bring this page back.
                battles.returnTo(null);
            }
            onBack.run();
        });
        HBox row = new HBox(14, back);
        row.setAlignment(Pos.CENTER);

        // While queued the page shows queue progress and queue controls only; the start button is
        // not offered.
        if (queued) {
            // Null when the server reports a mode this page does not offer, in which case the
            // label is left out of the status text.
            Format qf = Format.of(party.teamQueueMode());
            Label status = ForgeTheme.label(
                    "In the " + (qf == null ? "" : qf.label + " ") + "queue: "
                            + party.teamQueueHave() + " of " + party.teamQueueNeed()
                            + " players. Leader: " + party.teamQueueLeader(),
                    "forge-name");
            status.setWrapText(true);
            Button leaveQ = ForgeTheme.quietButton("Leave queue");
            leaveQ.setOnAction(e -> party.cancelQueue());
            row.getChildren().add(leaveQ);
            // Only the queue leader, as reported by the server, can start early; open seats take
            // the chosen ally and enemy levels.
            if (party.iLeadTeamQueue()) {
                Button withBots = ForgeTheme.button("Start with bots");
                withBots.setTooltip(new Tooltip(
                        "Start now: bots take the seats nobody has filled yet"));
                withBots.setOnAction(e -> party.teamStart(
                        allyLevel.name(), enemyLevel.name()));
                row.getChildren().add(withBots);
            }
            VBox box = new VBox(8, status, row);
            box.setAlignment(Pos.CENTER);
            return box;
        }

        // Reached only online, as offline iLead is always true, so party.leader() comes from the
        // server here.
        if (!iLead()) {
            row.getChildren().add(ForgeTheme.label(
                    "Waiting for " + party.leader() + " to start", "forge-caption"));
            return row;
        }
        Button start = ForgeTheme.button(vsPlayers ? "Find players" : "Start battle");
        start.setStyle("-fx-font-size: 20px; -fx-padding: 10 34 10 34;");
        // Picks the start path: queue for players, server battle for a party against bots, or a
        // local battle when alone.
        start.setOnAction(e -> {
            notice = null;
            if (vsPlayers) {
                findPlayers();
            } else if (inParty()) {
                startPartyVsBots();
            } else {
                start();
            }
        });
        row.getChildren().add(start);
        return row;
    }

    /** Party members once online; offline we are alone. */
    private List<String> members() {
        // Offline the list holds only the local user, so inParty is false and every check treats
        // us as leader.
        return online() ? party.members() : List.of(username);
    }

    /**
     * A party means at least two members; a lone player on the server counts as not in a party.
     */
    private boolean inParty() {
        return members().size() > 1;
    }

    private boolean iLead() {
        return !online() || party.iLead();
    }

    /** The deck we bring: the saved Grimoire selection, or a filler deck for the class. */
    private String myDeckCode() {
        // A saved selection with at least five main cards is sent as is; anything smaller falls
        // back to a filler deck for the class.
        Map<String, Integer> sel = deckStore.loadSelection(DeckSlot.PLAYER);
        if (DeckCode.mainCount(sel) >= 5) {
            return DeckCode.encode(grimoire.resolvePlayerClass(), sel);
        }
        return DeckCode.ofCards(grimoire.resolvePlayerClass(),
                decks.fillerDeck(username), List.of());
    }

    /** Seat letters for the vs-bots server protocol, one per ally seat: B = bot, E = empty. */
    private String fillLetters(int partySize) {
        // One letter per ally seat past the party, in seat order: a party of two on a four-seat
        // side with slots 1 on and 2 off gives "BE".
        StringBuilder out = new StringBuilder();
        for (int i = partySize; i < format.perSide(); i++) {
            out.append(allyBot[i - partySize + 1] ? 'B' : 'E');
        }
        return out.toString();
    }

    /** Party leader starts a server-run bot battle for the whole party. */
    private void startPartyVsBots() {
        // The deck goes first so the server has the leader's current deck before it sets up the
        // battle.
        party.deck(myDeckCode(), null);
        party.setupStart(format.mode.name(),
                allyLevel.name(), enemyLevel.name(),
                fillLetters(party.members().size()));
    }

    /** Joins the public PvP queue for this format, with the current party. */
    private void findPlayers() {
        // Sends the deck to the party and again with the queue request for this format.
        party.deck(myDeckCode(), null);
        party.teamQueue(format.mode.name(), myDeckCode());
        notice = null;
    }

    private void start() {
        // Turns off party-driven redraws before leaving the page; the back runnable rebuilds the
        // page after the battle.
        showing = false;
        if (online()) {
            battles.returnTo(null);
        }
        Runnable back = () -> show(stage, username, onBack);
        List<Card> deck = grimoire.loadSavedPlayerDeck();
        // An empty saved deck is replaced by a filler deck so the battle always starts with cards.
        if (deck.isEmpty()) {
            deck = decks.fillerDeck(username);
        }
        List<Card> myDeck = deck;
        // 1v1 uses the single duel window with only the enemy level; the ally settings are not
        // used.
        if (format == Format.ONE) {
            Passage.go(stage, Passage.Dest.DUEL, () -> {
                gameWindow.setBotDifficulty(enemyLevel);
                gameWindow.initialize(stage, GameMode.ONE_VS_ONE, myDeck, null,
                        grimoire.resolvePlayerClass(), back);
            });
            return;
        }
        // Insertion-ordered maps keep seats in lane order: ally then enemy for each lane.
        Map<PlayerId, List<Card>> seatDecks = new LinkedHashMap<>();
        Map<PlayerId, String> names = new LinkedHashMap<>();
        Map<PlayerId, BotDifficulty> bots = new LinkedHashMap<>();
        Set<PlayerId> empty = EnumSet.noneOf(PlayerId.class);
        for (int lane = 0; lane < format.perSide(); lane++) {
            // Allies sit on even seats and enemies on odd ones: lane 1 gives seats 2 and 3.
            PlayerId ally = PlayerId.forSeat(lane * 2);
            PlayerId enemy = PlayerId.forSeat(lane * 2 + 1);
            if (lane == 0) {
                seatDecks.put(ally, myDeck);
                names.put(ally, username);
            } else if (allyBot[lane]) {
                seatDecks.put(ally, decks.botDeck(rnd.nextLong(), allyLevel));
                names.put(ally, "Ally " + (lane + 1) + " (" + allyLevel.displayName() + ")");
                bots.put(ally, allyLevel);
            } else {
                // Empty seats get a name but no deck and no bot entry, and are passed on
                // separately as empty seats.
                names.put(ally, "Empty seat");
                empty.add(ally);
            }
            // Every lane gets an enemy bot with its own random seed and the enemy level.
            seatDecks.put(enemy, decks.botDeck(rnd.nextLong(), enemyLevel));
            names.put(enemy, "Enemy " + (lane + 1) + " (" + enemyLevel.displayName() + ")");
            bots.put(enemy, enemyLevel);
        }
        Passage.go(stage, Passage.Dest.BATTLE, () -> {
            gameWindow.setBotDifficulties(bots);
            gameWindow.setSeatHeroes(Map.of(), Map.of());
            gameWindow.setEmptySeatsNext(empty);
            // The bot map's keys mark which seats the computer plays; your seat and empty seats
            // are never among them.
            gameWindow.initializeMultiplayer(stage, format.mode, seatDecks, names, bots.keySet(),
                    grimoire.resolvePlayerClass(), back);
        });
    }

    /**
     * Fixed-height blank region used as vertical spacing in the page layout.
     */
    private static Region gap(double h) {
        Region r = new Region();
        r.setMinHeight(h);
        return r;
    }

    /** The board shapes offered here. */
    private enum Format {
        ONE("1v1", GameMode.ONE_VS_ONE, "One hero a side"),
        TWO("2v2", GameMode.TWO_VS_TWO, "Two lanes, two heroes a side"),
        FOUR("4v4", GameMode.FOUR_VS_FOUR, "Four lanes, four heroes a side"),
        EIGHT("8v8", GameMode.FOUR_VS_FOUR_WIDE,
                "The big 8-row board: four heroes a side, each lane two rows tall");

        final String label;
        final String caption;
        final GameMode mode;

        Format(String label, GameMode mode, String caption) {
            this.label = label;
            this.mode = mode;
            this.caption = caption;
        }

        /**
         * Seats per side equal the board's lane count from GameMode, so every seat loop here
         * follows the mode.
         */
        int perSide() {
            return mode.lanes();
        }

        /**
         * Matches by GameMode name as sent by the server and returns null when no offered format
         * uses that mode.
         */
        static Format of(String modeName) {
            for (Format f : values()) {
                if (f.mode.name().equals(modeName)) {
                    return f;
                }
            }
            return null;
        }
    }
}
