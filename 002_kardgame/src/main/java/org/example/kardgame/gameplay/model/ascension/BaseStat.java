package org.example.kardgame.gameplay.model.ascension;

/** A base stat of a creature that a milestone can grow. */
public enum BaseStat {
    /**
     * Short names are labels only; the constants themselves are what ladders grant.
     */
    HEALTH("HP"), ATTACK("ATK"), ARMOUR("ARM"), COOLDOWN("CD");

    private final String shortName;

    BaseStat(String shortName) {
        this.shortName = shortName;
    }

    /** The short label for this stat. */
    public String shortName() {
        return shortName;
    }
}
