/*
 * Lists the creature races as constants, each with a display name and a one-line description. The
 * constant name, not the display name, is what FoldedRaces writes into card keys of the form
 * "CARD_<NAME>_...". Renaming a constant changes those keys. FoldedRaces also maps the legacy
 * names YESOD, NETZACH and FIEND onto HUMAN, UNDEAD and DEMON.
 */
package org.example.kardgame.gameplay.model.enums.races;

public enum CreatureRace {
    HUMAN("Human", "Versatile and balanced warriors"),
    ELF("Elf", "Swift and magical creatures"),
    DWARF("Dwarf", "Strong and durable warriors"),
    ORC("Orc", "Powerful and aggressive warriors"),
    UNDEAD("Undead", "Dark and mysterious creatures"),
    DRAGON("Dragon", "Legendary and mighty creatures"),
    DEMON("Demon", "Chaotic and destructive beings"),
    ANGEL("Angel", "Divine archangel beings"),
    EGYPTIAN("Egyptian", "Ancient gods of the Nile pantheon"),
    DAATH("Daath", "Wardens of the hidden sephirah"),
    GEBURAH("Geburah", "Executors out of the sephirah of Severity"),
    TEPHIRATH("Tephirath", "Radiant enforcers of Beauty's harsher edge"),
    VOID("Void", "Things that were never meant to hold a shape"),
    IMP("Imp", "The pit's rank and file, and what its portals spit out"),
    ABYSS("Abyss", "Reapers from below the necropolis, where even flight is dragged down"),
    ENOCHIAN("Enochian", "Watchers who came down and taught what heaven kept"),
    GOLEM("Golem", "Elemental bodies hauled up out of light, tide, frost and storm"),
    NORSE("Norse", "The All-Father's hall, and the gods who drink in it"),
    GOBLIN("Goblin", "Small, quick and crooked: they fight from the smoke");

    /**
     * These fields are not final, but they are assigned only in the constructor and the enum has
     * no setters, so each constant's text stays as declared.
     */
    private String displayName;
    private String description;

    CreatureRace(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
