package org.example.kardgame.gameplay.model.ability.demon;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Hellfire Volley</b> — on-attack riders for the volley.
 *
 * <p><b>Ascension</b>:
 * <ul>
 *   <li><b>Blue Fire</b> — every living enemy the attack hit Burns ({@value #BURN} for
 *       {@value #BURN_TURNS} turns, scalable).</li>
 *   <li><b>General's Order</b> — every ally adjacent to the caster gains
 *       <b>+{@value #ORDER_ATTACK} attack</b> for {@value #ORDER_TURNS} turns.</li>
 * </ul>
 */
public class HellfireVolleyAbility implements SpecialAbility {

    /**
     * NAME is also the ascension key for every scaled value and unlock here.
     */
    public static final String NAME = "Hellfire Volley";

    // ── card FX tags ─────────────────────────────────────────────────────
    /** Shown on each target set burning by Blue Fire. */
    public static final String FX_BLUE_FIRE = "blue_fire";
    /** Shown on an ally newly steeled by General's Order. */
    public static final String FX_ORDER = "generals_order";

    public static final String BLUE_FIRE = "Blue Fire";

    public static final String KEY_BURN = "burn";
    public static final String KEY_TURNS = "turns";
    public static final int BURN = 1;
    public static final int BURN_TURNS = 2;
    public static final String GENERALS_ORDER = "General's Order";
    public static final int ORDER_ATTACK = 1;
    public static final int ORDER_TURNS = 2;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Fires a piercing blue bullet down its row. Ascension: " + BLUE_FIRE + " at " + "Epic"
                + " +3 (the volley Burns), " + GENERALS_ORDER + " at " + "Legendary" + " +3 (adjacent allies gain +1 attack).";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Blue Fire: every enemy the attack hit Burns.
        if (AbilityScaling.unlocked(self, NAME, BLUE_FIRE)) {
            int burn = AbilityScaling.value(BURN, self, NAME, KEY_BURN);
            int turns = AbilityScaling.value(BURN_TURNS, self, NAME, KEY_TURNS);
            // Only targets of the attack that triggered this are considered; nulls, the dead and
            // non-enemies are skipped.
            for (CreatureCard v : self.getLastTargets())
                if (v != null && v.isAlive() && self.isEnemyOf(v)) {
                    // This FX is recorded on every hit, even when the target is already burning.
                    gameState.recordCardFx(self, FX_BLUE_FIRE, v);
                    v.applyStatus(Status.BURNING, burn, turns);
                }
        }
        // General's Order: adjacent allies gain attack.
        if (AbilityScaling.unlocked(self, NAME, GENERALS_ORDER))
            for (CreatureCard a : Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1)) {
                // FX shows only when the ally holds no damage bonus from this caster yet; the
                // refresh below runs either way.
                if (!Clauses.holds(a, self, "STAT::DAMAGE_BONUS"))
                    gameState.recordCardFx(self, FX_ORDER, a);
                // ORDER_ATTACK and ORDER_TURNS do not scale with ascension.
                Clauses.refresh(a, self, "STAT::DAMAGE_BONUS", ORDER_ATTACK, ORDER_TURNS);
            }
    }
}
