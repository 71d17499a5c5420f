package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.dev.DevSettings;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.controller.GameController;
import org.example.kardgame.gameplay.controller.SimpleBot;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.HealReporter;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.HeroStats;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.record.BattleRecorder;
import org.example.kardgame.gameplay.record.BattleSession;
import org.example.kardgame.gameplay.service.ArchangelSeed;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.net.Assets;
import org.example.kardgame.net.OnlineBattle;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.MenuMusic;
import org.example.kardgame.ui.Passage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GameWindow - Top-level orchestrator for the game
 *
 * Composes all view components and manages window setup.
 */
@Component
public class GameWindow {

    // Window and panel sizes
    private static final double WINDOW_WIDTH = 1280;
    private static final double WINDOW_HEIGHT = 800;
    /**
     * Board plus hand fill the window: 640 + 160 = 800.
     */
    private static final double HAND_HEIGHT = 160;
    /** Title bar with the Back button (town games only). */
    private static final double BACK_BAR_HEIGHT = 46;
    private static final double BOARD_HEIGHT = 640;
    private static final double LOG_WIDTH = 320;

    /**
     * Opening draw per seat, cut short by an empty deck or a full hand.
     */
    private static final int OPENING_HAND_SIZE = 3;

    private final ArchangelSeed archangelSeed;
    private final SpriteRegistry spriteRegistry;
    private final ChatService chat;

    private final ChatOverlay chatOverlay;
    private Stage stage;
    private GameState gameState;
    private GameBoardView boardView;
    private CardHandView handView;
    private GameController controller;
    private AnimationManager animationManager;
    private BattleFeedView battleFeed;
    private Runnable onBack;
    private StackPane yourTurnBanner;
    private Label turnClockLabel;

    private BattleRecorder recorder;
    private Timeline recordClock;
    private StackPane boardStack;
    private SequentialTransition yourTurnAnim;

    /** Never let a line lag more than this behind the board. */
    private static final long MAX_LOG_LAG_MS = 3_000L;
    /** A gap longer than this between lines is quiet air, not lag - log it now. */
    private static final long QUIET_MS = 2_000L;
    private long lastLineAt;
    private long lastLineDue;

    /** Source of the local player's side deck, set before initialize(). */
    private java.util.function.Function<org.example.kardgame.gameplay.service.DeckSlot, List<Card>> backupSource;
    /** Next match only: no backup decks — set before initialize(). */
    private boolean skipBackups;
    /** Size of an NPC opponent's backup deck. */
    public static final int NPC_BACKUP = 30;
    private java.util.function.Function<List<Card>, List<Card>> npcBackupSource;
    /** Per-seat backup decks for the next match. */
    private final java.util.Map<PlayerId, List<Card>> seatBackups = new java.util.LinkedHashMap<>();
    /** Per-seat classes for the next match - an absent seat keeps its default class. */
    private final java.util.Map<PlayerId, PlayerClass> seatClasses = new java.util.LinkedHashMap<>();
    /** Bot seats whose cards are not ascended by the bot level. */
    private final java.util.Set<PlayerId> seatsAtOwnLevels = new java.util.HashSet<>();
    /** Called with player one's dealt cards after a won local match.
     *  Returns the line shown on the results screen, or null. */
    private java.util.function.Function<List<Card>, String> onWonMatch;
    /** Player one's dealt deck, for the won-match report. */
    private final List<Card> playerOneDealt = new java.util.ArrayList<>();
    private List<Card> playerOneDeck;
    private List<Card> botDeck;
    private final java.util.Map<PlayerId, List<Card>> seatDecks = new java.util.LinkedHashMap<>();
    private final java.util.Map<PlayerId, String> seatNames = new java.util.LinkedHashMap<>();
    private final java.util.Set<PlayerId> botSlots = new java.util.LinkedHashSet<>();
    private BotDifficulty botLevel = BotDifficulty.MEDIUM;
    /** Level per CPU seat. Unset seats fall back to {@link #botLevel}. */
    private final java.util.Map<PlayerId, BotDifficulty> seatLevels = new java.util.LinkedHashMap<>();
    /** Player one's hero stats, read at deal time. */
    private java.util.function.Supplier<HeroStats> heroStatsSource;
    /** Per-seat hero life and figure, applied at deal. Unlisted seats keep the default. */
    private final java.util.Map<PlayerId, Integer> seatHeroLife = new java.util.LinkedHashMap<>();
    private final java.util.Map<PlayerId, String> seatHeroFigures = new java.util.LinkedHashMap<>();
    /** Training rules and spawn pool for the next match. Set by {@link #setTrainingNext}. */
    private org.example.kardgame.gameplay.model.game.TrainingRules nextTraining;
    private java.util.function.Supplier<List<CreatureCard>> nextSpawnPool;
    /** Next match only: seats deliberately left without a fighter. */
    private final java.util.Set<PlayerId> nextEmptySeats = java.util.EnumSet.noneOf(PlayerId.class);
    /** Class for player one, if one was chosen. */
    private PlayerClass playerOneClass;
    /** Online battle of the current match, or null. */
    private Online online;
    private Online pendingOnline;
    private boolean onlineFlagsOn;
    private boolean stageNext;
    /** Carried between the build steps. */
    private org.example.kardgame.gameplay.model.game.TrainingRules bTraining;
    private java.util.function.Supplier<List<CreatureCard>> bSpawnPool;
    private BattleFeedView bFeed;
    private StackPane bCenter;
    private javafx.scene.layout.BorderPane bRoot;
    private javafx.scene.Scene bScene;
    private boolean bStaged;
    private javafx.scene.Node bBackBar;
    private javafx.scene.layout.HBox bBottom;
    private Runnable[] bPieces;
    private List<javafx.scene.Node> bCenterRest = List.of();
    private final java.util.List<Runnable> bHandRest = new java.util.ArrayList<>();
    /** Skill cards added to a bot's seed deck. */
    private static final int SEEDED_SKILLS = 8;

    @Autowired
    public GameWindow(ArchangelSeed archangelSeed, SpriteRegistry spriteRegistry, ChatService chat,
                      ChatOverlay chatOverlay) {
        this.archangelSeed = archangelSeed;
        this.spriteRegistry = spriteRegistry;
        this.chat = chat;
        this.chatOverlay = chatOverlay;
    }

    /** The town's source for the local player's side deck. */
    public void setBackupSource(
            java.util.function.Function<org.example.kardgame.gameplay.service.DeckSlot,
                    List<Card>> source) {
        this.backupSource = source;
    }

    /** The very next match runs without backup decks. One-shot. */
    public void skipBackupsNextMatch() {
        this.skipBackups = true;
    }

    /** Source of the NPC backup filler, fed the seat's dealt cards. */
    public void setNpcBackupSource(
            java.util.function.Function<List<Card>, List<Card>> source) {
        this.npcBackupSource = source;
    }

    /** Per-seat backup decks for the next match. */
    public void setSeatBackups(java.util.Map<PlayerId, List<Card>> backups) {
        seatBackups.clear();
        if (backups != null) {
            seatBackups.putAll(backups);
        }
    }

    /** Per-seat classes - a listed seat plays that class. */
    public void setSeatClasses(java.util.Map<PlayerId, PlayerClass> classes) {
        seatClasses.clear();
        if (classes != null) {
            seatClasses.putAll(classes);
        }
    }

    /** Seats whose cards already stand at their own level — exempt from CPU ascension. */
    public void setSeatsAtOwnLevels(java.util.Set<PlayerId> seats) {
        seatsAtOwnLevels.clear();
        if (seats != null) {
            seatsAtOwnLevels.addAll(seats);
        }
    }

