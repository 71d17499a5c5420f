package org.example.kardgame.gameplay.model.ability.fiend;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Fiend Portal — {@code ON_DEATH}; when it's destroyed, it summons one last random imp of its rank
 * (the same spawn as {@link PortalSpawnAbility}).
 */
public class PortalCollapseAbility implements SpecialAbility {

    @Override public AbilityTrigger getTrigger()     { return AbilityTrigger.ON_DEATH; }
    @Override public String         getName()        { return "Collapse"; }
    @Override public String         getDescription() { return "When destroyed, summons one last random imp."; }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Reuses the portal's own spawn, so the last imp has the portal's rank and owner, and
        // nothing appears if no neighbouring tile is free.
        PortalSpawnAbility.spawnImp(self, selfTile, gameState);
    }
}
