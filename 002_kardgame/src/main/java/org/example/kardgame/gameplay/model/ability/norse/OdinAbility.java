package org.example.kardgame.gameplay.model.ability.norse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.NorseSeed;

/**
 * The two sides of Odin — one card, two calls.
 *
 * <p><b>GUNGNIR_CHARGE (Gungnir's Charge)</b>: a passive marker for the charge
 * special attack; this class supplies its scaled numbers (bleed, bleed turns,
 * reach, Lightning Current) and the Lightning Current tick.
 *
 * <p><b>RAVENS (Huginn and Muninn)</b>: at the start of his turn, summons
 * ravens on free adjacent tiles until he has {@link #ravenCount} of them.
 *
 * <p>Ascension values are read from the caster through
 * {@link AbilityScaling#unlocked} and {@link AbilityScaling#value}; the Bleed
 * is additionally passed through {@link AbilityScaling#eliteValue}.
 */
public class OdinAbility implements SpecialAbility {

    // ---- Huginn and Muninn ----

    public static final int RAVEN_COUNT = 2;
    // ---- Gungnir's Charge ----

    /** Base Bleed per speared enemy and its duration in turns. */
    public static final int BLEED = 2, BLEED_TURNS = 2;
    /**
     * OdinRavenAbility also uses CHARGE as the ability name when it checks Raven Storm on Odin.
     */
    public static final String CHARGE = "Gungnir's Charge", RAVENS_NAME = "Huginn and Muninn";
    public static final String KEY_BLEED = "bleed", KEY_BLEED_TURNS = "bleedTurns",
            KEY_CURRENT = "current", KEY_RAVENS = "ravens";
    /** Sleipnir's Stride raises the charge reach to 2 tiles; Raven Storm makes a fallen raven apply Lightning Current. */
    public static final String SLEIPNIRS_STRIDE = "Sleipnir's Stride",
            RAVEN_STORM = "Raven Storm";
    /** Lightning Current: duration in turns and base per-turn stun chance in percent. */
    public static final int CURRENT_TURNS = 5, CURRENT_STUN_PCT = 50;

    /**
     * The mode fixes the trigger, the name, the description and whether execute does anything.
     */
    public enum Mode { GUNGNIR_CHARGE, RAVENS }

    /** Per-turn Lightning Current stun roll in [0, 1); public and mutable so it can be replaced. */
    public static DoubleSupplier currentRoll = () -> GameRng.get().nextDouble();
    // ---- Animation ----

    /** Effect keys. */
    public static final String FX_CHARGE = "charge", FX_RAVEN_CALL = "raven_call",
            FX_BASH = "aqua_bash";

    private final Mode mode;

    /** Lightning Current applied to an enemy Odin struck with Gungnir's Charge. */
    public static void applyCurrent(CreatureCard odin, CreatureCard victim) {
        // The scaled stun percent is stored as the status value, and currentTick reads it back
        // each turn.
        victim.applyStatus(Status.LIGHTNING_CURRENT, currentPct(odin), CURRENT_TURNS);
    }

    public static int currentPct(CreatureCard odin) {
        return AbilityScaling.value(CURRENT_STUN_PCT, odin, CHARGE, KEY_CURRENT);
    }

    public static int bleedTurns(CreatureCard odin) {
        return AbilityScaling.value(BLEED_TURNS, odin, CHARGE, KEY_BLEED_TURNS);
    }

    public static int chargeReach(CreatureCard odin) {
        // Reach is only ever 1 or 2.
        return AbilityScaling.unlocked(odin, CHARGE, SLEIPNIRS_STRIDE) ? 2 : 1;
    }

    public static int ravenCount(CreatureCard odin) {
        return AbilityScaling.value(RAVEN_COUNT, odin, RAVENS_NAME, KEY_RAVENS);
    }

    /** Lightning Current tick: a living carrier is Stunned with the status's percent chance. */
    public static void currentTick(CreatureCard c) {
        if (!c.isAlive() || !c.modifiers().hasStatus(Status.LIGHTNING_CURRENT)) return;
        // The roll in [0, 1) is scaled to percent and compared strictly. A value of 50 stuns when
        // the roll is below 0.5. A value of 0 never stuns, and 100 or more always stuns.
        if (currentRoll.getAsDouble() * 100.0 < c.modifiers().statusValue(Status.LIGHTNING_CURRENT)) {
            // Same STUN arguments as Raven's Fall uses.
            c.applyStatus(Status.STUN, 1, CombatEngine.STUN_ONE_TURN);
        }
    }

