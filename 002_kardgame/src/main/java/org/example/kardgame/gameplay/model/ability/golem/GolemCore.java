package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Base for the golem cores: abilities that react when the wearer is struck
 * and survives. The attacker passed on is {@code self.getLastAttacker()}.
 */
public abstract class GolemCore implements SpecialAbility {

    /** Duration for a window that closes after the wearer's next combat. */
    protected static final int ONE_COMBAT = 2;

    /**
     * This is final, so every core reacts to damage taken and to nothing else.
     */
    @Override
    public final AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_DAMAGE_TAKEN;
    }

    @Override
    public final void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // This check enforces the "survives" rule for all cores, so subclasses do not repeat it.
        if (!self.isAlive()) return;
        // The attacker may be null or dead, which is why react must check it.
        react(self, self.getLastAttacker(), gameState);
    }

    /**
     * React to being struck. {@code attacker} may be null or already dead,
     * so effects aimed at it must check first.
     */
    protected abstract void react(CreatureCard self, CreatureCard attacker, GameState gameState);
}
