package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Cavalry Charge plus a permanent Heroic mark. Running the ability again only restores the
 * mark when it is missing, so it never stacks beyond {@link #HEROIC}.
 */
public class ParagonKnightAbility extends CavalryChargeAbility {

    public static final String NAME = "Cavalry Charge · Heroic";

    public static final int HEROIC = 1;

    @Override public String getName() { return NAME; }

    @Override public String getDescription() {
        return CHARGE_TEXT + " Heroic " + HEROIC + ": every time he deals damage, he gains +" + HEROIC + " attack for good.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Applies only when below HEROIC, so repeated runs never stack it, and a higher value is
        // left as it is.
        if (self.modifiers().statusValue(Status.HEROIC) < HEROIC) {
            self.applyStatus(Status.HEROIC, HEROIC, Modifier.PERMANENT);
        }
    }
}
