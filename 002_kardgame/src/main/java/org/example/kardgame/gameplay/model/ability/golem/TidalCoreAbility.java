package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Tidal golem core. When struck, the golem mends the allies around it.
 * <ul>
 *   <li>{@link #NAME Tidal Core} - every other allied creature on an adjacent
 *       tile heals {@link #BASE_HEAL} (+1 per elite rank).</li>
 *   <li><i>Undertow</i> - the attacker loses {@link #UNDERTOW_SLOW} movement
 *       for {@link #UNDERTOW_TURNS} turns.</li>
 *   <li><i>Tidal Shield</i> - those same allies each gain a shield of
 *       {@link #SHIELD}.</li>
 * </ul>
 */
public class TidalCoreAbility extends GolemCore {

    public static final String NAME = "Tidal Core";
    public static final String KEY_HEAL   = "heal";
    public static final String KEY_SHIELD = "shield";
    public static final String UNDERTOW    = "Undertow";
    public static final String TIDAL_SHIELD = "Tidal Shield";
    public static final int UNDERTOW_SLOW  = 1;
    public static final int UNDERTOW_TURNS = ONE_COMBAT;
    public static final int SHIELD         = 1;
    public static final int SHIELD_TURNS   = ONE_COMBAT;

    /** Base HP restored to each adjacent ally. */
    public static final int BASE_HEAL = 1;

    @Override public String getName() {
        return NAME;
    }

    @Override public String getDescription() {
        return "When struck and it survives, every adjacent ally heals " + BASE_HEAL
                + ", rising by 1 per rank above Epic. Immune to Burning.";
    }

    @Override
    protected void react(CreatureCard self, CreatureCard attacker, GameState gameState) {
        Board board = gameState.getBoard();
        // The heal and the shield are computed once before the loop, so every ally gets the same
        // amounts.
        int heal   = AbilityScaling.value(AbilityScaling.eliteValue(BASE_HEAL, self),
                self, NAME, KEY_HEAL);
        boolean tidal = AbilityScaling.unlocked(self, NAME, TIDAL_SHIELD);
        int shield = AbilityScaling.value(SHIELD, self, NAME, KEY_SHIELD);
        // Undertow applies a movement bonus of -1 for ONE_COMBAT turns through Clauses.refresh.
        if (AbilityScaling.unlocked(self, NAME, UNDERTOW) && attacker != null && attacker.isAlive())
            Clauses.refresh(attacker, self, "STAT::MOVEMENT_BONUS",
                    -UNDERTOW_SLOW, UNDERTOW_TURNS);
        // Only directly adjacent tiles count. The golem itself, dead creatures, non-allies and
        // non-creature cards are skipped.
        for (Tile t : board.adjacentTiles(board.getCreatureTile(self)))
            if (t.getCard() instanceof CreatureCard ally && ally != self
                    && ally.isAlive() && self.isAllyOf(ally)) {
                gameState.healCreature(ally, heal);
                // Tidal Shield covers exactly the allies healed in this pass.
                if (tidal) ally.grantShield(shield, SHIELD_TURNS);
            }
    }
}
