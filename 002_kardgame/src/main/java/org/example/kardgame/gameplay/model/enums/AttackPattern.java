package org.example.kardgame.gameplay.model.enums;

/**
 * The shapes an attack can take when choosing the positions it hits.
 */
public enum AttackPattern {
    SINGLE,         // Attacks one target per column
    BEAM,           // Attacks in a straight line from front to back
    CLEAVE,         // Attacks target and adjacent positions
    SWATH,
    BACKSTAB,
    TAIL_WHIP,
    DOUBLE,         // Attacks front and back rows simultaneously
    TWIN_CLAW,
    FALLOFF,
    COLUMN,
    LOWEST_ADJACENT,
    FLURRY
}
