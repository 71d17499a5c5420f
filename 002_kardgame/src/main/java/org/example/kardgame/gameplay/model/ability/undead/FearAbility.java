package org.example.kardgame.gameplay.model.ability.undead;

import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * "Dread" - 25% chance that the enemy it hits right in front of it flees back into its
 * owner's deck.
 */
public class FearAbility implements SpecialAbility {

    public static final String NAME = "Dread";

    /** Base chance, raised by the "chance" clause. */
    public static final double CHANCE = 0.25;
    // Clause keys.
    public static final String KEY_CHANCE = "chance";

    // The Shadow clause.
    public static final String SHADOWSTEP = "Shadowstep";
    /**
     * Shadowstep gives +20% dodge for 2 turns. Paid in Fear heals 3.
     */
    public static final int STEP_DODGE = 20;
    public static final int STEP_TURNS = 2;
    // The Price clause.
    public static final String PAID_IN_FEAR = "Paid in Fear";
    public static final int PAID_HEAL = 3;

    /** Chance source - rolls a fresh double in [0, 1). */
    public static DoubleSupplier roll =
        () -> GameRng.get().nextDouble();

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "25% chance that the enemy it hits right in front of it flees back into its "
            + "owner's deck.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // "Shadowstep" - +20% dodge for two turns on every cast.
        if (AbilityScaling.unlocked(self, NAME, SHADOWSTEP)) {
            // This runs before the target checks, so the caster gets the dodge even when no dread
            // is attempted.
            Clauses.refresh(self, self, "STAT::DODGE_PCT", STEP_DODGE, STEP_TURNS);
        }

        CreatureCard target = self.getLastTarget();
        if (target == null || !target.isAlive() || !self.isEnemyOf(target)
            || selfTile == null) {
            // Without the caster's own tile, the adjacency check cannot be made.
            return;
        }
        // The dread works only on an enemy in the same row, one column away.
        Tile targetTile = gameState.getBoard().getCreatureTile(target);
        if (targetTile == null
            || targetTile.getRow() != selfTile.getRow()
            || Math.abs(targetTile.getCol() - selfTile.getCol()) != 1) {
            return;
        }
        // Success: a roll under the base chance plus the clause's bonus in percent.
        if (roll.getAsDouble() >= CHANCE + AbilityScaling.value(0, self, NAME, KEY_CHANCE) / 100.0) {
            return;
        }
        // "Paid in Fear" - heals 3, only on a successful return.
        if (AbilityScaling.unlocked(self, NAME, PAID_IN_FEAR)) {
            // The heal lands before the target leaves the board.
            self.heal(PAID_HEAL);
        }
        // Record the cast, then send the target back to its owner's deck.
        gameState.recordInChain(CombatEvent.abilityCast(self, selfTile));
        gameState.sendBackToDeck(target);
    }
}
