package org.example.kardgame.gameplay.model.combat;

/** How a hit is delivered. */
public enum DamageKind {
    /**
     * HOLY is neither PIERCE nor reducible, so block and guard skip it too.
     */
    PHYSICAL, MAGIC, HOLY,
    /** Ignores block and guard reductions. */
    PIERCE;

    /** Whether block/guard reductions apply. */
    public boolean reducible() { return this == PHYSICAL || this == MAGIC; }
}
