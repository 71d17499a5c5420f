package org.example.kardgame.gameplay.controller;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.AnimationManager;
import org.example.kardgame.gameplay.view.BattleLogSink;
import org.example.kardgame.gameplay.view.CardHandView;
import org.example.kardgame.gameplay.view.GameBoardView;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSfx;

/**
 * Wires input, the selected card, and the end-turn button to the rules, with
 * bot seats taking their turns automatically.
 */
public class GameController {

    private final GameState gameState;
    private final GameBoardView boardView;
    private final CardHandView handView;
    private final AnimationManager animationManager;

    /** The bots keyed by the seat they control. */
    private final Map<PlayerId, SimpleBot> bots = new LinkedHashMap<>();

    /** Opens the graveyard window. */
    private Runnable onOpenGraveyard = () -> {};
    /** Toggles full-screen. */
    private Runnable onToggleFullScreen = () -> {};

    /** The match's event log. */
    private BattleLogSink gameLog;
    /** The turn id last banner-logged — one banner per turn reaches the log. */
    private int lastLoggedTurnId = -1;

    /** Currently-selected card or null. */
    private Card selectedCard = null;

    /** Shovel mode: next click on an own creature discards that creature. */
    private boolean shovelMode = false;

    /** Remember the shovel's armed state across matches. */
    private static final Preferences PREFS =
            Preferences.userNodeForPackage(GameController.class);
    /**
     * Preference key for the shovel's armed state.
     */
    private static final String PREF_SHOVEL = "shovel_armed";

    /** Auto button: when on, a bot plays the viewer's turns. Each battle
     *  starts with Auto off. */
    private boolean autoMode = false;

    /** True while input is locked (animating or bot playing). */
    private boolean inputLocked = false;

    /**
     * Turn clock for human turns: {@value #TURN_SECONDS} seconds, after which
     * the turn ends. Training has no clock. The clock holds while input is
     * locked, cards animate, or Passage holds it.
     */
    private static final int TURN_SECONDS = 30;
    /**
     * Null whenever no clock runs.
     */
    private javafx.animation.Timeline turnClock;
    /** Set on dispose — pending timers check it before acting. */
    private boolean disposed;
    private int secondsLeft;           // whole seconds, for display
    private long liveMs;               // counted clock time in milliseconds
    /**
     * nanoTime of the previous tick.
     */
    private long lastTickNs;
    /** Clock tick period; also the most time one tick may count. */
    private static final long CLOCK_TICK_MS = 100;
    /** Turn UI hooks: the "your turn" notice, and the seconds left
     *  (-1 clears the display). */
    private Runnable onYourTurn = () -> {};
    private IntConsumer onTurnSeconds = s -> {};

    /** Move kinds, the first entry of an online move. */
    public static final int MOVE_PLAY = 0, MOVE_DISCARD = 1;

    /** Online link, or null for a local match. */
    private Online online;

    /**
     * Online battles: the other seats' moves arrive over the wire and are
     * applied through the same play paths as local input.
     */
    public interface Online {
        /**
         * The seat this process plays.
         */
        PlayerId local();
        /** A human seat (local or remote). */
        boolean isHuman(PlayerId seat);
        /** Card #handIndex in your hand → tile. */
        void sendPlay(int handIndex, int row, int col);
        /** Your shovel click on one of your own creatures. */
        void sendDiscard(int row, int col);
        /** You ended your planning for this side-turn. */
        void sendEnd();
        /** Combat for this side-turn resolved, with the resulting state checksum. */
        void sideTurnDone(int sideTurn, long checksum);
        /** The match ended; the winning team number (0 = none). */
        void finished(int winnerTeam);
    }

    /** Moves received but not yet applied, as {seat, move}; {null, null} marks a side end. */
    private final java.util.ArrayDeque<Object[]> inbox = new java.util.ArrayDeque<>();
    /** An online side-turn with human seats is open. */
    private boolean sideOpen;
    /** The local human acts this side / has ended it. */
    private boolean localActing, localEnded;
    /** A move is being applied (possibly animating). */
    private boolean applying;
    /** Our own move was sent and is waiting for its echo. */
    private boolean awaitingEcho;

    /** Human seats still to plan this side-turn. */
    private final List<PlayerId> pendingPlanners = new ArrayList<>();
    /** Bot seats still to play while humans plan; each plays on its own timer. */
    private final List<PlayerId> botsToPlay = new ArrayList<>();
    /** A bot is playing its cards. */
    private boolean botPlaying;
    /** Every human seat has ended its planning this side-turn. */
    private boolean humansDone;
    /** Bumps every side-turn, so stale bot timers do nothing. */
    private int sideTurn;
    /** Bot think delays: first seat, per-seat stagger, random jitter. */
    private static final int BOT_FIRST_MS   = 700;
    private static final int BOT_STAGGER_MS = 900;
    private static final int BOT_JITTER_MS  = 500;
    /** How long a bot waits on a human's selected card before playing anyway. */
    private static final int BOT_YIELD_MS = 3_000;
    /** Retry interval while a bot waits. */
    private static final int BOT_RETRY_MS = 200;

    /** Called when the match ends, with the viewer's seat (or the current
     *  seat when there is no viewer). */
    private Consumer<PlayerId> onGameOver = id -> {};

    /**
     * Whose hand is shown; null until the first refresh.
     */
    private Player viewer;

    /** Training hook that spawns creatures on clicked tiles, or null. */
    private TrainingSpawner trainingSpawner;

    public GameController(GameState gameState,
                          GameBoardView boardView,
                          CardHandView handView,
                          AnimationManager animationManager) {
        this(gameState, boardView, handView, animationManager, (SimpleBot) null);
    }

    public GameController(GameState gameState,
                          GameBoardView boardView,
                          CardHandView handView,
                          AnimationManager animationManager,
                          SimpleBot bot) {
        // A null bot means a match without bots.
        this(gameState, boardView, handView, animationManager,
                bot == null ? new ArrayList<>() : java.util.List.of(bot));
    }

    public GameController(GameState gameState,
                          GameBoardView boardView,
                          CardHandView handView,
                          AnimationManager animationManager,
                          List<SimpleBot> allBots) {
        this.gameState = gameState;
        this.boardView = boardView;
        this.handView = handView;
        this.animationManager = animationManager;
        if (allBots != null) {
            for (SimpleBot b : allBots) {
                // Null bots are skipped; a second bot for the same seat replaces the first.
                if (b != null) bots.put(b.getBotId(), b);
            }
        }
        wireHandlers();
    }

    /** Switch the match into online mode. */
    public void setOnline(Online o) {
        // Call this before start, since it reads the local seat's side of the board.
        this.online = o;
        // Mirror the board when the local seat plays from the right side.
        boardView.setMirrored(
                gameState.getBoard().getPlayerSide(o.local()) == BoardSide.RIGHT);
        // Online, the dev health panel is disabled.
        handView.setOnDevHealth(() -> {});
    }

    /** A move arrived for a seat. */
    public void onlineMove(PlayerId seat, int[] move) {
        // Moves wait in the inbox until nothing else is being applied or animated.
        inbox.add(new Object[]{seat, move});
        drain();
    }

