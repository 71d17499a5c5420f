package org.example.kardgame.skilltree.model;

import org.example.kardgame.gameplay.model.enums.PlayerClass;

/**
 * One class in the hierarchy. {@code id} is a stable string used everywhere else
 * (class-pick nodes reference it). {@code baseClass} ties the class to the
 * gameplay-side PlayerClass of its lineage.
 */
public record ClassDef(
        String id,
        String name,
        Tier tier,
        String parentId,         // null for BASE classes
        PlayerClass baseClass,   // top-level lineage (Warrior/Mage/Rogue/Priest)
        String tagline
) {
    /**
     * These checks look only at tier. Nothing here ties a null parentId to BASE; that pairing
     * comes only from how ClassCatalog builds its entries.
     */
    public boolean isBase()   { return tier == Tier.BASE; }
    public boolean isTier2()  { return tier == Tier.TIER_2; }
    public boolean isTier3()  { return tier == Tier.TIER_3; }
}
