package org.example.kardgame.gameplay.model.ability.demon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Bael.</b> Two modes, one ability per passive.
 * <ul>
 *   <li><b>{@link Mode#NINE_LIVES} (ON_DEATH):</b> a killing blow is
 *       refused up to nine times, revived at half health, the chance
 *       shrinking a step with each life. Bael leaps back to a free tile
 *       and adjacent allies gain Cat Dash.</li>
 *   <li><b>{@link Mode#WEBS} (ON_TURN_START):</b> webs two random enemy
 *       flyers &mdash; they lose Flying for a few turns. More flyers at
 *       higher ranks.</li>
 * </ul>
 */
public class BaelAbility implements SpecialAbility {

    public enum Mode { NINE_LIVES, WEBS }

    /**
     * Hard cap: once used reaches 9, surviveFatal refuses without rolling.
     */
    public static final int LIVES = 9;
    public static final double CHANCE_STEP = 0.10;
    public static final int DASH_TURNS = 5;
    public static final int WEB_TARGETS = 2;
    public static final int WEB_TURNS = 3;

    public static final String WEBS = "Spider Webs";
    public static final String LIVES_NAME = "Nine Lives";

    /** AbilityScaling keys and clause names. */
    public static final String KEY_TARGETS = "targets";
    public static final String KEY_WEB_TURNS = "turns";
    /** Cat Dash duration key for Nine Lives. */
    public static final String KEY_DASH = "dash";
    public static final String VENOM_SILK = "Venom Silk";
    public static final String CATS_GRACE = "Cat's Grace";
    /** Venom Silk: poison on every web that catches. */
    public static final int VENOM_DAMAGE = 1;
    /** Cat's Grace: dodge after the leap, for a few turns. */
    public static final int GRACE_DODGE = 20;
    public static final int GRACE_TURNS = 3;
    /** Cat's Grace's arrival beat. */
    public static final String FX_CATS_GRACE = "cats_grace";
    public static final String FX_VENOM_WEB = "venom_web";

    /** Injectable roll for the Nine Lives chance. */
    public static DoubleSupplier roll = () -> GameRng.get().nextDouble();

    private final Mode mode;

    public BaelAbility(Mode mode) { this.mode = mode; }

    /** Lives spent by this ability instance. */
    private int used;

    public int livesUsed() { return used; }

    @Override public AbilityTrigger getTrigger() {
        // NINE_LIVES answers a killing blow, WEBS opens a turn.
        return mode == Mode.WEBS
                ? AbilityTrigger.ON_TURN_START
                : AbilityTrigger.ON_DEATH;
    }

    @Override public String getName() {
        return mode == Mode.WEBS ? WEBS : LIVES_NAME;
    }

    /** No cast pose for either mode. */
    @Override public boolean showsCastPose() { return false; }

    @Override public String getDescription() {
        return mode == Mode.WEBS
                ? "Every turn, " + WEB_TARGETS + " random enemy flyers ("
                        + (WEB_TARGETS * 2) + " at Godlike) are webbed and lose Flying for "
                        + 2 + " turns."
                : "A killing blow is shrugged off up to " + LIVES + " times, first at 100% and "
                        + (int) (CHANCE_STEP * 100) + "% less each time (6% at Godlike). Bael leaps back to "
                        + "the nearest free tile and lands at half health, and every adjacent ally gains Cat Dash for "
                        + 4 + " turns (6 at Godlike): they move past enemies.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // NINE_LIVES does its work in surviveFatal, so its turn-start call does nothing.
        if (mode != Mode.WEBS) return;           // NINE_LIVES rides on its death
        List<CreatureCard> flyers = new ArrayList<>();
        for (CreatureCard e : gameState.getBoard().getAllCreatures()) {
            if (e.isAlive() && self.isEnemyOf(e) && e.isFlying()) flyers.add(e);
        }
        // Shuffled before the cut so the webbed flyers are a random subset.
        Collections.shuffle(flyers, GameRng.get());
        int targets = AbilityScaling.value(
                AbilityScaling.eliteValue(WEB_TARGETS, self),
                self, WEBS, KEY_TARGETS);
        int turns = AbilityScaling.value(
                WEB_TURNS, self, WEBS, KEY_WEB_TURNS);
        // Venom Silk: the silk carries poison to whoever it catches.
        boolean venom = AbilityScaling
                .unlocked(self, WEBS, VENOM_SILK);
        List<CreatureCard> hit = new ArrayList<>();
        for (CreatureCard e : flyers) {
            // Stops once the scaled count is reached; with fewer flyers than that, all are caught.
            if (hit.size() == targets) break;
            e.applyStatus(Status.WEBBED, 1, turns);
            if (venom) {
                e.applyStatus(Status.POISONED, VENOM_DAMAGE, turns);
            }
            hit.add(e);
        }
        // No enemy flyers: no cast and no FX.
        if (hit.isEmpty()) return;
        gameState.recordAbilityCast(self, selfTile);
        for (CreatureCard e : hit) {
            gameState.recordInChain(CombatEvent
                    .statusFx(venom ? FX_VENOM_WEB : "web", e,
                            gameState.getBoard().getCreatureTile(e), selfTile, self));
        }
    }

    @Override
    public boolean surviveFatal(CreatureCard self, Tile selfTile, GameState gameState,
                                List<CombatEvent> events) {
        // Only a NINE_LIVES instance with lives left can save Bael.
        if (mode != Mode.NINE_LIVES || used >= LIVES) return false;
        // Each elite step shrinks how much the chance drops per life.
        double step = CHANCE_STEP
                - 0.02
                * AbilityScaling.eliteSteps(self);
        // The cat's eye decides: each life is a step harder than the last.
        if (roll.getAsDouble() >= 1.0 - step * used) return false;
        // Counted before the revive, so the jump event and the next roll see the new count.
        used++;

        // Revived at half health, cleansed of bleeding, burning and poison.
        Board board = gameState.getBoard();
        // Rounds up: a max of 7 revives at 4, a max of 1 at 1; the max(1, ...) keeps it at least
        // 1.
        self.reviveWith(Math.max(1, (self.effectiveMaxHealth() + 1) / 2));
        self.removeStatus(Status.BLEEDING);
        self.removeStatus(Status.BURNING);
        self.removeStatus(Status.POISONED);

        // The leap: jump back to the nearest free tile; stay put if none.
        Tile to = landing(board, self, selfTile);
        if (to != null) {
            // Cleared from the old tile before placing, so Bael never sits on two tiles.
            selfTile.removeCard();
            to.placeCard(self);
            // The last argument is the lives left after this save, e.g. 8 after the first.
            events.add(CombatEvent.jump(self, selfTile, to, LIVES - used));
        } else {
            // With no landing tile Bael stays put, and the dash and grace below centre on his
            // current tile.
            to = selfTile;
        }

        // Cat Dash duration for every adjacent ally, scaled by rank.
        int dashTurns = AbilityScaling.value(
                AbilityScaling.eliteValue(DASH_TURNS, self), self, LIVES_NAME, KEY_DASH);
        // Cat's Grace: a few turns of dodge after the leap.
        if (AbilityScaling.unlocked(self, LIVES_NAME, CATS_GRACE)) {
            events.add(CombatEvent.statusFx(FX_CATS_GRACE, self, to, to, self));
            Clauses.refresh(self, self, "STAT::DODGE_PCT", GRACE_DODGE, GRACE_TURNS);
        }
        List<CreatureCard> dashers = new ArrayList<>();
        for (CreatureCard ally : board.getTeamCreatures(self.getOwnerId())) {
            Tile at = board.getCreatureTile(ally);
            // Adjacent means one step from the landing tile in any direction, diagonals included.
            if (ally != self && at != null && ally.isAlive()
                    && Math.max(Math.abs(at.getRow() - to.getRow()),
                    Math.abs(at.getCol() - to.getCol())) == 1) {
                ally.applyStatus(Status.CAT_DASH, 1, dashTurns);
                dashers.add(ally);
            }
        }
        // One aura cast over Bael as he lands, then a dash FX for each ally.
        events.add(CombatEvent.auraCast(self, to));
        for (CreatureCard ally : dashers) {
            events.add(CombatEvent.statusFx("dash", ally,
                    board.getCreatureTile(ally), to, self));
        }
        return true;
    }

    /** Nearest free, passable tile that can hold Bael, preferring tiles
     *  behind him. Null if there is none. */
    private static Tile landing(Board board,
                                CreatureCard self, Tile from) {
        // back points opposite his movement along the columns; behind > 0 marks columns on that
        // side.
        int back = -self.getMoveDirection(board);
        Tile best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null || t.hasCard() || t.isImpassable()) continue;
                if (!board.canHold(r, self)) continue;
                // Tiles strictly behind win; then the closest by distance,
                // with row drift as a tiebreak.
                int behind = (c - from.getCol()) * back;
                int dr = Math.abs(r - from.getRow());
                // A tile 2 columns behind in the same row scores 20; 1 behind and 1 row off scores
                // 11; any tile not behind scores at least 1000, so it wins only when nothing
                // behind is free.
                int score = (behind > 0 ? 0 : 1000)   // strictly behind first
                            + Math.max(Math.abs(behind), dr) * 10
                            + dr;
                // Strict less-than keeps the first tile found, scanning row by row, on equal
                // scores.
                if (score < bestScore) { bestScore = score; best = t; }
            }
        }
        return best;
    }
}
