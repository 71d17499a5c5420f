package org.example.kardgame.gameplay.model.enums;

/**
 * The points at which an ability fires; PASSIVE is the only one tied to no event.
 */
public enum AbilityTrigger {
    ON_PLACEMENT,    // When card is placed on board
    ON_TURN_START,   // Start of controller's turn
    ON_TURN_END,     // End of controller's turn
    ON_ATTACK,       // When this creature attacks
    ON_DAMAGE_TAKEN, // When this creature takes damage
    ON_KILL,         // When this creature kills something
    ON_DEATH,        // When this creature dies
    PASSIVE          // Always active
}
