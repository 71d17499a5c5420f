package org.example.kardgame.gameplay.model.spell.mythos;

/** How a mythos skill is aimed: a single creature, an area, a hero or the board. */
public enum SkillTarget {
    ENEMY_CREATURE("Target: an enemy creature"),
    ALLY_CREATURE("Target: a friendly creature"),
    ANY_CREATURE("Target: any creature"),
    ALLY_OR_HERO("Target: a friendly creature, or an empty tile for your hero"),
    AREA("Area"),
    CROSS("Area: cross"),
    LANE("Area: the row"),
    BOARD("The whole battlefield"),
    TILE("Target: a tile"),
    HOME_FRONT("Area: in front of your hero"),
    ENEMY_HERO("Target: the enemy hero"),
    ALLY_HERO("Target: a friendly hero"),
    ANY_HERO("Target: either hero (click their side)"),
    SELF("Cast anywhere");

    /**
     * Targeting hint shown to the player while aiming the skill.
     */
    private final String hint;

    SkillTarget(String hint) {
        this.hint = hint;
    }

    public String hint() {
        return hint;
    }

    /** Whether the skill picks one creature by clicking it on the board. */
    public boolean singleCreature() {
        // ALLY_OR_HERO counts as a single creature pick, even though clicking an empty tile
        // instead aims at the hero.
        return this == ENEMY_CREATURE || this == ALLY_CREATURE
                || this == ANY_CREATURE || this == ALLY_OR_HERO;
    }
}