    /** The current side-turn was ended. */
    public void onlineSideEnd() {
        // The {null, null} entry marks the end of the side for drain.
        inbox.add(new Object[]{null, null});
        drain();
    }

    /** Seats the local process must not act for: bot seats, and online
     *  every seat but the local one. */
    private boolean notHere(PlayerId seat) {
        // Online, remote humans count here as well, not only bots.
        return bots.containsKey(seat) || (online != null && seat != online.local());
    }

    /** Battle start: show the hand and open the first side-turn. */
    public void start() {
        refreshHand();
        openSideTurn();
    }

    /**
     * Open a side's turn: humans plan one after another while bots play on
     * staggered timers; with no humans the bots play in sequence.
     */
    private void openSideTurn() {
        // Nothing opens after dispose or once the match is over.
        if (disposed || gameState.isGameOver()) return;
        sideTurn++;                                       // invalidates bot timers from the previous side
        List<PlayerId> seats = gameState.getActingSeats();
        pendingPlanners.clear();
        botsToPlay.clear();
        humansDone = false;
        // Training: idle seats do not act.
        if (gameState.isTraining())
            seats = seats.stream().filter(s -> !gameState.getTraining().isIdle(s)).toList();
        // Empty seats do not act.
        seats = seats.stream().filter(s -> !gameState.isEmptySeat(s)).toList();

        // Online sides have their own handling; the local lists stay empty.
        if (online != null) { openOnlineSide(seats); return; }

        for (PlayerId seat : seats)
            if (!bots.containsKey(seat)) pendingPlanners.add(seat);

        // With humans and bots together, the bots play on timers while humans plan. Otherwise the
        // bots play first, one after another, and the humans plan after them.
        List<PlayerId> botSeats = seats.stream().filter(bots::containsKey).toList();
        if (!pendingPlanners.isEmpty() && !botSeats.isEmpty()) {
            // Humans + bots together: humans plan while each bot plays on its
            // own staggered, jittered think timer.
            botsToPlay.addAll(botSeats);
            nextHumanPlanner();
            // Captured so every timer started here can tell whether its side-turn is still the
            // current one.
            int turn = sideTurn;
            java.util.Random rng = new java.util.Random();
            for (int i = 0; i < botSeats.size(); i++) {
                PlayerId seat = botSeats.get(i);
                // Think delays spread the bots apart: seat 0 waits 700–1,199 ms, seat 1 waits
                // 1,600–2,099 ms, seat 2 waits 2,500–2,999 ms.
                javafx.animation.PauseTransition think = new javafx.animation.PauseTransition(
                        Duration.millis(BOT_FIRST_MS + i * BOT_STAGGER_MS + rng.nextInt(BOT_JITTER_MS)));
                think.setOnFinished(e -> tryBotPlay(seat, turn, 0));
                think.play();
            }
        } else {
            // All bots (or only humans): bots play in sequence, then the humans plan.
            runBots(botSeats, 0);
        }
    }

    /**
     * A bot tries to play. It waits while another bot plays, while cards
     * animate, and, before the humans are done, while input is locked or
     * the human has a card selected (the latter for at most BOT_YIELD_MS).
     */
    private void tryBotPlay(PlayerId seat, int turn, int waitedMs) {
        // Stale timers from an earlier side-turn, and bots that already played (each is removed
        // from botsToPlay before it plays), do nothing here. A bot can be scheduled twice, by its
        // think timer and by handleEndTurn, yet it plays only once.
        if (disposed || gameState.isGameOver() || turn != sideTurn || !botsToPlay.contains(seat)) return;
        // Once the humans are done, only another bot or a running animation holds this bot back.
        // Before that, a selected card holds it for at most BOT_YIELD_MS: 3,000 / 200 = 15
        // retries, then the bot plays anyway.
        boolean humanMidPlay = !humansDone
                && (inputLocked || (selectedCard != null && waitedMs < BOT_YIELD_MS));
        boolean holding = botPlaying
                || animationManager.isAnimating()
                || humanMidPlay;
        if (holding) {
            javafx.animation.PauseTransition again =
                    new javafx.animation.PauseTransition(Duration.millis(BOT_RETRY_MS));
            again.setOnFinished(e -> tryBotPlay(seat, turn, waitedMs + BOT_RETRY_MS));
            again.play();
            return;
        }
        // Removed before playing, so a second pending attempt for the same seat returns at the
        // guard above.
        botsToPlay.remove(seat);
        botPlaying = true;
        deselect();
        // Remember the planning seat so the human gets it back once this bot finishes.
        PlayerId human = gameState.getCurrentPlayerId();
        gameState.setPlanningSeat(seat);
        refreshHand();
        setInputEnabled(false);
        playBot(bots.get(seat), () -> {
            botPlaying = false;
            // A newer side-turn has opened while the bot played; this callback must not touch its
            // state.
            if (disposed || turn != sideTurn) return;
            if (!humansDone) {
                gameState.setPlanningSeat(human);
                refreshHand();
                setInputEnabled(true);
            } else if (botsToPlay.isEmpty()) {
                // The humans finished while this bot played: end the turn now.
                handleEndTurn();
            }
        });
    }

    /** Bot seats play one after another; then humans plan, or the turn ends. */
    private void runBots(List<PlayerId> botSeats, int i) {
        if (disposed || gameState.isGameOver()) return;
        if (i < botSeats.size()) {
            gameState.setPlanningSeat(botSeats.get(i));
            refreshHand();
            runBot(bots.get(botSeats.get(i)), () -> runBots(botSeats, i + 1));
        } else if (pendingPlanners.isEmpty()) {
            handleEndTurn();                       // every seat has played — end the turn
        } else {
            nextHumanPlanner();
        }
    }

    private void nextHumanPlanner() {
        // Callers make sure pendingPlanners is not empty; planners take their turns in seat order.
        gameState.setPlanningSeat(pendingPlanners.remove(0));
        refreshHand();
        setInputEnabled(true);
        // Each human planner gets a fresh 30-second clock.
        beginTurnUi();
    }

    /** Match over — stop the timers still scheduled and close the dev panel. */
    public void dispose() {
        // Timers and animation callbacks still pending check this flag and do nothing.
        disposed = true;
        org.example.kardgame.dev.DevHealthDialog.close();
        stopTurnClock();
    }

    /** Seconds left on the turn clock (-1 when no clock runs). */
    public void setOnTurnSeconds(java.util.function.IntConsumer c) {
        onTurnSeconds = c == null ? s -> {} : c;
    }

    /** Called when a human turn begins. */
    public void setOnYourTurn(Runnable r) { onYourTurn = r == null ? () -> {} : r; }

    /** Called when the match ends. */
    public void setOnGameOver(Consumer<PlayerId> c) {
        onGameOver = c == null ? id -> {} : c;
    }

    /** Is the current seat one this process does not play? */
    private boolean isBotTurn() {
        // Counts remote seats too, online.
        return notHere(gameState.getCurrentPlayerId());
    }