    /** Hook for a won local battle: receives player one's dealt deck. Must be
     *  set on the shared instance each town game — GameWindow is a singleton. */
    public void setOnWonMatch(java.util.function.Function<List<Card>, String> onWon) {
        this.onWonMatch = onWon;
    }

    /** How hard the opponent plays; null means medium. */
    public void setBotDifficulty(BotDifficulty level) {
        this.botLevel = level == null ? BotDifficulty.MEDIUM : level;
    }

    /** A level per CPU seat, read by {@link #buildBots} when the controller is
     *  wired. Unlisted seats use the single {@link #botLevel}. */
    public void setBotDifficulties(java.util.Map<PlayerId, BotDifficulty> levels) {
        seatLevels.clear();
        if (levels != null) {
            seatLevels.putAll(levels);
        }
    }

    /** The local player's hero stats, for this match's deal. */
    public void setHeroStatsSource(java.util.function.Supplier<HeroStats> source) {
        this.heroStatsSource = source;
    }

    /** Deliberately empty seats, for one launch. */
    public void setEmptySeatsNext(java.util.Set<PlayerId> seats) {
        nextEmptySeats.clear();
        if (seats != null) {
            nextEmptySeats.addAll(seats);
        }
    }

    /** Declare the NEXT launched match a training field.
        One-shot — the launch consumes it, so a later ordinary match never
        inherits training terms. */
    public void setTrainingNext(org.example.kardgame.gameplay.model.game.TrainingRules rules,
                                                           java.util.function.Supplier<List<CreatureCard>> spawnPool) {
        this.nextTraining = rules;
        this.nextSpawnPool = spawnPool;
    }

    /** Starting life and figure per seat, for one launch. */
    public void setSeatHeroes(java.util.Map<PlayerId, Integer> life,
                              java.util.Map<PlayerId, String> figures) {
        seatHeroLife.clear();
        seatHeroFigures.clear();
        if (life != null) {
            seatHeroLife.putAll(life);
        }
        if (figures != null) {
            seatHeroFigures.putAll(figures);
        }
    }

    public void initialize(Stage stage, GameMode gameMode) {
        initialize(stage, gameMode, null, null, null);
    }

    public void initialize(Stage stage, GameMode gameMode, Runnable onBack) {
        initialize(stage, gameMode, null, null, onBack);
    }

    public void initialize(Stage stage, GameMode gameMode, List<Card> playerOneDeck) {
        initialize(stage, gameMode, playerOneDeck, null, null);
    }

    public void initialize(Stage stage, GameMode gameMode, List<Card> playerOneDeck, List<Card> botDeck) {
        initialize(stage, gameMode, playerOneDeck, botDeck, null);
    }

    /**
     * 1v1 entry point. Seat 1 plays the given player deck, seat 2 the given
     * bot deck; a missing deck is seeded.
     */
    public void initialize(Stage stage, GameMode gameMode, List<Card> playerOneDeck, List<Card> botDeck,
                                                   Runnable onBack) {
        initialize(stage, gameMode, playerOneDeck, botDeck, null, onBack);
    }

    /** As above, with the local player's chosen class. */
    public void initialize(Stage stage, GameMode gameMode, List<Card> playerOneDeck, List<Card> botDeck,
            PlayerClass clazz, Runnable onBack) {
        this.stage = stage;
        this.gameState = new GameState(gameMode);
        this.online = pendingOnline;
        this.pendingOnline = null;
        this.playerOneDeck = playerOneDeck;
        this.botDeck = botDeck;
        this.playerOneClass = clazz;
        this.onBack = onBack;
        this.seatDecks.clear();
        this.seatNames.clear();
        this.botSlots.clear();
        build();
    }

    /**
     * Practice entry point: each filled seat brings its own deck and name, and
     * {@code botSlots} names the seats the CPU plays.
     * Seats with no listed deck keep the arsenal seed.
     */
    public void initializeMultiplayer(Stage stage, GameMode gameMode, java.util.Map<PlayerId, List<Card>> seatDecks,
                                                              java.util.Map<PlayerId, String> seatNames, java.util.Set<PlayerId> botSlots,
                                                              org.example.kardgame.gameplay.model.enums.PlayerClass playerOneClass,
                                                              Runnable onBack) {
        this.stage = stage;
        this.gameState = new GameState(gameMode);
        this.online = pendingOnline;
        this.pendingOnline = null;
        // Decks come per seat here.
        this.playerOneDeck = null;
        // Cleared so pickDeckFor uses the seat decks, then the seed deck, never a previous match's
        // decks.
        this.botDeck = null;
        this.playerOneClass = playerOneClass;
        this.onBack = onBack;
        this.seatDecks.clear();
        this.seatNames.clear();
        this.botSlots.clear();
        // The maps are copied into this instance's own maps, so later changes to the caller's maps
        // do not reach this match.
        if (seatDecks != null) {
            this.seatDecks.putAll(seatDecks);
        }
        if (seatNames != null) {
            this.seatNames.putAll(seatNames);
        }
        if (botSlots != null) {
            this.botSlots.addAll(botSlots);
        }
        build();
    }

    /**
     * Online entry point: the battle supplies the dealt decks, per-seat backups,
     * names, classes, bot levels and heroes.
     */
    public void initializeOnline(Stage stage, GameMode mode,
                                 java.util.Map<PlayerId, List<Card>> decks,
                                 java.util.Map<PlayerId, List<Card>> backups,
                                 java.util.Map<PlayerId, String> names,
                                 java.util.Map<PlayerId, PlayerClass> classes,
                                 java.util.Map<PlayerId, BotDifficulty> botLevels,
                                 java.util.Map<PlayerId, Integer> heroLife,
                                 java.util.Map<PlayerId, String> figures,
                                 OnlineBattle battle,
                                 Runnable onBack) {
        // Parked until initializeMultiplayer moves it into online; the initialize paths set it
        // back to null, so an ordinary launch never inherits it.
        pendingOnline = new Online(battle);
        seatBackups.clear();
        if (backups != null) {
            seatBackups.putAll(backups);
        }
        seatClasses.clear();
        if (classes != null) {
            seatClasses.putAll(classes);
        }
        // No seat is exempt from bot ascension online.
        seatsAtOwnLevels.clear();
        // Every online setting is loaded into the per-seat maps before initializeMultiplayer runs
        // build(), which reads them while dealing.
        setBotDifficulties(botLevels);
        setSeatHeroes(heroLife == null ? java.util.Map.of() : heroLife,
                figures == null ? java.util.Map.of() : figures);
        // botLevels must not be null here: its keys become the bot seats, while the null check in
        // setBotDifficulties covers only the level map.
        initializeMultiplayer(stage, mode, decks, names, botLevels.keySet(), null, onBack);
    }

    /** An opponent left the online match: the controller ends it and a notice
     *  with a "Leave match" button is shown over the board. */
    public void onlineOpponentLeft(String reason) {
        // A notice that arrives before any match is built is dropped.
        if (controller == null || boardStack == null) {
            return;
        }
        controller.opponentLeft(() -> {
            Label err = ForgeTheme.label(reason);
            err.setWrapText(true);
            err.setMaxWidth(560);
            err.setStyle("-fx-text-fill: #f5ead2; -fx-font-size: 22px; -fx-font-weight: bold;");
            Button leave = ForgeTheme.button("Leave match");
            leave.setOnAction(e -> leaveMatch());
            javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(16, err, leave);
            box.setAlignment(javafx.geometry.Pos.CENTER);
            box.setMaxSize(640, 220);
            box.getStyleClass().add("forge-window-glass");
            box.setPadding(new javafx.geometry.Insets(24));
            StackPane.setAlignment(box, javafx.geometry.Pos.CENTER);
            boardStack.getChildren().add(ForgeTheme.skin(box));
        });
    }

