/*
 * Ranks a card from Common to Godlike. Each rank carries a tier number, a display name, a hex
 * colour and flat damage and range bonuses. Elite eligibility, rank comparison, star count and the
 * stat multiplier are all derived from the tier.
 */
package org.example.kardgame.gameplay.model.enums;

public enum CardRank {
    COMMON    (0, "Common",    "#ffffff",  0, 0),
    UNCOMMON  (1, "Uncommon",  "#2ecc71",  1, 0),
    RARE      (2, "Rare",      "#3498db",  1, 1),
    EPIC      (3, "Epic",      "#9b59b6",  2, 1),
    LEGENDARY (4, "Legendary", "#f39c12",  2, 2),
    GODLIKE   (5, "Godlike",   "#e74c3c",  3, 3);

    /**
     * Every derived value reads the tier. For example, LEGENDARY (tier 4) gives 5 stars and a stat
     * multiplier of 1.4.
     */
    private final int    tier;
    private final String displayName;
    private final String hexColor;
    private final int    damageBonus;
    private final int    rangeBonus;

    CardRank(int tier, String displayName, String hexColor, int damageBonus, int rangeBonus) {
        this.tier        = tier;
        this.displayName = displayName;
        this.hexColor    = hexColor;
        this.damageBonus = damageBonus;
        this.rangeBonus  = rangeBonus;
    }

    /** EPIC and above are elite-eligible. */
    public boolean isEliteEligible() { return tier >= EPIC.tier; }

    /**
     * Compares tiers, so a rank counts as at least itself: RARE.isAtLeast(RARE) is true, while
     * RARE.isAtLeast(EPIC) is false.
     */
    public boolean isAtLeast(CardRank other) { return this.tier >= other.tier; }

    public int    getTier()        { return tier; }
    public String getDisplayName() { return displayName; }
    public String getHexColor()    { return hexColor; }
    public int    getDamageBonus() { return damageBonus; }
    public int    getRangeBonus()  { return rangeBonus; }

    /** Number of stars for a card of this rank. */
    public int starCount() { return tier + 1; }

    // +10% per rank tier
    public double getStatMultiplier() { return 1.0 + (0.1 * tier); }
}
