package org.example.kardgame.gameplay.view.indicator;

/**
 * The kind of health event a {@link FloatingIndicator} displays, picking both its colour and the
 * sign drawn before the number.
 */
public enum IndicatorKind {
    /** Damage dealt; drawn with a red "-" prefix. */
    DAMAGE,
    /** Healing received; drawn with a green "+" prefix. */
    HEAL,
    /** A dodged hit; drawn as the "DODGE" word (light blue). */
    DODGE,
    /** Shield absorbed the hit; drawn with a "-" prefix in grey-white. */
    BLOCK,
    /** The hit pierced the shield; drawn with a "-" prefix in orange. */
    PIERCE,
    /** Critical hit; drawn with a "-" prefix in gold. */
    CRIT,
    /** Stat buff; drawn in green like heal. */
    BUFF,
    /** Stat debuff; drawn with a red "-" prefix like damage. */
    DEBUFF
}
