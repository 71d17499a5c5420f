/*
 * Enumerates the percentage stats a card can gain. Each constant carries a display name, a short
 * code, a cap and a modifier key, and also yields its per-step ascension amount and its opposing
 * stat.
 */
package org.example.kardgame.gameplay.model.ascension;

public enum PassiveStat {
    DODGE("Dodge", "DGE", 75, "STAT::DODGE_PCT"),
    BLOCK("Block", "BLK", 50, "STAT::BLOCK_PCT"),
    REFLECT("Reflect", "RFL", 30, "STAT::REFLECT_PCT"),
    HIT("Hit", "HIT", 100, "STAT::HIT_PCT"),
    PIERCE("Pierce", "PRC", 100, "STAT::PIERCE_PCT"),
    BYPASS("Bypass", "BYP", 100, "STAT::BYPASS_PCT"),
    CRIT("Crit", "CRT", 100, "STAT::CRIT_PCT"),
    CRIT_RES("Crit Res", "CRS", 100, "STAT::CRIT_RES_PCT");

    private final String displayName;
    private final String shortName;
    /**
     * Caps range from 30 for REFLECT to 100 and are stored and returned unchanged.
     */
    private final int cap;
    private final String modifierKey;

    PassiveStat(String displayName, String shortName, int cap, String modifierKey) {
        this.displayName = displayName;
        this.shortName = shortName;
        this.cap = cap;
        this.modifierKey = modifierKey;
    }

    public String displayName() {
        return displayName;
    }

    public String shortName() {
        return shortName;
    }

    public int cap() {
        return cap;
    }

    public String modifierKey() {
        return modifierKey;
    }

    /**
     * BLOCK and PIERCE rise by 10 per ascension step, and the other six stats by 5.
     */
    public int stepPct() {
        return this == BLOCK || this == PIERCE ? 10 : 5;
    }

    /**
     * Only DODGE, BLOCK and REFLECT have a counter; HIT, PIERCE, BYPASS, CRIT and CRIT_RES return
     * null, so callers must handle null.
     */
    public PassiveStat counter() {
        return switch (this) {
            case DODGE -> HIT;
            case BLOCK -> PIERCE;
            case REFLECT -> BYPASS;
            default -> null;
        };
    }
}
