/*
 * Holds the string keys for stat modifiers stored in ModifierBag. They all share the "STAT::"
 * prefix, which keeps them apart from Status keys, since those use "STATUS::". ModifierBag only
 * stores and sums the values under these keys.
 */
package org.example.kardgame.gameplay.model.modifier;

public final class ModifierKey {

    public static final String DAMAGE_BONUS = "STAT::DAMAGE_BONUS";
    public static final String DEFENSE_BONUS = "STAT::DEFENSE_BONUS";
    public static final String MOVEMENT_BONUS = "STAT::MOVEMENT_BONUS";
    public static final String RANGE_BONUS = "STAT::RANGE_BONUS";
    public static final String MAX_HEALTH_BONUS = "STAT::MAX_HEALTH_BONUS";

    /**
     * These keys are summed by ModifierBag.sum exactly like the flat bonuses above. Nothing in the
     * bag itself limits or scales their values.
     */
    public static final String DAMAGE_REDUCTION_PCT = "STAT::DAMAGE_REDUCTION_PCT";
    public static final String DODGE_PCT = "STAT::DODGE_PCT";
    public static final String BLOCK_PCT = "STAT::BLOCK_PCT";
    public static final String REFLECT_PCT = "STAT::REFLECT_PCT";
    public static final String HIT_PCT = "STAT::HIT_PCT";
    public static final String PIERCE_PCT = "STAT::PIERCE_PCT";
    public static final String BYPASS_PCT = "STAT::BYPASS_PCT";
    public static final String CRIT_PCT = "STAT::CRIT_PCT";
    public static final String CRIT_RES_PCT = "STAT::CRIT_RES_PCT";
    public static final String DAMAGE_AMP_PCT = "STAT::DAMAGE_AMP_PCT";

    private ModifierKey() {
    }
}