    public OdinAbility(Mode mode) {
        this.mode = mode;
    }

    @Override
    public AbilityTrigger getTrigger() {
        return switch (mode) {
            case GUNGNIR_CHARGE -> AbilityTrigger.PASSIVE;
            case RAVENS -> AbilityTrigger.ON_TURN_START;
        };
    }

    @Override
    public String getName() {
        return switch (mode) {
            case GUNGNIR_CHARGE -> CHARGE;
            case RAVENS -> RAVENS_NAME;
        };
    }

    @Override
    public boolean showsCastPose() { return false; }

    @Override
    public String getDescription() {
        return switch (mode) {
            case GUNGNIR_CHARGE -> "Instead of moving and attacking: with two enemies lined up ahead, he dashes between them behind an aqua forcefield that knocks every enemy beside him and the line ahead back 1 tile, then spears the one behind him and the one ahead. Each hit inflicts Bleed 2 for 2 turns (+1 Bleed per rank above Epic) and Stun for 1 turn. Every enemy knocked back is Stunned for 1 turn and gets Lightning Current for 5 turns: 50% chance each turn to be Stunned for that turn.";
            case RAVENS -> "At the start of his turn, summons Odin's Birds beside him until he has 2; a fallen one returns. A bird gives adjacent allies +1 movement for 2 turns; when it dies it deals 2 damage to and stuns adjacent enemies.";
        };
    }

    /** The Gungnir's Charge ability a non-silenced card carries, if any. */
    public static OdinAbility chargeOf(CreatureCard c) {
        // A silenced Odin reports no charge, so his charge numbers are not used while silenced.
        if (c == null || c.isSilenced()) return null;
        for (SpecialAbility a : c.getSpecialAbilities()) {
            if (a instanceof OdinAbility o && o.mode == Mode.GUNGNIR_CHARGE) return o;
        }
        return null;
    }

    public static int bleedFor(CreatureCard self) {
        // Ascension scaling is applied first, and the elite adjustment is applied to that result.
        return AbilityScaling.eliteValue(AbilityScaling.value(BLEED, self, CHARGE, KEY_BLEED), self);
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Charge mode is passive and has no turn work here. A null tile means there is nowhere to
        // summon next to.
        if (selfTile == null || mode == Mode.GUNGNIR_CHARGE) return;
        callRavens(self, selfTile, gameState);
    }

    /** Summons ravens on free adjacent tiles until Odin has his full count. */
    private static void callRavens(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        // Only living ravens bound to this Odin count, so a fallen raven frees a slot that is
        // refilled at his next turn start.
        int missing = ravenCount(self) - OdinRavenAbility.ravensOf(self, board).size();
        if (missing <= 0) return;
        List<Tile> free = new ArrayList<>();
        for (Tile t : board.adjacentTiles(selfTile)) {
            // Each free tile is checked against a freshly built raven of Odin's rank.
            if (!t.hasCard() && board.canHold(t.getRow(), NorseSeed.odinsRaven(self.getRank()))) {
                free.add(t);
            }
        }
        if (free.isEmpty()) return;
        // Sort example: dir 1, Odin at column 3, free off-row tiles at columns 4 and 2, and one
        // same-row tile. The order is column 2, then column 4, then the same-row tile, because
        // lower dir * (col - 3) comes first.
        int dir = self.getMoveDirection(board);
        // Tiles off Odin's row first, then by column along his move direction.
        free.sort(Comparator.comparingInt((Tile t1) -> t1.getRow() == selfTile.getRow() ? 1 : 0)
                .thenComparingInt(t1 -> dir * (t1.getCol() - selfTile.getCol())));
        List<CreatureCard> arrived = new ArrayList<>();
        for (Tile t : free) {
            // Stops once the missing count is filled. With too few free tiles, fewer ravens
            // arrive, and the rest are topped up on later turns.
            if (arrived.size() >= missing) break;
            CreatureCard raven = NorseSeed.odinsRaven(self.getRank());
            // Bound before being summoned, so the raven already has its master when it is placed.
            OdinRavenAbility.bind(raven, self);
            gameState.summon(raven, self.getOwnerId(), t);
            arrived.add(raven);
        }
        // One aura cast is recorded for the whole call, followed by one call effect per raven at
        // the tile it landed on.
        gameState.recordInChain(CombatEvent.auraCast(self, selfTile));
        for (CreatureCard r : arrived) {
            gameState.recordInChain(CombatEvent.statusFx(FX_RAVEN_CALL, r, board.getCreatureTile(r), selfTile, self));
        }
    }
}
