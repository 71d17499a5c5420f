/*
 * Each skill class carries fixed display data and a player class; the mapping is not one-to-one,
 * since two constants share PlayerClass.WARRIOR.
 */
package org.example.kardgame.gameplay.model.spell.mythos;

import org.example.kardgame.gameplay.model.enums.PlayerClass;

/** Class a skill belongs to, with its display name, colour and matching player class. */
public enum SkillClass {
    WARRIOR("Warrior", "#c0392b", PlayerClass.WARRIOR),
    MAGE("Mage", "#3b7fd9", PlayerClass.MAGE),
    PRIEST("Priest", "#e2b93b", PlayerClass.PRIEST),
    /**
     * RANGER pairs with PlayerClass.ROGUE, so the two enums' names do not line up.
     */
    RANGER("Ranger", "#2e9e5b", PlayerClass.ROGUE),
    /**
     * BOSS shares PlayerClass.WARRIOR with WARRIOR, so a player class cannot be mapped back to a
     * single skill class.
     */
    BOSS("Boss", "#8e2c6b", PlayerClass.WARRIOR);

    private final String displayName;
    /**
     * Stored as a '#'-prefixed six-digit hex string.
     */
    private final String hexColor;
    private final PlayerClass playerClass;

    SkillClass(String displayName, String hexColor, PlayerClass playerClass) {
        this.displayName = displayName;
        this.hexColor = hexColor;
        this.playerClass = playerClass;
    }

    public String displayName() { return displayName; }
    public String hexColor() { return hexColor; }
    public PlayerClass playerClass() { return playerClass; }
}