    private void refreshHand() {
        if (online != null) {
            // Online, only the local seat's hand is shown.
            viewer = gameState.getPlayer(online.local());
            boardView.setViewerId(viewer.getPlayerId());
            handView.updatePlayer(viewer);
            return;
        }
        // On a bot's turn keep showing a local player's hand.
        if (!isBotTurn() || viewer == null)
            viewer = isBotTurn()
                    ? gameState.getAllPlayers().stream().filter(p -> !notHere(p.getPlayerId())).findFirst()
                            .orElse(gameState.getCurrentPlayer())
                    : gameState.getCurrentPlayer();
        boardView.setViewerId(viewer.getPlayerId());
        handView.updatePlayer(viewer);
    }

    /**
     * (Re)start the turn clock when a human turn begins: the mover gets a
     * fresh {@value #TURN_SECONDS} seconds. Bot turns have none.
     */
    private void beginTurnUi() {
        // Bot and remote turns get no clock and no notice.
        if (disposed || gameState.isGameOver() || isBotTurn()) return;
        onYourTurn.run();
        stopTurnClock();
        if (gameState.isTraining()) {
            // Training has no clock.
            onTurnSeconds.accept(-1);
            return;
        }
        secondsLeft = TURN_SECONDS;
        liveMs = 0;
        lastTickNs = System.nanoTime();
        // The previous clock is stopped first, so at most one clock ticks at a time.
        onTurnSeconds.accept(secondsLeft);  // show the fresh number at once
        turnClock = new javafx.animation.Timeline(new javafx.animation.KeyFrame(
                Duration.millis(CLOCK_TICK_MS), ev -> {
                    // Count wall time, at most one tick's worth per tick; the
                    // clock holds while input is locked, cards animate or
                    // Passage holds it.
                    long now = System.nanoTime();
                    // A tick counts at most CLOCK_TICK_MS of wall time. A 2-second stall between
                    // ticks therefore costs the player only 100 ms.
                    long dt = Math.min((now - lastTickNs) / 1_000_000, CLOCK_TICK_MS);
                    lastTickNs = now;
                    // lastTickNs is already moved on, so time spent holding is never counted
                    // later. At zero the clock no longer holds, so an expired turn still ends.
                    if (secondsLeft > 0 && (inputLocked
                            || animationManager.isAnimating()
                            || Passage.holding()))
                        return;
                    liveMs += dt;
                    // For example, liveMs = 12,345 gives 30 - 12 = 18 seconds left.
                    int left = TURN_SECONDS - (int) (liveMs / 1000);
                    if (left != secondsLeft) {
                        secondsLeft = left;
                        onTurnSeconds.accept(Math.max(secondsLeft, 0));
                    }
                    // handleEndTurn can return early (while animating or while a bot plays). The
                    // clock keeps running and retries on each following tick until the turn really
                    // ends.
                    if (secondsLeft <= 0) handleEndTurn();
                }));
        turnClock.setCycleCount(javafx.animation.Animation.INDEFINITE);
        turnClock.play();
        // Auto: a short beat first, then the bot plays this turn.
        if (autoMode) {
            javafx.animation.PauseTransition beat =
                    new javafx.animation.PauseTransition(Duration.millis(400));
            beat.setOnFinished(e -> runAuto());
            beat.play();
        }
    }

    /** Stop and forget the clock. */
    private void stopTurnClock() {
        if (turnClock != null) turnClock.stop();
        turnClock = null;
        // -1 = no clock running.
        onTurnSeconds.accept(-1);
    }

    private void wireHandlers() {
        handView.setOnCardClick(this::handleCardClick);
        // Hand cards are playable only on a local seat's own turn, with the viewer being that
        // seat, and only if the card fits somewhere.
        handView.setPlayable(c -> !isBotTurn() && viewer != null
                && viewer.getPlayerId() == gameState.getCurrentPlayerId()
                && gameState.canPlayAnywhere(c));
        handView.setOnEndTurn(this::handleEndTurn);
        handView.setOnShovel(this::toggleShovel);
        // Restore the armed shovel without announcing it.
        if (PREFS.getBoolean(PREF_SHOVEL, false)) setShovel(true);
        handView.setOnAuto(this::toggleAuto);
        // Dev health panel: each edit is logged and the board redrawn.
        handView.setOnDevHealth(() -> org.example.kardgame.dev.DevHealthDialog.show(
                boardView.getCanvas().getScene().getWindow(),
                gameState, line -> { log(line); boardView.render(); refreshHand(); }));
        handView.setOnToggleCamera(this::toggleCamera);
        handView.setCameraToggleState(boardView.isCinematicEnabled());
        handView.setOnToggleIdle(this::toggleIdleAnimation);
        handView.setOnSpeedChange(boardView::setAnimationSpeed);
        handView.setIdleToggleState(boardView.isIdleAnimationEnabled());

        handView.setOnFocusCard(card -> {
            boardView.setFocusedHandCard(card, card == null ? null
                    : handView.cardCenterInScene(card));
            boardView.render();
        });
        handView.setOnOpenGraveyard(() -> {
            if (animationManager.isAnimating()) return;   // no peeking mid-move
            onOpenGraveyard.run();
        });

        boardView.getCanvas().setOnMouseClicked(e -> {
            // Board clicks are dropped while input is locked; handleTileClick also drops them
            // mid-animation.
            if (inputLocked) return;
            int[] pos = boardView.tileFromMouse(e.getX(), e.getY());
            if (pos != null) handleTileClick(pos[0], pos[1]);
        });
    }

    /** Click a card in the hand to select / deselect it. */
    private void handleCardClick(Card card) {
        if (inputLocked || animationManager.isAnimating()) return;
        // Clicking the selected card again deselects it.
        if (selectedCard == card) { UiSfx.play("card_hover"); deselect(); return; }

        Player current = gameState.getCurrentPlayer();
        if (!card.isReady()) {
            refuse("Not ready — " + card.getCurrentCooldown() + " turn(s) remaining.");
            return;
        }
        // Selecting a card puts the shovel away, so a click on the board never means both.
        setShovel(false);
        UiSfx.play("card_select");
        selectedCard = card;
        handView.selectCard(card);
        boardView.setSelectedCard(card);
    }

    private void deselect() {
        selectedCard = null;
        handView.clearSelection();
        boardView.setSelectedCard(null);
    }

    // ============================================================
    // Shovel mode — discard one of your own creatures
    // ============================================================

    private void toggleShovel() {
        if (animationManager.isAnimating()) return;
        boolean on = !shovelMode;
        deselect();
        setShovel(on);
        if (on) showMessage("Shovel: click your creatures to discard them. Click Shovel again or Esc to put it away.");
    }

    /** Flip auto-battle; turning it on plays the current turn at once.
     *  Not available online. */
    private void toggleAuto() {
        if (online != null) { refuse("Auto is off in online battles."); return; }
        autoMode = !autoMode;
        handView.setAutoActive(autoMode);
        log("Auto " + (autoMode ? "ON" : "OFF"));
        if (autoMode) runAuto();
    }

    /** Most auto placement passes per turn before the turn is ended. */
    private static final int AUTO_MAX_PASSES = 4;

    /** Start auto play for the viewer's seat while a bot plays, else for the current seat. */
    private void runAuto() {
        // While a bot plays, the current seat is the bot's, so Auto targets the viewer's seat
        // instead.
        runAuto((((botPlaying && viewer != null) ? viewer.getPlayerId() : gameState.getCurrentPlayerId())), 0);
    }

