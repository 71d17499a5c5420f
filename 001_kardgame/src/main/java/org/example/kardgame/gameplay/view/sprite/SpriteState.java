package org.example.kardgame.gameplay.view.sprite;

/**
 * The state a creature can be in for sprite-rendering purposes.
 */
public enum SpriteState {
    /**
     * Declaration order is the EnumMap iteration order used for the last fallback in
     * CreatureSprites.
     */
    IDLE,
    WALK,
    ATTACK,
    HURT,
    DEATH,
    CAST,
    FLY,
    POSE_FRONT,
    POSE_BACK,
    JUMP,
    LAND,
    AURA,
    REVEAL,
    HEART_OF_SOL,
    DODGE,
    TAIL_WHIP;

    /** Directory name — lowercase form of {@link #name()}. */
    public String dir() {
        // HEART_OF_SOL gives "heart_of_sol".
        return name().toLowerCase();
    }
}
