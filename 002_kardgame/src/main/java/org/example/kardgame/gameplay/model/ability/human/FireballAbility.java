package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Sets whatever it strikes Burning for 5 turns, dealing 2 damage per turn, rising by 1 per
 * rank above Epic. The Molten Ground upgrade also slows the burning targets, and Magma Splash
 * spreads the burn to enemies around the first target.
 */
public class FireballAbility implements SpecialAbility {

    public static final String NAME = "Fireball";
    public static final String KEY_BURN = "burn";
    public static final String KEY_SPLASH = "splash";
    public static final String MAGMA_SPLASH = "Magma Splash";
    public static final String MOLTEN_GROUND = "Molten Ground";
    public static final int GROUND_SLOW = 1;
    public static final int BASE_BURN_DAMAGE = 2;
    public static final int BURN_TURNS = 5;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_ATTACK; }

    @Override public String getName() { return NAME; }

    @Override
    public String getDescription() {
        return "Sets whatever it strikes Burning for " + BURN_TURNS + " turns, dealing " + BASE_BURN_DAMAGE + " damage per turn, rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Per-turn burn is the base after elite scaling, then scaled again by the burn upgrade
        // key.
        int burn = AbilityScaling.value(AbilityScaling.eliteValue(BASE_BURN_DAMAGE, self), self, NAME, KEY_BURN);
        // Molten Ground: burning targets also lose movement for the burn's duration.
        boolean molten = AbilityScaling.unlocked(self, NAME, MOLTEN_GROUND);
        // Every recorded target is burned, skipping null entries and targets already dead.
        for (CreatureCard t : self.getLastTargets()) {
            if (t != null && t.isAlive()) {
                t.applyStatus(Status.BURNING, burn, BURN_TURNS);
                if (molten) {
                    Clauses.refresh(t, self, "STAT::MOVEMENT_BONUS",
                            -GROUND_SLOW, BURN_TURNS);
                }
            }
        }
        // Magma Splash: the burn spreads to enemies around the first target.
        CreatureCard hit = self.getLastTarget();
        // Without the upgrade or a first target there is nothing to spread from, so the main burn
        // is the whole effect.
        if (!AbilityScaling.unlocked(self, NAME, MAGMA_SPLASH) || hit == null) {
            return;
        }
        // Splash count starts at 1 before scaling; a scaled value of 0 or less splashes nobody.
        int left = AbilityScaling.value(1, self, NAME, KEY_SPLASH);
        // Radius 1 around the first target's tile, not around the caster.
        for (CreatureCard e : Clauses.enemiesNear(self, gameState.getBoard(),
                gameState.getBoard().getCreatureTile(hit), 1)) {
            if (left <= 0) {
                break;
            }
            // Skipping main-blast targets here means they never use up a splash slot.
            if (self.getLastTargets().contains(e)) {
                continue; // already burned by the main blast
            }
            // Splash victims get the same burn and duration but never the Molten Ground slow.
            e.applyStatus(Status.BURNING, burn, BURN_TURNS);
            left--;
        }
    }
}