    /** One auto pass for seat {@code me}: places what it can, repeats while
     *  cards remain placeable (up to AUTO_MAX_PASSES), then ends the turn. */
    private void runAuto(PlayerId me, int pass) {
        // Wait while a bot is playing.
        if (autoMode && !disposed && botPlaying) {
            javafx.animation.PauseTransition wait =
                    new javafx.animation.PauseTransition(Duration.millis(250));
            wait.setOnFinished(e -> runAuto(me, pass));
            wait.play();
            return;
        }
        // Stop when Auto was turned off, the match ended, or the turn moved on to another seat.
        if (!autoMode || disposed || isBotTurn() || gameState.isGameOver()
                || gameState.getCurrentPlayerId() != me) return;
        if (inputLocked || animationManager.isAnimating()) {
            // Poll until input is free again.
            javafx.animation.PauseTransition wait =
                    new javafx.animation.PauseTransition(Duration.millis(250));
            wait.setOnFinished(e -> runAuto(me, pass));
            wait.play();
            return;
        }
        autoPlace(() -> {
        if (!autoMode || disposed || gameState.isGameOver()
                || gameState.getCurrentPlayerId() != me) return;
        // At most AUTO_MAX_PASSES passes (0 through 3) run per turn; after that, or when nothing
        // more fits, the turn ends.
        if (!nothingLeftToPlace(me) && pass + 1 < AUTO_MAX_PASSES) {
            runAuto(me, pass + 1);
            return;
        }
        handleEndTurn();
        });
    }

    /** True when no ready creature in the hand fits any free tile it may be placed on. */
    private boolean nothingLeftToPlace(PlayerId me) {
        Board board = gameState.getBoard();
        for (Card c : gameState.getPlayer(me).getHand()) {
            // Only ready creatures count, so leftover spells never keep Auto looping.
            if (!(c instanceof CreatureCard) || !c.isReady()) continue;
            for (int r = 0; r < board.getRows(); r++)
                for (int col = 0; col < board.getCols(); col++)
                    if (board.canPlaceAt(r, col, c, me)
                            && !board.getTile(r, col).hasCard()
                            && board.canHold(r, c))
                        return false;   // this card would go somewhere
        }
        return true;
    }

    private void autoPlace(Runnable onDone) {
        if (inputLocked || animationManager.isAnimating() || gameState.isGameOver()) return;
        deselect();
        PlayerId me = gameState.getCurrentPlayerId();
        Player p = gameState.getPlayer(me);
        // Remember where each hand card sits, so played cards fly from there.
        Pane fx = ChatOverlay.designLayer();
        // Keyed by identity so two equal cards in the hand keep separate start points and ghosts.
        Map<Card, Point2D> from = new IdentityHashMap<>();
        Map<Card, Node> ghosts = new IdentityHashMap<>();
        if (fx != null) {
            for (Card c : p.getHand()) {
                Point2D at = handView.cardCenterInScene(c);
                if (at != null) {
                    from.put(c, at);
                    ghosts.put(c, handView.buildFlightCard(c));
                }
            }
        }
        List<Card> before = p.getHand();
        // A hard bot plays this seat's turn.
        try {
            // A fresh hard bot plays this seat on every auto pass.
            new SimpleBot(me, BotDifficulty.HARD)
                    .takeTurn(gameState);
        } catch (RuntimeException ex) {
            // A bot failure must not strand the turn; print it and go on.
            ex.printStackTrace();
        }
        // What the bot played is the hand before minus the hand after.
        List<Card> played = new ArrayList<>(before);
        played.removeAll(p.getHand());
        long units = played.stream().filter(c -> c instanceof CreatureCard).count();
        if (units > 0) log(p.getName() + " auto-places " + units
                + " unit" + (units == 1 ? "" : "s"));
        for (Card c : played) if (c instanceof SpellCard)
            log(p.getName() + " auto-casts " + c.getName());
        if (played.isEmpty()) log(p.getName() + " — Auto found nothing to play");
        for (Card c : played) cardPlayed(c, me);
        Runnable completeBeats = () -> playPlacementBeats(() -> {
            setInputEnabled(true);
            if (gameState.isGameOver()) showGameOver();
            else onDone.run();
        });

        setInputEnabled(false);
        flyPlayedCards(fx, played, from, ghosts::get, completeBeats);
    }

    /** Fly each played card from its start point: creatures to their tile
     *  (hidden until the card lands), skills to their target. {@code finish}
     *  runs once every flight has landed, or at once when nothing flies. */
    private void flyPlayedCards(Pane fx, List<Card> played, Map<Card, Point2D> from,
                                Function<Card, Node> ghostOf, Runnable finish) {
        List<Runnable> flights = new ArrayList<>();
        // A one-element array so the lambdas can count down the flights still in the air; finish
        // runs when the last one lands.
        int[] left = {0};
        for (Card c : played) {
            // Cards with no start point do not fly. When there is no overlay layer, the map is
            // empty and finish runs at once.
            if (!from.containsKey(c)) continue;
            if (c instanceof MythosSpellCard skill) {
                Point2D aim = skillAim(skill);
                if (aim == null) continue;
                left[0]++;
                flights.add(() -> flyCard(fx, ghostOf.apply(c), from.get(c), aim, () -> {
                    if (--left[0] == 0) finish.run();
                }));
                continue;
            }
            Tile tile = c instanceof CreatureCard cc ? gameState.getBoard().getCreatureTile(cc) : null;
            if (tile == null) continue;
            // The creature stays hidden until its card lands on the tile.
            boardView.hideTile(tile);
            left[0]++;
            flights.add(() -> flyCard(fx, ghostOf.apply(c), from.get(c),
                    boardView.tileCenterInScene(tile.getRow(), tile.getCol()), () -> {
                        boardView.revealTile(tile);
                        if (c instanceof CreatureCard summoner
                                && summoner.hasAbilityFor(AbilityTrigger.ON_PLACEMENT))
                            boardView.setCreatureSpriteState(summoner, SpriteState.CAST);
                        boardView.render();
                        if (--left[0] == 0) finish.run();
                    }));
        }
        boardView.render();
        refreshHand();
        if (flights.isEmpty()) { finish.run(); return; }
        // Stagger the flights.
        for (int i = 0; i < flights.size(); i++) {
            // Flights start 140 ms apart: 0, 140, 280 ms and so on.
            PauseTransition beat = new PauseTransition(Duration.millis(140 * i));
            Runnable flight = flights.get(i);
            beat.setOnFinished(e -> flight.run());
            beat.play();
        }
    }

    private void setShovel(boolean on) {
        shovelMode = on;
        // Saved every time, so the next match restores this state.
        PREFS.putBoolean(PREF_SHOVEL, on);
        handView.setShovelActive(on);
        // Tooltips cannot be pinned while the shovel is armed.
        boardView.setTooltipPinnable(!on);
        boardView.getCanvas().setCursor(on ? Cursor.CROSSHAIR : Cursor.DEFAULT);
    }

