package org.example.kardgame.gameplay.model.ability.enochian;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerZone;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * One class, four modes - Storm Step (evasion + aura), Heaven's Mirror (reflect
 * abilities), Storm Recall (rescue a struck ally) and Lightning Conduit (throw a 2-round tile
 * buff).
 */
public class BarkielAbility implements SpecialAbility {

    /**
     * Fixed at construction; it picks the trigger, name, description and which hooks do anything.
     */
    public enum Mode { STORM_STEP, HEAVENS_MIRROR, STORM_RECALL, CONDUIT }

    public static final int BASE_DODGE = 50;
    public static final int DODGE_PER_RANK = 5;
    public static final int AURA_DODGE = 25;
    public static final double CONDUIT_CHANCE = 20.0;
    public static final double CONDUIT_PER_RANK = 7.5;
    public static final int CONDUIT_BONUS = 2;

    public static final String FX_BLINK = "blink";
    /** Tile-throw lightning flung onto the conduited tile. */
    public static final String FX_CONDUIT = "conduit";

    public static final String STEP = "Storm Step";

    public static final String CONDUIT_NAME = "Lightning Conduit";
    public static final String KEY_CONDUIT = "conduit";
    public static final String KEY_AURA = "aura";
    public static final String WATCHERS_SIGN = "Watcher's Sign";
    public static final String LIGHTNING_SIGNS = "Lightning-Signs";
    /** Visual token Watcher's Sign shows on an ally when the sign takes hold. */
    public static final String FX_SIGN = "watchers_sign";
    /** Visual token shown on the enemy struck by Lightning-Signs. */
    public static final String FX_SIGNS = "lightning_signs";
    public static final int SIGN_HIT = 10;
    public static final int SIGNS_DAMAGE = 2;

    /** Random source for the conduit rolls; replaceable. */
    public static DoubleSupplier roll = () -> GameRng.get().nextDouble();

    private final Mode mode;

    public BarkielAbility(Mode mode) { this.mode = mode; }

    /** Storm-step dodge escalated by elite promotions: {@code BASE_DODGE + 5 * max(0, steps)}. */
    public static int dodgeAt(int steps) {
        // Negative steps count as 0. Example: steps 2 gives 50 + 5 * 2 = 60.
        return BASE_DODGE + DODGE_PER_RANK * Math.max(0, steps);
    }

    /** Conduit chance per turn: {@code 20 + 7.5 * eliteSteps + flat conduit upgrades}. */
    public static double conduitChance(CreatureCard self) {
        // A percentage. Example: 2 elite steps and no conduit upgrades give 20 + 7.5 * 2 = 35.
        return CONDUIT_CHANCE + CONDUIT_PER_RANK * AbilityScaling.eliteSteps(self)
                + AbilityScaling.value(0, self, CONDUIT_NAME, KEY_CONDUIT);
    }

    @Override
    public AbilityTrigger getTrigger() {
        return switch (mode) {
            case STORM_STEP, HEAVENS_MIRROR, STORM_RECALL -> AbilityTrigger.PASSIVE;
            // Only the conduit mode has a turn-start trigger.
            case CONDUIT -> AbilityTrigger.ON_TURN_START;
        };
    }

    @Override
    public String getName() {
        return switch (mode) {
            case STORM_STEP -> STEP;
            case HEAVENS_MIRROR -> "Heaven's Mirror";
            case STORM_RECALL -> "Storm Recall";
            case CONDUIT -> CONDUIT_NAME;
        };
    }

    // The engine is autonomous (reactions / aura / turn tick) - no cast pose.
    @Override
    public boolean showsCastPose() { return false; }

