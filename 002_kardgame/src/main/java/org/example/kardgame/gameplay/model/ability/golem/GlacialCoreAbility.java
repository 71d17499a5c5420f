package org.example.kardgame.gameplay.model.ability.golem;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Glacial golem core. When struck and it survives, the attacker is
 * {@code ROOT}ed until after its next combat.
 * <ul>
 *   <li>{@link #NAME Glacial Core} - Root the attacker.</li>
 *   <li><i>Glacial Armour</i> - the golem shields itself {@link #ARMOUR_SHIELD}.</li>
 *   <li><i>Hoarfrost</i> - the attacker is also {@code MARKED} for the Root's
 *       turns plus the {@link #KEY_MARK} bonus.</li>
 * </ul>
 */
public class GlacialCoreAbility extends GolemCore {

    public static final String NAME = "Glacial Core";
    public static final String KEY_ROOT   = "root";
    public static final String KEY_MARK   = "mark";
    public static final String KEY_SHIELD = "shield";
    public static final String HOARFROST     = "Hoarfrost";
    public static final String GLACIAL_ARMOUR = "Glacial Armour";
    public static final int FROST_MARK    = 15;
    /** Shield the golem raises with Glacial Armour. */
    public static final int ARMOUR_SHIELD = 2;
    public static final int ARMOUR_TURNS  = ONE_COMBAT;

    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "When struck and it survives, the attacker is Rooted until after its next "
                + "combat. Takes double damage from Burning.";
    }

    @Override
    protected void react(CreatureCard self, CreatureCard attacker, GameState gameState) {
        // The shield is raised even when no living attacker remains.
        if (AbilityScaling.unlocked(self, NAME, GLACIAL_ARMOUR))
            self.grantShield(AbilityScaling.value(ARMOUR_SHIELD, self, NAME, KEY_SHIELD),
                    ARMOUR_TURNS);
        if (attacker != null && attacker.isAlive()) {
            // The Root lasts ONE_COMBAT (2) turns before "root" scaling.
            int turns = AbilityScaling.value(ONE_COMBAT, self, NAME, KEY_ROOT);
            attacker.applyStatus(Status.ROOT, 1, turns);
            // The Mark outlasts the Root by the "mark" bonus. A Root of 2 with a bonus of 1 gives
            // a Mark of 3 turns.
            if (AbilityScaling.unlocked(self, NAME, HOARFROST))
                attacker.applyStatus(Status.MARKED, 1, turns + AbilityScaling.value(0,
                        self, NAME, KEY_MARK));
        }
    }
}
