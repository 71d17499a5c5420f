package org.example.kardgame.gameplay.model.combat;

import java.util.function.IntSupplier;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.egyptian.RaAbility;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * Deciding whether an ability is reflected, and dealing the reflected effect back at its caster.
 */
public final class Reflection {

    private Reflection() {}

    /**
     * The caster the current ability should be thrown back at when {@code target} reflects it, or null. Nothing is
     * reflected without a current ability frame, when the caster is the target or not its enemy, or when the target
     * is held or silenced. A special ability that reflects abilities always reflects; otherwise the REFLECT passive is
     * rolled.
     */
    public static CreatureCard casterToHit(CreatureCard target) {
        AbilityContext.Frame f = AbilityContext.current();
        // The null-frame test must come first, since the later tests read f.caster.
        if (f == null || f.caster == target || !f.caster.isEnemyOf(target) || target.isHeld()
                || target.isSilenced()) return null;
        // A reflecting special ability wins outright, so no REFLECT roll is drawn when one
        // applies.
        for (SpecialAbility ability : target.getSpecialAbilities())
            if (ability != null && ability.reflectsAbilities(target)) return f.caster;
        return Passives.reflects(target, f.caster) ? f.caster : null;
    }

    /**
     * Apply {@code effect} to {@code caster} with the current ability context suspended (only if the caster is alive),
     * record the reflection with the game, and let Ra answer when fire damage was reflected.
     */
    public static void throwBack(CreatureCard reflector, CreatureCard caster, IntSupplier effect) {
        // The frame is captured before suspending, so the record and Ra's answer refer to the
        // original cast.
        AbilityContext.Frame cast = AbilityContext.current();
        // A one-element array lets the lambda write the result, since a local captured by a lambda
        // must be effectively final.
        int[] dealt = { 0 };
        // A dead caster gets no effect, and the dealt amount stays 0.
        AbilityContext.suspend(() -> dealt[0] = caster.isAlive() ? effect.getAsInt() : 0);
        if (cast != null && cast.game != null) {
            cast.game.recordReflection(cast, reflector, caster, dealt[0]);
            // The reflection is recorded even when 0 was dealt; Ra answers only when damage landed
            // on a fire source.
            if (dealt[0] > 0 && FireSources.isFire(caster))
                RaAbility.answerFire(caster, cast.game);
        }
    }
}
