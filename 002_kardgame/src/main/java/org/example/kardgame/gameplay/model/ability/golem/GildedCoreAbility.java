package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Gilded golem core.
 * <ul>
 *   <li>{@link #NAME Gilded Core} - when struck and it survives, it gains
 *       +{@link #BASE_BONUS} attack until its next combat.</li>
 *   <li><i>Gilded Plate</i> - +{@link #PLATE_ARMOUR} armour until its next
 *       combat.</li>
 *   <li><i>Golden Riposte</i> - it strikes the attacker back for
 *       {@link #RIPOSTE_DAMAGE} damage.</li>
 * </ul>
 */
public class GildedCoreAbility extends GolemCore {

    public static final String NAME = "Gilded Core";
    public static final String KEY_BONUS    = "bonus";
    public static final String KEY_RIPOSTE  = "riposte";
    public static final String GILDED_PLATE    = "Gilded Plate";
    public static final String GOLDEN_RIPOSTE  = "Golden Riposte";
    public static final int PLATE_ARMOUR = 1;
    public static final int RIPOSTE_DAMAGE = 1;
    /** Base attack bonus gained when struck. */
    public static final int BASE_BONUS = 2;

    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "When struck and it survives, it gains +" + BASE_BONUS + " attack until its "
                + "next combat, rising by 1 per rank above Epic.";
    }

    @Override
    protected void react(CreatureCard self, CreatureCard attacker, GameState gameState) {
        // The attack bonus is carried by the KNOWING status and lasts ONE_COMBAT turns. The base
        // goes through eliteValue first and then through the "bonus" scaling.
        self.applyStatus(Status.KNOWING,
                AbilityScaling.value(AbilityScaling.eliteValue(BASE_BONUS, self),
                        self, NAME, KEY_BONUS), ONE_COMBAT);
        // The duration of 2 equals ONE_COMBAT, so the plate expires with the attack bonus.
        if (AbilityScaling.unlocked(self, NAME, GILDED_PLATE))
            Clauses.refresh(self, self, "STAT::DEFENSE_BONUS", PLATE_ARMOUR, ONE_COMBAT);
        // The bonus and the plate apply even without a living attacker. Only the riposte needs
        // one.
        if (AbilityScaling.unlocked(self, NAME, GOLDEN_RIPOSTE)
                && attacker != null && attacker.isAlive()) {
            gameState.damageCreature(self, attacker,
                    AbilityScaling.value(RIPOSTE_DAMAGE, self, NAME, KEY_RIPOSTE));
        }
    }
}
