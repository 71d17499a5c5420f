/*
 * Defines the fixed set of arena avatars, each with a stable id, a display name, a flavour line, a
 * hex colour and, for the card-linked ones, a card name. The id builds the classpath path of the
 * portrait. Whether that portrait exists is answered by the static artExists predicate, which code
 * outside this file replaces; until then hasArt is false for each avatar and painted returns an
 * empty list. painted walks the constants in declaration order, so that is also the order callers
 * see.
 */
package org.example.kardgame.arena.model;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * The fixed catalogue of player avatars.
 */
public enum ArenaAvatar {
    /**
     * The first eight avatars use the four-argument constructor, so they carry no card name.
     * ArenaProfile falls back to DEFAULT when it is given a null avatar, so that fallback depends
     * on this constant.
     */
    DEFAULT ("wanderer", "Wanderer", "Walks the ladder with nothing but a deck and a grudge.", "#8fa3c8"),
    SERAPH  ("seraph",   "Seraph",   "Six wings, and no patience for a close game.",            "#f0d890"),
    PHARAOH ("pharaoh",  "Pharaoh",  "Rules the sand and expects the ladder to kneel.",         "#e0b050"),
    ARCHFIEND("archfiend","Archfiend","Burns the board first and asks about lanes after.",      "#d0503a"),
    LICH    ("lich",     "Lich",     "Has lost before. It did not stay lost.",                  "#7fd6c6"),
    IMP     ("imp",      "Imp",      "Small, fast, and always behind you.",                     "#e8873a"),
    SERPENT ("serpent",  "Serpent",  "Coils around a lane and waits for it to give.",           "#5cc47a"),
    REAPER  ("reaper",   "Reaper",   "Counts every creature that falls on its side.",           "#a06ad0"),

    // ── Avatars tied to a card (cardName != null) ────────────────────────────
    TZADKIEL        ("tzadkiel",          "Tzadkiel",           "Mercy stayed the blade once. It will not stay it twice.",         "#7a5cd8", "Tzadkiel"),
    /**
     * Each card-linked constant passes its card name as a fifth argument. In every one here it
     * matches the display name, but cardName() returns the fifth argument, not displayName.
     */
    BLUE_DEMON_GENERAL("blue_demon_general","Blue Demon General", "Wears a crown of horn and commands the dead in blue fire.",       "#4a8cf0", "Blue Demon General"),
    THOTH          ("thoth",         "Thoth",              "Weighs every word, and writes down the ones you regret.",         "#d4a838", "Thoth"),
    METATRON       ("metatron",      "Metatron",           "Speaks for the Crown, and the storm answers.",                    "#7ab8ff", "Metatron"),
    TZAPHKIEL      ("tzaphkiel",     "Tzaphkiel",          "Grief made patient; the tide always returns.",                    "#8f8fd8", "Tzaphkiel"),
    URIEL          ("uriel",         "Uriel",              "Keeps the flame at the gate, and the gate stays shut.",           "#e8702a", "Uriel"),
    KHAMAEL        ("khamael",       "Khamael",            "Severity has a gentle face. This is not it.",                     "#d8404a", "Khamael"),
    MICHAEL        ("michael",       "Michael",            "First into the line, last to sheathe the blade.",                 "#e0603a", "Michael"),
    HANIEL         ("haniel",        "Haniel",             "Wins by enduring — and endures beautifully.",                     "#5cd6c0", "Haniel"),
    RAPHAEL        ("raphael",       "Raphael",            "Mends what breaks, then breaks what should not stand.",           "#d8c890", "Raphael"),
    GABRIEL        ("gabriel",       "Gabriel",            "Carries the message. You will not like it.",                      "#e0b850", "Gabriel"),
    OSIRIS         ("osiris",        "Osiris",             "Died once, ruled after. Death is a promotion.",                   "#3fae8a", "Osiris"),
    ANUBIS         ("anubis",        "Anubis",             "Weighs your heart, and keeps the scale honest.",                  "#3fd08a", "Anubis"),
    ISIS           ("isis",          "Isis",               "Her magic mends kings and unmakes their killers.",                "#5a8fd8", "Isis"),
    BARKIEL        ("barkiel",       "Barkiel",            "One eye open, and the storm already knows where you stand.",      "#5ab0f0", "Barkiel"),
    RAZIEL         ("raziel",        "Raziel",             "Has read the hidden book. Has opinions about your deck.",         "#b07ae0", "Raziel"),
    SANDALPHON     ("sandalphon",    "Sandalphon",         "Hears every prayer. Answers some with a sword.",                  "#e8d8a0", "Sandalphon"),
    RA             ("ra",            "Ra",                 "Rises every morning. So does the damage.",                        "#f0a020", "Ra"),
    HORUS          ("horus",         "Horus",              "Sun in one eye, moon in the other — sees you either way.",        "#4a7af0", "Horus"),
    ASTAROTH       ("astaroth",      "Astaroth",           "Four heads, one crown, and none of them forgive.",                "#c03a5a", "Astaroth"),
    GAAP           ("gaap",          "Gaap",               "Wears the skulls of everyone who asked for terms.",               "#e0502a", "Gaap"),
    SET            ("set",           "Set",                "Storm, sand and spite — in that order.",                          "#b048c8", "Set"),
    BASTET         ("bastet",        "Bastet",             "Guards the hearth, and plays with what comes through the door.",  "#3a5cc8", "Bastet"),
    SEKHMET        ("sekhmet",       "Sekhmet",            "Her fury is a plague; her mercy is the cure.",                    "#e05a28", "Sekhmet"),
    HATHOR         ("hathor",        "Hathor",             "Sings of joy until the horns come down.",                         "#e89040", "Hathor"),
    /**
     * The semicolon ends the constant list. A new avatar goes before it, and its position sets
     * both its ordinal and its place in painted().
     */
    PTAH           ("ptah",          "Ptah",               "Speaks a thing, and it is built.",                                "#3fb870", "Ptah");

