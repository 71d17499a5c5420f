package org.example.kardgame.gameplay.model.ability.goblin;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Smoke Screen: a passive flag that makes projectiles shot from further away
 * than the next tile miss the carrier.
 */
public class SmokeScreenAbility implements SpecialAbility {

    public static final String NAME = "Smoke Screen";

    /**
     * This is passive, so execute is never meant to do anything.
     */
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }
    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "Projectiles miss him: any blow shot from further than the next tile is lost in his smoke. Melee blows, spells and abilities still hit.";
    }
    /**
     * This always returns true. Carrying the ability is enough, and whatever reads screensShots
     * decides the miss.
     */
    @Override public boolean screensShots(CreatureCard self) { return true; }

    // Passive - the flag above does the work.
    @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) { }
}
