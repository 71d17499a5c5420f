package org.example.kardgame.campaign.model;

import java.util.Map;

import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

public enum Material {
    /**
     * Colours are "#rrggbb" strings, used as bag swatches.
     */
    ASHEN_DUST("Ashen Dust",          "#ffffff"),
    BOUND_EMBER("Bound Ember",        "#2ecc71"),
    LUCID_SHARD("Lucid Shard",        "#3498db"),
    ASCENDANT_ICHOR("Ascendant Ichor","#f39c12"),
    GODSPARK("Godspark",              "#e74c3c"),

    // ---- one catalyst per race -----------------------------------------
    HEARTH_IRON("Hearth Iron",        "#c9b79c"),   // default
    SMOG_RESIN("Smog Resin",          "#8fa36b"),   // Undead
    GILDED_BRIMSTONE("Gilded Brimstone","#e8c24a"), // Demon
    PATH_LUMEN("Path Lumen",          "#fff1b8"),   // Angel
    NATRON("Natron",                  "#7fd6c6"),   // Egyptian
    HERMON_STONE("Hermon Stone",      "#a7b4c8"),   // Enochian
    MOON_SILVER("Moon Silver",        "#b48be8"),   // Imp
    SCARLET_CINDER("Scarlet Cinder",  "#d8343a"),   // Geburah
    SUN_GILT("Sun Gilt",              "#f3a530"),   // Tephirath
    NULL_GLASS("Null Glass",          "#6a5a8a"),   // Void / Abyss
    CROSSROADS_DUST("Crossroads Dust","#9a9a9a"),   // Daath
    ;

    /**
     * The prefix keeps sigil keys apart from material constant names in the shared bag key space.
     */
    private static final String SIGIL = "sigil:";

    private final String displayName;
    private final String hexColor;    // swatch colour for this material

    Material(String displayName, String hexColor) {
        this.displayName = displayName;
        this.hexColor = hexColor;
    }

    public String displayName() { return displayName; }
    public String hexColor() { return hexColor; }
    /**
     * The key is the constant's name, so renaming a constant changes its stored key. Old keys can
     * be mapped through RETIRED.
     */
    public String key() { return name(); }

    /** Retired material keys and the materials that replace them. */
    public static final Map<String, Material> RETIRED = Map.of(
            "ANGUISH_SALT", GILDED_BRIMSTONE,
            "TIDE_PEARL", SMOG_RESIN);

    /**
     * Unknown and current keys come back unchanged. The mapping is one step only, with no
     * chaining.
     */
    public static String current(String key) {
        Material now = RETIRED.get(key);
        return now == null ? key : now.key();
    }

    /** A creature's own catalyst — the material its upgrades ask for. */
    public static Material catalystFor(CreatureRace race) {
        // A creature without a race uses the default catalyst.
        if (race == null) return HEARTH_IRON;
        return switch (race) {
            case UNDEAD   -> SMOG_RESIN;
            case DEMON    -> GILDED_BRIMSTONE;
            case ANGEL    -> PATH_LUMEN;
            case EGYPTIAN -> NATRON;
            case ENOCHIAN -> HERMON_STONE;
            case IMP      -> MOON_SILVER;
            case GEBURAH  -> SCARLET_CINDER;
            case TEPHIRATH-> SUN_GILT;
            case VOID, ABYSS -> NULL_GLASS;
            case DAATH    -> CROSSROADS_DUST;
            // Any race not listed above, including ones added later, falls back to HEARTH_IRON.
            default       -> HEARTH_IRON;
        };
    }

    /** The bag key for a card's sigil. */
    public static String sigilKey(String cardName) {
        return SIGIL + cardName;
    }

    /** Display name for a bag key; an unknown key is shown as it is. */
    public static String nameOf(String key) {
        // The sigil check runs first, so "sigil:Foo" becomes "Foo Sigil". Retired keys are not
        // translated here.
        if (key.startsWith(SIGIL)) return key.substring(SIGIL.length()) + " Sigil";
        try {
            // valueOf is exact and case-sensitive.
            return Material.valueOf(key).displayName();
        } catch (IllegalArgumentException ignored) {
            return key;
        }
    }

    /** The material's own tone for the bag's swatch; a sigil takes the gold of all sigils. */
    public static String colorOf(String key) {
        // Every sigil shares one colour. Unknown keys get the fallback tone below.
        if (key.startsWith(SIGIL)) return "#f3cd82";
        try {
            return Material.valueOf(key).hexColor();
        } catch (IllegalArgumentException ignored) {
            return "#f5ead2";
        }
    }
}
