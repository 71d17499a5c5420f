package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Ra — <b>Solar Radiance</b> (on turn start). Deals {@value #BASE_DAMAGE}+
 * (grows with rank) damage to every enemy creature on the board at once.
 * <p>Evolved:
 * <ul>
 *   <li><b>Sunstroke</b>: surviving enemies are set BURNING.</li>
 *   <li><b>Ra-Horakhty</b>: Ra heals 1 HP per enemy hit, up to
 *       {@value #HORAKHTY_HEAL_MAX}.</li>
 * </ul>
 */
public class RaAbility implements SpecialAbility {

    /** Base damage (before the elite rank bonus). */
    public static final int BASE_DAMAGE = 1;

    public static final String NAME = "Solar Radiance";
    public static final String KEY_DAMAGE = "damage";
    public static final String KEY_BURN   = "burn";
    public static final String SUNSTROKE  = "Sunstroke";
    public static final String RA_HORAKHTY = "Ra-Horakhty";
    public static final String FX_SUNSTROKE = "sunstroke";
    public static final String FX_HORAKHTY  = "ra_horakhty";
    public static final int SUNSTROKE_BURN  = 1;   // BURNING potency
    public static final int SUNSTROKE_TURNS = 2;   // BURNING duration
    public static final int HORAKHTY_HEAL_MAX = 3;

    /**
     * <b>Heart of Sol</b>: once per turn, when a fire hit strikes Ra and he survives, a
     * beam of sunlight deals his radiance damage to every enemy ahead of him in his row
     * ({@link #answerFire}).
     */
    public static final String HEART_OF_SOL = "Heart of Sol";
    public static final String FX_SOL_BEAM  = "sol_beam";     // recorded on Ra himself

    /** Turn stamp of each creature's last Heart of Sol answer; the stamp encodes the turn
     *  number and the current player. Weak keys drop the entry with the creature. */
    private static final Map<CreatureCard, Integer> ANSWERED =
            new WeakHashMap<>();

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "At the start of your turns, deal " + BASE_DAMAGE
                + " damage to every enemy creature on the board, rising by 1 per rank above Epic. "
                + "Immune to Burning. Heart of Sol: once per turn, when a fire attack hits "
                + "him and he lives, a beam of sunlight deals that damage to every enemy ahead of him in his row.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        // The radiance figure is computed once per cast and used for every enemy.
        int damage = radiance(self);
        boolean sunstroke = AbilityScaling.unlocked(self, NAME, SUNSTROKE);
        int burn = AbilityScaling.value(SUNSTROKE_BURN, self, NAME, KEY_BURN);
        int hits = 0;
        Set<CreatureCard> scorched =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (Tile[] row : board.getAllTiles()) {
            for (Tile t : row) {
                if (t.hasCard() && t.getCard() instanceof CreatureCard cc) {
                    if (self.isEnemyOf(cc) && scorched.add(cc)) {
                        gameState.damageCreature(self, cc, damage);
                        // The liveness test comes after the damage, so only survivors are set
                        // BURNING.
                        if (sunstroke && cc.isAlive()) {
                            gameState.recordCardFx(self, FX_SUNSTROKE, cc);
                            cc.applyStatus(Status.BURNING, burn, SUNSTROKE_TURNS);
                        }
                        // Kills count as hits too.
                        hits++;
                    }
                }
            }
        }
        // Ra-Horakhty: the sun returns, mending Ra himself by up to his cap for
        // the hits he just dealt.
        if (AbilityScaling.unlocked(self, NAME, RA_HORAKHTY) && hits > 0) {
            gameState.recordCardFx(self, FX_HORAKHTY, self);
            // The heal is capped, so 5 hits heal 3 and 2 hits heal 2.
            self.heal(Math.min(HORAKHTY_HEAL_MAX, hits));
        }
        System.out.println("[Ra] Solar Radiance — " + hits + " enemy creature(s) scorched for "
                + damage + ".");
    }

    /** Ra's rank-scaled radiance — the one damage figure the cast and the answer share. */
    private static int radiance(CreatureCard self) {
        return AbilityScaling.value(AbilityScaling.eliteValue(BASE_DAMAGE, self),
                self, NAME, KEY_DAMAGE);
    }

    /**
     * Heart of Sol — answers a fire hit on {@code struck}. Gates: the struck creature must
     * carry this ability, still be alive, not be Silenced, and not have answered yet this
     * turn. The beam then sears every living enemy ahead of him in his row with fire damage.
     */
    public static void answerFire(CreatureCard struck, GameState gameState) {
        if (struck == null || gameState == null || !struck.isAlive() || struck.isSilenced()) return;
        // This method is static and can be called for any creature, so the ability must be found
        // on the struck card itself.
        if (struck.getSpecialAbilities().stream().noneMatch(a -> a instanceof RaAbility)) return;
        Board board = gameState.getBoard();
        Tile at = board.getCreatureTile(struck);
        if (at == null) return;
        // For example, turn 3 with player ordinal 1 gives 3*16+1 = 49. Stamps stay distinct while
        // ordinals are below 16.
        int turn = gameState.getTurnNumber() * 16 + gameState.getCurrentPlayerId().ordinal();
        // A creature with no entry yields null, and equals(null) is false, so its first answer
        // goes through.
        if (Integer.valueOf(turn).equals(ANSWERED.get(struck))) return;
        // The stamp is stored before any damage, so a repeat call on the same creature during the
        // beam is already blocked.
        ANSWERED.put(struck, turn);
        gameState.recordCardFx(struck, FX_SOL_BEAM, struck);
        int damage = radiance(struck);
        int hits = 0;
        Set<CreatureCard> seared =
                Collections.newSetFromMap(new IdentityHashMap<>());
        // "Ahead" is away from his own side: walk the row out to the far edge. The
        // seared set keeps a creature covering several tiles from being hit twice.
        boolean east = board.getPlayerSide(struck.getOwnerId()) == BoardSide.LEFT;
        int step = east ? 1 : -1;
        // The walk starts one tile past Ra and runs to the board edge. It does not stop at the
        // first creature, so the beam passes through.
        for (int col = at.getCol() + step; col >= 0 && col < board.getCols(); col += step) {
            Tile t = board.getTile(at.getRow(), col);
            if (t == null || !(t.getCard() instanceof CreatureCard cc)) continue;
            // seared.add returns false on a repeat, so a creature covering several tiles is
            // damaged only once.
            if (cc.isAlive() && struck.isEnemyOf(cc) && seared.add(cc)) {
                gameState.damageCreature(struck, cc, damage, HitKind.FIRE);
                hits++;
            }
        }
        System.out.println("[Ra] Heart of Sol — " + hits + " enemy creature(s) in his row seared for " + damage + ".");
    }
}
