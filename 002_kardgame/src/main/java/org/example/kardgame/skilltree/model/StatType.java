/*
 * Lists the passive stats a STAT node can raise, each with a display name, a rules description and
 * a per-rank base value. valueAt combines that base with a NodeRank's multiplier and rank number
 * to give the effective value, so the two enums together fix every stat's growth curve.
 */
package org.example.kardgame.skilltree.model;

/**
 * Passive stat types usable for STAT nodes, with {@link #perRankPercent} being the
 * base value per rank, before the rank multiplier is applied.
 *
 * <p>Effective value at a given NodeRank r =
 * {@code perRankPercent * r.multiplier() * r.rank()}.
 */
public enum StatType {
    /**
     * BLOCK and PIERCE share the same 4.0 base, so at equal ranks their effective values match.
     */
    BLOCK                  ("Block",                "% off enemy Pierce; the rest is a chance to halve a hit",   4.0),
    PIERCE                 ("Pierce",               "% chance to ignore armour, less enemy Block",               4.0),
    CRIT_CHANCE            ("Critical Chance",      "% chance for bonus damage on hit",                          3.0),
    CRIT_DAMAGE            ("Critical Damage",      "% bonus damage when a Critical hits",                       10.0),
    EVASION                ("Evasion",              "% chance to dodge attacks/spells outright",                 3.0),
    TAUNT                  ("Taunt",                "Strength/radius of forced-target effects",                  2.0),
    SPELL_POWER            ("Spell Power",          "% increase to all spell damage/healing",                    5.0),
    RES_FIRE               ("Fire Resistance",      "% damage reduction from Fire damage",                       5.0),
    RES_HOLY               ("Holy Resistance",      "% damage reduction from Holy damage",                       5.0),
    RES_SHADOW             ("Shadow Resistance",    "% damage reduction from Shadow damage",                     5.0),
    RES_PHYSICAL           ("Physical Resistance",  "% damage reduction from Physical damage",                   4.0),
    LIFESTEAL              ("Lifesteal",            "% of damage dealt converted to HP",                         3.0),
    /**
     * REGENERATION is flat HP rather than a percent, so its 1.0 base gives 1.0 HP at APPRENTICE
     * and 15.0 HP at GODLIKE.
     */
    REGENERATION           ("Regeneration",         "Flat HP healed per turn",                                   1.0),
    COOLDOWN_REDUCTION     ("Cooldown Reduction",   "% faster spell recharge",                                   4.0),
    SUMMON_POWER           ("Summon Power",         "% stronger / longer-lived summons",                         5.0),
    STEALTH_DETECTION      ("Stealth Detection",    "% chance to reveal stealth/traps in radius",                4.0);

    private final String displayName;
    private final String description;
    /**
     * The base value per rank before scaling. Its unit is whatever the description states, which
     * is a percent for most stats.
     */
    private final double perRankPercent;

    StatType(String displayName, String description, double perRankPercent) {
        this.displayName = displayName;
        this.description = description;
        this.perRankPercent = perRankPercent;
    }

    public String displayName()      { return displayName; }
    public String description()      { return description; }
    public double perRankPercent()   { return perRankPercent; }

    /** Effective value at a given rank: per-rank base times the rank's multiplier and number. */
    public double valueAt(NodeRank rank) {
        // Worked example: CRIT_DAMAGE at MASTER is 10.0 × 1.75 × 4 = 70.0, and BLOCK at GODLIKE is
        // 4.0 × 2.50 × 6 = 60.0. A null rank throws NullPointerException.
        return perRankPercent * rank.multiplier() * rank.rank();
    }
}