    /** Short, non-blocking battlefield notice. */
    public void onlineNotice(String line) {
        toast(line);
    }

    /** One-shot: the NEXT {@link #build()} runs in frames when passage staging is on. */
    public void stageNextBuild() {
        this.stageNext = true;
    }

    private void build() {
        // Staging is one-shot.
        boolean staged = stageNext && Passage.staging();
        // Cleared whether or not staging ran, so a later build never stages by accident.
        stageNext = false;
        bStaged = staged;
        // Fixed order: state before controller, since the controller takes the views and bots
        // built by the earlier steps, and layout before attaching.
        List<Runnable> steps = staged ? stagedSteps() : List.of(
                this::buildHead,
                this::buildState,
                this::buildController,
                this::buildLayout,
                this::attachBoard,
                this::attachHand,
                this::buildScene,
                this::buildReveal);
        if (staged) {
            Passage.stages(steps);
        } else {
            for (Runnable step : steps) {
                step.run();
            }
        }
    }

    /**
     * The staged build mirrors build(): the same four setup steps, then scene preparation, the
     * board, the overlays, the hand and the reveal, each in its own frame.
     */
    private List<Runnable> stagedSteps() {
        List<Runnable> steps = new ArrayList<>(List.of(
                this::buildHead, this::buildState, this::buildController, this::buildLayout));
        steps.add(() -> {
            prepareScene();
            // The first piece is shown together with scene preparation, and the last piece one
            // frame later.
            bPieces = ScreenSwitcher.showInPieces(stage, bScene);
            bPieces[0].run();
        });
        steps.add(() -> bPieces[bPieces.length - 1].run());
        steps.add(() -> {
            if (bBackBar != null) {
                bRoot.setTop(bBackBar);
            }
            bRoot.setCenter(bCenter);
        });
        // The hand steps are spliced in while the staged list is running. At this point the list
        // holds seven steps, so handAt is 9: step 7 adds the centre overlays and inserts the hand
        // pieces at 9, step 8 attaches the bottom bar, and the hand pieces run after it but before
        // buildReveal. The list must stay a mutable ArrayList for that insert.
        int handAt = steps.size() + 2;
        // handSteps is built here, one frame before the bottom bar is attached, so its tear-down
        // happens while the hand is still out of the scene.
        steps.add(() -> {
            bCenter.getChildren().addAll(bCenterRest);
            steps.addAll(handAt, handSteps());
        });
        steps.add(() -> bRoot.setBottom(bBottom));
        steps.add(this::buildReveal);
        return steps;
    }

    /**
     * Takes the hand panel apart and returns steps that put it back: first the centre column, then
     * the button bar, then the first buttons, then the rest.
     */
    private List<Runnable> handSteps() {
        List<Runnable> out = new ArrayList<>();
        javafx.scene.layout.Pane panel = handView.getRoot();
        // Any other panel shape gives no steps, so the hand simply shows whole when the bottom bar
        // is attached.
        if (!(panel instanceof javafx.scene.layout.BorderPane layout)
                || !(layout.getCenter() instanceof javafx.scene.layout.VBox column)
                || column.getChildren().size() != 2
                || !(column.getChildren().get(0) instanceof javafx.scene.layout.HBox bar)) {
            return out;
        }
        List<javafx.scene.Node> buttons = new ArrayList<>(bar.getChildren());
        bar.getChildren().clear();
        column.getChildren().remove(0);
        layout.setCenter(null);
        out.add(() -> layout.setCenter(column));
        out.add(() -> column.getChildren().add(0, bar));
        // At most three buttons go in the first frame. For example, five buttons go in as 3 then
        // 2, and two buttons go in as 2 then an empty add.
        int cut = Math.min(3, buttons.size());
        out.add(() -> bar.getChildren().addAll(buttons.subList(0, cut)));
        out.add(() -> bar.getChildren().addAll(buttons.subList(cut, buttons.size())));
        return out;
    }

    /** Retires the previous match and turns on the online flags. */
    private void buildHead() {
        disposeMatch();
        matchLive = true;
        if (online != null) {
            onlineFlagsOn = true;
            DevSettings.setOnlineMatch(true);
            // Rolls come from the shared seed, so both peers play the identical field.
            GameRng.reseed(online.seed());
        }
    }

    /** Deals the decks, opens the first turn and builds the board and hand views. */
    private void buildState() {
        // Dealing runs first: it reads skipBackups and every per-seat setting, and all of them are
        // cleared later in this step and in buildController. Moving this call below those resets
        // would deal with defaults.
        seedPlayerDecks();
        gameState.openFirstTurn();
        // Online: every action is reported to the battle.
        if (online != null) {
            gameState.setActionHook(online.battle());
        }
        // Training and spawn pool are one-shot. They are kept in the build fields for buildLayout
        // and then dropped, so the next launch starts without them.
        org.example.kardgame.gameplay.model.game.TrainingRules training = bTraining = nextTraining;
        bSpawnPool = nextSpawnPool;
        nextTraining = null;
        nextSpawnPool = null;
        gameState.setTraining(training);
        // Handed over and then cleared, so the next launch again starts with no deliberately empty
        // seats.
        gameState.setEmptySeats(nextEmptySeats);
        nextEmptySeats.clear();
        // Cleared only after seedPlayerDecks has read it.
        skipBackups = false;
        // The back bar takes its height from the board.
        double boardHeight = onBack == null
                ? BOARD_HEIGHT
                : BOARD_HEIGHT - BACK_BAR_HEIGHT;
        // With a back bar the board shrinks by the bar's height, 640 - 46 = 594, so the board, bar
        // and hand still fill the 800-high window.
        boardView = new GameBoardView(gameState, WINDOW_WIDTH, boardHeight, spriteRegistry);
        // Needs the decks already dealt, since matchCards reads the hands and decks.
        boardView.setMatchCards(matchCards());
        // Warm from the very first tile: every card the deal could put down.
        boardView.preloadSprites(matchCreatures());
        seatHeroFigures.forEach(boardView::setHeroFigure);
        handView = new CardHandView(gameState.getCurrentPlayer(), WINDOW_WIDTH, HAND_HEIGHT);
        animationManager = new AnimationManager(boardView);
        // One feed per match: fed by the played cards and the combat beats, and switched off and on
        // by the hand's feed button.
        BattleFeedView feed = battleFeed = bFeed = new BattleFeedView(boardView, gameState);
        animationManager.setOnBeat(feed::beat);
        animationManager.setOnChain(feed::chainStarted, feed::chainEnded);
        handView.setFeedToggleState(feed.isOn());
        handView.setOnToggleFeed(() -> {
            feed.setOn(!feed.isOn());
            handView.setFeedToggleState(feed.isOn());
        });
        gameState.setHealReporter(new HealReporter() {
            @Override public void creatureHealed(CreatureCard target, int actual) {
                Tile tile = gameState.getBoard().getCreatureTile(target);
                if (tile != null) {
                    boardView.showHealIndicator(target, tile, actual);
                }
                battleLine("  " + target.getName() + " heals " + actual + " HP");
            }

            @Override public void playerHealed(PlayerId player, int actual) {
                boardView.showPlayerHealIndicator(player, actual);
                Player p = gameState.getPlayer(player);
                battleLine("  " + (p != null ? p.getName() : "Player")
                        + " heals " + actual + " HP");
            }

            @Override
            public void creatureTicked(CreatureCard target, int actual,
                                       HitKind kind, Card source) {
                if (battleFeed != null) {
                    battleFeed.statusTick(target, actual, kind, source);
                }
            }

            @Override
            public void creatureDamaged(CreatureCard target, int actual) {
                Tile tile = gameState.getBoard().getCreatureTile(target);
                if (tile != null) {
                    boardView.showDamageIndicator(target, tile, actual);
                }
                battleLine("  " + target.getName() + " takes "
                        + actual + " damage");
            }
        });
    }

