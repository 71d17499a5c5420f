/*
 * Lists the four gear slots, each with a label and a one-symbol glyph. Renaming a constant breaks
 * stored values, while reordering changes only the display order.
 */
package org.example.kardgame.campaign.model;

/** Where a piece of gear is worn, in display order. Stored by constant name. */
public enum EquipSlot {
    WEAPON("Weapon", "\u2694"),
    HELM("Helm", "\u26D1"),
    ARMOUR("Armour", "\u26E8"),
    AMULET("Amulet", "\u2726");

    private final String label;
    private final String glyph;

    EquipSlot(String label, String glyph) {
        this.label = label;
        this.glyph = glyph;
    }

    public String label() { return label; }

    /** A single symbol drawn in an empty slot. */
    public String glyph() { return glyph; }
}
