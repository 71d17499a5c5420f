/*
 * Names the two stats a difficulty can buff, each with a label for the player and the stat word
 * that AttackPreparation's roll text puts in brackets.
 */
package org.example.kardgame.guildwar.model;

/**
 * Which stat a difficulty scales for an attack.
 */
public enum ScaledStat {
    HEALTH("Fortified", "health"),
    DAMAGE("Enraged", "damage");

    private final String label;
    private final String stat;

    ScaledStat(String label, String stat) {
        this.label = label;
        this.stat = stat;
    }

    /**
     * What the player is shown, e.g. "Fortified".
     */
    public String label() {
        return label;
    }

    /**
     * The name of the scaled stat, as shown in the roll text.
     */
    public String stat() {
        return stat;
    }
}
