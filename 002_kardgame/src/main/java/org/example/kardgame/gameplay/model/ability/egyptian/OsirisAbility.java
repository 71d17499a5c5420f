package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Osiris — <b>Eternal Return</b> (on death). Heals Osiris's owner by Osiris's max HP,
 * scaled with rank via {@link AbilityScaling}.
 * <p>Evolved:
 * <ul>
 *   <li><b>The Green Nile</b>: his player's creatures in the same row at the
 *       moment of death are healed by {@value #NILE_HEAL}.</li>
 *   <li><b>Lord of the Afterlife</b>: friendly creatures within one tile of
 *       him gain UNDYING for {@value #AFTERLIFE_TURNS} turns.</li>
 * </ul>
 */
public class OsirisAbility implements SpecialAbility {

    public static final String NAME = "Eternal Return";
    public static final String KEY_EXTRA = "extra";   // rank scaling key for the owner heal
    public static final String KEY_NILE  = "nile";
    public static final String GREEN_NILE = "The Green Nile";
    public static final String LORD_OF_THE_AFTERLIFE = "Lord of the Afterlife";
    public static final String FX_NILE = "the_green_nile";
    public static final String FX_AFTERLIFE = "lord_of_the_afterlife";
    public static final int NILE_HEAL = 3;   // base heal for The Green Nile
    public static final int AFTERLIFE_TURNS = 2;   // UNDYING duration
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_DEATH; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "On death, heal your player for Osiris's max HP.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Max HP scaled with rank through KEY_EXTRA.
        int amount = AbilityScaling.value(self.getMaxHealth(), self, NAME, KEY_EXTRA);
        // Both rider effects read the board from Osiris's final tile — a card that left
        // the board before dying has no on-board position to project along.
        if (selfTile != null) {
            // The riders need a tile, but the owner heal below runs either way.
            boolean nile = AbilityScaling.unlocked(self, NAME, GREEN_NILE);
            boolean afterlife = AbilityScaling.unlocked(self, NAME, LORD_OF_THE_AFTERLIFE);
            // Rank-scaled heal for The Green Nile.
            int nileHeal = AbilityScaling.value(NILE_HEAL, self, NAME, KEY_NILE);
            for (CreatureCard ally : gameState.getBoard().getTeamCreatures(self.getOwnerId())) {
                Tile at = gameState.getBoard().getCreatureTile(ally);
                // The team list may still hold dead creatures, so the liveness test keeps the
                // riders off them.
                if (ally == self || !ally.isAlive() || at == null) continue;
                // The Green Nile — balm over his own row, not the whole board.
                if (nile && at.getRow() == selfTile.getRow()) {
                    gameState.recordCardFx(self, FX_NILE, ally);
                    ally.heal(nileHeal);
                }
                // Lord of the Afterlife — UNDYING for allies within one tile of the
                // deathplace.
                if (afterlife && Clauses.distance(at, selfTile) <= 1) {
                    gameState.recordCardFx(self, FX_AFTERLIFE, ally);
                    // UNDYING is applied with potency 1 for AFTERLIFE_TURNS turns.
                    ally.applyStatus(Status.UNDYING, 1, AFTERLIFE_TURNS);
                }
            }
        }
        // The owner heal comes after the riders, so the fx on Osiris follows any rider fx.
        gameState.recordCardFx(self, FX_RETURN, self);
        gameState.healPlayer(self.getOwnerId(), amount);
        System.out.println("[Osiris] Eternal Return — owner restored for " + amount + " HP.");
    }

    /** Fx tag recorded on Osiris for the owner heal. */
    public static final String FX_RETURN = "return";
}
