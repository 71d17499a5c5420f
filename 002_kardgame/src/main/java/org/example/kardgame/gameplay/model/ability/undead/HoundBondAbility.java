package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;

/**
 * "Blood Bond" - when the hound dies, the creature that made it heals fully
 * and gains +1 attack.
 */
public class HoundBondAbility implements SpecialAbility {

    /** The creature that made the hound; may be null, in which case nothing happens. */
    private final CreatureCard maker;

    public HoundBondAbility(CreatureCard maker) {
        // May be null; execute then does nothing.
        this.maker = maker;
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_DEATH;
    }

    @Override
    public String getName() {
        return "Blood Bond";
    }

    @Override
    public String getDescription() {
        return "When it dies, the Blood Bone Mage that made it heals fully and gains +1 attack.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // A null tile means the maker is no longer on the board.
        if (maker == null || !maker.isAlive()
            || gameState.getBoard().getCreatureTile(maker) == null) {
            return; // no maker, or it has fallen or left the board
        }
        // Healing by the full effective maximum always fills the maker to full, whatever health it
        // has now.
        gameState.healCreature(maker, maker.effectiveMaxHealth());
        // Duration -1 makes the +1 attack permanent.
        maker.addModifier(new Modifier("STAT::DAMAGE_BONUS", 1, Modifier.PERMANENT));
    }
}
