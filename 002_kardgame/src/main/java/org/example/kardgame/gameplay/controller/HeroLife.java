package org.example.kardgame.gameplay.controller;

import org.example.kardgame.gameplay.model.player.Player;

/**
 * Scales hero-health thresholds and point values to a player's life total. The bot's tables were
 * tuned for heroes with 20 maximum health; at that total nothing scales.
 */
final class HeroLife {

    /** The maximum health the bot's thresholds were tuned at. */
    private static final double TUNED_AT = 20.0;

    private HeroLife() {
    }

    /** A health threshold tuned at 20, scaled linearly to this player's maximum health. */
    static int of(Player p, int points) {
        // Example: 8 at 40 maximum health gives 16, and at 30 gives 12. A null player keeps the
        // tuned value.
        return p == null ? points : (int) Math.round(points * p.getMaxHealth() / TUNED_AT);
    }

    /**
     * Score worth of one point of this hero's health: 1.0 at 20 maximum health, 0.5 at 40, 0.25
     * at 80.
     */
    static double point(Player p) {
        // The floor of 1 keeps a zero maximum health from dividing by zero; such a hero's point is
        // then worth 20.
        return p == null ? 1.0 : TUNED_AT / Math.max(1, p.getMaxHealth());
    }
}
