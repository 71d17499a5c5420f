package org.example.kardgame.gameplay.view.vfx;

/** Visual style of an impact burst. */
public enum ImpactBurstStyle {
    /**
     * Ordinals follow declaration order, so reordering changes any value derived from them.
     */
    SPARKS,
    STREAKS,
    DUST,
    EMBERS,
    FIREBALL,
    SHARDS,
    FORKS,
    IMPLODE,
    RAYS,
    SPLASH,
    MOTES,
    BUBBLES,
    DRIPS
}
