/*
 * Builds a JavaFX lobby that seats the player and three allies, shows side panels that depend on
 * the room kind, and starts a four-against-four match through GameWindow. Each change, whether a
 * seat toggle, hero swap, stage tab, party callback or finished figure load, writes into this
 * view's fields and then calls redraw. redraw rebuilds the whole scene from those fields and stops
 * the previous figure animations. show must run first: it records the stage, user, wallet, kind
 * and back action, syncs challenge progress from the account, and for online or Challenge rooms
 * wires party change callbacks and the way back from online battles. start turns seats, helpers
 * and lanes into per-PlayerId decks, names, bot levels, figures and boss life, commits the
 * attempt, then polls the game state and passes the result to settle or settleTrial.
 */
package org.example.kardgame.battleroom.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.auth.service.PlayerLevelService;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.multiplayer.OnlineBattles;
import org.example.kardgame.multiplayer.PartyClient;
import org.example.kardgame.reputation.service.ReputationService;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.trials.model.TrialsRules;
import org.example.kardgame.trials.service.TrialsService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The pre-match lobby for Team Battle (4v4), Challenge Hall (4 bosses) and
 * Team Trials (a challenge run with helpers in the ally seats).
 *
 * Seats: 0 is the player, 1-3 are allies (bots, or - in Team Trials -
 * helpers); the four enemy lanes sit opposite them.
 */
@Component
public class BattleRoomView {

    /**
     * What this room is for. PRACTICE is a team battle against bots,
     * CHALLENGE runs the Challenge Hall's stages, and TRIALS runs cleared
     * stages with helpers.
     */
    public enum Kind {
        PRACTICE, CHALLENGE, TRIALS
    }

    /**
     * Seats per side. It is also the number of enemy lanes and the party size at which partyPanel
     * disables Invite.
     */
    private static final int SEATS = 4;
    /**
     * Width of each seat card, and the height that seat figures are scaled to.
     */
    private static final double SEAT_W = 262, FIGURE_H = 80;
    /**
     * Red used for boss life, the missing-deck line and the warning for a party of three.
     */
    private static final String LIFE_RED = "#ff5a36";

    private final GameWindow gameWindow;
    private final RoomDecks decks;
    private final GrimoireView grimoire;
    private final SpriteRegistry sprites;
    private final AccountService accounts;
    private final PlayerLevelService playerLevels;
    private final org.example.kardgame.reputation.service.ReputationService reputation;
    private final TrialsService trials;
    private final org.example.kardgame.multiplayer.PartyClient party;
    private final org.example.kardgame.multiplayer.OnlineBattles battles;
    private final org.example.kardgame.gameplay.service.DeckPersistence deckStore;
    /**
     * True only for online rooms that are not Team Trials. It switches every seat to a party seat
     * and hands Start to the party leader.
     */
    private boolean online;
    /**
     * The caller's online flag, kept even in Trials. While it is set, NPC helpers are left out of
     * the helper list and out of the auto-fill in start.
     */
    private boolean mpTown;

    /**
     * True while this room's scene is on the stage. It is cleared on Back and when a match starts,
     * so party and figure-load callbacks skip redraw while another screen is up.
     */
    private boolean showing;
    /**
     * Root of the last built scene. Callbacks check its getScene() to tell whether the room has
     * been replaced since.
     */
    private Node shownRoot;

    /**
     * Figure key per seat. It stays null until the seat first needs a figure, and unusedHero then
     * fills it.
     */
    private final String[] heroes = new String[SEATS];
    /**
     * Bot difficulty per ally seat. Index 0 is the player and stays null; the seat card toggles
     * change the other entries.
     */
    private final BotDifficulty[] levels = {
            null, BotDifficulty.MEDIUM, BotDifficulty.MEDIUM, BotDifficulty.MEDIUM };
    /**
     * Which seats are occupied. Only seat 0 starts open, and the UI never closes it because seat 0
     * gets no Remove button.
     */
    private final boolean[] open = { true, false, false, false };
    /**
     * Difficulty of the four enemy bots in practice rooms and online non-Challenge parties.
     */
    private BotDifficulty enemyLevel = BotDifficulty.MEDIUM;
    /**
     * The selected stage tab. The Hall fights it directly, and Trials fights it when not helping.
     */
    private ChallengeStage stage = ChallengeStage.IMP_WARREN;
    /**
     * Count of Challenge stages cleared, which is also the ordinal of the first uncleared stage.
     * The Hall locks stages above it; Trials locks stages at or above it.
     */
    private int cleared;
    /**
     * Status-line text. bottomBar shows it once and then resets it to null, so each message
     * survives exactly one redraw.
     */
    private String notice;
    /**
     * Trials helper invited to each seat. seatHelper only fills indexes 1 to 3.
     */
    private final TrialsService.Helper[] helperAt = new TrialsService.Helper[SEATS];
    /**
     * The help request being served. While it is set, seat 2 belongs to that run's leader and the
     * fight uses the request's stage.
     */
    private TrialsService.HelpRequest helping;
    /**
     * Marks the notice as an error for ForgeTheme.status.
     */
    private boolean noticeBad;
    /**
     * Figure timelines started by figure(). stopAnimations stops and forgets them before each
     * rebuild.
     */
    private final List<Animation> running = new ArrayList<>();
    /**
     * Shuffles the hero pool and seeds random bot decks.
     */
    private final Random rnd = new Random();

    private Stage stageRef;
    private String username;
    private PlayerWallet wallet;
    private Kind kind;
    private Runnable onBack;
    /** Social graph - drives the whole Friends / Party section. */
    private final org.example.kardgame.friends.service.FriendService friends;

    /** An offline Challenge room, which can take a party of friends. */
    private boolean friendsRoom() { return !online && kind == Kind.CHALLENGE; }

    /** A friends room that other party members have joined. */
    private boolean partied() {
        // roomInfo counts friends as this size minus one, so a single member is the player alone.
        return friendsRoom() && party.members().size() > 1;
    }

    /**
     * Set by showHelping and consumed by the next show. The join happens only if that room is
     * Trials, and the field is cleared either way.
     */
    private TrialsService.HelpRequest pendingJoin;

    public BattleRoomView(GameWindow gameWindow, RoomDecks decks, GrimoireView grimoire, SpriteRegistry sprites,
            AccountService accounts, PlayerLevelService playerLevels, ReputationService reputation,
            TrialsService trials, PartyClient party, OnlineBattles battles, DeckPersistence deckStore,
            FriendService friends) {
        // All collaborators are injected. As a singleton component this instance, with its seat
        // and stage state, persists between visits to the room.
        this.party = party;
        this.friends = friends;
        this.battles = battles;
        this.deckStore = deckStore;
        this.trials = trials;
        this.accounts = accounts;
        this.reputation = reputation;
        this.playerLevels = playerLevels;
        this.gameWindow = gameWindow;
        this.decks = decks;
        this.grimoire = grimoire;
        this.sprites = sprites;
    }

    /**
     * Open the Team Trials room already helping [request]'s run. [onBack] is
     * where to land when the player walks away from it.
     */
    public void showHelping(Stage stage, String username, PlayerWallet wallet,
            TrialsService.HelpRequest request, Runnable onBack) {
        // The request is parked in a field because show applies it only after syncing progress and
        // the selected stage.
        pendingJoin = request;
        show(stage, username, wallet, Kind.TRIALS, onBack);
    }

    public void show(Stage stage, String username, PlayerWallet wallet, Kind kind, Runnable onBack) {
        // Entry for offline rooms.
        show(stage, username, wallet, kind, onBack, false);
    }

