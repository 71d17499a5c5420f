package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/** Callback for heals and non-attack damage, so a renderer can show them. */
public interface HealReporter {

    /** {@code target} just regained {@code amount} health. */
    void creatureHealed(CreatureCard target, int amount);

    /** {@code target} just regained {@code amount} health. */
    void playerHealed(PlayerId target, int amount);

    /** {@code target} just took {@code amount} non-attack damage. */
    default void creatureDamaged(CreatureCard target, int amount) { }

    /** A damage tick of {@code amount} on {@code target}, with its hit kind and source card. */
    default void creatureTicked(CreatureCard target, int amount, HitKind kind,
                                org.example.kardgame.gameplay.model.card.Card source) { }

    /** A do-nothing reporter. */
    HealReporter NOOP = new HealReporter() {
        // Only the two abstract methods need bodies here, since the damage callbacks already
        // default to doing nothing.
        @Override public void creatureHealed(CreatureCard target, int amount) { }
        @Override public void playerHealed(PlayerId target, int amount) { }
    };
}
