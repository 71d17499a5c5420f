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
 * "Gold Chop" - strips any shield the target is carrying and locks them out of gaining
 * one for 10 turns.
 */
public class GoldChopAbility implements SpecialAbility {

    /**
     * Also the ability name that AbilityScaling looks up for this card's clauses.
     */
    public static final String NAME = "Gold Chop";
    public static final String KEY_LOCK = "lock";
    public static final String KEY_AEGIS = "aegis";
    /** The Plunder clause's name - turn what it stripped into the caster's own shield. */
    public static final String PLUNDER_OF_THE_SUN = "Plunder of the Sun";
    /** The Command clause's name - raise the nearby allies' blocking. */
    public static final String GILDED_COMMAND = "Gilded Command";
    /**
     * Turns the caster's shield lasts when Gold Chop grants one.
     */
    public static final int AEGIS_TURNS = 2;
    /** Block percentage the Gilded Command gives each nearby ally. */
    public static final int COMMAND_BLOCK = 10;
    /** How long the shield lock bites, in turns. */
    public static final int LOCK_TURNS = 10;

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
        return "Strips any shield the target is carrying and locks them out of gaining "
            + "a new one for " + LOCK_TURNS + " turns.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The "lock" clause scales the lock length from the base of 10 turns.
        int lockTurns = AbilityScaling.value(LOCK_TURNS, self, NAME, KEY_LOCK);
        boolean plunder = AbilityScaling.unlocked(self, NAME, PLUNDER_OF_THE_SUN);
        // A running total over every target hit this cast. Two targets carrying 3 and 2 shield
        // give 5.
        int stripped = 0;
        for (CreatureCard target : self.getLastTargets()) {
            if (target == null || !target.isAlive()) {
                continue;
            }
            // Tally the shield being removed, then lock the target out of a new one.
            stripped += target.modifiers().statusValue(Status.SHIELDED);
            // The shield value must be read before it is removed, or the tally would always be 0.
            target.removeStatus(Status.SHIELDED);
            // The lock goes on even when the target had no shield to strip.
            target.applyStatus(Status.SHIELD_LOCK, 1, lockTurns);
        }
        // "Plunder of the Sun" - the stripped shield is added to the caster's own.
        int aegis = AbilityScaling.value(0, self, NAME, KEY_AEGIS) + (plunder ? stripped : 0);
        // With no aegis clause and nothing plundered, the sum is 0 and no shield is granted. An
        // aegis of 1 plus 5 plundered gives the caster 6 shield for 2 turns.
        if (aegis > 0) {
            self.grantShield(aegis, AEGIS_TURNS);
        }
        // "Gilded Command" - raise the block of allies next to the caster.
        if (AbilityScaling.unlocked(self, NAME, GILDED_COMMAND)) {
            for (CreatureCard ally : Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1)) {
                // Each nearby ally gets +10% block for 2 turns.
                Clauses.refresh(ally, self, "STAT::BLOCK_PCT", COMMAND_BLOCK, 2);
            }
        }
    }
}
