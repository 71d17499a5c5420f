package org.example.kardgame.gameplay.controller;

/**
 * How strongly the solo bot plays. Each level has a display name and a one-line description for
 * the difficulty picker, and maps to an ascension level.
 */
public enum BotDifficulty {

    EASY("Easy",
            "Plays one random unit a turn, sometimes skips, drops it anywhere, and now and then "
                    + "casts a skill."),
    MEDIUM("Medium",
            "Plays every ready unit, strongest first, at the front of its least-crowded lane, "
                    + "and casts a skill or two."),
    HARD("Hard",
            "Plays every ready unit where a look ahead says it counts and every skill worth "
                    + "casting: removal first, finishes the enemy hero when it can, protects its own.");

    private final String displayName;
    private final String blurb;

    BotDifficulty(String displayName, String blurb) {
        this.displayName = displayName;
        this.blurb = blurb;
    }

    /** The name the difficulty picker shows. */
    public String displayName() {
        return displayName;
    }

    /** One line on how this difficulty plays, for the difficulty picker. */
    public String blurb() {
        return blurb;
    }

    /** The ascension level this difficulty maps to: 1 for easy up to 3 for hard. */
    public int ascension() {
        // A switch expression over the enum with no default, so adding a difficulty without a case
        // here stops the build. The value rises with difficulty in declaration order.
        return switch (this) {
            case EASY -> 1;
            case MEDIUM -> 2;
            case HARD -> 3;
        };
    }
}