    public void show(Stage stage, String username, PlayerWallet wallet, Kind kind,
            Runnable onBack, boolean online) {
        // Trials never runs online, so the flag is forced off here, while mpTown keeps what the
        // caller asked for.
        this.online = online && kind != Kind.TRIALS;
        this.mpTown = online;
        this.stageRef = stage;
        this.username = username;
        this.wallet = wallet;
        this.kind = kind;
        this.onBack = onBack;
        // Pick up the account's saved challenge progress.
        int saved = accounts.challengeCleared();
        // The stage moves only when saved progress differs from what this view last knew, so a tab
        // the player picked stays selected while progress is unchanged. For example, saved 2 gives
        // cleared 2 and selects ordinal 2, the first uncleared stage. A saved count at or past the
        // number of stages clamps cleared to that number and selects the last stage.
        if (saved != cleared) {
            cleared = Math.min(ChallengeStage.values().length, saved);
            this.stage = ChallengeStage.values()[Math.min(cleared, ChallengeStage.values().length - 1)];
        }
        // Non-Trials rooms drop helper state. In Trials, a selected stage at or past the frontier
        // falls back to the last cleared one, so cleared 3 picks ordinal 2. Cleared 0 still picks
        // ordinal 0, and bottomBar then disables Start unless the player is helping.
        if (kind != Kind.TRIALS) {
            helping = null;
            Arrays.fill(helperAt, null);
        } else if (this.stage.ordinal() >= cleared) {
            // Only cleared stages may be led in Team Trials.
            this.stage = ChallengeStage.values()[Math.max(0, cleared - 1)];
        }
        // The pending join runs after the stage adjustment, so joinHelp's clearing of invited
        // helpers is the last change before the first redraw.
        if (pendingJoin != null) {
            if (kind == Kind.TRIALS) joinHelp(pendingJoin);
            pendingJoin = null;
        }
        if (this.online) {
            // Seat 0 needs a hero before party.deck below, which sends heroes[0] along with the
            // deck code.
            if (heroes[0] == null) heroes[0] = unusedHero();
            // The callback may fire after the player has left this screen or while an online battle
            // holds the stage, running or showing its result. The showing and scene checks stop it
            // from redrawing the room then.
            party.setOnChange(() -> { if (showing && shownRoot.getScene() != null) redraw(); });
            // A deck is shared only when myDeckCode finds at least 5 main cards; otherwise nothing
            // is sent here.
            String code = myDeckCode();
            if (code != null) party.deck(code, heroes[0]);
            party.refreshOnline();
            // returnTo receives a callback that reopens this same room with the same arguments and
            // online true.
            battles.returnTo(() -> show(stage, username, wallet, kind, onBack, true));
        } else if (kind == Kind.CHALLENGE) {
            // A Challenge room can become a party the moment someone joins it.
            party.setOnChange(() -> { if (showing && shownRoot.getScene() != null) redraw(); });
            // Same deck sharing as the online branch, for an offline Challenge room that friends
            // may join.
            String code = myDeckCode();
            if (code != null) party.deck(code, heroes[0]);
            party.refreshOnline();
            // Here the reopen callback passes online false, so the room comes back as a friends
            // room.
            battles.returnTo(() -> show(stage, username, wallet, kind, onBack, false));
        }
        // Builds the scene and puts it on the stage.
        redraw();
    }

    /** Our Team-Battle code, or null if the deck isn't full enough to share. */
    private String myDeckCode() {
        // Reads the saved PLAYER-slot selection. Under 5 main cards gives null; otherwise the
        // resolved class and the selection are encoded together.
        java.util.Map<String, Integer> sel =
                deckStore.loadSelection(org.example.kardgame.gameplay.service.DeckSlot.PLAYER);
        if (org.example.kardgame.net.DeckCode.mainCount(sel) < 5) return null;
        return org.example.kardgame.net.DeckCode.encode(grimoire.resolvePlayerClass(), sel);
    }

    private void redraw() {
        // Timelines from the previous build would keep swapping frames on views that are no longer
        // shown.
        stopAnimations();
        // Every open seat gets a figure before the cards are built, so seat() never asks figure()
        // for a null key on an open seat.
        for (int i = 0; i < SEATS; i++) {
            if (open[i] && heroes[i] == null) heroes[i] = unusedHero();
        }
        boolean challenge = kind == Kind.CHALLENGE;
        boolean trialRoom = kind == Kind.TRIALS;

        GridPane seats = new GridPane();
        seats.setHgap(12);
        seats.setVgap(12);
        // Two seats per row: column i % 2 and row i / 2 put seats 1 and 2 on top and seats 3 and 4
        // below.
        for (int i = 0; i < SEATS; i++) seats.add(seat(i), i % 2, i / 2);

        // Team Trials and friends rooms get a scrolling side column.
        VBox side = trialRoom ? trialsSide()
                : online ? new VBox(12, challenge ? stagePanel() : practicePanel(), partyPanel())
                : challenge ? new VBox(12, stagePanel(), roomInfo(),
                        org.example.kardgame.multiplayer.FriendsPartyPanel.build(party, friends,
                                username, SEATS, this::myDeckCode,
                                m -> { notice = m; noticeBad = false; }, this::redraw))
                : new VBox(12, practicePanel(), roomInfo());
        // The side column above is chosen as follows. Trials gets trialsSide. Online rooms pair
        // the stage or practice panel with partyPanel. An offline Challenge room adds the friends
        // party panel, whose message callback writes a non-error notice. Offline practice gets the
        // practice panel and room info.
        side.setMinWidth(420);
        Node sideNode = side;
        // Trials and friends rooms stack the most panels, so they scroll instead of growing past
        // the window.
        if (trialRoom || friendsRoom()) {
            ScrollPane scroll = new ScrollPane(side);
            scroll.setFitToWidth(true);
            sideNode = scroll;
        }
        HBox.setHgrow(sideNode, Priority.ALWAYS);
        HBox body = new HBox(18, seats, sideNode);

        // Title shown both in the window frame and in the stage title.
        String title = trialRoom ? "Team Trials"
                : challenge ? "Challenge Hall" : "Battle Room";
        // Back stops the animations and clears showing so late callbacks skip redraw. It leaves
        // the party only in online rooms, then runs onBack.
        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.ARENA_GATE,
                ForgeTheme.window(title, "Back to town", () -> { stopAnimations(); showing = false; if (online) party.leave(); onBack.run(); },
                        strip(), body, bottomBar()),
                new Insets(12, 18, 10, 18));