    private void shovel(int row, int col) {
        Tile tile = gameState.getBoard().getTile(row, col);
        // Only a creature owned by the current seat may be discarded.
        if (tile != null && tile.getCard() instanceof CreatureCard cc
                && cc.getOwnerId() == gameState.getCurrentPlayerId()) {
            if (online != null) {
                // Online: send the discard and wait for its echo.
                awaitingEcho = true;
                setInputEnabled(false);
                online.sendDiscard(row, col);
                return;
            }
            List<CombatEvent> events = gameState.discardCreature(cc);
            // Nothing to animate; input was never locked, so there is nothing to undo.
            if (events.isEmpty()) return;
            log(gameState.getCurrentPlayer().getName() + " discards " + cc.getName());
            setInputEnabled(false);
            // The continuation runs on a later FX pulse, after the animation callback returns.
            animationManager.playCombatEvents(events, () -> Platform.runLater(() -> {
                boardView.render();
                refreshHand();
                setInputEnabled(true);
            }));
            return;
        }
        refuse("Shovel: pick one of your own creatures.");
    }

    public void setTrainingSpawner(TrainingSpawner s) {
        trainingSpawner = s;
    }

    /** Redraw and play any pending placement events. */
    public void playPendingBeats() {
        if (disposed) return;
        boardView.render();
        setInputEnabled(false);
        playPlacementBeats(() -> setInputEnabled(true));
    }

    private void handleTileClick(int row, int col) {
        if (animationManager.isAnimating()) return;
        // Training: an armed spawner places a creature on the clicked tile.
        if (trainingSpawner != null && selectedCard == null && !shovelMode && trainingSpawner.armed()) {
            CreatureCard spawned = trainingSpawner.spawnAt(row, col);
            if (spawned == null) return;
            log("Training: " + spawned.getName() + " spawned for "
                    + gameState.getPlayer(spawned.getOwnerId()).getName());
            if (spawned.hasAbilityFor(AbilityTrigger.ON_PLACEMENT))
                boardView.setCreatureSpriteState(spawned, SpriteState.CAST);
            // Spawned creatures can trigger placement events; play them now.
            playPendingBeats();
            return;
        }
        if (shovelMode) { shovel(row, col); return; }
        if (selectedCard == null) return;
        // A locked-out seat can still use the shovel and end its turn, but cannot play cards.
        if (gameState.isLockedOut(gameState.getCurrentPlayerId())) {
            refuse("You have fallen and can't play cards.");
            return;
        }
        PlayerId pid = gameState.getCurrentPlayerId();
        boolean isSpell = selectedCard instanceof SpellCard;
        // Creature checks run in this order, and the first failing one gives the message.
        if (!isSpell) {
            if (!boardView.getBoard().canPlaceAt(row, col, selectedCard, pid)) {
                refuse("Cannot place there — not your zone.");
                return;
            }
            if (gameState.getBoard().getTile(row, col).hasCard()) {
                refuse("Tile already occupied.");
                return;
            }
            if (!gameState.getBoard().canHold(row, selectedCard)) {
                refuse("Only flying creatures can be placed in the sky rows.");
                return;
            }
            if (gameState.eliteBlocked(selectedCard)) {
                refuse("Elite creatures are unique: that one is already on your board.");
                return;
            }
        } else if (gameState.getBoard().getTile(row, col) == null) {
            refuse("Cannot target that tile.");
            return;
        }
        if (online != null) {
            // Online: send the card's hand index and wait for the echo.
            List<Card> hand = gameState.getPlayer(pid).getHand();
            // The card is found by identity; if it has left the hand, nothing is sent and input
            // stays as it was.
            int index = -1;
            for (int i = 0; i < hand.size(); i++) {
                if (hand.get(i) == selectedCard) { index = i; break; }
            }
            if (index < 0) return;
            // Input stays locked until applyMove sees this seat's echo.
            awaitingEcho = true;
            setInputEnabled(false);
            online.sendPlay(index, row, col);
            return;
        }
        performPlay(selectedCard, row, col, () -> {
            setInputEnabled(true);
            if (gameState.isGameOver()) showGameOver();
        });
    }

    /** Play a card of the current seat on a tile, fly it from the hand when
     *  possible, then play the placement events; {@code finish} runs at the end. */
    private void performPlay(Card card, int row, int col, Runnable finish) {
        boolean isSpell = card instanceof SpellCard;
        Card justPlayed = card;
        Pane fx = ChatOverlay.designLayer();
        // No overlay, or no on-screen hand card, means no flight; the card then takes the plain
        // path below.
        Point2D from = fx == null ? null : handView.cardCenterInScene(justPlayed);
        Node ghost = from == null ? null : handView.buildFlightCard(justPlayed);
        // On refusal, the message depends on the card kind, and finish still runs so the caller
        // unlocks input.
        boolean placed = gameState.playCard(card, row, col);
        if (!placed) {
            // A skill explains its refusal only when it is ready and gives a reason.
            if (justPlayed instanceof MythosSpellCard skill && justPlayed.isReady()) {
                String why = skill.refusal(gameState.getBoard().getTile(row, col), gameState);
                if (why != null) refuse(why);
            } else if (justPlayed instanceof CreatureCard big && big.isLarge()) {
                refuse("Apep needs a free 3×3 space on your half of the board.");
            }
            finish.run();
            return;
        }
        log(gameState.getCurrentPlayer().getName() + (isSpell ? " casts " : " plays ") + justPlayed.getName());
        cardPlayed(justPlayed, gameState.getCurrentPlayerId());
        // Creatures with a placement ability show their cast pose when they land.
        Runnable cast = () -> {
            if (justPlayed instanceof CreatureCard summoner
                    && summoner.hasAbilityFor(AbilityTrigger.ON_PLACEMENT))
                boardView.setCreatureSpriteState(summoner, SpriteState.CAST);
        };
        if (ghost != null) {
            Tile tile = gameState.getBoard().getTile(row, col);
            if (!isSpell) boardView.hideTile(tile);
            deselect();
            boardView.render();
            refreshHand();
            setInputEnabled(false);
            flyCard(fx, ghost, from, boardView.tileCenterInScene(row, col), () -> {
                if (!isSpell) {
                    boardView.revealTile(tile);
                } else if (justPlayed instanceof SpellCard spellCard
                        && !(justPlayed instanceof MythosSpellCard)) {
                    boardView.showSpellCast(tile, spellCard.getSpellType());
                }
                cast.run();
                boardView.render();
                playPlacementBeats(finish);
            });
            return;
        }
        // No-flight path: the sound plays here, since no flyCard plays it.
        UiSfx.play("card_place");
        cast.run();
        if (justPlayed instanceof SpellCard spell && !(justPlayed instanceof MythosSpellCard))
            boardView.showSpellCast(gameState.getBoard().getTile(row, col), spell.getSpellType());
        deselect();
        boardView.render();
        refreshHand();
        setInputEnabled(false);
        playPlacementBeats(finish);
    }

    /** Log and animate the pending placement events, then run {@code then}. */
    private void playPlacementBeats(Runnable then) {
        List<CombatEvent> beats = gameState.takePlacementEvents();
        // With no events, then runs at once, on the same call stack.
        if (beats.isEmpty()) { then.run(); return; }
        logCombatEvents(beats);
        // After dispose, the continuation stops here and then never runs.
        animationManager.playCombatEvents(beats, () -> Platform.runLater(() -> {
            if (disposed) return;
            boardView.render();
            refreshHand();
            then.run();
        }));
    }

