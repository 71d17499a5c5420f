package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * The shared passive of the human mounted line: the rider deals extra damage for each tile
 * moved this turn before attacking. No activation, no choice.
 *
 * <p>Riders with further traits extend this class and reuse {@link #charge(CreatureCard)}.
 */
public class CavalryChargeAbility implements SpecialAbility {

    public static final String NAME = "Cavalry Charge";

    /** Extra damage per tile moved this turn before the attack. */
    public static final int PER_TILE = 1;

    /**
     * The text states +1 literally, so it must change together with PER_TILE.
     */
    public static final String CHARGE_TEXT = "Cavalry Charge: +1 damage for each tile moved this turn before attacking.";

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }

    @Override public String getName() { return NAME; }

    @Override public String getDescription() { return CHARGE_TEXT; }

    /** Bonus damage for the tiles moved this turn. */
    protected static int charge(CreatureCard self) {
        // Linear in tiles moved: 3 tiles at PER_TILE 1 gives +3.
        return PER_TILE * SkillRules.tilesMoved(self);
    }

    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Only a query whose target is the rider itself gets the bonus; any other pairing yields
        // 0.
        return self == target ? charge(self) : 0;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    /**
     * Nothing runs on trigger; the bonus is read only through getPassiveDamageModifier.
     */
    @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) { }
}
