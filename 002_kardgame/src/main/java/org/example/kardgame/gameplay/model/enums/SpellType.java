/*
 * Lists seven spell categories, each with a display name, a player-facing description and a colour
 * name. PlayerClass uses these constants to decide which spells a hero class may use.
 */
package org.example.kardgame.gameplay.model.enums;

public enum SpellType {
    DAMAGE("Damage", "Direct damage to creatures or players", "red"),
    HEAL("Heal", "Restore health to creatures or players", "green"),
    BUFF("Buff", "Enhance creature stats temporarily", "blue"),
    DEBUFF("Debuff", "Weaken enemy creatures", "purple"),
    CONTROL("Control", "Move or disable creatures", "yellow"),
    SUMMON("Summon", "Summon creatures to the board", "orange"),
    UTILITY("Utility", "Various special effects", "gray");

    private String displayName;
    private String description;
    /**
     * Holds a plain colour word, unlike the hex codes that CardRank stores.
     */
    private String color;

    SpellType(String displayName, String description, String color) {
        this.displayName = displayName;
        this.description = description;
        this.color = color;
    }

    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public String getColor() { return color; }
}