    private void handleEndTurn() {
        // Online, Enter, the button and the clock during an open side only end the local planning;
        // combat waits for the side end from the wire.
        if (online != null && sideOpen) { localEnd(); return; }
        // Ignored while cards animate or a bot plays; the turn clock retries on its next tick.
        if (disposed || animationManager.isAnimating() || botPlaying) return;
        stopTurnClock();
        deselect();
        if (!pendingPlanners.isEmpty()) { nextHumanPlanner(); return; }
        if (!botsToPlay.isEmpty()) {
            // Humans are done; the remaining bots play, the last one ends the turn.
            humansDone = true;
            setInputEnabled(false);
            int turn = sideTurn;
            // A copy, because tryBotPlay removes seats from botsToPlay while this loop runs.
            for (PlayerId seat : new ArrayList<>(botsToPlay)) tryBotPlay(seat, turn, 0);
            return;
        }
        runCombat();
    }

    private void runCombat() {
        setInputEnabled(false);
        // Health shown on the board is held during the combat animation and released once it ends.
        boardView.holdHealth();
        boardView.setBattlePhase(true);
        gameState.endTurn();
        // The checksum is taken right after endTurn resolves combat, before any animation, so
        // every process reports the same state.
        if (online != null) online.sideTurnDone(sideTurn, gameState.checksum());
        logCombatEvents(gameState.getLastCombatEvents());
        animationManager.playCombatEvents(gameState.getLastCombatEvents(), () -> Platform.runLater(() -> {
            boardView.setBattlePhase(false);
            boardView.releaseHealth();
            if (gameState.isGameOver()) {
                showGameOver();
            } else {
                boardView.render();
                refreshHand();
                logTurnBanner();
                openSideTurn();
            }
        }));
    }

    // ============================================================
    // Online — moves of every seat are applied from the inbox
    // ============================================================

    private void openOnlineSide(List<PlayerId> seats) {
        // With no human acting this side, no end arrives from the wire; the local bots play it out
        // and the last one ends the turn.
        boolean humans = seats.stream().anyMatch(online::isHuman);
        if (!humans) {
            // No humans act this side: the bots play it out.
            sideOpen = false;
            deselect();
            setInputEnabled(false);
            stopTurnClock();
            runBots(seats.stream().filter(bots::containsKey).toList(), 0);
            return;
        }
        sideOpen = true;
        localEnded = false;
        // Seats that do not act here just wait; their input stays locked.
        localActing = seats.contains(online.local());
        if (localActing) {
            gameState.setPlanningSeat(online.local());
            refreshHand();
            setInputEnabled(true);
            beginTurnUi();
        } else {
            deselect();
            setInputEnabled(false);
            stopTurnClock();
            refreshHand();
            showMessage("Waiting for " + gameState.getTurnHolderName());
        }
        // Apply moves that arrived before this side opened.
        drain();
    }

    /** The local human ends their planning for this online side. */
    private void localEnd() {
        // Only once per side, and not while a move of ours is being sent, applied or animated.
        if (!localActing || localEnded) return;
        if (applying || awaitingEcho || animationManager.isAnimating()) return;
        localEnded = true;
        stopTurnClock();
        deselect();
        setInputEnabled(false);
        // Counts the other human seats acting this side, which decides the waiting message.
        long mates = gameState.getActingSeats().stream()
                .filter(s -> s != online.local() && online.isHuman(s)).count();
        showMessage(mates > 0 ? "Waiting for your team" : "Waiting for the other side");
        online.sendEnd();
    }

    /** Apply queued moves in order, while nothing else is in progress. */
    private void drain() {
        // Moves are applied strictly in arrival order, one at a time. applyMove's completion calls
        // drain again, which picks up the next entry.
        while (!disposed && !applying && !inbox.isEmpty()
                && !animationManager.isAnimating() && !gameState.isGameOver()) {
            Object[] next = inbox.peek();
            if (next[0] == null) {
                // Side end: close the side, let ally bots play, then fight.
                if (!sideOpen) return;
                inbox.poll();
                sideOpen = false;
                localActing = false;
                // A side end settles any echo still awaited.
                awaitingEcho = false;
                stopTurnClock();
                deselect();
                // Bot seats that act this side play after the humans, then combat runs.
                List<PlayerId> allyBots = gameState.getActingSeats().stream()
                        .filter(s -> bots.containsKey(s) && !gameState.isEmptySeat(s)).toList();
                if (allyBots.isEmpty()) {
                    runCombat();
                } else {
                    setInputEnabled(false);
                    runBots(allyBots, 0);
                }
                return;
            }
            PlayerId seat = (PlayerId) next[0];
            // A move for a seat that is not acting this side also stays queued at the head,
            // waiting for a side in which that seat acts.
            if (!sideOpen || !gameState.getActingSeats().contains(seat)) return;
            inbox.poll();
            applyMove(seat, (int[]) next[1]);
        }
    }

    private void applyMove(PlayerId seat, int[] m) {
        // Stays true until done runs, which blocks drain from starting another move mid-animation.
        applying = true;
        boolean mine = seat == online.local();
        // The echo of our own move has arrived, so local input may unlock again once it is
        // applied.
        if (mine) awaitingEcho = false;
        gameState.setPlanningSeat(seat);
        Runnable done = () -> {
            applying = false;
            if (disposed) return;
            if (gameState.isGameOver()) { showGameOver(); return; }
            if (localActing && !localEnded) {
                gameState.setPlanningSeat(online.local());
                setInputEnabled(true);
            }
            boardView.render();
            refreshHand();
            drain();
        };
        Player who = gameState.getPlayer(seat);
        // Play moves are {MOVE_PLAY, handIndex, row, col}. Shorter arrays and unknown kinds fall
        // through to the last branch and are skipped.
        if (m[0] == MOVE_PLAY && m.length >= 4) {
            List<Card> hand = who.getHand();
            // An index outside this seat's hand means the boards disagree; the move is logged and
            // skipped, and draining continues.
            if (m[1] < 0 || m[1] >= hand.size()) {
                log("Online: a move did not match this board");
                done.run();
                return;
            }
            Card card = hand.get(m[1]);
            // Your own echoed move flies from your hand; other seats' cards fly from their hero.
            if (mine) performPlay(card, m[2], m[3], done);
            else performRemotePlay(seat, card, m[2], m[3], done);
        } else if (m[0] == MOVE_DISCARD && m.length >= 3) {
            Tile tile = gameState.getBoard().getTile(m[1], m[2]);
            if (tile == null || !(tile.getCard() instanceof CreatureCard cc)
                    || cc.getOwnerId() != seat) {
                done.run();
                return;
            }
            List<CombatEvent> events = gameState.discardCreature(cc);
            log(who.getName() + " discards " + cc.getName());
            setInputEnabled(false);
            if (events.isEmpty()) { done.run(); return; }
            animationManager.playCombatEvents(events, () -> Platform.runLater(done));
        } else {
            done.run();
        }
    }

