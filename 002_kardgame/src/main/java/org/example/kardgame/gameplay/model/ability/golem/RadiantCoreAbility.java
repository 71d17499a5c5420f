package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Radiant golem core. A struck Radiant golem <b>Taunts</b> and heals itself.
 * <ul>
 *   <li>{@link #NAME Radiant Core} - Taunt until its next combat and
 *       heal {@link #BASE_HEAL} (+1 per elite rank).</li>
 *   <li><i>Radiant Pulse</i> - heal every ally adjacent to it {@link #PULSE_HEAL}.</li>
 *   <li><i>Blinding Light</i> - the attacker is Blinded.</li>
 * </ul>
 */
public class RadiantCoreAbility extends GolemCore {

    public static final String NAME = "Radiant Core";
    public static final String KEY_HEAL  = "heal";
    public static final String KEY_BLIND = "blind";
    public static final String RADIANT_PULSE  = "Radiant Pulse";
    public static final String BLINDING_LIGHT = "Blinding Light";
    /** HP each adjacent ally regains from the {@link #RADIANT_PULSE}. */
    public static final int PULSE_HEAL   = 1;
    /** Blind strength Blinding Light carries, %. */
    public static final int LIGHT_BLIND  = 25;
    /** Turns Blinding Light blinds for. */
    public static final int LIGHT_TURNS  = ONE_COMBAT;
    /** Base HP restored on being struck. */
    public static final int BASE_HEAL    = 1;

    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "When struck and it survives, it Taunts until its next combat and heals "
                + BASE_HEAL + ", rising by 1 per rank above Epic.";
    }

    @Override
    protected void react(CreatureCard self, CreatureCard attacker, GameState gameState) {
        // Taunt and the self-heal apply whether or not any attacker remains.
        self.applyStatus(Status.TAUNT, 1, ONE_COMBAT);
        // The heal base passes through eliteValue, then through the "heal" scaling.
        gameState.healCreature(self, AbilityScaling.value(
                AbilityScaling.eliteValue(BASE_HEAL, self), self, NAME, KEY_HEAL));
        // The pulse heals a flat PULSE_HEAL to allies within 1 tile of the golem, with no scaling.
        if (AbilityScaling.unlocked(self, NAME, RADIANT_PULSE))
            for (CreatureCard ally : Clauses.alliesNear(self, gameState.getBoard(),
                    gameState.getBoard().getCreatureTile(self), 1))
                gameState.healCreature(ally, PULSE_HEAL);
        // The Blind strength starts at 25 before "blind" scaling and lasts ONE_COMBAT turns.
        if (AbilityScaling.unlocked(self, NAME, BLINDING_LIGHT)
                && attacker != null && attacker.isAlive())
            attacker.applyStatus(Status.BLIND, AbilityScaling.value(LIGHT_BLIND,
                    self, NAME, KEY_BLIND), LIGHT_TURNS);
    }
}
