package org.example.kardgame.gameplay.model.ability.undead;

import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.UndeadSeed;

/**
 * "Raise Dead" - an enemy it kills rises on its own tile as a Skeleton Axeman or a
 * Skeleton Knight on the caster's side. Clauses add healing, a shield and marking of
 * nearby enemies.
 */
public class RaiseDeadAbility implements SpecialAbility {

    public static final String NAME = "Raise Dead";

    // Clause keys.
    public static final String KEY_HEAL = "heal";
    /**
     * Scales the base heal (0) and the Bone Ward shield.
     */
    public static final String KEY_SHIELD = "shield";

    // Bone Ward.
    public static final String BONE_WARD = "Bone Ward";
    /**
     * Bone Ward gives 2 shield for 3 turns.
     */
    public static final int WARD_SHIELD = 2;
    public static final int WARD_TURNS = 3;
    // Death's Call.
    public static final String DEATHS_CALL = "Death's Call";
    /**
     * Death's Call marks for 2 turns.
     */
    public static final int CALL_MARK = 15;
    public static final int CALL_TURNS = 2;

    /** Coin for the raised type: < 0.5 raises an Axeman, otherwise a Knight. */
    public static DoubleSupplier roll =
        () -> GameRng.get().nextDouble();

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_KILL;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "An enemy creature it kills rises on the same tile as a Skeleton Axeman or a "
            + "Skeleton Knight on its side.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        for (CreatureCard target : self.getLastTargets()) {
            if (target == null || target.isAlive() || !self.isEnemyOf(target)) {
                continue; // only dead enemies rise
            }
            // The victim rises as an Axeman or a Knight, chosen by the coin.
            target.setDeathRaise(new CreatureCard.Raise(
                roll.getAsDouble() < 0.5 ? UndeadSeed::skeletonAxeman : UndeadSeed::skeletonKnight, self, null));
        }
        // The base is 0, so the caster heals only when the "heal" clause adds to it.
        int heal = AbilityScaling.value(0, self, NAME, KEY_HEAL);
        if (heal > 0) {
            self.heal(heal);
        }
        // "Bone Ward" - the kill grants the caster a shield.
        if (AbilityScaling.unlocked(self, NAME, BONE_WARD)) {
            self.grantShield(AbilityScaling.value(WARD_SHIELD, self, NAME, KEY_SHIELD), WARD_TURNS);
        }
        // "Death's Call" - mark every enemy within a step.
        if (AbilityScaling.unlocked(self, NAME, DEATHS_CALL)) {
            for (CreatureCard enemy : Clauses.enemiesNear(self, gameState.getBoard(), selfTile, 1)) {
                // Marks with value 1, whatever was already on the enemy.
                enemy.applyStatus(Status.MARKED, 1, CALL_TURNS);
            }
        }
    }
}