        // shownRoot is set before the scene is shown, so a callback arriving next already checks
        // the new root.
        shownRoot = root;
        // A fresh Scene is built on each redraw and handed to ScreenSwitcher.
        Scene scene = new Scene(root);
        stageRef.setTitle("Cards of Magic - " + title);
        ScreenSwitcher.show(stageRef, scene);
        stageRef.show();
        // showing turns true only after the new scene is installed.
        showing = true;
    }

    /**
     * The tab strip across the top: one tab and a tagline for practice, the
     * run being helped, or one tab per stage to pick from.
     */
    private Node strip() {
        HBox strip = ForgeTheme.tabStrip();
        // Practice shows one selected tab whose text depends on online. Helping shows the run and
        // a Stop button. Otherwise there is one tab per stage.
        if (kind == Kind.PRACTICE) {
            strip.getChildren().add(ForgeTheme.tab(
                    online ? "Party Battle  \u00b7  1v1, 2v2 or 4v4" : "Team Battle  \u00b7  4v4", true));
        } else if (kind == Kind.TRIALS && helping != null) {
            strip.getChildren().add(ForgeTheme.tab(
                    "Helping " + helping.leader() + "  \u00b7  " + helping.stage().title(), true));
            javafx.scene.control.Button stop = ForgeTheme.quietButton("Stop helping");
            // Clearing helping turns seat 2 back into an ordinary ally seat on the redraw.
            stop.setOnAction(e -> { leaveHelp(); redraw(); });
            strip.getChildren().addAll(ArenaTheme.spacer(), stop);
        } else if (kind == Kind.TRIALS) {
            // Only stages already cleared in the Challenge Hall may be led here.
            for (ChallengeStage s : ChallengeStage.values()) {
                // Trials locks at or past the frontier: cleared 2 enables ordinals 0 and 1 only. A
                // locked stage is never drawn as selected.
                boolean locked = s.ordinal() >= cleared;
                javafx.scene.control.Button tab = ForgeTheme.tab(
                        (locked ? "\uD83D\uDD12 " : "") + s.number() + " \u00B7 " + s.title(),
                        s == stage && !locked);
                tab.setDisable(locked);
                // Picking a tab only changes stage; the stage panel and seats follow on the
                // redraw.
                tab.setOnAction(e -> { stage = s; redraw(); });
                strip.getChildren().add(tab);
            }
        } else {
            for (ChallengeStage s : ChallengeStage.values()) {
                // The Hall locks only past the frontier: cleared 2 enables ordinals 0 to 2, so the
                // next uncleared stage is playable.
                boolean locked = s.ordinal() > cleared;
                javafx.scene.control.Button tab = ForgeTheme.tab(
                        (locked ? "\uD83D\uDD12 " : "") + s.number() + " \u00B7 " + s.title(), s == stage);
                tab.setDisable(locked);
                tab.setOnAction(e -> { stage = s; redraw(); });
                strip.getChildren().add(tab);
            }
        }
        // Only practice rooms get a tagline, pushed to the right by the spacer.
        if (kind == Kind.PRACTICE) {
            Label tagline = ArenaTheme.text(
                    online ? "Bring a party of real players: the board fits its size"
                           : "Fill your seats, or let the room fill them",
                    12, "#b9a58a", false);
            tagline.setPadding(new Insets(0, 0, 8, 0));
            strip.getChildren().addAll(ArenaTheme.spacer(), tagline);
        }
        return strip;
    }

    private Node seat(int i) {
        // Online rooms give all four seats to party members or open invite slots.
        if (online) return partySeat(i);
        // A friends room with members seats them first, and the rest become ally bots. With 2
        // members, seats 1 and 2 are party seats and seats 3 and 4 are bots.
        if (partied()) {
            return i < party.members().size() ? partySeat(i) : allyBotSeat(i);
        }
        VBox card = ForgeTheme.styled(new VBox(8), "forge-panel");
        card.setPadding(new Insets(10, 12, 12, 12));
        card.setPrefWidth(SEAT_W);
        card.setMinWidth(SEAT_W);
        Label number = ForgeTheme.label(String.valueOf(i + 1), "forge-heading");
        number.setStyle("-fx-font-size: 20px;");

        // A closed seat is a clickable placeholder. Clicking opens it and gives it a hero that no
        // other open seat shows.
        if (!open[i]) {
            Label hint = ArenaTheme.text("+  Click to Open Seat", 15, "#b9a58a", true);
            StackPane well = ForgeTheme.styled(new StackPane(hint), "forge-slot");
            well.setPrefHeight(120);
            VBox.setVgrow(well, Priority.ALWAYS);
            card.getChildren().addAll(
                    ArenaTheme.row(8, number, ArenaTheme.text("Empty seat", 13, "#b9a58a", false)), well);
            card.setCursor(Cursor.HAND);
            card.setOnMouseClicked(e -> { open[i] = true; heroes[i] = unusedHero(); redraw(); });
            return card;
        }

        boolean you = i == 0;
        // In Team Trials the second seat belongs to the leader being helped.
        TrialsService.Helper helper = you ? null : helperAt[i];
        // Only seat index 1 can be the leader's seat, and only while helping in Trials.
        boolean leaderSeat = kind == Kind.TRIALS && helping != null && i == 1;
        // Name precedence is you, then the run leader, then an invited helper, then the hero's
        // display name.
        String seatName = you ? username
                : leaderSeat ? helping.leader()
                : helper != null ? helper.name() : heroName(heroes[i]);
        // An open ally seat with no helper in Trials is labelled as the next list helper, because
        // start fills such seats from the helper list.
        String seatRole = you ? (helping != null ? "Helping" : "Room owner")
                : leaderSeat ? "Run leader"
                : helper == null
                        ? (kind == Kind.TRIALS ? "Next helper on the list" : "Ally bot")
                        : helper.npc() ? "NPC adventurer" : "Lends a Trial deck";
        Label name = ArenaTheme.text(seatName, 15, "#f5ead2", true);
        name.setWrapText(true);
        Label role = ArenaTheme.text(seatRole, 12,
                you || leaderSeat ? "#d9a845" : "#b9a58a",
                you || leaderSeat);
        HBox header = ArenaTheme.row(10, number, new VBox(0, name, role));
        // Swap moves to the next pool figure that no other open seat shows.
        Button swap = compact("Swap", "Another hero");
        swap.setOnAction(e -> { heroes[i] = nextHero(heroes[i]); redraw(); });
        HBox actions = ArenaTheme.row(6, swap);
        // Your own seat and the leader's seat cannot be removed.
        if (!you && !leaderSeat) {
            Button close = compact("Remove", "Close this seat");
            // Removing also drops the invited helper, so reopening the seat later gives a plain
            // bot.
            close.setOnAction(e -> { open[i] = false; helperAt[i] = null; redraw(); });
            actions.getChildren().add(close);
        }

        // figureBounds crops the frame to the sprite's visible pixels.
        StackPane well = ForgeTheme.styled(new StackPane(figure(heroes[i], FIGURE_H, false)), "forge-slot");
        // The figure is only 80 high, so this height leaves a margin inside the slot.
        well.setPrefHeight(94);
        Node footer;
        // The footer shows your hero and class, a description of a leader's or helper's deck, or
        // difficulty toggles for a plain bot seat.
        if (you) {
            PlayerClass cls = grimoire.resolvePlayerClass();
            Label hero = ArenaTheme.text(heroName(heroes[0])
                    + (cls == null ? "" : "  \u00b7  " + cls.getDisplayName()), 12, "#e2d3b4", false);
            hero.setWrapText(true);
            HBox.setHgrow(hero, Priority.ALWAYS);
            footer = hero;
        } else if (leaderSeat || helper != null) {
            String what = leaderSeat ? "Plays their own deck"
                    : helper.npc() ? "Plays as a " + helper.level().displayName() + " bot"
                    : "Trial deck  \u00b7  power " + helper.power();
            footer = ArenaTheme.text(what, 12, "#e2d3b4", false);
        } else {
            HBox picks = ArenaTheme.row(4);
            // One toggle per difficulty; the selected one is the seat's entry in levels.
            for (BotDifficulty d : BotDifficulty.values()) {
                Button b = ForgeTheme.toggle(compact(d.displayName(), d.blurb()), d == levels[i]);
                b.setOnAction(e -> { levels[i] = d; redraw(); });
                picks.getChildren().add(b);
            }
            footer = picks;
        }
        card.getChildren().addAll(header, actions, well, footer);
        return card;
    }

    /**
     * A seat in a real party: the member's name, their role, and whether
     * their deck is ready. Only your own seat shows a figure you can swap.
     */
    private Node partySeat(int i) {
        VBox card = ForgeTheme.styled(new VBox(8), "forge-panel");
        card.setPadding(new Insets(10, 12, 12, 12));
        card.setPrefWidth(SEAT_W);
        card.setMinWidth(SEAT_W);
        Label number = ForgeTheme.label(String.valueOf(i + 1), "forge-heading");
        number.setStyle("-fx-font-size: 20px;");

        // Member order decides the seats, so the first member takes seat 1.
        List<String> members = party.members();
        // Seats beyond the party size point the player to the invite list.
        if (i >= members.size()) {
            Label hint = ArenaTheme.text("Invite a player from the list beside", 13, "#b9a58a", true);
            hint.setWrapText(true);
            StackPane well = ForgeTheme.styled(new StackPane(hint), "forge-slot");
            well.setPrefHeight(120);
            VBox.setVgrow(well, Priority.ALWAYS);
            card.getChildren().addAll(
                    ArenaTheme.row(8, number, ArenaTheme.text("Open seat", 13, "#b9a58a", false)), well);
            return card;
        }

        String who = members.get(i);
        boolean you = who.equals(username);
        // A null leader counts this player as leader, so a lone player's seat reads Party leader.
        boolean leads = who.equals(party.leader() == null ? username : party.leader());
        Label name = ArenaTheme.text(you ? who + " (you)" : who, 15, "#f5ead2", true);
        Label role = ArenaTheme.text(leads ? "Party leader" : "Party member", 12,
                leads ? "#d9a845" : "#b9a58a", leads);
        card.getChildren().add(ArenaTheme.row(10, number, new VBox(0, name, role)));

        // Your own figure is yours to choose; everyone else wears what they brought.
        if (you) {
            Button swap = compact("Swap", "Another hero");
            // A swap resends the deck with the new hero, so the party sees the changed figure.
            swap.setOnAction(e -> {
                heroes[0] = nextHero(heroes[0]);
                String code = myDeckCode();
                if (code != null) party.deck(code, heroes[0]);
                redraw();
            });
            card.getChildren().add(ArenaTheme.row(6, swap));
            StackPane well = ForgeTheme.styled(
                    new StackPane(figure(heroes[0], FIGURE_H, false)), "forge-slot");
            well.setPrefHeight(94);
            card.getChildren().add(well);
        }

        // Readiness comes from the party's record for that member, not from this player's own
        // deck.
        card.getChildren().add(ArenaTheme.text(
                party.hasDeck(who) ? "Grimoire deck ready" : "No deck chosen yet",
                12, party.hasDeck(who) ? "#e2d3b4" : LIFE_RED, false));
        return card;
    }

    /** A slot in a Challenge room the party hasn't grown into yet - plain Medium bot. */
    private Node allyBotSeat(int i) {
        VBox card = ForgeTheme.styled(new VBox(8), "forge-panel");
        card.setPadding(new Insets(10, 12, 12, 12));
        card.setPrefWidth(SEAT_W);
        card.setMinWidth(SEAT_W);
        Label number = ForgeTheme.label(String.valueOf(i + 1), "forge-heading");
        number.setStyle("-fx-font-size: 20px;");
        // redraw only fills open seats, so bot seats beyond the party pick their hero here.
        if (heroes[i] == null) heroes[i] = unusedHero();
        card.getChildren().add(ArenaTheme.row(10, number, new VBox(0,
                ArenaTheme.text("Ally bot", 15, "#f5ead2", true),
                ArenaTheme.text("Takes this seat on Start", 12, "#b9a58a", false))));
        StackPane well = ForgeTheme.styled(new StackPane(figure(heroes[i], FIGURE_H, false)), "forge-slot");
        well.setPrefHeight(94);
        card.getChildren().addAll(well,
                ArenaTheme.text("Plays as a " + BotDifficulty.MEDIUM.displayName() + " bot", 12, "#e2d3b4", false));
        return card;
    }

    /** The party's size and board, incoming invites, and players online to invite. */
    private Node partyPanel() {
        VBox panel = panel();

        // Board text by party size. Three is flagged in red, and any size other than 1 to 3 is
        // described as the four-lane board.
        int n = party.members().size();
        String board = switch (n) {
            case 1 -> "1v1: you alone against one " + (kind == Kind.CHALLENGE ? "boss" : "bot");
            case 2 -> "2v2: two lanes";
            case 3 -> "A party of 3 can't start: bring a fourth, or play as two";
            default -> "4v4: four lanes";
        };
        panel.getChildren().addAll(
                ForgeTheme.label("Your party  \u00b7  " + n + " of 4", "forge-heading"),
                ArenaTheme.text(board, 12, n == 3 ? LIFE_RED : "#e2d3b4", false));

        // Incoming invites come first.
        for (String from : party.invites()) {
            Button join = ForgeTheme.button("Join");
            // Joining needs a shareable deck. The code and hero are sent with the acceptance;
            // without a deck an error notice is shown instead.
            join.setOnAction(e -> {
                String code = myDeckCode();
                if (code == null) {
                    notice = "Build a deck of at least 5 cards in the Grimoire first.";
                    noticeBad = true; redraw();
                    return;
                }
                party.accept(from, code, heroes[0]);
            });
            Button no = ForgeTheme.quietButton("Decline");
            // Decline sends the reply without redrawing; a change would come back through the
            // party callback.
            no.setOnAction(e -> party.decline(from));
            panel.getChildren().add(ArenaTheme.row(8,
                    ArenaTheme.text(from + " invites you", 13, "#f5ead2", true), ArenaTheme.spacer(), join, no));
        }

        HBox head = ArenaTheme.row(8, ForgeTheme.label("Players online", "forge-caption"), ArenaTheme.spacer());
        Button refresh = compact("Refresh", "Who is online now");
        refresh.setOnAction(e -> party.refreshOnline());
        head.getChildren().add(refresh);
        panel.getChildren().add(head);

        // Only online players outside the party are offered invites.
        List<String> others = new ArrayList<>(party.online());
        others.removeAll(party.members());
        if (others.isEmpty()) {
            panel.getChildren().add(ArenaTheme.text("Nobody else is online right now.", 12, "#b9a58a", false));
        }
        for (String u : others) {
            Button inv = compact("Invite", "Ask " + u + " to join your party");
            // Only the leader can invite, and only while the party has fewer than 4 members.
            inv.setDisable(!party.iLead() || n >= SEATS);
            inv.setOnAction(e -> { party.invite(u); notice = "Invited " + u + "."; noticeBad = false; redraw(); });
            panel.getChildren().add(ArenaTheme.row(8,
                    ArenaTheme.text(u, 13, "#f5ead2", false), ArenaTheme.spacer(), inv));
        }
        return panel;
    }

    /** The leader starts the match for the whole party. */
    private void startOnline() {
        // Same deck check as Join, so the leader cannot start without a shareable deck.
        String code = myDeckCode();
        if (code == null) {
            notice = "Build a deck of at least 5 cards in the Grimoire first.";
            noticeBad = true; redraw();
            return;
        }
        int n = party.members().size();
        // A party of three is refused outside Challenge; a Challenge room lets it through.
        if (n == 3 && kind != Kind.CHALLENGE) {
            notice = "A party of 3 can't start: bring a fourth, or play as two.";
            noticeBad = true; redraw();
            return;
        }
        // The deck is resent, so the start uses the leader's current code and hero.
        party.deck(code, heroes[0]);
        // One enemy figure per member, each distinct from the leader's hero and from the others. A
        // party of 2 gives two enemy heroes.
        List<String> enemies = new ArrayList<>();
        Set<String> taken = new LinkedHashSet<>();
        taken.add(heroes[0]);
        for (int i = 0; i < n; i++) {
            String h = unusedHero(taken);   // no two lanes showing the same hero
            taken.add(h);
            enemies.add(h);
        }
        // The start message carries the mode, the stage ordinal, the enemy level name and the
        // enemy figures.
        party.start(kind == Kind.CHALLENGE ? "CHALLENGE" : "ROOM", stage.ordinal(),
                enemyLevel.name(), enemies);
    }

    private Node practicePanel() {
        VBox panel = panel();
        Label intro = ArenaTheme.text("""
Four lanes, and a bot hero holding each one on the far side. Whatever seats you leave empty, the room fills with Medium bots.""",
                12, "#e2d3b4", false);
        intro.setWrapText(true);
        panel.getChildren().addAll(
                ForgeTheme.label("Training Grounds", "forge-heading"),
                intro,
                ArenaTheme.text("Enemy team", 12, "#b9a58a", false));
        // Each toggle sets enemyLevel; the blurb below describes the selected level.
        FlowPane picks = new FlowPane(6, 6);
        picks.setAlignment(Pos.CENTER_LEFT);
        for (BotDifficulty d : BotDifficulty.values()) {
            Button b = ForgeTheme.toggle(ForgeTheme.quietButton(d.displayName()), d == enemyLevel);
            b.setOnAction(e -> { enemyLevel = d; redraw(); });
            picks.getChildren().add(b);
        }
        Label blurb = ArenaTheme.text(enemyLevel.blurb(), 11, "#b9a58a", false);
        blurb.setWrapText(true);
        panel.getChildren().addAll(picks, blurb);
        return panel;
    }

    /** The chosen stage: its bosses, their life, and the reward. */
    private Node stagePanel() {
        VBox panel = panel();
        Label title = ForgeTheme.label(
                "Stage " + stage.number() + "  \u00b7  " + stage.title(), "forge-heading");
        title.setStyle("-fx-font-size: 17px;");
        Label flavour = ArenaTheme.text(stage.flavour(), 12, "#e2d3b4", false);
        flavour.setWrapText(true);
        Label rules = ArenaTheme.text(kind == Kind.TRIALS
                ? "Four bosses, one per lane. Your first 2 clears a day pay loot; every clear pays your helpers' Help Points."
                : "Four bosses, one per lane. Clear each stage to open the next.", 11, "#b9a58a", false);
        rules.setWrapText(true);

        HBox lineup = new HBox(8);
        // Each boss is drawn facing west, with its life shown under its name.
        for (String boss : stage.bosses()) {
            StackPane well = ForgeTheme.styled(new StackPane(figure(boss, 78, true)), "forge-slot");
            well.setPrefSize(84, 90);
            VBox cell = new VBox(4, well,
                    ArenaTheme.text(heroName(boss), 11, "#f5ead2", true),
                    ArenaTheme.text("\u2665 " + stage.bossLife(), 12, LIFE_RED, true));
            cell.setAlignment(Pos.CENTER);
            HBox.setHgrow(cell, Priority.ALWAYS);
            cell.setMaxWidth(Double.MAX_VALUE);
            lineup.getChildren().add(cell);
        }

        HBox reward = ArenaTheme.row(8,
                ForgeTheme.label(kind == Kind.TRIALS ? "Reward run" : "Clear reward", "forge-caption"),
                ArenaTheme.spacer(),
                ForgeTheme.pill(ForgeTheme.coin(16), ForgeTheme.amount("+" + stage.goldReward() + " Gold", true)));
        // Trials shows a gem reward of LEAD_GEMS_PER_STAGE times the stage number, so stage 3 pays
        // three times the rate.
        if (kind == Kind.TRIALS) {
            reward.getChildren().add(ForgeTheme.pill(ForgeTheme.gem(16), ForgeTheme.amount("+" + (TrialsRules.LEAD_GEMS_PER_STAGE * stage.number()) + " Gems", true)));
        } else if (stage.number() < ChallengeStage.values().length) {
            ChallengeStage next = ChallengeStage.values()[stage.ordinal() + 1];
            reward.getChildren().add(ForgeTheme.pill(ArenaTheme.text("Opens " + next.title(), 11, "#e2d3b4", true)));
        }
        panel.getChildren().addAll(title, flavour, rules, lineup, reward);
        return panel;
    }

    private Node roomInfo() {
        VBox panel = panel();
        int allies = 0;
        // Counts open ally seats, indexes 1 to 3.
        for (int i = 1; i < SEATS; i++) if (open[i]) allies++;
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(6);
        boolean challenge = kind == Kind.CHALLENGE;
        info(grid, 0, "Mode", challenge ? "Raid  \u00b7  4 lanes" : "Team battle  \u00b7  4v4");
        info(grid, 1, "Opponents", challenge
                ? "4 bosses  \u00b7  " + stage.level().displayName() + "  \u00b7  " + stage.bossLife() + " life each"
                : "4 bots  \u00b7  " + enemyLevel.displayName());

        // A real party fills the room with itself; only leftovers get bots.
        int friendsIn = partied() ? party.members().size() - 1 : 0;
        // With 2 members this reads "You + 1 friend + 2 ally bots". Solo with one open ally it
        // reads "You + 1 chosen + 2 filled on Start".
        info(grid, 2, "Your team", friendsIn > 0
                ? "You + " + friendsIn + " friend" + (friendsIn == 1 ? "" : "s")
                        + (friendsIn < 3 ? " + " + (3 - friendsIn) + " ally bots" : "")
                : "You" + (allies == 0 ? "" : " + " + allies + " chosen") + (allies < SEATS - 1
                        ? " + " + (SEATS - 1 - allies) + " filled on Start" : ""));
        // The cleared count is listed only for Challenge rooms.
        if (challenge) {
            info(grid, 3, "Cleared", cleared + " / " + ChallengeStage.values().length + " stages");
        }
        panel.getChildren().addAll(ForgeTheme.label("Room info", "forge-heading"), grid);
        return panel;
    }

    private static void info(GridPane grid, int row, String name, String value) {
        // Labels go in column 0 and values in column 1 of the given row.
        grid.add(ArenaTheme.text(name, 12, "#b9a58a", false), 0, row);
        grid.add(ArenaTheme.text(value, 13, "#f5ead2", true), 1, row);
    }

    /** The deck in use, the status line and the Start button. */
    private Node bottomBar() {
        // An empty saved deck falls back to a filler deck built for the username, which is also
        // the deck playerDeck gives to start.
        List<Card> saved = grimoire.loadSavedPlayerDeck();
        boolean own = !saved.isEmpty();
        List<Card> deck = own ? saved : decks.fillerDeck(username);
        VBox deckInfo = new VBox(2,
                ArenaTheme.row(8, ArenaTheme.text("Deck", 12, "#b9a58a", false),
                        ArenaTheme.text(own ? "Your Grimoire deck"
                                : "A seeded deck (Grimoire has under 5 cards)", 13, "#f5ead2", true)),
                ArenaTheme.row(8, ArenaTheme.text("Deck power", 12, "#b9a58a", false),
                        ArenaTheme.text(String.valueOf(RoomDecks.deckPower(deck)), 13, "#ffd23c", true),
                        ArenaTheme.text("\u00b7  " + deck.size() + " cards", 12, "#e2d3b4", false)));

        // Only rooms tied to a party read its errors.
        String partyError = (online || friendsRoom()) ? party.takeError() : null;
        // A party error replaces any other notice and is shown as an error.
        if (partyError != null) { notice = partyError; noticeBad = true; }
        // The status label is built before notice is reset, so the message appears on this draw
        // only.
        Label status = ForgeTheme.status(notice, noticeBad);
        // Solo branch: offline and no friends in the room. The party branch below hands Start to
        // the leader.
        if (!online && !partied()) {
            Button start = ForgeTheme.button(kind == Kind.TRIALS
                    ? (helping != null ? "Help  \u00b7  " + helping.leader()
                                       : "Start Trial  \u00b7  Stage " + stage.number())
                    : kind == Kind.CHALLENGE ? "Start  \u00b7  Stage " + stage.number() : "Start");
            // Leading a Trial needs at least one cleared Challenge stage.
            if (kind == Kind.TRIALS && helping == null && cleared == 0) start.setDisable(true);
            // Start runs through the DUEL passage transition, which then calls start.
            start.setOnAction(e -> Passage.go(stageRef, Passage.Dest.DUEL, this::start));
            notice = null;

            // Start hangs off the right, the deck info stays centred.
            HBox actions = ArenaTheme.row(10, status, start);
            // Both nodes share one stack: deck info is centred and the actions sit on the right.
            StackPane bar = new StackPane(deckInfo, actions);
            StackPane.setAlignment(deckInfo, Pos.CENTER);
            StackPane.setAlignment(actions, Pos.CENTER_RIGHT);
            // Keep both at their preferred width.
            deckInfo.setMaxWidth(Region.USE_PREF_SIZE);
            actions.setMaxWidth(Region.USE_PREF_SIZE);
            HBox.setHgrow(bar, Priority.ALWAYS);
            return ForgeTheme.bottomBar(bar);
        }

        // Many players: the leader starts for everyone, the rest wait.
        boolean lead = party.iLead();
        Button go = ForgeTheme.button(!lead ? "Waiting for the leader"
                : kind == Kind.CHALLENGE ? "Start  \u00b7  Stage " + stage.number() : "Start");
        go.setDisable(!lead);
        // The leader's press goes to startOnline instead of the local start.
        go.setOnAction(e -> startOnline());
        notice = null;

        HBox actions = ArenaTheme.row(10, status, go);
        StackPane bar = new StackPane(deckInfo, actions);
        StackPane.setAlignment(deckInfo, Pos.CENTER);
        StackPane.setAlignment(actions, Pos.CENTER_RIGHT);
        deckInfo.setMaxWidth(Region.USE_PREF_SIZE);
        actions.setMaxWidth(Region.USE_PREF_SIZE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        return ForgeTheme.bottomBar(bar);
    }

    private void start() {
        stopAnimations();
        // Trials counts as a challenge here because it fights the stage bosses.
        boolean challenge = kind == Kind.CHALLENGE || kind == Kind.TRIALS;
        boolean trialRoom = kind == Kind.TRIALS;
        // Only a Trials room can be helping. helpRun then fixes the stage to the leader's run.
        TrialsService.HelpRequest helpRun = trialRoom ? helping : null;
        ChallengeStage fighting = (helpRun != null) ? helpRun.stage() : stage;

        // Helpers whose decks are lent for this run.
        List<String> borrowed = new ArrayList<>();
        // Linked maps keep the seat insertion order, player side first and then the lanes.
        Map<PlayerId, List<Card>> seatDecks = new LinkedHashMap<>();
        Map<PlayerId, String> names = new LinkedHashMap<>();
        Map<PlayerId, BotDifficulty> bots = new LinkedHashMap<>();
        Map<PlayerId, String> figures = new LinkedHashMap<>();
        Map<PlayerId, Integer> life = new LinkedHashMap<>();
        Set<String> taken = new LinkedHashSet<>();

        // Fill the open ally seats from the helper list, skipping anyone
        // already seated so the same helper never appears twice in one run.
        TrialsService.Helper[] seated = helperAt.clone();
        if (trialRoom) {
            // Names already seated, plus the run leader, are excluded, so each helper fills at
            // most one seat.
            java.util.Set<String> used = new java.util.HashSet<>();
            for (TrialsService.Helper h : seated) if (h != null) used.add(h.name());
            if (helpRun != null) used.add(helpRun.leader());
            Iterator<TrialsService.Helper> next = trials.helpers(username).stream()
                   .filter(h -> !used.contains(h.name()) && !(mpTown && h.npc())).iterator();
            // Closed seats lose an invited helper, and any empty seat then takes the next list
            // helper. So in Trials every ally seat, closed ones included, can get a helper while
            // the list lasts.
            for (int i = 1; i < SEATS; i++) {
                if (helpRun != null && i == 1) continue; // the leader's seat
                if (!open[i]) seated[i] = null;
                if (seated[i] == null && next.hasNext()) seated[i] = next.next();
            }
        }

        for (int i = 0; i < SEATS; i++) {
            // Our side uses forSeat of the even indexes 0, 2, 4 and 6; the lanes below use the odd
            // ones.
            PlayerId slot = PlayerId.forSeat(i * 2);
            // A closed seat gets a fresh hero not yet used in this match.
            String hero = open[i] ? heroes[i] : unusedHero(taken);
            taken.add(hero);
            figures.put(slot, hero);
            if (i == 0) {
                // playerDeck falls back to the filler deck when the Grimoire deck is empty.
                seatDecks.put(slot, playerDeck());
                names.put(slot, username);
            } else if (helpRun != null && i == 1) {
                // The run's leader, played by a Medium bot with a deck seeded from their name.
                seatDecks.put(slot, decks.heroDeck(helpRun.leader().hashCode(),
                        BotDifficulty.MEDIUM, hero));
                names.put(slot, helpRun.leader());
                bots.put(slot, BotDifficulty.MEDIUM);
            } else if (trialRoom && seated[i] != null) {
                // A player helper lends their Trial deck; NPCs get a seeded one.
                TrialsService.Helper h = seated[i];
                // NPCs get an empty list and so a seeded deck. A player whose lent deck comes back
                // empty also gets a seeded deck and is not added to borrowed.
                List<Card> lent = h.npc() ? List.of() : trials.borrowDeck(h.name());
                if (!h.npc() && !lent.isEmpty()) borrowed.add(h.name());
                seatDecks.put(slot, lent.isEmpty()
                        ? decks.heroDeck(h.name().hashCode(), h.level(), hero) : lent);
                names.put(slot, h.name());
                bots.put(slot, h.level());
            } else {
                // Closed seats play as Medium bots; the name reads like "Bear Pact (Medium)".
                BotDifficulty level = open[i] ? levels[i] : BotDifficulty.MEDIUM;
                seatDecks.put(slot, decks.heroDeck(rnd.nextLong(), level, hero));
                names.put(slot, heroName(hero) + " (" + level.displayName() + ")");
                bots.put(slot, level);
            }
        }
        // Challenge lanes take the stage's boss for each lane, with its deck, level and life
        // override. Practice lanes take distinct random heroes at enemyLevel.
        for (int lane = 0; lane < SEATS; lane++) {
            PlayerId slot = PlayerId.forSeat(lane * 2 + 1);
            if (challenge) {
                // Looks up bosses by lane index 0 to 3.
                String boss = fighting.bosses().get(lane);
                figures.put(slot, boss);
                seatDecks.put(slot, decks.bossDeck(fighting, lane));
                names.put(slot, heroName(boss));
                bots.put(slot, fighting.level());
                life.put(slot, fighting.bossLife());
            } else {
                String hero = unusedHero(taken);
                taken.add(hero);
                figures.put(slot, hero);
                seatDecks.put(slot, decks.heroDeck(rnd.nextLong(), enemyLevel, hero));
                names.put(slot, heroName(hero) + " (" + enemyLevel.displayName() + ")");
                bots.put(slot, enemyLevel);
            }
        }

        // Only commit the attempt once we know the match may actually start.
        try {
            // The run or attempt is recorded only after every seat is built. An
            // IllegalStateException means it was refused.
            if (trialRoom) trials.startRun(username, fighting, helpRun, borrowed);
            else if (challenge) accounts.startChallenge(fighting.ordinal());
        } catch (IllegalStateException refused) {
            // Refused: stay in the room and show why.
            notice = refused.getMessage();
            noticeBad = true;
            redraw();
            return;
        }

        // The battle takes the stage: party lines no longer redraw the room until it returns.
        showing = false;
        // Difficulties and seat heroes are set before initializeMultiplayer, and redraw is passed
        // as the way back to this room.
        gameWindow.setBotDifficulties(bots);
        gameWindow.setSeatHeroes(life, figures);
        gameWindow.initializeMultiplayer(stageRef, GameMode.FOUR_VS_FOUR,
                seatDecks, names, bots.keySet(), grimoire.resolvePlayerClass(), this::redraw);
        // With no game state nothing is watched, so no result is settled.
        GameState state = gameWindow.getGameState();
        if (state != null) watch(state, won -> {
            if (trialRoom) settleTrial(won, fighting, helpRun, borrowed);
            else settle(won, challenge, fighting);
        });
    }

    /**
     * Reports the result; a challenge win is credited to the account, and a
     * first clear of the frontier stage moves the room on to the next one.
     */
    private void settle(boolean won, boolean challenge, ChallengeStage fought) {
        // The notice is an error exactly when the match was lost.
        noticeBad = !won;
        if (!challenge) {
            notice = won ? "Victory \u2014 the training grounds are yours."
                         : "Defeat \u2014 the enemy team held its lanes.";
            return;
        }
        if (!won) {
            notice = "Defeat at " + fought.title() + ". The bosses are back at full life.";
            return;
        }
        // A first clear means the fought stage was the frontier, for example fighting ordinal 2
        // with cleared 2.
        boolean firstClear = fought.ordinal() == cleared;
        AccountService.ChallengeWin win;
        try {
            // The account records the win and returns the new cleared count plus optional exp and
            // rep text.
            win = accounts.challengeWon(fought.ordinal());
        } catch (IllegalStateException refused) {
            notice = "Victory, but " + refused.getMessage();
            noticeBad = true;
            return;
        }
        // The count is taken from the account rather than incremented here.
        cleared = win.cleared();
        // For example, a first clear with cleared now 3 appends that ordinal 3's stage is open.
        notice = "Victory \u2014 " + fought.title() + " cleared, +" + fought.goldReward() + " gold"
                + (win.exp() != null ? ", " + win.exp() : "") + (win.rep() != null ? ", " + win.rep() : "")
                + (firstClear && cleared < ChallengeStage.values().length
                        ? ". " + ChallengeStage.values()[cleared].title() + " is open."
                        : ".");
        // Only a first clear advances the selection; replaying an earlier stage leaves it where it
        // is.
        if (firstClear && cleared < ChallengeStage.values().length) {
            stage = ChallengeStage.values()[cleared]; // walk on to the next stage
        }
    }

    /** Settles a Team Trials run, either as its leader or as a helper. */
    private void settleTrial(boolean won, ChallengeStage fought,
                             TrialsService.HelpRequest helpRun, List<String> borrowed) {
        noticeBad = !won;
        if (!won) {
            notice = "Defeat at " + fought.title() + ". Nobody earns from a failed Trial.";
            return;
        }
        try {
            // A helper's clear credits them through the trials service, whose returned text
            // becomes the notice. The help then ends.
            if (helpRun != null) {
                notice = trials.helpCleared(username, helpRun);
                leaveHelp();
                return;
            }
            // A leader's clear pays into the wallet, and the returned text becomes the notice.
            notice = trials.leadCleared(username, fought, wallet);
        } catch (IllegalStateException refused) {
            notice = "Trial cleared, but " + refused.getMessage();
            noticeBad = true;
        }
    }

    /** The right-hand column of Team Trials: your run, your helpers, the requests. */
    private VBox trialsSide() {
        VBox side = new VBox(12);
        // Helping shows the help panel, no clears shows how to unlock leading, and otherwise the
        // stage and helper list are shown.
        if (helping != null) {
            side.getChildren().add(helpPanel());
        } else if (cleared == 0) {
            VBox panel = panel();
            Label line = ArenaTheme.text("""
Clear Stage 1 in the Challenge Hall to lead your own Trials. You can help other leaders right away.""",
                    12, "#e2d3b4", false);
            line.setWrapText(true);
            panel.getChildren().addAll(ForgeTheme.label("Lead a Trial", "forge-heading"), line);
            side.getChildren().add(panel);
        } else {
            side.getChildren().addAll(stagePanel(), helpersPanel());
        }
        // Requests and the daily counters appear in every case.
        side.getChildren().addAll(requestsPanel(), trialsInfo());
        return side;
    }

    private Node helpPanel() {
        VBox panel = panel();
        // Newcomer leaders get an extra sentence about the larger reward.
        Label line = ArenaTheme.text(helping.leader() + " asked for a hand with "
                + helping.stage().title() + ". You play your own seat; the leader and the other seats are bots."
                + " Helping pays no loot, only Help Points" + (helping.newcomer()
                        ? ", and this leader is new, so it pays half again." : "."), 12, "#e2d3b4", false);
        line.setWrapText(true);
        panel.getChildren().addAll(ForgeTheme.label("Helping " + helping.leader(), "forge-heading"), line);
        return panel;
    }

    /** Who to invite and what kind of help each one is. */
    private Node helpersPanel() {
        VBox panel = panel();
        panel.getChildren().add(ForgeTheme.label("Helpers", "forge-heading"));
        Label how = ArenaTheme.text("""
Invite a helper into an ally seat. A player's lent deck earns them Help Points when you clear.""",
                11, "#b9a58a", false);
        how.setWrapText(true);
        panel.getChildren().add(how);
        for (TrialsService.Helper h : trials.helpers(username)) {
            // NPC helpers are hidden in rooms opened online.
            if (mpTown && h.npc()) continue; // real rooms run real players only
            boolean seated = false;
            // Helpers are matched by name against the seats already invited.
            for (TrialsService.Helper at : helperAt) {
                if (at != null && at.name().equals(h.name())) seated = true;
            }
            Label who = ArenaTheme.text(h.name(), 13, "#f5ead2", true);
            Label what = ArenaTheme.text(h.npc()
                        ? "NPC  \u00b7  " + h.level().displayName()
                        : "Player  \u00b7  power " + h.power(),
                    11, h.npc() ? "#b9a58a" : "#d9a845", !h.npc());
            Button invite = compact(seated ? "Seated" : "Invite", "Seat this helper");
            invite.setDisable(seated);
            // seatHelper writes a notice; the redraw shows it and the new seat.
            invite.setOnAction(e -> { seatHelper(h); redraw(); });
            HBox row = ArenaTheme.row(8, new VBox(0, who, what), ArenaTheme.spacer(), invite);
            row.setAlignment(Pos.CENTER_LEFT);
            panel.getChildren().add(row);
        }
        return panel;
    }

    private void seatHelper(TrialsService.Helper h) {
        // Takes the first ally seat with no helper, even if a bot already sits there, and opens
        // it.
        for (int i = 1; i < SEATS; i++) {
            if (helperAt[i] == null) {
                helperAt[i] = h;
                open[i] = true;
                if (heroes[i] == null) heroes[i] = unusedHero();
                notice = h.name() + " takes seat " + (i + 1) + ".";
                return;
            }
        }
        // All three ally seats hold helpers.
        notice = "Every ally seat has a helper. Remove one first.";
        noticeBad = true;
    }

    private Node requestsPanel() {
        VBox panel = panel();
        panel.getChildren().add(ForgeTheme.label("Help requests", "forge-heading"));
        Label how = ArenaTheme.text("""
Join a leader's run and play your seat. No loot, but every clear earns Help Points for the weekly Helper Board.""",
                11, "#b9a58a", false);
        how.setWrapText(true);
        panel.getChildren().add(how);
        // Each row shows the leader, a newcomer mark and the stage.
        for (TrialsService.HelpRequest r : trials.helpRequests(username)) {
            Label who = ArenaTheme.text(r.leader() + (r.newcomer() ? "  \u00b7  new" : ""),
                    13, "#f5ead2", true);
            Label what = ArenaTheme.text("Stage " + r.stage().number() + "  \u00b7  " + r.stage().title(),
                    11, "#b9a58a", false);
            Button join = compact(r.done() ? "Helped" : "Join", "Help this leader");
            // A request already helped, or any request while already helping, cannot be joined.
            join.setDisable(r.done() || helping != null);
            join.setOnAction(e -> { joinHelp(r); redraw(); });
            HBox row = ArenaTheme.row(8, new VBox(0, who, what), ArenaTheme.spacer(), join);
            row.setAlignment(Pos.CENTER_LEFT);
            panel.getChildren().add(row);
        }
        return panel;
    }

    /** Join a leader's run: seat 2 becomes theirs and the helpers are cleared. */
    private void joinHelp(TrialsService.HelpRequest r) {
        // Invited helpers are dropped, and seat 2 opens for the leader with a hero if it had none.
        helping = r;
        Arrays.fill(helperAt, null);
        open[1] = true;
        if (heroes[1] == null) heroes[1] = unusedHero();
    }

    /**
     * Only the request is dropped; seat 2 stays open as a plain ally.
     */
    private void leaveHelp() { helping = null; }

    private Node trialsInfo() {
        VBox panel = panel();
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(6);
        // Daily runs, daily credited helps and weekly points come from the trials service for this
        // user.
        info(grid, 0, "Reward runs today", trials.runsLeft(username) + " / 2 left");
        info(grid, 1, "Credited helps today", trials.creditedToday(username) + " / 30");
        info(grid, 2, "Help Points this week", String.valueOf(trials.myPoints(username)));
        Label more = ArenaTheme.text("The weekly Helper Board and its rewards are on the Ranking Board in town.", 11, "#b9a58a", false);
        more.setWrapText(true);
        panel.getChildren().addAll(ForgeTheme.label("Team Trials", "forge-heading"), grid, more);
        return panel;
    }

    /**
     * Seats only hold heroes that have idle art, so a figure can never fall
     * back to a missing sheet. [alsoTaken] lets the caller spread one whole
     * match across distinct heroes instead of gambling on the shuffle order.
     */
    private String unusedHero(Set<String> alsoTaken) {
        // The pool holds heroes with idle art, minus those shown in open seats, minus alsoTaken
        // and, outside practice, minus the stage's bosses. If that leaves nothing, the full pool
        // is used again and repeats become possible.
        List<String> pool = heroPool();
        for (int i = 0; i < SEATS; i++) if (open[i]) pool.remove(heroes[i]);
        pool.removeAll(alsoTaken);
        // Outside practice, keep the stage's bosses out of the pool.
        if (kind != Kind.PRACTICE) pool.removeAll(stage.bosses());
        if (pool.isEmpty()) pool = heroPool();
        Collections.shuffle(pool, rnd);
        return pool.get(0);
    }

    /**
     * Avoids only the heroes already in open seats (and bosses outside practice).
     */
    private String unusedHero() { return unusedHero(Set.of()); }

    /**
     * Pool order follows heroFigureKeys, which is the order that Swap steps through.
     */
    private List<String> heroPool() {
        List<String> pool = new ArrayList<>();
        for (String k : SpriteRegistry.heroFigureKeys()) if (sprites.hasIdle(k)) pool.add(k);
        return pool;
    }

    /** The next figure in the pool that no other open seat is showing. */
    private String nextHero(String current) {
        List<String> pool = heroPool();
        // An unknown or null current gives an index of -1, which becomes 0, so the search starts
        // after the first pool entry.
        int at = Math.max(0, pool.indexOf(current));
        // Walks forward and wraps. With pool [a, b, c, d], current b and c held by another seat,
        // it returns d. After a full cycle it returns current.
        for (int step = 1; step <= pool.size(); step++) {
            String k = pool.get((at + step) % pool.size());
            boolean held = false;
            for (int i = 0; i < SEATS; i++) if (open[i] && k.equals(heroes[i])) held = true;
            if (!held) return k;
        }
        return current;
    }

    /** "sprites/bosses/bear_pact" -> "Bear Pact". */
    public static String heroName(String key) {
        // Everything after the last slash is split on underscores. Empty pieces are skipped, and
        // each word's first letter is upper-cased; a null key gives "".
        String slug = key == null ? "" : key.substring(key.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        for (String w : slug.split("_")) {
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return out.toString();
    }

    /**
     * An idle-animated figure, its frame cropped to the sprite via
     * [figureBounds]. Figures whose sheet hasn't loaded yet show a blank
     * placeholder while it loads in the background.
     */
    private Node figure(String key, double height, boolean faceWest) {
        ImageView view = new ImageView();
        view.setPreserveRatio(true);
        view.setFitHeight(height);
        view.setSmooth(true);
        // A negative X scale mirrors the figure so bosses face the player's side.
        if (faceWest) view.setScaleX(-1);
        // A null result means the sheet isn't cached yet, so a load starts and a blank holds the
        // space. An empty Optional means there is no sheet, and only a blank is shown.
        Optional<SpriteSheet> idle = sprites.cachedIdle(key);
        if (idle == null) { loadIdle(key); Region blank = new Region();
                              blank.setPrefSize(height * 0.7, height); return blank; }
        if (idle.isEmpty()) { Region blank = new Region(); blank.setPrefSize(height * 0.7, height); return blank; }
        SpriteSheet sheet = idle.get();
        view.setImage(sheet.frame(0));
        // The crop is worked out from frame 0 and kept for every frame.
        view.setViewport(figureBounds(sheet.frame(0)));
        if (sheet.frameCount() > 1) {
            int[] at = {0};
            // Frames change no faster than every 60 ms. The one-element array lets the lambda
            // advance the frame index.
            Timeline loop = new Timeline(new KeyFrame(Duration.millis(Math.max(60, sheet.frameDurationMs())),
                    e -> { at[0] = (at[0] + 1) % sheet.frameCount(); view.setImage(sheet.frame(at[0])); }));
            loop.setCycleCount(Animation.INDEFINITE);
            loop.play();
            // Registered so that stopAnimations can halt the loop on the next rebuild.
            running.add(loop);
        }
        return view;
    }

    /**
     * Keys whose sheets are loading. It is only touched on the FX thread: figure adds, and
     * runLater removes.
     */
    private final Set<String> loadingIdle = new HashSet<>();

    /** Decode a figure off the FX thread, then redraw so it appears. */
    private void loadIdle(String key) {
        // A key already loading is not loaded twice.
        if (!loadingIdle.add(key)) return;
        Thread t = new Thread(() -> {
            sprites.idleSheet(key); // loads and caches the sheet
            Platform.runLater(() -> {
                loadingIdle.remove(key);
                // Redraw once every pending figure has loaded.
                if (showing && shownRoot != null && shownRoot.getScene() != null && loadingIdle.isEmpty()) {
                    redraw();
                }
            });
        }, "room-figure");
        // Daemon, so a load still running does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Where the figure actually is in the frame, sampled on every second
     * pixel in each direction and padded around the visible area.
     */
    public static Rectangle2D figureBounds(Image img) {
        javafx.scene.image.PixelReader px = img.getPixelReader();
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        // Without a pixel reader the whole frame is used.
        if (px == null) return new Rectangle2D(0, 0, w, h);
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                // A sample counts as visible when its alpha, the top 8 bits of the ARGB value, is
                // at least 24.
                if ((px.getArgb(x, y) >>> 24) >= 24) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        // A frame with no visible samples falls back to the whole frame.
        if (x1 < 0) return new Rectangle2D(0, 0, w, h);
        // Padding is a tenth of the visible height, at least 6, and also covers the skipped
        // pixels. For visible y from 20 to 120 it is 10, so the crop starts at y 10 and ends at
        // 130, clamped to the image.
        int pad = Math.max(6, (y1 - y0) / 10);
        x0 = Math.max(0, x0 - pad);
        y0 = Math.max(0, y0 - pad);
        x1 = Math.min(w, x1 + pad);
        y1 = Math.min(h, y1 + pad);
        return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
    }

    private List<Card> playerDeck() {
        // Same fallback as in bottomBar, so the deck shown is the deck played.
        List<Card> saved = grimoire.loadSavedPlayerDeck();
        return saved.isEmpty() ? decks.fillerDeck(username) : saved;
    }

    private static VBox panel() {
        VBox panel = ForgeTheme.styled(new VBox(10), "forge-panel");
        panel.setPadding(new Insets(14));
        return panel;
    }

    private static Button compact(String text, String tip) {
        Button b = ForgeTheme.styled(ForgeTheme.quietButton(text), "forge-compact");
        // The minimum width is the preferred width, so compact button text never truncates.
        b.setMinWidth(Region.USE_PREF_SIZE);
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    private void stopAnimations() {
        // Stops every registered timeline and forgets it.
        running.forEach(Animation::stop);
        running.clear();
    }

    /** Poll each frame for the match to end, then report whether our team won. */
    private void watch(GameState state, java.util.function.Consumer<Boolean> onResult) {
        new AnimationTimer() {
            @Override public void handle(long now) {
                // If another game state has replaced this one, polling stops without a result.
                if (gameWindow.getGameState() != state) { stop(); return; }
                if (!state.isGameOver()) return;
                stop();
                // A winning team is compared with team 1. Without one, the winner's team number is
                // compared with PLAYER_1's.
                boolean won = state.getWinnerTeam() != null
                        ? state.getWinnerTeam() == state.getTeam1()
                        : state.getWinnerId() != null && state.getWinnerId().teamNumber() == PlayerId.PLAYER_1.teamNumber();
                onResult.accept(won);
            }
        }.start();
    }
}
