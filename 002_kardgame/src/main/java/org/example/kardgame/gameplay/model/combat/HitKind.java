package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.spell.mythos.Element;

/**
 * The kind of a point of damage: a plain blow, one of the elements, a damage-over-time tick, a drain or a fall.
 */
public enum HitKind {
    /** A physical strike. */
    BLOW,
    /**
     * The five element kinds that of() can return besides BLOW.
     */
    FIRE, FROST, LIGHTNING, SHADOW, HOLY,
    BLAST,
    /**
     * Exactly these five count as ticks in isTick().
     */
    BURN_TICK, POISON_TICK, BLEED_TICK, FROST_TICK, DECAY_TICK,
    DRAIN,
    FALL;

    /** The kind matching an element; a null element counts as a plain blow. */
    public static HitKind of(Element element) {
        if (element == null) return BLOW;   // no element: a plain blow
        // The switch has no default, so a new Element constant will not compile until it is mapped
        // here.
        return switch (element) {
            case PHYSICAL  -> BLOW;
            case FIRE      -> FIRE;
            case FROST     -> FROST;
            case LIGHTNING -> LIGHTNING;
            case SHADOW    -> SHADOW;
            case HOLY      -> HOLY;
        };
    }

    /** True of the damage-over-time ticks. */
    public boolean isTick() {
        return this == BURN_TICK || this == POISON_TICK || this == BLEED_TICK || this == FROST_TICK || this == DECAY_TICK;
    }
}
