package org.example.kardgame.skilltree.model;

/**
 * Tier categorisation for a class.
 */
public enum Tier {
    /**
     * Class-pick depths 1, 3 and 5 leave depths 2 and 4 free for content. For example, a TIER_2
     * class sits at depth 3 and its content at depth 4.
     */
    BASE        (1, "Base"),
    TIER_2      (3, "Tier 2"),
    TIER_3      (5, "Tier 3");

    /** Tree depth of the class-pick node for this tier. */
    private final int classDepth;

    private final String displayName;

    Tier(int classDepth, String displayName) {
        this.classDepth = classDepth;
        this.displayName = displayName;
    }

    public int classDepth() { return classDepth; }
    /** Tree depth of the first content (spell or stat) node inside this tier's class. */
    public int contentDepth() { return classDepth + 1; }

    public String displayName() { return displayName; }
}
