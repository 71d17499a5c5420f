package org.example.kardgame.gameplay.model.ability.tephirath;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * "Scorching Blade" - burns clean through any shield the target is carrying and leaves
 * them Burning for {@link #BURN_TURNS}, {@link #BASE_BURN_DAMAGE} a turn, scaling 1 per
 * rank above Epic.
 */
public class ScorchingBladeAbility implements SpecialAbility {

    public static final String NAME = "Scorching Blade";

    // Clause keys, also the names AbilityScaling looks up.
    public static final String KEY_BURN = "burn";
    /**
     * Scales the burn length from BURN_TURNS.
     */
    public static final String KEY_TURNS = "turns";
    /** The Flame clause's name - lowers the burning target's dodge. */
    public static final String VANGUARDS_FLAME = "Vanguard's Flame";
    /** The Rush clause's name - a short attack boost for the caster. */
    public static final String EMBER_RUSH = "Ember Rush";
    /** Dodge Vanguard's Flame takes from the burning target. */
    public static final int FLAME_DODGE = 10;
    /**
     * Attack bonus and duration for the Ember Rush clause.
     */
    public static final int RUSH_ATTACK = 1;
    public static final int RUSH_TURNS = 2;
    /** How long the target stays Burning, in turns. */
    public static final int BURN_TURNS = 2;

    /** Damage per turn at Epic; each rank up adds 1. */
    public static final int BASE_BURN_DAMAGE = 1;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Burns straight through any shield the target is carrying and leaves "
            + "them Burning for " + BURN_TURNS + " turns, dealing " + BASE_BURN_DAMAGE
            + " damage per turn, rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Rank scaling is applied to the base damage first, and the "burn" clause then works on
        // that result.
        int burnDamage = AbilityScaling.value(AbilityScaling.eliteValue(BASE_BURN_DAMAGE, self),
            self, NAME, KEY_BURN);
        int burnTurns = AbilityScaling.value(BURN_TURNS, self, NAME, KEY_TURNS);
        boolean flame = AbilityScaling.unlocked(self, NAME, VANGUARDS_FLAME);

        // "Ember Rush" - +1 attack for the caster for two turns.
        if (AbilityScaling.unlocked(self, NAME, EMBER_RUSH)) {
            // This comes before the target loop, so the caster gets the boost even when no living
            // target was hit.
            Clauses.refresh(self, self, "STAT::DAMAGE_BONUS", RUSH_ATTACK, RUSH_TURNS);
        }
        for (CreatureCard target : self.getLastTargets()) {
            if (target == null || !target.isAlive()) {
                continue;
            }
            // Fire strips the shield before the burn goes in.
            target.removeStatus(Status.SHIELDED);
            target.applyStatus(Status.BURNING, burnDamage, burnTurns);
            // "Vanguard's Flame" - the burning target dodges less while it burns.
            if (flame) {
                // The dodge loss lasts burnTurns, so it ends when the burn does. The negative
                // value lowers dodge.
                Clauses.refresh(target, self, "STAT::DODGE_PCT", -FLAME_DODGE, burnTurns);
            }
        }
    }
}