    /** Play another seat's card; it flies from that seat's hero. */
    private void performRemotePlay(PlayerId seat, Card card, int row, int col, Runnable done) {
        Player who = gameState.getPlayer(seat);
        // A remote card that this board refuses is logged and skipped.
        if (!gameState.playCard(card, row, col)) {
            log("Online: " + card.getName() + " could not be played here");
            done.run();
            return;
        }
        log(who.getName() + (card instanceof SpellCard ? " casts " : " plays ") + card.getName());
        cardPlayed(card, seat);
        Pane fx = ChatOverlay.designLayer();
        // Remote cards fly from that seat's hero chest.
        Point2D hero = fx == null ? null : boardView.heroChestInScene(seat);
        Map<Card, Point2D> from = new IdentityHashMap<>();
        if (hero != null) from.put(card, hero);
        setInputEnabled(false);
        flyPlayedCards(fx, List.of(card), from, handView::buildFlightCard, () -> playPlacementBeats(done));
    }

    /** The opponent left: stop the match and show the result. */
    public void opponentLeft(Runnable showResult) {
        if (disposed) return;
        sideOpen = false;
        // Moves still queued are dropped.
        inbox.clear();
        stopTurnClock();
        setInputEnabled(false);
        showResult.run();
    }

    // ============================================================
    // Bots
    // ============================================================

    private void runBot(SimpleBot active, Runnable then) {
        if (disposed || gameState.isGameOver()) return;
        setInputEnabled(false);
        // A 500 ms think before each bot plays in sequence.
        PauseTransition think = new PauseTransition(Duration.millis(500));
        think.setOnFinished(e -> playBot(active, then));
        think.play();
    }

    /** The bot plays its turn; its cards fly from its hero, then {@code then} runs after a short pause. */
    private void playBot(SimpleBot active, Runnable then) {
        if (disposed) return;
        Player botPlayer = gameState.getPlayer(active.getBotId());
        List<Card> before = botPlayer.getHand();
        boolean deployed = active.takeTurn(gameState);
        if (deployed) {
            List<Card> logged = new ArrayList<>(before);
            logged.removeAll(botPlayer.getHand());
            for (Card c : logged) {
                log(botPlayer.getName() + (c instanceof SpellCard ? " casts " : " deploys ") + c.getName());
                cardPlayed(c, active.getBotId());
            }
        }
        // Recomputed even when nothing was deployed; an empty list means no flights.
        List<Card> played = new ArrayList<>(before);
        played.removeAll(botPlayer.getHand());
        Pane fx = ChatOverlay.designLayer();
        Point2D hero = fx == null ? null : boardView.heroChestInScene(active.getBotId());
        Map<Card, Point2D> from = new IdentityHashMap<>();
        if (hero != null) {
            for (Card c : played) from.put(c, hero);
        }
        flyPlayedCards(fx, played, from, handView::buildFlightCard, () -> playPlacementBeats(() -> {
            if (gameState.isGameOver()) { showGameOver(); return; }
            // A 350 ms pause after the bot's cards settle, before the next step.
            PauseTransition beforeEnd = new PauseTransition(Duration.millis(350));
            beforeEnd.setOnFinished(e -> then.run());
            beforeEnd.play();
        }));
    }

    /** Writes one line per combat event to the match log. */
    private void logCombatEvents(List<CombatEvent> events) {
        if (gameLog == null || events == null) return;
        for (CombatEvent e : events) {
            String who = e.getCreature() != null ? e.getCreature().getName() : "Unit";
            switch (e.getType()) {
                case MOVE -> log("  " + who + " advances");
                case ATTACK_CREATURE -> log("  " + who + " hits "
                        + (e.getTargetCard() != null ? e.getTargetCard().getName() : "a creature")
                        + " for " + e.getDamage());
                case ATTACK_PLAYER -> {
                    Player v = e.getTargetPlayer() != null ? gameState.getPlayer(e.getTargetPlayer()) : null;
                    log("  " + who + " strikes " + (v != null ? v.getName() : "the enemy")
                            + " for " + e.getDamage());
                }
                case DEATH -> log("  " + who + " is destroyed");
                case HEAL -> {
                    Player r = e.getTargetPlayer() != null ? gameState.getPlayer(e.getTargetPlayer()) : null;
                    log("  " + (r != null ? r.getName() : who) + " heals " + e.getDamage() + " HP");
                }
                default -> {}
            }
        }
    }

    /** Battle ended. Idempotent. */
    private void showGameOver() {
        // Several completion paths can reach game over; only the first one shows it.
        if (gameOverShown) return;
        gameOverShown = true;
        String winner = gameState.getWinnerId() != null
                ? gameState.getPlayer(gameState.getWinnerId()).getName()
                : gameState.getWinnerTeam() != null ? gameState.getWinnerTeam().getName() : "Nobody";
        System.out.println("=== GAME OVER === " + winner + " wins!");
        if (viewer != null) {
            // The winning team number, or 0 when there is neither a winner nor a winning team with
            // members.
            int won = gameState.getWinnerId() != null ? gameState.getWinnerId().teamNumber()
                    : gameState.getWinnerTeam() != null && !gameState.getWinnerTeam().getMembers().isEmpty()
                            ? gameState.getWinnerTeam().getMembers().get(0).getPlayerId().teamNumber() : 0;
            org.example.kardgame.gameplay.view.BattleSfx.shared(
                    won == viewer.getPlayerId().teamNumber() ? "victory" : "defeat");
        }
        log("");
        log("== Game over — " + winner + " wins! ==");
        stopTurnClock();
        setInputEnabled(false);
        boardView.render();
        refreshHand();
        if (online != null) online.finished(
                gameState.getWinnerId() != null ? gameState.getWinnerId().teamNumber()
                : gameState.getWinnerTeam() != null && !gameState.getWinnerTeam().getMembers().isEmpty()
                    ? gameState.getWinnerTeam().getMembers().get(0).getPlayerId().teamNumber() : 0);
        // The viewer's seat when one was set, else the current seat.
        onGameOver.accept(viewer != null ? viewer.getPlayerId() : gameState.getCurrentPlayerId());
    }

    private boolean gameOverShown;

    /** Enter ends the turn, Esc deselects and puts the shovel away, M toggles
     *  reduced motion, G opens the graveyard, F11 toggles full-screen. */
    public void handleKeyPress(javafx.scene.input.KeyEvent e) {
        switch (e.getCode()) {
            // Enter and Esc do nothing while input is locked.
            case ENTER: if (!inputLocked) handleEndTurn(); break;
            case ESCAPE:
                if (inputLocked) break;
                deselect();
                setShovel(false);
                break;
            case M: toggleReducedMotion(); break;
            case G: if (!inputLocked && !animationManager.isAnimating()) onOpenGraveyard.run(); break;
            case F11: onToggleFullScreen.run(); break;
            default: break;
        }
    }
    public void setOnOpenGraveyard(Runnable action) { this.onOpenGraveyard = action != null ? action : () -> {}; }
    public void setOnToggleFullScreen(Runnable action) { this.onToggleFullScreen = action != null ? action : () -> {}; }

    /** Where a cast skill lands, read from its pending placement event: the
     *  targeted hero, else the event's tile; null when there is none. */
    private Point2D skillAim(MythosSpellCard skill) {
        String id = skill.getDef().id();
        for (CombatEvent e : gameState.peekPlacementEvents()) {
            if (!id.equals(e.getSpell())) continue;
            if (e.getTargetPlayer() != null) return boardView.heroChestInScene(e.getTargetPlayer());
            Tile t = e.getFromTile();
            if (t != null) return boardView.tileCenterInScene(t.getRow(), t.getCol());
        }
        return null;
    }

