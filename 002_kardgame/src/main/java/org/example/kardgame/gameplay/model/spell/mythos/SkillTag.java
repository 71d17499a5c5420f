/*
 * Three category tags for mythos skills; each constant stores the label that displayName returns.
 */
package org.example.kardgame.gameplay.model.spell.mythos;

/** Category tags for mythos skills. */
public enum SkillTag {
    BATTLEFIELD("Battlefield"),
    PVP("PvP"),
    ULTIMATE("Ultimate");

    private final String displayName;

    SkillTag(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
