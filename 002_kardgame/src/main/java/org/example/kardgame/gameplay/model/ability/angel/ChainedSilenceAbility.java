/*
 * Binds every creature hit by the triggering attack. Each target loses movement through a timed
 * modifier and is disarmed and silenced for the same number of turns. The two upgrades add a mark
 * and bleeding, each with a card effect recorded for it. Turn count and movement penalty come from
 * AbilityScaling, starting from BASE_TURNS and MOVE_PENALTY.
 */
package org.example.kardgame.gameplay.model.ability.angel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Chained Silence: on attack, binds every creature it struck for a number of
 * turns: reduced movement, disarmed and silenced. Upgrades add a mark and
 * bleeding to the bound creature.
 */
public class ChainedSilenceAbility implements SpecialAbility {

    public ChainedSilenceAbility() {
    }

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
        return "Binds whatever it strikes for " + BASE_TURNS + " turns, rising by 1 per rank above Epic: −" + MOVE_PENALTY + " movement, cannot attack, cannot cast.";
    }

    /**
     * BASE_TURNS and MOVE_PENALTY also feed the description text, so changing them changes the
     * text the player sees.
     */
    public static final int BASE_TURNS = 2;
    public static final int MOVE_PENALTY = 2;
    public static final String NAME = "Chained Silence";
    public static final String KEY_TURNS = "turns";
    public static final String KEY_MOVE = "move";
    public static final String KEY_MARK = "mark";

    public static final String UNDERSTANDINGS_WEIGHT = "Understanding's Weight";
    public static final String BINAHS_SORROW = "Binah's Sorrow";
    public static final int WEIGHT_MARK = 15;
    public static final int SORROW_BLEED = 1;
    public static final String FX_WEIGHT = "understandings_weight";
    public static final String FX_SORROW = "binahs_sorrow";
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The base turn count is first passed through eliteValue for this creature, then scaled by
        // the KEY_TURNS entry. All effects below share the result, so they expire together.
        int turns = AbilityScaling.value(AbilityScaling.eliteValue(BASE_TURNS, self), self, NAME, KEY_TURNS);
        int move = AbilityScaling.value(MOVE_PENALTY, self, NAME, KEY_MOVE);
        boolean weight = AbilityScaling.unlocked(self, NAME, UNDERSTANDINGS_WEIGHT);
        boolean sorrow = AbilityScaling.unlocked(self, NAME, BINAHS_SORROW);

        // getLastTargets holds the creatures struck by the attack that fired this ON_ATTACK
        // trigger, so they must be set before execute runs.
        for (CreatureCard victim : self.getLastTargets()) {
            // Null entries and creatures killed by the hit are skipped, so dead targets are never
            // bound.
            if (victim == null || !victim.isAlive()) continue;
            // The penalty is stored as a negative MOVEMENT_BONUS; with move 2 and turns 2, the
            // victim has 2 less movement for 2 turns.
            victim.addModifier(new Modifier("STAT::MOVEMENT_BONUS", -move, turns));
            // Effects are recorded before the statuses are applied.
            if (weight) gameState.recordCardFx(self, FX_WEIGHT, victim);
            if (sorrow) gameState.recordCardFx(self, FX_SORROW, victim);
            // The mark outlasts the bind by the scaled mark bonus: turns 2 plus a bonus of 1 gives
            // 3 turns.
            if (weight) victim.applyStatus(Status.MARKED, 1,
                    turns + AbilityScaling.value(0, self, NAME, KEY_MARK));
            if (sorrow) victim.applyStatus(Status.BLEEDING, SORROW_BLEED, turns);
            // Disarm and silence use the same turn count as the movement penalty.
            victim.applyStatus(Status.DISARM, 1, turns);
            victim.applyStatus(Status.SILENCE, 1, turns);
        }
    }
}