    /** Wires the controller with its bots, battle log and overlays. */
    private void buildController() {
        // buildBots reads botSlots, seatLevels and botLevel, so it must run before the resets
        // below.
        controller = new GameController(gameState, boardView, handView,
                animationManager, buildBots());
        controller.setOnCardPlayed(battleFeed::cardPlayed);
        if (online != null) {
            controller.setOnline(online.battle());
            online.battle().attach(controller, this::onlineNotice);
        }
        // The bots were read; a stale difficulty (or old seat setup) must
        // not leak into the next match's CPU seats.
        botLevel = BotDifficulty.MEDIUM;
        seatLevels.clear();
        seatBackups.clear();
        seatClasses.clear();
        seatsAtOwnLevels.clear();
        seatHeroLife.clear();
        seatHeroFigures.clear();

        // Battle log lines go to the chat's battle log.
        chat.battleLog("== Battle begins ==");

        // Zeroing lastLineAt makes the first line of the new match count as a quiet gap and show
        // at once.
        lastLineDue = 0;
        lastLineAt = 0;
        controller.setGameLog(this::battleLine);
        // The chat shows the battle tab while the match runs.
        if (chatOverlay != null) {
            chatOverlay.showBattleTab();
            chatOverlay.box().setRestingHeight(128);
        }

        controller.setOnOpenGraveyard(this::openGraveyard);
        controller.setOnToggleFullScreen(this::toggleFullScreen);

        yourTurnBanner = buildYourTurnBanner();
        controller.setOnYourTurn(this::playYourTurn);

        turnClockLabel = buildTurnClock();
        controller.setOnTurnSeconds(this::showTurnSeconds);
    }

    /** Assembles the root layout without attaching its parts yet. */
    private void buildLayout() {
        org.example.kardgame.gameplay.model.game.TrainingRules training = bTraining;
        java.util.function.Supplier<List<CreatureCard>> spawnPool = bSpawnPool;
        BattleFeedView feed = bFeed;
        javafx.scene.layout.BorderPane root = bRoot = new javafx.scene.layout.BorderPane();
        root.setStyle("-fx-background-color: #111111;");
        // A town game offers a way back instead of nailing the player to the board.
        if (onBack != null) {
            bBackBar = buildBackBar();
        }

        // Child order sets stacking: the board is at the bottom and later overlays draw over it.
        StackPane center = new StackPane(boardView.getRoot(), buildMapPicker(),
                yourTurnBanner, turnClockLabel);
        if (feed != null) {
            center.getChildren().add(feed.getRoot());
            StackPane.setAlignment(feed.getRoot(), javafx.geometry.Pos.TOP_RIGHT);
        }
        boardStack = center;
        bCenter = center;
        if (training != null && spawnPool != null) {
            center.getChildren().add(new TrainingSpawnPanel(gameState, boardView,
                    controller, spawnPool).getRoot());
        }
        // When staged, only the board, child 0, stays; the map picker, banner, clock and any feed
        // or training panel are kept back and added in a later frame.
        if (bStaged) {
            // Only the board goes in first; the overlays join in a later frame.
            int n = center.getChildren().size();
            bCenterRest = new ArrayList<>(center.getChildren().subList(1, n));
            center.getChildren().remove(1, n);
        }
        // Results go into this centre pane, over the board and its overlays.
        controller.setOnGameOver(viewer -> showResults(center, viewer));

        bBottom = new javafx.scene.layout.HBox(handView.getRoot());
        javafx.scene.layout.HBox.setHgrow(handView.getRoot(),
                javafx.scene.layout.Priority.ALWAYS);
    }

    /** Puts the back bar and the board into the root. */
    private void attachBoard() {
        if (bBackBar != null) {
            bRoot.setTop(bBackBar);
        }
        bRoot.setCenter(bCenter);
    }

    private void attachHand() {
        bRoot.setBottom(bBottom);
    }

    private void buildScene() {
        javafx.scene.layout.BorderPane root = bRoot;
        prepareScene();
        ScreenSwitcher.show(stage, bScene);
    }

    private void prepareScene() {
        javafx.scene.layout.BorderPane root = bRoot;
        javafx.scene.Scene scene = bScene = new javafx.scene.Scene(root);
        // Keys anywhere in the scene go to the controller.
        scene.setOnKeyPressed(controller::handleKeyPress);
        stage.setTitle("Card Game");
        MenuMusic.restartOn(root);
    }

    /** Shows the stage, renders the views and starts the match. */
    private void buildReveal() {
        stage.show();
        boardView.render();
        handView.render();
        startRecorder();
        controller.start();
    }

    /**
     * Release the previous match's runtime before building a new one: online
     * flags and seed, controller, board, banner animation and recorder.
     */
    private void disposeMatch() {
        // Cleared before anything is torn down, so getGameState returns null during teardown.
        matchLive = false;
        // Flags and seed are reset only when this instance turned them on.
        if (onlineFlagsOn) {
            onlineFlagsOn = false;
            DevSettings.setOnlineMatch(false);
            GameRng.unseed();
        }
        if (controller != null) {
            controller.dispose();
        }
        if (boardView != null) {
            boardView.dispose();
        }
        if (yourTurnAnim != null) {
            yourTurnAnim.stop();
        }
        if (recordClock != null) {
            recordClock.stop();
        }
        if (recorder != null) {
            recorder.close();
        }
        // Dropping the recorder makes the record and marker actions no-ops until a new one is
        // made.
        recorder = null;
    }

