/*
 * On each attack, heals the caster a flat HEAL through the game state, but only when the attack
 * recorded a last target.
 */
package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * "Lifesteal" - heals 1 for every hit it lands (flat, not tied to damage dealt).
 */
public class LifestealAbility implements SpecialAbility {

    /**
     * getDescription builds its text from this value, so changing it also updates the card text.
     */
    public static final int HEAL = 1;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return "Lifesteal";
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Heals " + HEAL + " for every hit it lands.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // A null last target skips the heal. The target is not checked for being alive or an
        // enemy, so a killing blow still heals.
        if (self.getLastTarget() != null) {
            gameState.healCreature(self, HEAL);
        }
    }
}
