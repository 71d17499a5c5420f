package org.example.kardgame.gameplay.model.enums;

/**
 * What a card gains per rank step: health, damage, the value of its special ability, or a mix.
 *
 * Each step adds {@code healthPerRank} health and {@code damagePerRank} damage; the ability axis adds one to the
 * ability value per step instead.
 */
public enum ScalingAxis {
    /**
     * Columns are display name, health per step and damage per step.
     */
    HEALTH       ("Health",                      2, 0),
    DAMAGE       ("Damage",                      0, 1),
    ABILITY      ("Ability",                     0, 0),
    HEALTH_AND_DAMAGE("Health & Damage",       2, 1),
    /** Health first, with damage arriving only at Godlike. */
    HEALTH_THEN_DAMAGE("Health, then Damage at Godlike", 2, 1);

    private final String displayName;
    private final int healthPerRank;
    private final int damagePerRank;

    ScalingAxis(String displayName, int healthPerRank, int damagePerRank) {
        this.displayName = displayName;
        this.healthPerRank = healthPerRank;
        this.damagePerRank = damagePerRank;
    }

    public String displayName() { return displayName; }
    public int healthPerRank()   { return healthPerRank; }
    public int damagePerRank()   { return damagePerRank; }

    /** Health after this axis's growth — {@code baseHealth + healthPerRank*steps}, negative steps counting as 0. */
    public int healthAt(int baseHealth, int steps) {
        // healthAt(10, -2) stays 10, and HEALTH with 3 steps gives 16.
        return baseHealth + healthPerRank * Math.max(0, steps);
    }

    /**
     * Rank-aware growth. Other axes ignore {@code rank}; {@link #HEALTH_THEN_DAMAGE} counts one step less of health
     * at Godlike, which gains the damage bonus instead.
     */
    public int healthAt(int baseHealth, int steps, CardRank rank) {
        if (this == HEALTH_THEN_DAMAGE) {
            // At Godlike with 5 steps and base 10, health is 10 + 2 × 4 = 18.
            int cappedSteps = rank == CardRank.GODLIKE ? Math.max(0, steps - 1) : steps;
            return baseHealth + healthPerRank * Math.max(0, cappedSteps);
        }
        return healthAt(baseHealth, steps);
    }

    /** Damage after this axis's growth — {@code baseDamage + damagePerRank*steps}, negative steps counting as 0. */
    public int damageAt(int baseDamage, int steps) {
        return baseDamage + damagePerRank * Math.max(0, steps);
    }

    /**
     * Rank-aware damage: {@link #HEALTH_THEN_DAMAGE} only grows damage once the card has reached Godlike.
     */
    public int damageAt(int baseDamage, int steps, CardRank rank) {
        if (this == HEALTH_THEN_DAMAGE) {
            // Steps are ignored: base 3 becomes 4 at Godlike and stays 3 below it.
            return baseDamage + (rank == CardRank.GODLIKE ? damagePerRank : 0);
        }
        return damageAt(baseDamage, steps);
    }

    /** The ability's value after this axis's growth — +1 per step on the ability axis, unchanged on the others. */
    public int abilityAt(int baseValue, int steps) {
        // With the ability axis, base 2 and 3 steps give 5; negative steps add nothing.
        return this == ABILITY ? baseValue + Math.max(0, steps) : baseValue;
    }
}