    /** Creates the match recorder and wires the hand view's record and marker buttons. */
    private void startRecorder() {
        // The title joins all seat names, for example "A vs B".
        String title = gameState.getAllPlayers().stream()
                .map(Player::getName)
                .collect(java.util.stream.Collectors.joining(" vs "));
        recorder = new BattleRecorder(title, gameState.getGameMode().name(),
                () -> stage.getScene(), gameState::getTurnNumber,
                () -> gameState.getCurrentPlayer().getName());
        recorder.log("== Battle begins ==");
        handView.setRecordState(false, null);
        handView.setMarkerCount(0);
        handView.setOnRecord(this::toggleRecording);
        handView.setOnMarker(this::dropMarker);
        // Ticks every second, but the label only changes while recording.
        recordClock = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            if (recorder != null && recorder.isRecording()) {
                handView.setRecordState(true,
                        BattleSession.clock(recorder.recordedMs()));
            }
        }));
        recordClock.setCycleCount(Animation.INDEFINITE);
        recordClock.play();
    }

    private void toggleRecording() {
        if (recorder == null) {
            return;
        }
        if (recorder.isRecording()) {
            recorder.stopRecording();
        } else {
            recorder.startRecording();
        }
        handView.setRecordState(recorder.isRecording(),
                BattleSession.clock(recorder.recordedMs()));
    }

    private void dropMarker() {
        if (recorder == null) {
            return;
        }
        // Markers are saved with empty text; the id returned is what the toast shows.
        int id = recorder.mark("");
        handView.setMarkerCount(recorder.markerCount());
        toast("★ Marker " + id + " saved — turn " + gameState.getTurnNumber()
                + "  ·  open it later from Battle Log in town");
    }

    /** Transient stage-top hint — how a marker confirms itself without a modal. */
    private void toast(String text) {
        if (boardStack == null) {
            return;
        }
        Label l = new Label(text);
        l.setMouseTransparent(true);
        l.getStyleClass().add("forge-pill");
        l.setStyle("-fx-text-fill: #f5ead2; -fx-font-weight: bold;"
                + " -fx-padding: 6 18 6 18;");
        ForgeTheme.skin(l);
        StackPane.setAlignment(l, javafx.geometry.Pos.TOP_CENTER);
        StackPane.setMargin(l, new Insets(70, 0, 0, 0));
        boardStack.getChildren().add(l);
        // The toast stays fully visible for 1.6 s, fades over 0.6 s, and is then taken off the
        // board, about 2.2 s in all.
        javafx.animation.FadeTransition fade = new javafx.animation.FadeTransition(
                Duration.millis(600), l);
        fade.setDelay(Duration.millis(1600));
        fade.setToValue(0.0);
        fade.setOnFinished(e -> boardStack.getChildren().remove(l));
        fade.play();
    }

    /** The decided outcome's one-line summary for the transcript. */
    private String resultText() {
        // A single winner comes first, then a winning team. With neither, the result is an empty
        // line.
        if (gameState.getWinnerId() != null) {
            Player w = gameState.getPlayer(gameState.getWinnerId());
            return (w != null ? w.getName() : gameState.getWinnerId().name())
                    + " won";
        } else if (gameState.getWinnerTeam() != null) {
            return gameState.getWinnerTeam().getMembers().stream()
                    .map(Player::getName)
                    .collect(java.util.stream.Collectors.joining(" & "))
                    + " won";
        }
        return "";
    }

    /** One bot per listed bot seat; without a list, a 1v1 offline match puts a
     *  bot on seat 2. */
    private List<SimpleBot> buildBots() {
        List<SimpleBot> out = new ArrayList<>();
        // Online bots roll from the shared seed so every peer makes the same moves.
        if (!botSlots.isEmpty()) {
            for (PlayerId slot : botSlots) {
                if (gameState.getPlayer(slot) == null) {
                    continue; // a seat the match never dealt has no fighter
                }
                // A seat without its own level falls back to the single botLevel.
                BotDifficulty level = seatLevels.getOrDefault(slot, botLevel);
                // Online, each bot rolls from seed * 31 + seat ordinal. Every peer builds the same
                // stream for a seat, and two seats of one match get different streams; for
                // example, seed 5 on ordinal 1 gives 156.
                out.add(online == null
                        ? new SimpleBot(slot, level)
                        : new SimpleBot(slot, level, new Random(online.seed() * 31L + slot.ordinal())));
            }
            return out;
        }
        // Online with no listed bot seats means no bots at all. The seat-2 fallback is for offline
        // play only.
        if (online != null) {
            return out;
        }
        // Offline with no list: only a 1v1 match gets a CPU, on seat 2.
        if (gameState.getGameMode() == GameMode.ONE_VS_ONE) {
            out.add(new SimpleBot(PlayerId.PLAYER_2, botLevel));
        }
        return out;
    }

    /**
     * Battle log feeder: every line goes to the recorder, then to the chat.
     * On the FX thread a line is held by the gap since the previous one,
     * scaled with the board's animation speed and never more than
     * {@link #MAX_LOG_LAG_MS}; a quiet stretch flushes immediately.
     */
    private void battleLine(String line) {
        // The transcript takes the line at once, so the recording never lags the board even when
        // the chat does.
        if (recorder != null) {
            recorder.log(line);
        }
        // Holds only mean something on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            chat.battleLog(line);
            return;
        }
        // Wall-clock timing: the hold for a line is based on how soon it followed the previous
        // one.
        long now = System.currentTimeMillis();
        long gap = now - lastLineAt;
        lastLineAt = now;
        // The first line of a match always lands here, because lastLineAt starts at 0 and the gap
        // is huge.
        if (gap > QUIET_MS) {
            // Genuinely quiet stretches clear instantly — no fake lag while idle.
            lastLineDue = now;
        } else {
            // A speed below 1 counts as 1, so a hold is never shorter than the real gap.
            long hold = (long) (gap * Math.max(1.0, boardView.getAnimationSpeed()));
            // Each line is due no earlier than now, and after the previous line's due time plus
            // its hold, but never more than 3 s ahead. Worked example: the previous line was due
            // at 1000, the new one comes 500 ms after it at t=1200, speed 2 gives a hold of 1000,
            // so it is due at max(1200, 2000) = 2000, a wait of 800 ms.
            lastLineDue = Math.min(Math.max(now, lastLineDue + hold), now + MAX_LOG_LAG_MS);
        }
        // A line whose due time has already passed is shown at once; otherwise a pause delivers it
        // later.
        long wait = lastLineDue - now;
        if (wait <= 0) {
            chat.battleLog(line);
            return;
        }
        PauseTransition hold = new PauseTransition(Duration.millis(wait));
        hold.setOnFinished(e -> chat.battleLog(line));
        hold.play();
    }

    /** Switches the stage to full screen. */
    private void toggleFullScreen() {
        if (stage != null) {
            stage.setFullScreen(true);
        }
    }

    /** Opens the current player's graveyard. */
    private void openGraveyard() {
        if (gameState == null || stage == null) {
            return;
        }
        new org.example.kardgame.gameplay.view.GraveyardView(gameState.getCurrentPlayer())
                .show(stage);
    }

    /**
     * Map picker and settings popups with their corner buttons. Three maps per
     * page; the current map's card glows.
     */
    private StackPane buildMapPicker() {
        final String on = "-fx-padding: 8; -fx-cursor: hand;"
                + " -fx-effect: dropshadow(gaussian, rgba(255, 210, 120, 0.85), 14, 0.35, 0, 0);";
        final String off = "-fx-padding: 8; -fx-cursor: hand;";
        final int perPage = 3, thumbW = 300, thumbH = 170;
        // Ceiling division; for example, 7 maps at 3 per page give 3 pages.
        int pages = (GameBoardView.MAPS.length + perPage - 1) / perPage;
        // A one-element array, so the button lambdas can change the page.
        final int[] page = {0};

        javafx.scene.layout.HBox cards = new javafx.scene.layout.HBox(16);
        cards.setAlignment(javafx.geometry.Pos.CENTER);
        Label pageLabel = label("", 13);
        Button prev = ForgeTheme.button("◀ Previous");
        Button next = ForgeTheme.button("Forward ▶");
        Button back = ForgeTheme.quietButton("Back");
        for (Button b : List.of(prev, next, back)) {
            b.setFocusTraversable(false);
        }
        Region gap = new Region();
        javafx.scene.layout.HBox.setHgrow(gap, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.HBox nav = new javafx.scene.layout.HBox(10, back, gap, prev, pageLabel, next);
        nav.setAlignment(javafx.geometry.Pos.CENTER);

        javafx.scene.layout.VBox panel = new javafx.scene.layout.VBox(12, label("Choose a map", 18),
                cards, nav);
        panel.setAlignment(javafx.geometry.Pos.CENTER);
        panel.setPadding(new javafx.geometry.Insets(18));
        panel.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        // Same popup style as the Settings popup.
        panel.getStyleClass().add("forge-popup");
        panel.setVisible(false);

        List<javafx.scene.layout.VBox> all = new ArrayList<>();
        Runnable showPage = () -> {
            // The last page may be short: with 7 maps, page 2 shows only map 6.
            int from = page[0] * perPage;
            cards.getChildren().setAll(all.subList(from, Math.min(from + perPage, all.size())));
            pageLabel.setText((page[0] + 1) + " / " + pages);
            prev.setDisable(page[0] == 0);
            next.setDisable(page[0] == pages - 1);
        };
        for (int i = 0; i < GameBoardView.MAPS.length; i++) {
            int index = i;
            javafx.scene.image.ImageView thumb = new javafx.scene.image.ImageView();
            java.net.URL url = Assets.url(GameBoardView.class, GameBoardView.MAPS[i][1]);
            if (url != null) {
                // Loaded in the background, scaled with its ratio kept.
                thumb.setImage(new javafx.scene.image.Image(url.toExternalForm(),
                        thumbW, thumbH, true, true, true));
            }
            StackPane frame = new StackPane(thumb);
            frame.setPrefSize(thumbW, thumbH);
            javafx.scene.layout.VBox c = new javafx.scene.layout.VBox(6, frame, label(GameBoardView.MAPS[i][0], 14));
            c.getStyleClass().add("forge-slot");
            c.setAlignment(javafx.geometry.Pos.CENTER);
            c.setStyle(i == GameBoardView.mapIndex() ? on : off);
            c.setOnMouseClicked(e -> {
                boardView.selectMap(index);
                // Only one card glows: all are reset before the chosen one is lit.
                all.forEach(n -> n.setStyle(off));
                c.setStyle(on);
                // Picking closes the picker.
                panel.setVisible(false);
            });
            all.add(c);
        }
        prev.setOnAction(e -> { page[0]--; showPage.run(); });
        next.setOnAction(e -> { page[0]++; showPage.run(); });
        back.setOnAction(e -> panel.setVisible(false));

        Button open = ForgeTheme.styled(ForgeTheme.quietButton("Map"), "forge-compact");
        open.setFocusTraversable(false);
        open.setOnAction(e -> {
            // Reopening jumps to the current map's page; for example, map 4 is on page 4 / 3 = 1.
            if (!panel.isVisible()) {
                // Reopen on the page that holds the current map.
                page[0] = GameBoardView.mapIndex() / perPage;
                showPage.run();
            }
            panel.setVisible(!panel.isVisible());
        });

        // Settings popup, opened by a gear beside the map button.
        javafx.scene.layout.VBox settings = new javafx.scene.layout.VBox(12,
                label("Settings", 18),
                soundSwitch("Character sounds",
                        BattleSfx::isEnabled,
                        BattleSfx::setEnabled),
                soundSwitch("Character voices",
                        BattleVoices::isEnabled,
                        BattleVoices::setEnabled));
        Button done = ForgeTheme.quietButton("Back");
        done.setFocusTraversable(false);
        done.setOnAction(e -> settings.setVisible(false));
        settings.getChildren().add(done);
        settings.setAlignment(javafx.geometry.Pos.CENTER);
        settings.setPadding(new javafx.geometry.Insets(18));
        settings.setMinWidth(320);
        settings.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        settings.getStyleClass().add("forge-popup");
        settings.setVisible(false);

        Button gear = ForgeTheme.styled(ForgeTheme.quietButton("Settings"), "forge-compact");
        gear.setFocusTraversable(false);
        // The gear closes the map picker, and the extra handler on the map button closes the
        // settings, so at most one popup shows.
        gear.setOnAction(e -> {
            panel.setVisible(false);
            settings.setVisible(!settings.isVisible());
        });
        // Opening the map picker closes the settings.
        open.addEventHandler(ActionEvent.ACTION, e -> settings.setVisible(false));

        javafx.scene.layout.HBox corner = new javafx.scene.layout.HBox(6, gear, open);
        // Without this, the corner box's empty area would swallow clicks meant for the board.
        corner.setPickOnBounds(false);
        corner.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        StackPane.setAlignment(corner, javafx.geometry.Pos.TOP_RIGHT);
        StackPane.setMargin(corner, new javafx.geometry.Insets(3, 10, 0, 0));

        StackPane layer = new StackPane(panel, settings, corner);
        // The full-size layer passes clicks through where no popup or button is drawn.
        layer.setPickOnBounds(false);
        return ForgeTheme.skin(layer);
    }

    /** One settings switch: a name and a forge toggle with On/Off built in. */
    private static javafx.scene.layout.HBox soundSwitch(String name,
            java.util.function.BooleanSupplier isOn, java.util.function.Consumer<Boolean> setOn) {
        Button toggle = ForgeTheme.quietButton("");
        toggle.setMinWidth(90);
        toggle.setFocusTraversable(false);
        // Reads the live setting each time, so the label follows the setting even if it was
        // changed elsewhere.
        Runnable show = () -> {
            boolean on = isOn.getAsBoolean();
            toggle.setText(on ? "On" : "Off");
            ForgeTheme.toggle(toggle, on);
        };
        show.run();
        toggle.setOnAction(e -> {
            // Flips from the current value rather than from the label text.
            setOn.accept(!isOn.getAsBoolean());
            show.run();
        });
        javafx.scene.layout.HBox row = ForgeTheme.row(16, label(name, 14), ForgeTheme.spacer(), toggle);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The "YOUR TURN" banner: a hidden, mouse-transparent band inside a
     * clipped layer, slid across by {@link #playYourTurn}.
     */
    private StackPane buildYourTurnBanner() {
        Label text = new Label("YOUR TURN");
        text.setFont(GameFont.of(javafx.scene.text.FontWeight.BOLD, 54));
        text.setTextFill(Color.web("#f0c060"));
        text.setEffect(new DropShadow(22, Color.web("#ff6a00")));
        text.setMouseTransparent(true);
        StackPane band = new StackPane(text);
        band.setMaxHeight(96);
        band.setStyle("-fx-background-color: linear-gradient(to right,"
                + " transparent, rgba(10,6,4,0.9) 20%, rgba(10,6,4,0.9) 80%,"
                + " transparent);"
                + "-fx-border-color: #f0c060 transparent #f0c060 transparent;"
                + " -fx-border-width: 2 0 2 0;");
        // Hidden at rest and shown only during a sweep.
        band.setVisible(false);
        // Clipped so the slide never shows outside the layer.
        StackPane layer = new StackPane(band);
        // The layer covers the whole board, so it must never take clicks.
        layer.setMouseTransparent(true);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(layer.widthProperty());
        clip.heightProperty().bind(layer.heightProperty());
        layer.setClip(clip);
        return layer;
    }

    /** Slide the banner across once; a new turn restarts the sweep. */
    private void playYourTurn() {
        if (yourTurnBanner == null) {
            return;
        }
        BattleSfx.shared("turn_start");
        Node band = yourTurnBanner.getChildren().get(0);
        // At least the window width, so the band starts fully off-screen even before layout has
        // given the layer a width.
        double span = Math.max(yourTurnBanner.getWidth(), WINDOW_WIDTH);
        // A turn that starts mid-sweep stops the old sweep, so two transitions never move the band
        // at once.
        if (yourTurnAnim != null) {
            yourTurnAnim.stop();
        }
        band.setTranslateX(-span);
        band.setVisible(true);
        TranslateTransition in = new TranslateTransition(Duration.millis(450), band);
        in.setToX(0);
        in.setInterpolator(Interpolator.EASE_OUT);
        TranslateTransition out = new TranslateTransition(Duration.millis(450), band);
        out.setToX(span);
        out.setInterpolator(Interpolator.EASE_IN);
        // The full sweep takes 450 + 700 + 450 = 1600 ms, and the band hides at the end.
        yourTurnAnim = new SequentialTransition(in, new PauseTransition(Duration.millis(700)), out);
        yourTurnAnim.setOnFinished(e -> band.setVisible(false));
        yourTurnAnim.play();
    }

    /** Turn clock pill, hidden until the controller reports seconds. */
    private Label buildTurnClock() {
        Label l = new Label();
        l.setMouseTransparent(true);
        l.getStyleClass().add("forge-pill");
        ForgeTheme.skin(l);
        StackPane.setAlignment(l, javafx.geometry.Pos.TOP_CENTER);
        StackPane.setMargin(l, new Insets(30, 0, 0, 0));
        l.setVisible(false);
        return l;
    }

    /** The ticking "⏳ 47" — red once ten seconds or fewer remain. {@code s < 0}
     *  hides the clock. */
    private void showTurnSeconds(int s) {
        if (turnClockLabel == null) {
            return;
        }
        // Any negative value hides the clock.
        turnClockLabel.setVisible(s >= 0);
        // Never shows a negative count.
        turnClockLabel.setText("⏳ " + Math.max(s, 0));
        // Red at 10 seconds and below; for example, 11 is gold and 10 is red.
        turnClockLabel.setStyle(GameFont.CSS + "-fx-font-size: 28px; -fx-font-weight: bold;"
                + " -fx-padding: 1 18 1 18; -fx-text-fill: "
                + (s <= 10 ? "#ff5a4a" : "#f0c060") + ";");
    }

    /** Bold cream label text at the given size. */
    private static Label label(String text, int size) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #f0e8d8; -fx-font-weight: bold; -fx-font-size: " + size + "px;");
        return l;
    }

    /**
     * Results overlay over the final board. Closing it leaves a corner
     * "Results" button that brings it back.
     */
    private void showResults(StackPane center, PlayerId viewer) {
        // Logged once, when the controller reports game over.
        if (recorder != null) {
            // The outcome closes the transcript.
            recorder.log("== " + resultText() + " ==");
            recorder.setResult(resultText());
        }
        Button reopen = ForgeTheme.skin(ForgeTheme.button("Results"));
        StackPane.setAlignment(reopen, javafx.geometry.Pos.TOP_RIGHT);
        StackPane.setMargin(reopen, new javafx.geometry.Insets(40, 12, 0, 0));
        // A one-element array, so the close callback can refer to the overlay it belongs to.
        StackPane[] overlay = new StackPane[1];
        overlay[0] = BattleResultScreen.build(gameState, viewer, () -> {
            center.getChildren().remove(overlay[0]);
            center.getChildren().add(reopen);
        }, onBack == null ? null : this::leaveMatch);
        reopen.setOnAction(e -> {
            center.getChildren().remove(reopen);
            center.getChildren().add(overlay[0]);
        });
        center.getChildren().add(overlay[0]);

        // A won offline, non-training match hands player one's dealt cards to
        // the town; its reply line is shown on the results.
        if (onWonMatch != null && online == null && !gameState.isTraining()
                && !playerOneDealt.isEmpty()
                && BattleResultScreen.viewerWon(gameState, PlayerId.PLAYER_1)) {
            // The hook gets a copy, and the list is cleared afterwards, so the town is reported to
            // at most once per deal.
            String line = onWonMatch.apply(List.copyOf(playerOneDealt));
            playerOneDealt.clear();
            if (line != null) {
                if (recorder != null) {
                    recorder.log(line);
                }
                Label rep = ForgeTheme.label(line, "forge-enough");
                rep.setWrapText(true);
                rep.setMaxWidth(720);
                // Dark backing keeps the line legible over the board.
                rep.setStyle("-fx-background-color: rgba(10,16,20,0.82);"
                        + " -fx-background-radius: 8; -fx-padding: 6 14 6 14;");
                StackPane.setAlignment(rep, javafx.geometry.Pos.BOTTOM_CENTER);
                StackPane.setMargin(rep, new javafx.geometry.Insets(0, 0, 18, 0));
                overlay[0].getChildren().add(ForgeTheme.skin(rep));
            }
        }
    }

    /** Leaves the match through the Back action. Returns the chat to the world tab. */
    private void leaveMatch() {
        if (chatOverlay != null) {
            chatOverlay.showWorldTab();
            chatOverlay.box().setRestingHeight(96);
        }
        // Release this match's animation/listeners BEFORE the next one is built.
        disposeMatch();
        onBack.run();
    }

    /** Title bar for town-launched games: a Back button that leaves the match. */
    private HBox buildBackBar() {
        Button back = ForgeTheme.quietButton("Back");
        back.setFocusTraversable(false);
        back.setOnAction(e -> leaveMatch());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(12, back, spacer);
        // Min and pref height are pinned to the constant subtracted from the board height.
        bar.setMinHeight(BACK_BAR_HEIGHT);
        bar.setPrefHeight(BACK_BAR_HEIGHT);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 14, 6, 14));
        bar.getStyleClass().add("forge-titlebar");
        return ForgeTheme.skin(bar);
    }

    /** Every card in the players' hands and decks. */
    private List<Card> matchCards() {
        List<Card> out = new ArrayList<>();
        for (Player p : gameState.getAllPlayers()) {
            out.addAll(p.getHand());
            out.addAll(p.getDeck());
        }
        return out;
    }

    /** Everything that can stand on the field this match — the dealt creatures
     *  plus the summons that cards can bring in — for
     *  {@link GameBoardView#preloadSprites}. */
    private List<CreatureCard> matchCreatures() {
        List<CreatureCard> out = new ArrayList<>();
        for (Player p : gameState.getAllPlayers()) {
            for (Card c : p.getHand()) {
                if (c instanceof CreatureCard cc) {
                    out.add(cc);
                }
            }
            for (Card c : p.getDeck()) {
                if (c instanceof CreatureCard cc) {
                    out.add(cc);
                }
            }
        }
        // Summoned creatures.
        out.add(org.example.kardgame.gameplay.service.YesodSeed.astralSerpent(
                org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        // Summoned creatures are preloaded at fixed ranks whether or not any dealt card can summon
        // them.
        out.add(org.example.kardgame.gameplay.service.UndeadSeed
                .skeletonAxeman(org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        out.add(org.example.kardgame.gameplay.service.UndeadSeed
                .skeletonKnight(org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        out.add(org.example.kardgame.gameplay.service.UndeadSeed
                .skeletonGiant(org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        out.add(org.example.kardgame.gameplay.service.FiendSeed
                .fiendPortal(org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        out.addAll(org.example.kardgame.gameplay.service.ImpSeed
                .oneOfEach(org.example.kardgame.gameplay.model.enums.CardRank.EPIC));
        out.add(org.example.kardgame.gameplay.service.EgyptianGodSeed
                .apepSoldier(org.example.kardgame.gameplay.model.enums.CardRank.LEGENDARY));
        return out;
    }

    /** A seat's backup deck: online seats bring their own, player one asks the
     *  town, and bots are topped up from the NPC source to {@link #NPC_BACKUP}. */
    private List<Card> backupFor(Player p, List<Card> dealt) {
        // A skipped match gives every seat an empty backup, online seats included.
        if (skipBackups) {
            return List.of();
        }
        PlayerId id = p.getPlayerId();
        // Online seats only get what the battle supplied; the town and NPC sources are never
        // asked.
        if (online != null) {
            return seatBackups.getOrDefault(id, List.of());
        }
        // Among human seats only seat 1 gets a backup, and only when the town source is set.
        if (!isBotSeat(id)) {
            return id == PlayerId.PLAYER_1 && backupSource != null
                    ? backupSource.apply(DeckSlot.PLAYER)
                    : List.of();
        }
        List<Card> out = new ArrayList<>();
        // For a bot, an explicit seat backup wins. The town's bot slot is used only in a plain 1v1
        // match with no seat decks and a given, non-empty bot deck.
        if (seatBackups.containsKey(id)) {
            out.addAll(seatBackups.get(id));
        } else if (backupSource != null && id == PlayerId.PLAYER_2 && seatDecks.isEmpty()
                && botDeck != null && !botDeck.isEmpty()) {
            out.addAll(backupSource.apply(DeckSlot.BOT));
        }
        // The top-up stops when the filler returns nothing, when no filler is set, or when the
        // seat was dealt no cards.
        while (out.size() < NPC_BACKUP && npcBackupSource != null && !dealt.isEmpty()) {
            List<Card> more = npcBackupSource.apply(dealt);
            if (more.isEmpty()) {
                break;
            }
            // Takes only what is still missing. Worked example: 22 cards and a filler batch of 12
            // adds 8, giving 30.
            out.addAll(more.subList(0, Math.min(more.size(), NPC_BACKUP - out.size())));
        }
        // A seat backup that alone exceeds 30 is trimmed to its first 30 cards.
        return out.size() > NPC_BACKUP ? out.subList(0, NPC_BACKUP) : out;
    }

    /** Seat setup and the deal: classes, names, hero stats and life, then each
     *  player's deck, backup and opening hand. Bot cards climb with the bot level. */
    private void seedPlayerDecks() {
        if (playerOneClass != null) {
            Player one = gameState.getPlayer(PlayerId.PLAYER_1);
            if (one != null) {
                one.setPlayerClass(playerOneClass);
            }
        }
        // Seat classes are applied after player one's chosen class, so a listed seat-1 class
        // overrides it.
        for (Map.Entry<PlayerId, PlayerClass> entry : seatClasses.entrySet()) {
            Player seated = gameState.getPlayer(entry.getKey());
            if (seated != null) {
                seated.setPlayerClass(entry.getValue());
            }
        }
        for (Map.Entry<PlayerId, String> entry : seatNames.entrySet()) {
            Player seated = gameState.getPlayer(entry.getKey());
            if (seated != null) {
                seated.setName(entry.getValue());
            }
        }
        // Town hero stats apply only offline and only when seat 1 is human. Online seats take
        // their life from seatHeroLife instead.
        if (heroStatsSource != null && online == null && !isBotSeat(PlayerId.PLAYER_1)) {
            Player one = gameState.getPlayer(PlayerId.PLAYER_1);
            if (one != null) {
                one.applyHeroStats(heroStatsSource.get());
            }
        }
        // Life below 100 is raised to 100; for example, 80 gives a max health of 100.
        for (Map.Entry<PlayerId, Integer> entry : seatHeroLife.entrySet()) {
            Player seated = gameState.getPlayer(entry.getKey());
            if (seated != null) {
                // Never below 100 life.
                seated.setMaxHealth(Math.max(100, entry.getValue()));
            }
        }
        playerOneDealt.clear();
        for (Player p : gameState.getAllPlayers()) {
            // A fresh list per player, so removing banned cards never touches the caller's or the
            // seat's deck list.
            List<Card> deck = new ArrayList<>(pickDeckFor(p));
            deck.removeIf(card -> DevSettings.banned(card.getName()));
            // Recorded after bans and before bot ascension, so the won-match report holds exactly
            // the cards seat 1 played with. A bot on seat 1 records nothing.
            if (p.getPlayerId() == PlayerId.PLAYER_1 && !isBotSeat(PlayerId.PLAYER_1)) {
                playerOneDealt.addAll(deck);
            }
            List<Card> backup = new ArrayList<>(backupFor(p, deck));
            backup.removeIf(card -> DevSettings.banned(card.getName()));
            // Ascension changes the creature cards of both deck and backup before they are handed
            // to the player. Seats in seatsAtOwnLevels are left as dealt.
            if (isBotSeat(p.getPlayerId()) && !seatsAtOwnLevels.contains(p.getPlayerId())) {
                int plus = seatLevels.getOrDefault(p.getPlayerId(), botLevel).ascension();
                for (Card c : deck) {
                    if (c instanceof CreatureCard cc) {
                        cc.ascend(plus);
                    }
                }
                for (Card c : backup) {
                    if (c instanceof CreatureCard cc) {
                        cc.ascend(plus);
                    }
                }
            }
            for (Card c : deck) {
                p.addCardToDeck(c);
            }
            // Only the main deck is shuffled; the backup is added afterwards in the order
            // backupFor returned it.
            p.shuffleDeck();
            for (Card c : backup) {
                p.addCardToBackup(c);
            }
            // Up to three cards, stopping early on an empty deck or a full hand, so a short deck
            // deals a short opening hand.
            for (int i = 0; i < OPENING_HAND_SIZE && !p.isDeckEmpty() && !p.isHandFull(); i++) {
                p.drawCard();
            }
        }
    }

    /**
     * True from buildHead until disposeMatch, and read by getGameState.
     */
    private boolean matchLive;

    public GameBoardView getBoardView() {
        return boardView;
    }

    public CardHandView getHandView() {
        return handView;
    }

    public GameController getController() {
        return controller;
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    /**
     * Null between disposeMatch and the next buildHead, so callers never see a retired match's
     * state. The other getters keep returning the last built views.
     */
    public GameState getGameState() {
        return matchLive ? gameState : null;
    }

    /** The online battle a match plays. */
    private record Online(OnlineBattle battle) {
        /** The battle's shared seed. */
        long seed() {
            return battle.seed();
        }
    }

    /**
     * The seat's deck: its listed seat deck, else player one's or the bot's
     * given deck, else a shuffled seed deck (bots also get skill cards).
     */
    private List<? extends Card> pickDeckFor(Player p) {
        // Priority: a non-empty seat deck, then player one's or the bot's given deck, then a seed
        // deck. An empty list counts as missing.
        List<Card> seated = seatDecks.get(p.getPlayerId());
        if (seated != null && !seated.isEmpty()) {
            // A copy, so the caller's seat list is never changed by the deal.
            return new ArrayList<>(seated);
        }
        if (p.getPlayerId() == PlayerId.PLAYER_1 && playerOneDeck != null && !playerOneDeck.isEmpty()) {
            return new ArrayList<>(playerOneDeck);
        }
        if (p.getPlayerId() == PlayerId.PLAYER_2 && botDeck != null && !botDeck.isEmpty()) {
            return new ArrayList<>(botDeck);
        }
        // The skill sample and the shuffle use fresh unseeded randomness, not GameRng.
        List<Card> seeded = new ArrayList<>(archangelSeed.buildDeck());
        // A CPU with no deck of its own also gets skill cards.
        if (isBotSeat(p.getPlayerId())) {
            seeded.addAll(org.example.kardgame.gameplay.service.MythosSkillCards
                    .sample(SEEDED_SKILLS, new java.util.Random()));
        }
        Collections.shuffle(seeded);
        return seeded;
    }

    /** Listed bot seats play themselves; without a list, seat 2 of a 1v1 match does. */
    private boolean isBotSeat(PlayerId id) {
        // Online there is no seat-2 fallback; an unlisted seat is never a bot.
        if (online != null) {
            return botSlots.contains(id); // only the seats marked as bots play themselves
        }
        if (!botSlots.isEmpty()) {
            return botSlots.contains(id);
        }
        return gameState.getGameMode() == GameMode.ONE_VS_ONE && id == PlayerId.PLAYER_2;
    }
}