    @Override
    public String getDescription() {
        return switch (mode) {
            case STORM_STEP -> "Dodges 50% of hits (+5% a rank). Adjacent allies gain 25% dodge.";
            case HEAVENS_MIRROR -> "Enemy abilities aimed at Barkiel strike their caster instead.";
            case STORM_RECALL -> "When an ally at half health or less is attacked and survives, it is teleported"
                    + " back to its home tiles and Barkiel takes its place. Once a turn.";
            case CONDUIT -> "Each turn, " + fmt(CONDUIT_CHANCE) + "% chance (+" + fmt(CONDUIT_PER_RANK)
                    + "% a rank) to hurl a conduit under an ally: +2 range while on it, +2 movement for 2 turns."
                    + " Lasts two rounds.";
        };
    }

    /** {@code 20.0} -> "20"; {@code 7.5} stays "7.5". */
    private static String fmt(double d) { return d == Math.floor(d) ? String.valueOf((int) d) : String.valueOf(d); }

    // ===== Storm Step =====

    /** Dodge aura granted to allies (25% base, upgradable). */
    @Override
    public int dodgeAuraFor(CreatureCard self, CreatureCard ally) {
        // Zero for the other modes and for Barkiel itself.
        return mode == Mode.STORM_STEP && ally != self && self.isAllyOf(ally)
                ? AbilityScaling.value(AURA_DODGE, self, STEP, KEY_AURA) : 0;
    }

    // ===== Heaven's Mirror =====

    @Override
    public boolean reflectsAbilities(CreatureCard self) {
        return mode == Mode.HEAVENS_MIRROR;
    }

