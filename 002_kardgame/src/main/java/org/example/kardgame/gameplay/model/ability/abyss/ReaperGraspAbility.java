/*
 * Runs each time the passive fires and works on enemies around the creature. Each enemy within
 * reach is grounded if it flies. Enemies exactly one tile away may also be marked and made to
 * bleed when the matching upgrades are unlocked. Reach, mark length and bleed strength are all
 * read from AbilityScaling, keyed by NAME and the KEY_ constants.
 */
package org.example.kardgame.gameplay.model.ability.abyss;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Reaper's Grasp: a passive field. Enemy creatures within reach lose Flying;
 * adjacent enemies can additionally be marked and bled once the matching
 * upgrades are unlocked.
 */
public class ReaperGraspAbility implements SpecialAbility {

    public ReaperGraspAbility() {
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.PASSIVE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Enemies next to it lose Flying. It attacks the lowest-health enemy next to it.";
    }

    /**
     * NAME is also the key AbilityScaling uses to find this ability's values and unlocks, so
     * renaming it changes which scaling entries apply.
     */
    public static final String NAME = "Reaper's Grasp";
    public static final String KEY_REACH = "reach";
    public static final String KEY_MARK = "mark";
    public static final String KEY_BLEED = "bleed";
    public static final String DESTROYERS_MARK = "Destroyer's Mark";
    public static final String ANGEL_OF_THE_PIT = "Angel of the Pit";

    public static final int MARK_PCT = 15;
    /** Base bleed applied with Angel of the Pit. */
    public static final int PIT_BLEED = 1;

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Stops when the creature has no tile or is silenced, so a silenced reaper neither grounds
        // nor marks anyone.
        if (selfTile == null || self.isSilenced()) return;
        // Reach starts at 1 and adds a scaled bonus from a base of 0. With a bonus of 1, reach is
        // 2: enemies two tiles away lose Flying, but only those at distance 1 get statuses.
        int reach = 1 + AbilityScaling.value(0, self, NAME, KEY_REACH);
        boolean mark = AbilityScaling.unlocked(self, NAME, DESTROYERS_MARK);
        boolean pit = AbilityScaling.unlocked(self, NAME, ANGEL_OF_THE_PIT);
        for (CreatureCard c : Clauses.enemiesNear(self, gameState.getBoard(), selfTile, reach)) {
            if (c.isFlying()) c.ground();
            // Each enemy's tile is looked up again so the status effects can be held to distance 1
            // even when reach is larger.
            if (Clauses.distance(gameState.getBoard().getCreatureTile(c), selfTile) <= 1) {
                // The mark is applied at strength 1 for 2 turns plus the scaled mark bonus; with a
                // bonus of 1 it lasts 3 turns.
                if (mark) c.applyStatus(Status.MARKED,
                        1, 2 + AbilityScaling.value(0, self, NAME, KEY_MARK));
                if (pit) c.applyStatus(Status.BLEEDING,
                        AbilityScaling.value(PIT_BLEED, self, NAME, KEY_BLEED), 2);
            }
        }
    }
}
