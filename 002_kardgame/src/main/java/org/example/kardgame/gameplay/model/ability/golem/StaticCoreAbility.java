package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Static golem core. A struck static golem shocks its attacker.
 * <ul>
 *   <li>{@link #NAME Static Core} - {@link #BASE_SHOCK} lightning damage to the
 *       attacker (+1 per elite rank).</li>
 *   <li><i>Thunderclap</i> - the attacker's hit chance drops by
 *       {@link #CLAP_HIT}% for {@link #CLAP_TURNS} turns.</li>
 *   <li><i>Lightning Rod</i> - the same shock also strikes one other enemy
 *       adjacent to the attacker.</li>
 * </ul>
 */
public class StaticCoreAbility extends GolemCore {

    public static final String NAME = "Static Core";
    public static final String KEY_SHOCK = "shock";
    public static final String KEY_HIT   = "hit";
    public static final String THUNDERCLAP  = "Thunderclap";
    public static final String LIGHTNING_ROD = "Lightning Rod";
    /** Points taken off the attacker's hit chance, %, under Thunderclap ({@value}). */
    public static final int CLAP_HIT    = 10;
    /** Turns Thunderclap's hit reduction lasts. */
    public static final int CLAP_TURNS  = ONE_COMBAT;

    /** Base lightning damage returned to the attacker. */
    public static final int BASE_SHOCK  = 1;

    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "When struck and it survives, the attacker takes " + BASE_SHOCK + " lightning "
                + "damage, rising by 1 per rank above Epic.";
    }

    @Override
    protected void react(CreatureCard self, CreatureCard attacker, GameState gameState) {
        // With no living attacker, no part of this core fires, Lightning Rod included.
        if (attacker == null || !attacker.isAlive()) return;
        // The shock is computed once, and Lightning Rod reuses the same amount.
        int shock = AbilityScaling.value(AbilityScaling.eliteValue(BASE_SHOCK, self),
                self, NAME, KEY_SHOCK);
        // The shock may kill the attacker, so Thunderclap checks isAlive again.
        gameState.damageCreature(self, attacker, shock);
        if (AbilityScaling.unlocked(self, NAME, THUNDERCLAP) && attacker.isAlive())
            Clauses.refresh(attacker, self, "STAT::HIT_PCT",
                    -AbilityScaling.value(CLAP_HIT, self, NAME, KEY_HIT), CLAP_TURNS);
        // Lightning Rod still fires if the shock killed the attacker, using the attacker's tile.
        if (AbilityScaling.unlocked(self, NAME, LIGHTNING_ROD)) {
            Tile at = gameState.getBoard().getCreatureTile(attacker);
            // At most one other enemy is struck, the first one enemiesNear yields that is not the
            // attacker.
            for (CreatureCard e : Clauses.enemiesNear(self, gameState.getBoard(), at, 1))
                if (e != attacker) {
                    gameState.damageCreature(self, e, shock);
                    break;
                }
        }
    }
}