    // ===== Turn-start Conduit =====

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Without a tile, neither the conduit nor Watcher's Sign has a position to work from.
        if (selfTile == null) return;
        if (mode == Mode.CONDUIT) conduit(self, selfTile, gameState);
        // Storm Step upgrade Watcher's Sign: every ally within one step gains +10% hit for 2 turns.
        if (mode == Mode.STORM_STEP && AbilityScaling.unlocked(self, STEP, WATCHERS_SIGN)) {
            for (CreatureCard ally : Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1)) {
                // The sign anchors onto a blessed ally only as it takes hold - a mere refresh stays quiet.
                if (!Clauses.holds(ally, self, "STAT::HIT_PCT")) {
                    gameState.recordCardFx(self, FX_SIGN, ally);
                }
                Clauses.refresh(ally, self, "STAT::HIT_PCT", SIGN_HIT, 2);
            }
        }
    }

    // ===== Storm Recall =====

    /** Turn/player stamp of the last rescue - one rescue per turn. */
    private int recalledOn = -1;

    @Override
    public void onAllyStruck(CreatureCard self, CreatureCard struck, GameState gameState) {
        if (mode != Mode.STORM_RECALL) return;
        if (struck.isHeld() || struck.isLarge()) return;
        // One stamp per turn and player, e.g. turn 3 for the player with ordinal 1 gives 3 * 16 +
        // 1 = 49. Stamps stay distinct while ordinals are below 16, and the starting -1 matches no
        // stamp from a non-negative turn.
        int now = gameState.getTurnNumber() * 16 + gameState.getCurrentPlayerId().ordinal();
        // The stamp is set only after a successful recall, so a refused swap leaves the turn's
        // rescue unspent.
        if (recalledOn == now) return;
        // The call only rises when the ally is at half health or less.
        if (struck.getHealth() > struck.effectiveMaxHealth() / 2.0) return;
        Board board = gameState.getBoard();
        Tile selfTile = board.getCreatureTile(self);
        Tile pickTile = board.getCreatureTile(struck);
        // null when the ally already stands in its own zone, so only allies outside it are
        // recalled.
        Tile home = homeTile(board, struck, pickTile);
        if (selfTile == null || pickTile == null || home == null) return;
        // Barkiel must be allowed on the ally's row before anything moves.
        if (!board.canHold(pickTile.getRow(), self)) return;
        if (recall(self, selfTile, struck, pickTile, home, gameState)) recalledOn = now;
    }

    /** Swap the wounded ally and Barkiel; cancels cleanly if either placement is refused. */
    private static boolean recall(CreatureCard self, Tile selfTile, CreatureCard pick, Tile pickTile,
                                  Tile home, GameState gameState) {
        // The ally leaves first so its tile is free for Barkiel. Each refusal puts every card back
        // where it started.
        pickTile.removeCard();
        if (!home.placeCard(pick)) { pickTile.placeCard(pick); return false; }
        selfTile.removeCard();
        if (!pickTile.placeCard(self)) {
            selfTile.placeCard(self); home.removeCard(); pickTile.placeCard(pick); return false;
        }
        // Events are recorded only after both placements succeed, ally first.
        gameState.recordInChain(CombatEvent.teleport(pick, pickTile, home, self));
        gameState.recordInChain(CombatEvent.teleport(self, selfTile, pickTile, self));
        return true;
    }

    /**
     * The ally's nearest empty, passable, holdable tile in its own zone: closest row first, then
     * farthest back. {@code null} when the ally already stands in its zone or no tile is free.
     */
    static Tile homeTile(Board board, CreatureCard ally, Tile from) {
        PlayerZone zone = board.getPlayerZone(ally.getOwnerId());
        if (zone == null || from == null || zone.contains(from.getRow(), from.getCol())) return null;
        // When the move direction is positive, a lower column counts as farther back.
        boolean left = ally.getMoveDirection(board) > 0;
        Tile best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int r = zone.getStartRow(); r <= zone.getEndRow(); r++) {
            for (int c = zone.getStartCol(); c <= zone.getEndCol(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null || t.hasCard() || t.isImpassable() || !board.canHold(r, ally)) continue;
                int back = left ? c : board.getCols() - 1 - c;
                // Each row of distance weighs 100, so it outranks the column term on boards under
                // 100 columns. For example, one row off at back 1 scores 101 and loses to the same
                // row at back 5.
                int score = Math.abs(r - from.getRow()) * 100 + back;
                // The strict comparison keeps the first tile scanned on a tie.
                if (score < bestScore) { bestScore = score; best = t; }
            }
        }
        return best;
    }

    // ===== Lightning Conduit =====

    private static void conduit(CreatureCard self, Tile selfTile, GameState gameState) {
        // The roll is scaled to percent: chance 35 casts when the roll is below 0.35, and a chance
        // of 100 or more always casts.
        if (roll.getAsDouble() * 100 >= conduitChance(self)) return;
        Board board = gameState.getBoard();
        List<Tile> under = new ArrayList<>();
        for (CreatureCard ally : board.getAllCreatures()) {
            Tile t = board.getCreatureTile(ally);
            // Tiles that already carry an attachment are never chosen.
            if (ally.isAlive() && self.isAllyOf(ally) && t != null && !t.hasAttachment()) under.add(t);
        }
        if (under.isEmpty()) return;
        // A second roll picks the tile. The modulo keeps the index in range even if a replaced
        // roll returns 1.0.
        Tile target = under.get((int) (roll.getAsDouble() * under.size()) % under.size());
        // Two rounds: two turns for each player.
        int turns = 2 * gameState.getGameMode().playerCount();
        board.attachToTile(target.getRow(), target.getCol(),
                new TileAttachment(TileAttachment.Kind.CONDUIT, self.getOwnerId(), CONDUIT_BONUS, 0, turns)
                        .from(self));
        // Record the cast and the throw onto the chosen tile.
        gameState.recordAbilityCast(self, selfTile);
        gameState.recordInChain(CombatEvent.tileThrow(self, selfTile, target, "conduit", turns));
        // Lightning-Signs: 2 magic damage to the nearest enemy.
        if (AbilityScaling.unlocked(self, CONDUIT_NAME, LIGHTNING_SIGNS)) {
            CreatureCard struck = Clauses.nearestEnemy(self, board, selfTile);
            if (struck != null) {
                gameState.recordCardFx(self, FX_SIGNS, struck);
                gameState.applyAbilityHit(self, struck, SIGNS_DAMAGE, DamageKind.MAGIC);
            }
        }
    }
}
