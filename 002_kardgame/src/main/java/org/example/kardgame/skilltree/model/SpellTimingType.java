/*
 * Enumerates the timing categories a spell can have, each paired with a display label and a short
 * rules description that its accessors return.
 */
package org.example.kardgame.skilltree.model;

/**
 * The fixed taxonomy of spell timings. Every spell carries one of these.
 */
public enum SpellTimingType {
    /**
     * Declaration order fixes ordinal() and the order of values(), so reordering the constants
     * changes anything that relies on them.
     */
    INSTANT               ("Instant",            "Resolved immediately on cast"),
    TRAP                  ("Trap",               "Placed face-down, triggers on enemy entry"),
    PLACEMENT             ("Placement",          "Persistent effect bound to a tile"),
    /**
     * The display name joins two labels, so a UI showing displayName sees "Continuous / Aura"
     * while the constant name stays AURA.
     */
    AURA                  ("Continuous / Aura",  "Stays active over an area for several turns"),
    CHANNEL               ("Channel",            "Caster must remain still while powerful effect ticks"),
    QUICK_PLAY            ("Quick-Play",         "Reactive, may be cast on opponent's turn"),
    RITUAL                ("Ritual / Charge-Up", "Builds power over multiple turns"),
    CURSE                 ("Curse / Debuff",     "Lingering negative effect on target/area"),
    BLESSING              ("Blessing / Buff",    "Lingering positive effect on target/area"),
    SUMMON                ("Summon",             "Places a temporary creature/model");

    /**
     * Both texts are fixed per constant when the enum loads and are exposed read-only.
     */
    private final String displayName;
    private final String description;

    SpellTimingType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }
    public String displayName()  { return displayName; }
    public String description()  { return description; }
}
