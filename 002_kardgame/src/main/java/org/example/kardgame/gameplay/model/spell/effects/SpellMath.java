/*
 * Static helpers that multiply a base spell value by the rank's multiplier and round to the
 * nearest int; the percent variant caps the result at 100, and the turns and radius variants floor
 * it at 1.
 */
package org.example.kardgame.gameplay.model.spell.effects;

import org.example.kardgame.skilltree.model.NodeRank;

/**
 * Shared helpers that scale spell values by a skill node's rank multiplier.
 */
public final class SpellMath {

    private SpellMath() {}

    public static int scale(int base, NodeRank rank) {
        return (int) Math.round(base * rank.multiplier());
    }

    public static int scalePercent(int basePct, NodeRank rank) {
        return Math.min(100, (int) Math.round(basePct * rank.multiplier()));
    }

    public static int scaleTurns(int baseTurns, NodeRank rank) {
        // The floor of 1 means, for example, a multiplier of 0.4 on base 1 rounds to 0 and is
        // raised to 1.
        return Math.max(1, (int) Math.round(baseTurns * rank.multiplier()));
    }

    public static int scaleRadius(int baseRadius, NodeRank rank) {
        return Math.max(1, (int) Math.round(baseRadius * rank.multiplier()));
    }
}