    private static final double CARD_FLIGHT_MS = 500;
    private static final double CARD_HOLD_MS = 450;   // pause at the target before the fade
    private static final double CARD_FADE_MS = 300;
    /** Time one frame may spend draining the log queue. */
    private static final long LOG_BUDGET_NS = 2_000_000;
    private BiConsumer<Card, PlayerId> onCardPlayed;

    /** Fly a ghost card from one scene point to another, shrinking on the
     *  way; after the hold it plays the place sound, runs {@code done}, then
     *  fades out and is removed. */
    private void flyCard(javafx.scene.layout.Pane fx, javafx.scene.Node ghost,
                         javafx.geometry.Point2D from, javafx.geometry.Point2D to,
                         Runnable done) {
        // Scene points are turned into the overlay's own coordinates before positioning.
        javafx.geometry.Point2D a = fx.sceneToLocal(from);
        javafx.geometry.Point2D b = fx.sceneToLocal(to);
        double w = ghost.getBoundsInLocal().getWidth();
        double h = ghost.getBoundsInLocal().getHeight();
        // Unmanaged, so the overlay's layout does not move the ghost during its flight.
        ghost.setManaged(false);
        ghost.setMouseTransparent(true);
        ghost.setLayoutX(a.getX() - w / 2);   // center on the start
        ghost.setLayoutY(a.getY() - h / 2);
        fx.getChildren().add(ghost);
        ghost.toFront();
        javafx.animation.Interpolator e = javafx.animation.Interpolator.EASE_BOTH;
        // The ghost flies for 500 ms, holds until 950 ms (when done runs), and is fully faded at
        // 1,250 ms.
        final double fadeAt = CARD_FLIGHT_MS + CARD_HOLD_MS;
        javafx.animation.Timeline t = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(Duration.millis(CARD_FLIGHT_MS),
                        new javafx.animation.KeyValue(ghost.translateXProperty(),
                                b.getX() - a.getX(), e),
                        new javafx.animation.KeyValue(ghost.translateYProperty(),
                                b.getY() - a.getY(), e),
                        new javafx.animation.KeyValue(ghost.scaleXProperty(), 0.55, e),
                        new javafx.animation.KeyValue(ghost.scaleYProperty(), 0.55, e)),
                new javafx.animation.KeyFrame(Duration.millis(fadeAt),
                        ev -> { UiSfx.play("card_place"); done.run(); },
                        new javafx.animation.KeyValue(ghost.opacityProperty(), 1.0)),
                    new javafx.animation.KeyFrame(Duration.millis(fadeAt + CARD_FADE_MS),
                        new javafx.animation.KeyValue(ghost.opacityProperty(), 0.0,
                                javafx.animation.Interpolator.EASE_IN)));
        // The ghost leaves the overlay only after it has faded out.
        t.setOnFinished(e2 -> fx.getChildren().remove(ghost));
        t.play();
    }
    private void setInputEnabled(boolean enabled) {
        // Input counts as locked whenever the hand's actions are disabled, and the other way
        // round.
        inputLocked = !enabled;
        handView.setActionsEnabled(enabled);
    }

    private void toggleCamera() {
        boolean on = !boardView.isCinematicEnabled();
        boardView.setCinematicEnabled(on);
        handView.setCameraToggleState(on);
        log("Cinematic camera " + (on ? "ON" : "OFF"));
        boardView.render();
    }

    private void toggleReducedMotion() {
        boolean on = !boardView.isReducedMotion();
        boardView.setReducedMotion(on);
        log("Reduced motion " + (on ? "ON" : "OFF"));
    }

    private void toggleIdleAnimation() {
        boolean on = !boardView.isIdleAnimationEnabled();
        boardView.setIdleAnimationEnabled(on);
        handView.setIdleToggleState(on);
        log("Idle animation " + (on ? "ON" : "OFF"));
        boardView.render();
    }

    // ============================================================
    // Messages
    // ============================================================

    private void refuse(String msg) {
        UiSfx.play("ui_denied");
        showMessage(msg);
    }

    private void showMessage(String msg) {
        System.out.println("[Game] " + msg);
    }

    // ============================================================
    // Battle event log
    // ============================================================

    public void setGameLog(BattleLogSink log) {
        this.gameLog = log;
        // The current turn is stamped as soon as a log is attached.
        logTurnBanner();   // stamp the current turn
    }

    private void log(String line) {
        if (gameLog != null) emit(line);
    }

    /* On the FX thread, log lines are queued and written to the sink from
       the next pulse on, within a time budget per frame. */
    private final java.util.ArrayDeque<String> logQueue = new java.util.ArrayDeque<>();
    private boolean logDraining;

    private void emit(String line) {
        // Off the FX thread, lines bypass the queue, so they can arrive before lines still queued.
        if (!javafx.application.Platform.isFxApplicationThread()) {
            // Off the FX thread, write straight to the sink.
            BattleLogSink sink = gameLog;
            if (sink != null) sink.log(line);
            return;
        }
        logQueue.add(line);
        // Only one drain chain runs at a time; later lines join the queue it is already draining.
        if (!logDraining) { logDraining = true; logNextFrame(); }
    }

    private void logNextFrame() {
        // A 1 ms pause fires on a later pulse, so queued lines reach the sink after the current
        // frame.
        javafx.animation.PauseTransition t = new javafx.animation.PauseTransition(Duration.millis(1));
        t.setOnFinished(e -> logDrain());
        t.play();
    }

    private void logDrain() {
        long t0 = System.nanoTime();
        while (!logQueue.isEmpty()) {
            String line = logQueue.poll();
            BattleLogSink sink = gameLog;
            if (sink != null) sink.log(line);
            // Yield to the next frame once the budget is spent and at most 12 lines remain.
            if (logQueue.size() <= 12 && System.nanoTime() - t0 >= LOG_BUDGET_NS) break;
        }
        if (logQueue.isEmpty()) logDraining = false;
        else logNextFrame();
    }

    /** Called with each card that enters play and the seat that played it. */
    public void setOnCardPlayed(java.util.function.BiConsumer<Card, PlayerId> listener) {
        this.onCardPlayed = listener;
    }

    private void cardPlayed(Card card, PlayerId seat) {
        if (onCardPlayed != null && card != null) onCardPlayed.accept(card, seat);
    }

    /** Logs a "— Turn N — holder —" banner, once per turn and team. */
    private void logTurnBanner() {
        if (gameLog == null) return;
        // The key combines turn and team: turn 7 with team 2 gives 72. A repeat of the same key
        // logs no banner.
        int id = gameState.getTurnNumber() * 10 + gameState.getCurrentPlayerId().teamNumber();
        if (id == lastLoggedTurnId) return;
        lastLoggedTurnId = id;
        // emit directly, since gameLog was already checked above.
        emit("");
        emit("— Turn " + gameState.getTurnNumber() + " — " + gameState.getTurnHolderName() + " —");
    }

    /** Training hook: while armed, spawns a creature on the clicked tile. */
    public interface TrainingSpawner {
        /** The spawned creature, or null when nothing was spawned. */
        CreatureCard spawnAt(int row, int col);

        boolean armed();
    }
}