    /** Stable key, also used to build the portrait path. */
    private final String id;
    /**
     * The hex colour is a '#'-prefixed six-digit string, kept as text rather than parsed.
     */
    private final String displayName;
    private final String flavour;
    private final String hexColor;
    /** Card name tied to this avatar, or {@code null} for the plain ones. */
    private final String cardName;

    /**
     * Delegates to the five-argument constructor with a null card name, which is what marks the
     * plain avatars apart from the card-linked ones.
     */
    ArenaAvatar(String id, String displayName, String flavour, String hexColor) {
        this(id, displayName, flavour, hexColor, null);
    }

    /**
     * Stores the arguments as given, with no checks. Two constants with the same id would
     * therefore share one portrait path.
     */
    ArenaAvatar(String id, String displayName, String flavour, String hexColor, String cardName) {
        this.id = id;
        this.displayName = displayName;
        this.flavour = flavour;
        this.hexColor = hexColor;
        this.cardName = cardName;
    }

    /**
     * The accessors return the constructor values unchanged and never consult artExists.
     */
    public String id()                       { return id; }
    public String displayName()              { return displayName; }
    public String flavour()                  { return flavour; }
    public String hexColor()                 { return hexColor; }
    /** Card name tied to this avatar, or {@code null} for the plain ones. */
    public String cardName()                 { return cardName; }

    /**
     * Whether this avatar has artwork, asked of {@link #imagePath()} through
     * {@link #artExists}. Until a check is installed, every avatar answers no.
     */
    public boolean hasArt()                 { return artExists.test(imagePath()); }

    /** Tells whether a resource path exists; installed from outside this module. */
    public static Predicate<String> artExists = path -> false;

    /** The avatars whose artwork exists. */
    public static List<ArenaAvatar> painted() {
        // Calls hasArt, and so artExists, once per avatar on every call, so the list reflects
        // whichever predicate is installed at that moment. toList returns an unmodifiable list in
        // declaration order.
        return Arrays.stream(values()).filter(ArenaAvatar::hasArt).toList();
    }

    /** Classpath-relative path of the avatar's portrait. */
    public String imagePath() {
        // The id is the only part that varies: LICH, with id "lich", maps to
        // /cards/avatars/lich_portrait.png, and artExists is asked about exactly that string.
        return "/cards/avatars/" + id + "_portrait.png";
    }
}
