package org.example.kardgame.gameplay.model.spell.mythos;

import org.example.kardgame.gameplay.model.combat.DamageKind;

/** Element a skill deals damage as; each element maps to the damage kind the target defends against. */
public enum Element {
    /**
     * All four elements from FIRE to SHADOW share the MAGIC defence track. Only PHYSICAL and HOLY
     * map to their own kind.
     */
    PHYSICAL(DamageKind.PHYSICAL),
    FIRE(DamageKind.MAGIC),
    FROST(DamageKind.MAGIC),
    LIGHTNING(DamageKind.MAGIC),
    SHADOW(DamageKind.MAGIC),
    HOLY(DamageKind.HOLY);

    private final DamageKind kind;

    Element(DamageKind kind) {
        this.kind = kind;
    }

    /** The defence track this element rolls. */
    public DamageKind kind() {
        return kind;
    }
}
