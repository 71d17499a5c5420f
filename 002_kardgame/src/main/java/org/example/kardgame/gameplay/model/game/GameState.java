package org.example.kardgame.gameplay.model.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.CombatEventType;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.combat.Dodge;
import org.example.kardgame.gameplay.model.combat.HealReporter;
import org.example.kardgame.gameplay.model.combat.StatChanges;
import org.example.kardgame.gameplay.model.combat.VoiceCues;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.GamePhase;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.player.Team;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * Holds the live state of an ongoing match.
 * <p>
 * <b>1v1</b> — {@link #getWinnerId()} returns the victor.<br>
 * <b>Team mode</b> — {@link #getWinnerTeam()} returns the victorious {@link Team}.<br>
 * Both are {@code null} while the game is still in progress.
 *
 * <h3>Turn / phase model</h3>
 * <ol>
 *   <li><b>Planning</b> ({@link GamePhase#PLANNING}) — the side whose turn it
 *       is can play and discard cards.</li>
 *   <li><b>Execution</b> ({@link GamePhase#EXECUTION}) — called by
 *       {@link #endTurn()}:
 *       <ol>
 *         <li>Turn-start / turn-end / {@code PASSIVE} creature abilities</li>
 *         <li>Damage over time is applied; modifiers tick</li>
 *         <li>{@link CombatEngine#executeCombatPhase(org.example.kardgame.gameplay.model.game.GameState)}
 *             resolves combat</li>
 *         <li>Deaths resolve</li>
 *         <li>Win check ({@link #checkGameOver()})</li>
 *         <li>Turn passes; next side draws; cooldowns tick</li>
 *       </ol>
 *   </li>
 *   <li>Back to <b>Planning</b> ({@link GamePhase#PLANNING}) for the next turn.</li>
 * </ol>
 */
public class GameState {

    private final Board board;
    private final Map<PlayerId, Player> players = new LinkedHashMap<>();
    private final CombatEngine combatEngine = new CombatEngine();

    private final GameMode gameMode;
    private PlayerId currentPlayerId;
    private int turnNumber = 1;

    /** Epoch millis the match was created. */
    private final long startedAtMillis = System.currentTimeMillis();

    private GamePhase phase = GamePhase.PLANNING;

    /** Last round's resolved events — used for UI animations. */
    private List<CombatEvent> lastCombatEvents = new ArrayList<>();

    /** Persistent queue for events recorded while no chain is active; it is
     *  flushed into the next turn's result. */
    private final List<CombatEvent> pendingAbilityCasts = new ArrayList<>();

    /** Creatures that landed this turn, placed or summoned. Their
     *  start-of-turn trigger is skipped on the turn they arrive. */
    private final Set<CreatureCard> arrivedThisTurn =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Placement-time events (summon + on-summon/on-place casts) queued for the
     *  next move's result. */
    private List<CombatEvent> placementEvents = new ArrayList<>();

    /** Read-only view of the queued placement events. */
    public List<CombatEvent> peekPlacementEvents() {
        return java.util.Collections.unmodifiableList(placementEvents);
    }

    /** Drain the queued placement events — the beats are returned, the queue resets. */
    public List<CombatEvent> takePlacementEvents() {
        // The list is swapped out rather than cleared, so the caller keeps the drained beats while
        // new placements go to a fresh list.
        List<CombatEvent> beats = placementEvents;
        placementEvents = new ArrayList<>();
        return beats;
    }

    private boolean gameOver = false;

    /** Null in team mode. */
    private PlayerId winnerId;
    /** Null in 1v1 mode. */
    private Team winnerTeam;
    /** The two sides in seat order. Null in 1v1 mode. */
    private Team team1, team2;
    /** Null in a real match; set for a one-shot training encounter. */
    private TrainingRules training;

    /** Receives heal, damage and tick reports made while no chain is active.
     *  Defaults to a no-op. */
    private HealReporter healReporter = HealReporter.NOOP;

    public GameState(GameMode gameMode) {
        this.gameMode = gameMode;
        this.board = new Board(gameMode);
        // Start battle-stat tracking for this match.
        BattleStats.begin();
        // Board and rule hooks are attached before any player exists. Stat changes and voice cues
        // are routed into the current chain.
        Dodge.attach(board);
        org.example.kardgame.gameplay.model.spell.mythos.SkillRules.attach(this);
        StatChanges.listen(this::recordStatChange);
        VoiceCues.listen(this::recordVoiceCue);
        initializePlayers();
    
        // Player 1 always takes the first turn.
        this.currentPlayerId = PlayerId.PLAYER_1;
    }

    // ── Setup ───────────────────────────────────────────────────────────────

    /** Class kits for team mode, assigned in seat order. */
    private static final org.example.kardgame.gameplay.model.enums.PlayerClass[] SEAT_CLASSES = {
            org.example.kardgame.gameplay.model.enums.PlayerClass.WARRIOR,
            org.example.kardgame.gameplay.model.enums.PlayerClass.MAGE,
            org.example.kardgame.gameplay.model.enums.PlayerClass.PRIEST,
            org.example.kardgame.gameplay.model.enums.PlayerClass.ROGUE };

    private void initializePlayers() {
        if (gameMode == GameMode.ONE_VS_ONE) {
            players.put(PlayerId.PLAYER_1, new Player("Yahweh", PlayerId.PLAYER_1,
                    org.example.kardgame.gameplay.model.enums.PlayerClass.WARRIOR));
            players.put(PlayerId.PLAYER_2, new Player("Sun-God Ra", PlayerId.PLAYER_2,
                    org.example.kardgame.gameplay.model.enums.PlayerClass.MAGE));
            return;
        }

        team1 = new Team("Team 1");
        team2 = new Team("Team 2");

        // Every slot present in the mode gets a player.
        for (PlayerId id : gameMode.slots()) {
            // Seat 0 is named "Player 1". Classes repeat every four seats, so seat 5 gets MAGE.
            Player p = new Player("Player " + (id.seat() + 1), id,
                    SEAT_CLASSES[id.seat() % SEAT_CLASSES.length]);
            players.put(id, p);
            (id.teamNumber() == 1 ? team1 : team2).addPlayer(p);
        }
    }

    // ── Actions ────────────────────────────────────────────────────────────

    /** Toast the client shows when an Elite duplicate can't be played. */
    public static final String ONE_ELITE_MESSAGE =
            "Elite creatures are unique: that one is already on your board.";

    /**
     * Is this card an Elite being played while one of the same name is already
     * on the current player's board? Only active under the
     * {@code ONE_ELITE_ON_BOARD} toggle.
     */
    public boolean eliteBlocked(org.example.kardgame.gameplay.model.card.Card card) {
        if (!org.example.kardgame.dev.DevSettings.on(
                org.example.kardgame.dev.DevSettings.Toggle.ONE_ELITE_ON_BOARD)) {
            return false;
        }
        if (card instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc
                && cc.isElite()) {
            // Elites are matched by name among the current player's creatures only; an ally's or
            // enemy's copy does not block.
            return board.getPlayerCreatures(currentPlayerId).stream()
                    .anyMatch(c -> c.isElite() && c.getName().equals(cc.getName()));
        }
        return false;
    }

    /**
     * Could the current player put this card down anywhere — a creature on a
     * legal tile, or a spell on a legal target?
     */
    public boolean canPlayAnywhere(org.example.kardgame.gameplay.model.card.Card card) {
        Player player = getCurrentPlayer();
        // Mirrors the checks of playCardNow without side effects. Null tiles are holes in the
        // board and are skipped.
        if (player == null || isLockedOut(currentPlayerId) || !player.canPlayCard(card)) return false;
        boolean spell = card instanceof org.example.kardgame.gameplay.model.card.SpellCard;
        // The Elite rule applies to creatures only; spells skip it.
        if (!spell && eliteBlocked(card)) return false;
        // A large creature goes through canPlaceLarge, with no empty-tile check here. A normal
        // creature needs an empty tile, a legal zone and a row that can hold it.
        boolean large = card instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc && cc.isLarge();
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null) continue;
                if (spell) {
                    if (((org.example.kardgame.gameplay.model.card.SpellCard) card).canTarget(t, this)) return true;
                } else if (large) {
                    if (board.canPlaceLarge(r, c, (org.example.kardgame.gameplay.model.card.CreatureCard) card, currentPlayerId)) return true;
                } else if (!t.hasCard() && board.canPlaceAt(r, c, card, currentPlayerId) && board.canHold(r, card)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An empty seat, or a fallen one under {@code FALLEN_LOCKED_OUT}, can
     *  never play a card. */
    public boolean isLockedOut(PlayerId id) {
        // An empty seat is always locked out. A fallen seat is locked out only under the
        // FALLEN_LOCKED_OUT toggle.
        if (emptySeats.contains(id)) return true;
        Player p = players.get(id);
        return p != null && !p.isAlive()
                && org.example.kardgame.dev.DevSettings.on(
                org.example.kardgame.dev.DevSettings.Toggle.FALLEN_LOCKED_OUT);
    }

    /** Is this player's army being swept off the board ({@code FALLEN_SWEPT})? */
    public boolean isSwept(PlayerId id) {
        Player p = players.get(id);
        return p != null && !p.isAlive()
                && org.example.kardgame.dev.DevSettings.on(
                org.example.kardgame.dev.DevSettings.Toggle.FALLEN_SWEPT);
    }

    /** Empty the board of every fallen side's creatures ({@code FALLEN_SWEPT}),
     *  sending each to its true owner's graveyard. */
    public void sweepFallenArmies(List<CombatEvent> events) {
        if (!org.example.kardgame.dev.DevSettings.on(
                org.example.kardgame.dev.DevSettings.Toggle.FALLEN_SWEPT)) return;
        for (Player p : players.values()) {
            if (p.isAlive()) continue;
            for (org.example.kardgame.gameplay.model.card.CreatureCard cc
                    : board.getPlayerCreatures(p.getPlayerId())) {
                // Creatures already gone from the board are skipped and never reach a graveyard.
                if (lift(cc, events) == null) continue; // no longer on the board
                // Each card goes to its true owner's graveyard, which may differ from the fallen
                // seat that controlled it.
                Player owner = players.get(SkillRules.trueOwner(cc));
                if (owner != null) owner.sendToGraveyard(cc);
            }
        }
    }

    // ── Action hook (scripted encounters) ───────────────────────────────────

    /** Observation hook for player-driven actions. When null, the actions run
     *  directly. When set, each action first fires {@link ActionHook#before()},
     *  performs the action, then reports it if it went through. */
    private ActionHook actionHook;

    /** Receives each player-driven action as plain data. */
    public interface ActionHook {
        void before();
        void played(PlayerId seat, int index, int row, int col);
        void discarded(PlayerId seat, int row, int col);
        void turnEnded(PlayerId seat);
    }

    public void setActionHook(ActionHook hook) { this.actionHook = hook; }
    public ActionHook getActionHook() { return actionHook; }

    /**
     * Attempt to play a card onto the board.
     *
     * @param card Card instance taken from the current player's hand.
     * @param row  Board row.
     * @param col  Board column.
     * @return {@code true} if the card was played successfully.
     */
    public boolean playCard(Card card, int row, int col) {
        // With no hook the move runs directly and nothing is reported.
        if (actionHook == null) return playCardNow(card, row, col);
        PlayerId seat = currentPlayerId; // captured before the move runs
        // The hand index is found by identity before the move removes the card. It stays -1 when
        // the card isn't in the hand, and then the play goes unreported.
        int index = -1;
        java.util.List<Card> hand = players.get(seat).getHand();
        for (int i = 0; i < hand.size(); i++) {
            if (hand.get(i) == card) { index = i; break; }
        }
        actionHook.before();
        boolean played = playCardNow(card, row, col);
        if (played && index >= 0) actionHook.played(seat, index, row, col);
        return played;
    }

    /** Discard one of the current player's creatures from the board. */
    public List<CombatEvent> discardCreature(org.example.kardgame.gameplay.model.card.CreatureCard cc) {
        if (actionHook == null) return discardCreatureNow(cc);
        PlayerId seat = currentPlayerId; // captured before the move runs
        // The tile is read before the discard because the creature is off the board afterwards.
        Tile at = cc == null ? null : board.getCreatureTile(cc);
        actionHook.before();
        List<CombatEvent> events = discardCreatureNow(cc);
        // An empty event list means nothing was lifted, and then the hook hears nothing.
        if (!events.isEmpty() && at != null) {
            actionHook.discarded(seat, at.getRow(), at.getCol());
        }
        return events;
    }

    /** End the current side's planning phase: run the execution phase and
     *  advance to the next side. Victory is reported via {@link #isGameOver()}. */
    public void endTurn() {
        // The hook's turnEnded fires even when the turn ended the game.
        if (actionHook == null) { endTurnNow(); return; }
        PlayerId seat = currentPlayerId; // captured before the turn advances
        actionHook.before();
        endTurnNow();
        actionHook.turnEnded(seat);
    }

    /** Rolling whole-state digest for desync checks: players, hands and board
     *  tiles are walked in a fixed order. */
    public long checksum() {
        // The digest depends on visiting order: players in insertion order, then tiles row by row.
        // Long overflow simply wraps.
        long h = 1125899906842597L;
        for (Player p : players.values()) {
            h = h * 31 + p.getPlayerId().ordinal();
            h = h * 31 + p.getHealth();
            h = h * 31 + p.getHand().size();
            // Hand cards add name, cooldown and count. Board cards add position, name, and for
            // creatures health and owner, with -1 standing for no owner.
            for (Card c : p.getHand()) {
                h = h * 31 + c.getName().hashCode() * 7 + c.getCurrentCooldown();
            }
        }
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null || !t.hasCard()) continue;
                Card card = t.getCard();
                h = h * 31 + (r * 97 + c);
                h = h * 31 + card.getName().hashCode();
                if (card instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc) {
                    h = h * 31 + cc.getHealth();
                    h = h * 31 + (cc.getOwnerId() == null ? -1 : cc.getOwnerId().ordinal());
                }
            }
        }
        return h;
    }

    private boolean playCardNow(Card card, int row, int col) {
        Player player = getCurrentPlayer();
        if (isLockedOut(currentPlayerId)) {
            System.out.println(player.getName() + " has fallen and can't play cards.");
            return false;
        }

        if (!player.canPlayCard(card)) {
            System.out.println("Cannot play " + card.getName()
                    + " — cooldown: " + card.getCurrentCooldown());
            return false;
        }

        // ── Spell: cast directly onto a tile ───────────────────────────────
        if (card instanceof SpellCard spell) {
            Tile tile = board.getTile(row, col);
            if (tile != null && spell.canTarget(tile, this)) {
                System.out.println("[Game] " + player.getName()
                        + " casts " + card.getName()
                        + " on tile (" + row + "," + col + ").");
                // The card leaves the hand before the ability runs.
                player.removeCardFromHand(card);

                // The spell's own beats and any deaths are gathered in order,
                // then queued as placement events.
                java.util.List<CombatEvent> beats = new java.util.ArrayList<>();
                // The spell's beats and its deaths collect in one list. The chain is reset to none
                // in finally, even when the ability throws.
                activeCombatEvents = beats;
                try {
                    // Attribute the cast to the casting seat, then sweep the
                    // dead twice so deaths caused by deaths are caught too.
                    BattleStats.asSpell(currentPlayerId, () -> card.executeAbility(tile, this));
                    // The second sweep catches creatures killed by the first sweep's death
                    // effects.
                    combatEngine.sweepDead(board, this, beats);
                    combatEngine.sweepDead(board, this, beats);
                } finally {
                    activeCombatEvents = null;
                }
                placementEvents.addAll(beats);

                // Only the spell path checks for a win and hands out Apep here; a creature
                // placement does neither.
                checkGameOver();
                deliverApep();
                return true;
            }
            System.out.println("Invalid target tile.");
            return false;
        }

        // ── Creature placement ──────────────────────────────────────────────
        if (!board.canPlaceAt(row, col, card, currentPlayerId)) {
            System.out.println("Invalid placement zone.");
            return false;
        }
        if (eliteBlocked(card)) {
            System.out.println(ONE_ELITE_MESSAGE);
            return false;
        }
        if (board.placeCard(row, col, card, currentPlayerId)) {
            player.removeCardFromHand(card);
            // Marking it as arrived keeps its start-of-turn trigger from firing until the next
            // turn.
            if (card instanceof CreatureCard placed) arrivedThisTurn.add(placed);

            // The landing beats — on-placement effects and any deaths —
            // become their own queued result.
            java.util.List<CombatEvent> beats = new java.util.ArrayList<>();
            activeCombatEvents = beats;
            try {
                // A large creature's ability runs from the tile the board
                // reports for it.
                Tile landed = card instanceof CreatureCard cc && cc.isLarge()
                        ? board.getCreatureTile(cc) : board.getTile(row, col);
                // A large creature runs its ability from the tile the board reports for it, not
                // necessarily the clicked tile.
                card.executeAbility(landed, this);
                combatEngine.sweepDead(board, this, beats);
            } finally {
                activeCombatEvents = null;
            }
            placementEvents.addAll(beats);
            return true;
        }
        return false;
    }

    /** The player-ids on the side whose planning phase it is —
     *  just the turn holder in 1v1, the turn holder and allies in team mode. */
    public List<PlayerId> getActingSeats() {
        List<PlayerId> seats = new ArrayList<>();
        // The acting seats follow slot order. In 1v1 the list holds just the turn holder.
        for (PlayerId id : gameMode.slots()) {
            if (id == currentPlayerId
                    || (gameMode.isTeamMode() && id.isAlliedWith(currentPlayerId))) {
                seats.add(id);
            }
        }
        return seats;
    }

    /**
     * Point the turn at a specific seat on the side whose turn it is.
     * Refused for a seat that is not on that side.
     */
    public void setPlanningSeat(PlayerId id) {
        // Only a seat on the acting side may take the turn; any other seat throws.
        if (!getActingSeats().contains(id)) {
            throw new IllegalArgumentException(id + " is not on the side whose turn it is");
        }
        this.currentPlayerId = id;
    }

    /** Who the turn banner names: the seat itself 1v1, the side in team mode. */
    public String getTurnHolderName() {
        if (!gameMode.isTeamMode()) return getCurrentPlayer().getName();
        return (currentPlayerId.teamNumber() == 1 ? team1 : team2).getName();
    }

    /** Opening cooldown upkeep for a match's first turn: ticks the hand
     *  cooldowns of every acting seat. */
    public void openFirstTurn() {
        for (PlayerId seat : getActingSeats()) players.get(seat).tickHandCooldowns();
    }

    /** Run every phase under whoever currently holds {@code currentPlayerId}. */
    private void endTurnNow() {
        // Execution phase
        phase = GamePhase.EXECUTION;
        List<PlayerId> seats = getActingSeats();

        // Start-of-turn creature abilities
        activeCombatEvents = pendingAbilityCasts;
        for (PlayerId seat : seats) {
            fireCreatureTrigger(seat, AbilityTrigger.ON_TURN_START);
        }
        // Sweep start-of-turn deaths before anything else runs.
        combatEngine.sweepDead(board, this, pendingAbilityCasts);
        activeCombatEvents = null;
        // Snapshot opening events (start-of-turn casts + swept deaths).
        List<CombatEvent> opening = new ArrayList<>(pendingAbilityCasts);
        // Cleared right after the snapshot so the end-of-turn casts can reuse the same queue
        // without duplicating the opening beats.
        pendingAbilityCasts.clear();

        // Penalties for cards left unplayed this turn.
        for (PlayerId seat : seats) players.get(seat).applyUnplayedPenalties();

        // End-of-turn creature abilities, recorded into the persistent queue
        // and then moved into the opening events.
        activeCombatEvents = pendingAbilityCasts;
        for (PlayerId seat : seats) {
            fireCreatureTrigger(seat, AbilityTrigger.ON_TURN_END);
        }
        activeCombatEvents = null;
        // End-of-turn casts follow the start-of-turn beats in the opening, and the queue is
        // emptied again before the passives record straight into the opening.
        opening.addAll(pendingAbilityCasts);
        pendingAbilityCasts.clear();

        // Passive abilities
        activeCombatEvents = opening;
        for (PlayerId seat : seats) {
            fireCreatureTrigger(seat, AbilityTrigger.PASSIVE);
        }
        activeCombatEvents = null;

        // Per creature: own-turn skill tick, damage over time, Odin's tick and
        // modifier ticks. A curse whose raise expires during the modifier tick
        // transforms its still-living victim.
        for (PlayerId seat : seats) {
            // Each creature's skill tick and modifier tick record into the opening. The
            // damage-over-time step picks its own list.
            for (CreatureCard cc : board.getPlayerCreatures(seat)) {
                activeCombatEvents = opening;
                org.example.kardgame.gameplay.model.spell.mythos.SkillRules.ownTurnTick(cc);
                activeCombatEvents = null;
                applyDamageOverTime(cc, opening);
                org.example.kardgame.gameplay.model.ability.norse.OdinAbility.currentTick(cc);
                // Whether the curse was live is read before the modifier tick. A transform happens
                // only when the tick itself ended it and the creature is still alive; a curse that
                // was already spent never transforms.
                CreatureCard.Raise curse = cc.getExpiryRaise();
                boolean cursed = curse != null && curse.live(cc);
                activeCombatEvents = opening;
                cc.tickModifiers();
                activeCombatEvents = null;
                if (cursed && !curse.live(cc) && cc.isAlive()) {
                    transform(cc, curse, opening);
                }
            }
        }
        // Portals for each acting seat, before combat.
        for (PlayerId seat : seats) {
            org.example.kardgame.gameplay.model.spell.mythos.SkillRules.portals(seat, opening);
        }
        // Board attachments tick before combat, then the dead are swept.
        board.tickAttachments();
        // Deaths from the attachment ticks and every earlier step are swept into the opening
        // before combat sees the board.
        activeCombatEvents = opening;
        combatEngine.sweepDead(board, this, opening);
        activeCombatEvents = null;

        // Combat
        lastCombatEvents = combatEngine.executeCombatPhase(this);

        // Priorities set for this resolution are dropped before the after-combat rules run. A rule
        // there that sets one again keeps it until the next combat.
        targetPriority.clear();
        activeCombatEvents = lastCombatEvents;
        for (PlayerId seat : seats) SkillRules.afterCombat(seat);
        combatEngine.sweepDead(board, this, lastCombatEvents);
        activeCombatEvents = null;
        // The opening beats are placed ahead of the combat beats, so the result plays in the order
        // things happened.
        lastCombatEvents.addAll(0, opening);

        // Win check
        if (checkGameOver()) {
            phase = GamePhase.GAME_OVER;
            return;
        }

        // A card placed next turn starts counting as fresh.
        arrivedThisTurn.clear();

        // Advance turn
        currentPlayerId = nextPlayerId();
        // Draw, cooldown tick and creature reset apply to the new acting side, which is read again
        // after the turn has moved on.
        for (PlayerId seat : getActingSeats()) {
            Player p = players.get(seat);
            p.drawCard();                  // each acting seat draws
            p.tickHandCooldowns();
            resetCreatureTurnFlags(seat);  // reset per-turn creature state for this seat
        }
        // Hand out Apep where earned; anything queued meanwhile joins this result.
        deliverApep();
        // Anything recorded with no chain active while Apep was handed out joins this turn's
        // result rather than waiting for the next one.
        if (!pendingAbilityCasts.isEmpty()) {
            lastCombatEvents.addAll(pendingAbilityCasts);
            pendingAbilityCasts.clear();
        }

        // A new round starts when the turn returns to Player 1.
        if (currentPlayerId == PlayerId.PLAYER_1) turnNumber++;

        // Reached only when the game goes on. After a win the phase stays GAME_OVER and the turn
        // does not advance, so no one draws.
        phase = GamePhase.PLANNING;
    }

    /** Fire every on-board creature's trigger for one seat. */
    private void fireCreatureTrigger(PlayerId owner, AbilityTrigger trigger) {
        for (CreatureCard cc : board.getPlayerCreatures(owner)) {
            // Creatures that arrived this turn skip their start-of-turn trigger.
            if (trigger == AbilityTrigger.ON_TURN_START && arrivedThisTurn.contains(cc)) continue;
            Tile t = board.getCreatureTile(cc);
            // Cast-type triggers record a cast beat before the ability fires.
            if (CreatureCard.isCastTrigger(trigger) && cc.castsFor(trigger)) {
                recordAbilityCast(cc, t, trigger);
            }
            cc.fireAbility(trigger, t, this);
        }
    }

    /**
     * Push an ABILITY_CAST event so the client flashes {@code caster}'s tile.
     * It is recorded into the active chain, or the persistent queue when none
     * is active.
     */
    public void recordAbilityCast(CreatureCard caster, Tile onTile) {
        if (caster == null) return;
        chain().add(CombatEvent.abilityCast(caster, onTile));
    }

    /** Cast beat for a specific trigger: it carries the name of the first
     *  ability on that trigger that shows a cast pose. */
    public void recordAbilityCast(CreatureCard caster, Tile onTile,
                                  AbilityTrigger trigger) {
        if (caster == null) return;
        String name = null;
        for (SpecialAbility ability : caster.getSpecialAbilities()) {
            if (ability != null && ability.getTrigger() == trigger && ability.showsCastPose()) {
                name = ability.getName();
                break;
            }
        }
        chain().add(CombatEvent.abilityCast(caster, onTile).withAbilityName(name));
    }

    /**
     * Record the {@code fx} effect played on {@code target}, flying from
     * {@code source}'s tile. Nothing is recorded when the target is off the
     * board.
     */
    public void recordCardFx(CreatureCard source, String fx, CreatureCard target) {
        if (source == null || target == null) return;
        Tile at = board.getCreatureTile(target);
        if (at == null) return;
        recordInChain(CombatEvent.statusFx(fx, target, at,
                board.getCreatureTile(source), source));
    }

    /**
     * Same as {@link #recordCardFx(CreatureCard, String, CreatureCard)}, but
     * flying from {@code from}; when {@code from} is null the source's own
     * tile is used.
     */
    public void recordCardFx(CreatureCard source, String fx,
                             CreatureCard target, Tile from) {
        if (source == null || target == null) return;
        Tile at = board.getCreatureTile(target);
        if (at == null) return;
        recordInChain(CombatEvent.statusFx(fx, target, at,
                from != null ? from : board.getCreatureTile(source), source));
    }

    /** Reset the per-turn state of one seat's creatures for its new turn. */
    private void resetCreatureTurnFlags(PlayerId playerId) {
        for (org.example.kardgame.gameplay.model.card.CreatureCard creature
                : board.getPlayerCreatures(playerId)) {
            creature.resetTurnState();
        }
    }

    /** Check HP conditions and set game-over flags if applicable.
     *  @return {@code true} if the game just ended. */
    public boolean checkGameOver() {
        // A drill never ends the game, whatever the health values.
        if (training != null) return false; // a drill never ends
        if (gameMode == GameMode.ONE_VS_ONE) {
            Player p1 = players.get(PlayerId.PLAYER_1);
            Player p2 = players.get(PlayerId.PLAYER_2);
            // Player 1 is checked first, so when both are dead in the same check Player 2 is named
            // winner.
            if (!p1.isAlive()) {
                gameOver = true; winnerId = PlayerId.PLAYER_2; return true;
            }
            if (!p2.isAlive()) {
                gameOver = true; winnerId = PlayerId.PLAYER_1; return true;
            }
        } else {
            // A team is eliminated only when every member is dead
            boolean t1Alive = team1.getMembers().stream().anyMatch(Player::isAlive);
            // A side is eliminated only when none of its members is alive. Team 1 is checked
            // first, so if both fall together Team 2 wins.
            boolean t2Alive = team2.getMembers().stream().anyMatch(Player::isAlive);
            if (!t1Alive) {
                gameOver = true; winnerTeam = team2; return true;
            }
            if (!t2Alive) {
                gameOver = true; winnerTeam = team1; return true;
            }
        }
        return false;
    }

    /** The next turn goes to seat 1 after a left seat, otherwise to seat 0. */
    private PlayerId nextPlayerId() {
        // Only seats 0 and 1 ever receive the turn. In team mode their allies act through
        // getActingSeats.
        return PlayerId.forSeat(currentPlayerId.isLeftSeat() ? 1 : 0);
    }

    // ── Target priority ─────────────────────────────────────────────────────
    // Per-side target priority for the current resolution; cleared after
    // combat.
    private final java.util.Map<PlayerId, java.util.function.ToDoubleFunction<CreatureCard>> targetPriority
            = new java.util.EnumMap<>(PlayerId.class);

    /** Set {@code owner}'s target priority, or clear it (null). */
    public void setTargetPriority(PlayerId owner,
                                  java.util.function.ToDoubleFunction<CreatureCard> priority) {
        if (priority == null) targetPriority.remove(owner);
        else targetPriority.put(owner, priority);
    }

    /** {@code owner}'s target priority, or null when none is set. */
    public java.util.function.ToDoubleFunction<CreatureCard> getTargetPriority(PlayerId owner) {
        return owner == null ? null : targetPriority.get(owner);
    }

    // ── Training (one-shot encounters) ───────────────────────────────────────
    // A scripted drill reuses the whole engine against empty seats and a board
    // the script rebuilds at will. Null in every real game.

    /** Switch this match into (or out of) a drill. */
    public void setTraining(TrainingRules rules) {
        // Setting null leaves the drill but restores neither health nor undying on the players.
        this.training = rules;
        if (rules == null) return;
        for (Player p : players.values()) {
            // Empty seats are knocked out at once with damage equal to their max health. Every
            // other seat is made undying for the drill.
            if (rules.isEmpty(p.getPlayerId())) {
                // An empty seat is knocked out at once.
                p.takeDamage(p.getMaxHealth());
            } else {
                // Other seats can't die during the drill.
                p.setUndying(true);
            }
        }
    }

    public TrainingRules getTraining() { return training; }
    public boolean isTraining() { return training != null; }

    /** Seats with no one playing them in this match. Empty in real games. */
    private final Set<PlayerId> emptySeats = EnumSet.noneOf(PlayerId.class);

    /** Mark seats as empty: they are locked out and their players are
     *  knocked out at once. */
    public void setEmptySeats(Set<PlayerId> seats) {
        // Each call replaces the previous set, and null simply leaves no seat empty.
        emptySeats.clear();
        if (seats == null) return;
        emptySeats.addAll(seats);
        for (PlayerId id : seats) {
            Player p = players.get(id);
            if (p != null) p.takeDamage(p.getMaxHealth());
        }
    }

    public boolean isEmptySeat(PlayerId id) {
        // Counts training's empty seats as well as those set here, while isLockedOut checks only
        // the latter.
        return emptySeats.contains(id) || (training != null && training.isEmpty(id));
    }

    /**
     * Place a creature for {@code owner} during a drill, using the normal
     * placement checks. It counts as arrived this turn and its placement
     * ability runs as usual.
     *
     * @return {@code true} if placed.
     */
    public boolean spawnForTraining(CreatureCard card, PlayerId owner, int row, int col) {
        if (training == null || card == null || owner == null) return false;
        Tile at = board.getTile(row, col);
        // Beyond the normal zone and row checks, a drill spawn needs an existing empty tile.
        if (at == null || at.hasCard() || !board.canPlaceAt(row, col, card, owner)
                || !board.canHold(row, card)) return false;
        if (!board.placeCard(row, col, card, owner)) return false;
        card.resetTurnState();
        // Counted as arrived so it lands now and acts from the next turn.
        arrivedThisTurn.add(card); // lands now, acts next turn
        java.util.List<CombatEvent> beats = new java.util.ArrayList<>();
        activeCombatEvents = beats;
        try {
            Tile landed = card.isLarge() ? board.getCreatureTile(card) : at;
            card.executeAbility(landed, this);
            combatEngine.sweepDead(board, this, beats);
        } finally {
            activeCombatEvents = null;
        }
        placementEvents.addAll(beats);
        return true;
    }

    /**
     * Remove every creature from the board — the drill reset. The death beats
     * are queued as placement events.
     */
    public void clearBoardForTraining() {
        if (training == null) return;
        java.util.List<CombatEvent> beats = new java.util.ArrayList<>();
        // The creatures are copied first because each lift changes the board while it is walked.
        for (CreatureCard cc : new java.util.ArrayList<>(board.getAllCreatures())) {
            lift(cc, beats);
        }
        placementEvents.addAll(beats);
    }

    // ── Spells / effect helpers ────────────────────────────────────────────

    /** Summon onto the active chain (or the persistent queue). */
    public void summon(CreatureCard card, PlayerId owner, Tile tile) {
        summon(card, owner, tile, chain());
    }

    /** Summon into an explicit beat list. Nothing happens for a swept owner. */
    public void summon(CreatureCard card, PlayerId owner, Tile tile, List<CombatEvent> beats) {
        if (card == null || tile == null || isSwept(owner)) return;
        card.setOwnerId(owner);
        card.resetTurnState();
        card.markPlacedThisTurn();   // a freshly-summoned minion can't strike this turn
        arrivedThisTurn.add(card);   // …nor fire its turn-start trigger
        // Owner, turn state and arrival marks are set before the tile is tried. A beat is added
        // only when the tile accepts the card.
        if (tile.placeCard(card)) {
            beats.add(CombatEvent.summon(card, tile));
        }
    }

    /**
     * A {@link #summon} whose beat is recorded as a RAISE instead of a
     * SUMMON.
     */
    public void raise(CreatureCard card, PlayerId owner, Tile tile) {
        List<CombatEvent> beats = chain();
        int at = beats.size();
        summon(card, owner, tile, beats);
        // summon may add no beat, for example with a null card or tile, a swept owner or a refused
        // tile. The entry is swapped only when the list grew and the new entry is the SUMMON.
        if (beats.size() > at && beats.get(at).getType() == CombatEventType.SUMMON) {
            beats.set(at, CombatEvent.raised(card, tile));
        }
    }

    /** Record the summon beat of an already-placed creature. */
    public void recordSummon(CreatureCard card) {
        if (card != null) arrivedThisTurn.add(card); // lands now, not next turn
        Tile at = card == null ? null : board.getCreatureTile(card);
        if (at != null) recordInChain(CombatEvent.summon(card, at));
    }

    /** Summon beat carrying an {@code fx} appearance. */
    public void recordSummon(CreatureCard card, String fx) {
        if (card != null) arrivedThisTurn.add(card);
        Tile at = card == null ? null : board.getCreatureTile(card);
        if (at != null) recordInChain(CombatEvent.summon(card, at, fx));
    }

    /**
     * Append to the active chain. Inside a resolving ability, a status the
     * caster applies to a creature that already reflected this cast is turned
     * back onto the caster instead.
     */
    public void recordInChain(CombatEvent event) {
        org.example.kardgame.gameplay.model.ability.AbilityContext.Frame f
                = org.example.kardgame.gameplay.model.ability.AbilityContext.current();
        // A status the current caster applies to a creature that already reflected this cast is
        // turned back onto the caster. When nothing is left after turning it, nothing is recorded.
        if (f != null && event.getType()
                == org.example.kardgame.gameplay.model.combat.CombatEventType.STATUS_APPLIED
                && event.getSource() == f.caster
                && f.reflectedBy.contains(event.getCreature())) {
            event = event.reflectedOnto(f.caster,
                    board.getCreatureTile(f.caster), event.getFromTile());
            if (event == null) return; // nothing left to record
        }
        chain().add(event);
    }

    /** Record a stat change as a beat on the creature's tile. */
    private void recordStatChange(CreatureCard target, PassiveStat stat, int delta) {
        Tile at = board.getCreatureTile(target);
        if (at == null) return;
        recordInChain(CombatEvent.statChange(target, at, stat.displayName(), delta));
    }

    /** Record a voice line as a beat on the speaker's tile. */
    private void recordVoiceCue(CreatureCard speaker, String cue) {
        Tile at = board.getCreatureTile(speaker);
        if (at == null) return;
        recordInChain(CombatEvent.voiceCue(speaker, at, cue));
    }

    /**
     * With no active chain, events go to the persistent queue, and the next endTurn takes them
     * into its opening.
     */
    private List<CombatEvent> chain() {
        return activeCombatEvents != null ? activeCombatEvents : pendingAbilityCasts;
    }

    public int chainSize() { return chain().size(); }

    /**
     * Record {@code mirror} reflecting {@code caster}'s cast. The first time a
     * mirror answers this frame, the caster's statuses on the mirror since the
     * frame's chain start are turned back onto the caster and a "reflect" beat
     * is seated before them. Any reflected damage is then recorded against the
     * caster.
     */
    public void recordReflection(org.example.kardgame.gameplay.model.ability.AbilityContext.Frame frame,
                                 org.example.kardgame.gameplay.model.card.CreatureCard mirror,
                                 org.example.kardgame.gameplay.model.card.CreatureCard caster,
                                 int dealt) {
        List<CombatEvent> chain = chain();
        Tile mirrorTile = board.getCreatureTile(mirror);
        Tile casterTile = board.getCreatureTile(caster);
        // Each mirror answers a given cast only once.
        if (frame.reflectedBy.add(mirror)) {
            // Runs only the first time this mirror answers the frame. It walks the chain backwards
            // from its end down to the frame's chainStart, clamped to the chain size. Walking
            // backwards keeps the lower indices valid when an entry is removed. `at` ends on the
            // lowest index of a turned status. If none was found it stays at the chain size, so
            // the reflect beat is appended.
            int at = chain.size();
            for (int i = chain.size() - 1;
                    i >= Math.min(frame.chainStart, chain.size()); i--) {
                CombatEvent e = chain.get(i);
                if (e.getType() == CombatEventType.STATUS_APPLIED
                        && e.getSource() == caster
                        && e.getCreature() == mirror) {
                    CombatEvent turned = e.reflectedOnto(caster, casterTile, mirrorTile);
                    // reflectedOnto may yield nothing to record, and then the original status
                    // entry is dropped rather than kept pointing at the mirror.
                    if (turned == null) chain.remove(i);
                    else chain.set(i, turned);
                    at = Math.min(at, i);
                }
            }
            // The reflect beat goes in front of the first turned status, or at the end when none
            // was turned. The index is clamped so the insert always stays within the list.
            chain.add(Math.min(at, chain.size()),
                    CombatEvent.statusFx("reflect", mirror, mirrorTile, mirrorTile, mirror));
        }
        if (dealt > 0) {
            chain.add(CombatEvent.abilityDamage(caster, caster, casterTile, dealt));
        }
    }

    /**
     * Take a creature off the board and emit its death into {@code events}; a
     * living rider is killed with it. No graveyard handling.
     *
     * @return the tile it stood on, or {@code null} if it wasn't on the board
     */
    private Tile lift(CreatureCard cc, List<CombatEvent> events) {
        // The death beat is recorded before the card leaves its tile, so it still carries that
        // tile. A living rider is only dealt damage equal to its health here; its removal is left
        // to a later sweep.
        Tile t = board.getCreatureTile(cc);
        if (t == null) return null;
        events.add(CombatEvent.death(cc, t));
        t.removeCard();
        CreatureCard rider = cc.getRider();
        if (rider != null && rider.isAlive()) rider.takeDamage(rider.getHealth());
        return t;
    }

    /** Lift one of the current player's creatures and send it to its owner's
     *  graveyard. Events are returned only when the lift happened. */
    private List<CombatEvent> discardCreatureNow(org.example.kardgame.gameplay.model.card.CreatureCard cc) {
        List<CombatEvent> events = new ArrayList<>();
        // Only the current player's own creatures can be discarded; any other request yields no
        // events.
        if (cc == null || cc.getOwnerId() != currentPlayerId) return events; // players discard their own
        if (lift(cc, events) == null) return events;
        Player owner = players.get(cc.getOwnerId());
        if (owner != null) owner.sendToGraveyard(cc);
        return events;
    }

    // ── Apep's tribute ──────────────────────────────────────────────────────
    /** Players that already received Apep — it is delivered once. */
    private final Set<PlayerId> apepDelivered = EnumSet.noneOf(PlayerId.class);
    /** The chain events are currently recorded into; null when none is active. */
    private List<CombatEvent> activeCombatEvents;

    /**
     * Give Apep to every living player whose graveyard holds at least seven
     * fallen Egyptian gods, once per player.
     */
    public void deliverApep() {
        for (Player p : players.values()) {
            // Only boards that can hold large creatures receive Apep.
            if (!board.holdsLarge()) return;
            // The board check does not depend on the player, so a board that can't hold large
            // creatures ends the whole loop at the first player.
            if (!apepDelivered.contains(p.getPlayerId()) && p.isAlive()
                    && EgyptianGodCard.fallenGods(p.getGraveyard()) >= EgyptianGodCard.APEP_FALLEN_GODS) {
                CreatureCard apep = new org.example.kardgame.gameplay.service.EgyptianGodSeed()
                        .buildDeck().stream()
                        .filter(EgyptianGodCard::isApep)
                        .findFirst().orElse(null);
                // A fresh seed deck is built just to take its Apep card. The player is marked
                // delivered only when the hand accepted it, so a full hand is tried again on a
                // later call.
                if (apep != null && p.addToHand(apep)) {
                    apepDelivered.add(p.getPlayerId());
                    System.out.println("[Apep] The Serpent of Chaos rises into "
                            + p.getName() + "'s hand.");
                }
            }
        }
    }

    /**
     * Devour a creature outright: lift it and file the card in its true
     * owner's graveyard.
     */
    public boolean devour(org.example.kardgame.gameplay.model.card.CreatureCard cc) {
        if (lift(cc, chain()) == null) return false;
        Player owner = players.get(org.example.kardgame.gameplay.model.spell.mythos.SkillRules.trueOwner(cc));
        if (owner != null) owner.sendToGraveyard(cc);
        return true;
    }

    /** Replace a creature with the one its raise produces: the creature goes
     *  to its owner's graveyard and the new one is summoned on the same tile
     *  for the raise's caster, at the caster's rank. */
    public void transform(CreatureCard cc, CreatureCard.Raise raise,
                          List<CombatEvent> events) {
        // The old creature is lifted first so the tile is free for the raise's result. That result
        // belongs to the raise's caster and is built at the caster's rank, not the victim's.
        Tile t = lift(cc, events);
        if (t == null) return;
        Player owner = players.get(cc.getOwnerId());
        if (owner != null) owner.sendToGraveyard(cc);
        summon(raise.into().apply(raise.caster().getRank()), raise.caster().getOwnerId(), t, events);
    }

    /** Return a creature to its true owner's hand at {@code cooldown} turns.
     *  When the hand is full it is shuffled into the deck instead. */
    public boolean returnToHand(CreatureCard cc, int cooldown) {
        // The true owner is read while the creature is still on the board. After the lift its
        // owner id is set back to that seat, so a card under someone else's control returns home.
        PlayerId home = SkillRules.trueOwner(cc);
        if (lift(cc, chain()) == null) return false;
        // Base stats are restored before the new cooldown is set, so the given cooldown is the one
        // the card keeps in hand.
        cc.restoreBase();
        cc.resetTurnState();
        cc.setCooldown(cooldown);
        cc.setOwnerId(home);
        Player owner = players.get(home);
        if (owner != null && !owner.addToHand(cc)) {
            // Hand full — the card goes back into the deck instead.
            owner.getDeckObject().add(cc);
            owner.shuffleDeck();
        }
        return true;
    }

    /** Lift a creature and shuffle it back into its owner's deck. */
    public void sendBackToDeck(CreatureCard cc) {
        PlayerId home = SkillRules.trueOwner(cc);
        if (lift(cc, activeCombatEvents != null ? activeCombatEvents : pendingAbilityCasts) == null) return;
        cc.restoreBase();
        cc.resetTurnState();
        cc.resetCooldown();
        cc.setOwnerId(home);
        Player owner = players.get(home);
        if (owner != null) {
            owner.getDeckObject().add(cc);
            owner.shuffleDeck();
        }
    }

    /**
     * Damage a player's hero, unless a skill rule passes the damage on
     * elsewhere.
     */
    public void damagePlayer(PlayerId id, int amount) {
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.passOnHero(id, amount)) return;
        Player p = players.get(id);
        if (p != null) { p.takeDamage(amount); checkGameOver(); }
    }

    /**
     * Apply damage over time (burning, bleeding, poison, frostbite, decay) to a
     * creature as a single hit, labeled by the largest contributor. When the
     * tick is lethal its events go to {@code lethalBeats}.
     */
    private void applyDamageOverTime(CreatureCard target, List<CombatEvent> lethalBeats) {
        if (target == null || !target.isAlive()) return;
        int burn = target.modifiers().statusValue(
                org.example.kardgame.gameplay.model.modifier.Status.BURNING);
        int bleed = target.modifiers().statusValue(
                org.example.kardgame.gameplay.model.modifier.Status.BLEEDING);
        int poison = target.modifiers().statusValue(
                org.example.kardgame.gameplay.model.modifier.Status.POISONED);
        // Frostbite and decay tick through here too.
        int skills = target.modifiers().statusValue(
                org.example.kardgame.gameplay.model.modifier.Status.FROSTBITE)
                + target.modifiers().statusValue(
                        org.example.kardgame.gameplay.model.modifier.Status.DECAYING);
        // Nothing is dealt, labeled or reported when all five statuses add up to 0 or less.
        int total = burn + bleed + poison + skills;
        if (total > 0) {
            int frost = target.modifiers().statusValue(
                    org.example.kardgame.gameplay.model.modifier.Status.FROSTBITE);
            // Decay is whatever part of the skill total isn't frostbite.
            int decay = skills - frost;
            org.example.kardgame.gameplay.model.combat.HitKind kind
                    = org.example.kardgame.gameplay.model.combat.HitKind.BURN_TICK;
            // Picks the label from the largest contributor. Burn wins ties because each later
            // check needs a strictly larger value. Example: burn 2, poison 3, bleed 3 gives
            // poison, since bleed is not above 3, and the total hit is 8.
            int most = burn;
            if (poison > most) { most = poison; kind = org.example.kardgame.gameplay.model.combat.HitKind.POISON_TICK; }
            if (bleed > most) { most = bleed; kind = org.example.kardgame.gameplay.model.combat.HitKind.BLEED_TICK; }
            if (frost > most) { most = frost; kind = org.example.kardgame.gameplay.model.combat.HitKind.FROST_TICK; }
            if (decay > most) { kind = org.example.kardgame.gameplay.model.combat.HitKind.DECAY_TICK; }
            // A lethal tick records into lethalBeats; otherwise into whatever
            // chain is active.
            List<CombatEvent> was = activeCombatEvents;
            // Judged on raw health before any absorption, so a tick that would reach 0 records
            // into lethalBeats even if part of it is later absorbed.
            boolean lethal = total >= target.getHealth();
            if (lethal) activeCombatEvents = lethalBeats;
            java.util.List<CombatEvent> into = activeCombatEvents;
            // The mark shows afterwards whether damageCreature appended a beat to the list it
            // recorded into.
            int mark = into != null ? into.size() : 0;
            // Sourceless, so Ra never answers a tick.
            damageCreature(null, target, total, kind);
            activeCombatEvents = was;
            org.example.kardgame.gameplay.model.modifier.Status st;
            switch (kind) {
                case POISON_TICK: st = org.example.kardgame.gameplay.model.modifier.Status.POISONED; break;
                case BLEED_TICK: st = org.example.kardgame.gameplay.model.modifier.Status.BLEEDING; break;
                case FROST_TICK: st = org.example.kardgame.gameplay.model.modifier.Status.FROSTBITE; break;
                case DECAY_TICK: st = org.example.kardgame.gameplay.model.modifier.Status.DECAYING; break;
                default: st = org.example.kardgame.gameplay.model.modifier.Status.BURNING;
            }
            // Tag the recorded hit with its cause, or report the tick when
            // nothing was recorded.
            Card by = org.example.kardgame.gameplay.model.combat.CombatEvent.statusSource(target, st);
            String what = kind == org.example.kardgame.gameplay.model.combat.HitKind.POISON_TICK ? "Poison"
                    : kind == org.example.kardgame.gameplay.model.combat.HitKind.BLEED_TICK ? "Bleed"
                    : kind == org.example.kardgame.gameplay.model.combat.HitKind.FROST_TICK ? "Frostbite"
                    : kind == org.example.kardgame.gameplay.model.combat.HitKind.DECAY_TICK ? "Decay" : "Burn";
            // Only a newly appended beat is tagged with its cause. A non-lethal tick with no chain
            // is also passed to the reporter as a tick, on top of the damage report made inside
            // damageCreature.
            if (into != null && into.size() > mark) {
                into.get(into.size() - 1).withCause(by, what);
            } else if (!lethal) {
                healReporter.creatureTicked(target, total, kind, by);
            }
        }

    }

    /** Sweep dead creatures now, recording into the active chain (or a
     *  throwaway list when none is active). */
    public void sweepDeadNow() {
        // With no chain active the deaths are still swept, but their events go to a throwaway
        // list.
        combatEngine.sweepDead(board, this,
                activeCombatEvents != null ? activeCombatEvents : new ArrayList<>());
    }

    // ── Creature damage ─────────────────────────────────────────────────────

    /** Creature damage with no source. */
    public void damageCreature(CreatureCard target, int amount) {
        damageCreature(null, target, amount);
    }

    /** Creature damage credited to {@code source}. */
    public void damageCreature(CreatureCard source, CreatureCard target, int amount) {
        damageCreature(source, target, amount, null);
    }

    /** An ability hit of the given {@link DamageKind}, applied through the
     *  target's incoming-damage handling. */
    public void applyAbilityHit(CreatureCard source, CreatureCard target, int amount,
                                DamageKind kind) {
        if (target == null || amount <= 0) return;
        // The amount is measured from health before and after, so only what got through is booked,
        // recorded and answered.
        int before = target.getHealth();
        target.applyIncomingDamage(amount, kind);
        int actual = before - target.getHealth();
        if (actual <= 0) return;
        org.example.kardgame.gameplay.model.combat.BattleStats.damage(source, target, actual);
        if (activeCombatEvents != null) {
            activeCombatEvents.add(CombatEvent
                    .abilityDamage(source, target, board.getCreatureTile(target), actual));
        } else {
            healReporter.creatureDamaged(target, actual);
        }
        fireAnswer(source, target, null);
    }

    public void damageCreature(CreatureCard source, CreatureCard target, int amount,
                               org.example.kardgame.gameplay.model.combat.HitKind beat) {
        if (target == null || amount <= 0) return;
        // Same health measuring as applyAbilityHit. The hit kind is attached to the recorded beat
        // and decides whether Ra may answer.
        int before = target.getHealth();
        target.takeDamage(amount);
        int actual = before - target.getHealth();
        if (actual <= 0) return; // fully absorbed

        // Battle stats book the damage actually taken.
        org.example.kardgame.gameplay.model.combat.BattleStats.damage(source, target, actual);

        // Record the damage in the active chain, or report it when none is
        // active.
        if (activeCombatEvents != null) {
            activeCombatEvents.add(CombatEvent.abilityDamage(source, target, board.getCreatureTile(target), actual)
                    .withHit(beat));
        } else {
            healReporter.creatureDamaged(target, actual);
        }
        fireAnswer(source, target, beat);
    }

    /** A non-tick hit from a fire source on another creature lets Ra answer it. */
    private void fireAnswer(CreatureCard source, CreatureCard target,
                            org.example.kardgame.gameplay.model.combat.HitKind beat) {
        // A sourceless hit or a self-hit never triggers the answer. A null hit kind counts as a
        // non-tick hit.
        if (source == null || source == target) return;
        if (beat != null && beat.isTick()) return;
        if (!org.example.kardgame.gameplay.model.combat.FireSources.isFire(source)) return;
        org.example.kardgame.gameplay.model.ability.egyptian.RaAbility.answerFire(target, this);
    }

    /** Point the active chain at {@code events} (null clears it). */
    public void setActiveCombatEvents(List<CombatEvent> events) {
        this.activeCombatEvents = events;
    }

    /** Heal a player's hero; only the amount actually restored is recorded. */
    public void healPlayer(PlayerId id, int amount) {
        if (amount <= 0) return;
        Player p = players.get(id);
        if (p == null) return;
        int before = p.getHealth();
        p.heal(amount);
        int actual = p.getHealth() - before;
        // Overheal records nothing.
        if (actual <= 0) return;
        org.example.kardgame.gameplay.model.combat.BattleStats.heal(actual);
        if (activeCombatEvents != null) {
            activeCombatEvents.add(CombatEvent.playerHeal(id, actual));
        } else {
            healReporter.playerHealed(id, actual);
        }
    }

    /** A heal that also plays {@code fx} on a living, wounded target. */
    public void healCreature(CreatureCard source, String fx,
                             CreatureCard target, int amount) {
        // The fx plays only when the target is alive and wounded, and it is recorded before the
        // heal beat.
        if (target != null && target.isAlive() && amount > 0
                && target.getHealth() < target.effectiveMaxHealth()) {
            recordCardFx(source, fx, target);
        }
        healCreature(target, amount);
    }

    /** Heal a living creature; only the amount actually restored is recorded. */
    public void healCreature(CreatureCard target, int amount) {
        if (target == null || amount <= 0) return;
        // A heal at full health records nothing and books no battle stat.
        if (!target.isAlive()) return; // the dead stay dead
        int before = target.getHealth();
        target.heal(amount);
        int actual = target.getHealth() - before;
        if (actual <= 0) return; // full HP — nothing recorded
        org.example.kardgame.gameplay.model.combat.BattleStats.heal(actual);
        if (activeCombatEvents != null) {
            activeCombatEvents.add(CombatEvent
                    .heal(target, board.getCreatureTile(target), actual));
        } else {
            healReporter.creatureHealed(target, actual);
        }
    }

    // ── Queries ─────────────────────────────────────────────────────────────

    /** The opposing player in 1v1; in team mode, the lane opponent. */
    public PlayerId getEnemyPlayerId(PlayerId id) {
        if (gameMode == GameMode.ONE_VS_ONE) {
            return id == PlayerId.PLAYER_1 ? PlayerId.PLAYER_2 : PlayerId.PLAYER_1;
        }
        return id.laneOpponent();
    }

    /** Set the reporter for heals and damage made outside an active chain.
     *  Pass {@code null} to detach. */
    public void setHealReporter(HealReporter reporter) {
        // Null maps to the no-op reporter, so the field is never null.
        this.healReporter = reporter == null ? HealReporter.NOOP : reporter;
    }

    /** Append spell/summon presentation events to the last result. */
    public void appendSpellEvents(List<CombatEvent> events) {
        // Null or empty lists are ignored.
        if (events != null && !events.isEmpty()) lastCombatEvents.addAll(events);
    }

    public Board getBoard() { return board; }

    public Player getCurrentPlayer() { return players.get(currentPlayerId); }

    public Player getPlayer(PlayerId id) { return players.get(id); }

    public PlayerId getCurrentPlayerId() { return currentPlayerId; }

    public GameMode getGameMode() { return gameMode; }

    public int getTurnNumber() { return turnNumber; }

    /** Epoch millis the match was created. */
    public long getStartedAtMillis() { return startedAtMillis; }

    public GamePhase getPhase() { return phase; }

    /** @return All players, in seat order. */
    public Collection<Player> getAllPlayers() { return players.values(); }

    /** @return The combat events from the most recently resolved round, or empty. */
    public List<CombatEvent> getLastCombatEvents() { return lastCombatEvents; }

    /** {@code true} once a player/team has been eliminated. */
    public boolean isGameOver() { return gameOver; }

    /**
     * 1v1 only — the player-id of the victor.
     * @return {@code null} if the game is still in progress or is a team match.
     */
    public PlayerId getWinnerId() { return winnerId; }

    /** Team 1. Null in 1v1 mode. */
    public Team getTeam1() { return team1; }

    /** Team 2. Null in 1v1 mode. */
    public Team getTeam2() { return team2; }

    /**
     * Team mode only — the {@link Team} that won.
     * @return {@code null} if the game is still in progress or is a 1v1 match.
     */
    public Team getWinnerTeam() { return winnerTeam; }

}
