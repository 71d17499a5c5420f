/*
 * Defines the Egyptian gods as constants, each with a pantheon position, a cult centre, an epithet
 * and a theme, plus getters and a display name built from the constant's name. Positions run from
 * 1 to 12 in declaration order, so for every constant getPositionInPantheon() equals ordinal() +
 * 1. Cult centres can repeat and cannot be used to tell gods apart: SEKHMET and PTAH both list
 * "Memphis".
 */
package org.example.kardgame.gameplay.model.enums.races;

public enum EgyptianGod {
    RA(1, "Heliopolis", "Lord of the Solar Disc", "Sun, kingship, the day-sky"),
    ANUBIS(2, "Cynopolis", "Guide of the Dead", "Mummification, judgement, the underworld threshold"),
    OSIRIS(3, "Abydos", "Lord of the Afterlife", "Resurrection, the green Nile, dynastic kingship"),
    ISIS(4, "Philae", "Mother of Magic", "Healing magic, motherhood, devotion"),
    HORUS(5, "Edfu", "The Sky Falcon", "Sky, kingship, vengeance against chaos"),
    SET(6, "Naqada", "Lord of Storms", "Chaos, the desert, raw destructive force"),
    THOTH(7, "Hermopolis", "Scribe of the Gods", "Wisdom, writing, the moon and time"),
    BASTET(8, "Bubastis", "The Cat Goddess", "Protection, the home, joyful celebration"),
    SEKHMET(9, "Memphis", "The Lioness", "War, fury, plague and its cure"),
    HATHOR(10, "Dendera", "Goddess of Joy", "Love, music, fertility, the night sky"),
    PTAH(11, "Memphis", "The Master Craftsman", "Creation, builders, the spoken word made flesh"),
    /**
     * APEP is last, at position 12 and ordinal 11. A constant added after it keeps the position =
     * ordinal + 1 rule only if it takes position 13.
     */
    APEP(12, "The Duat", "Serpent of Chaos", "Chaos, the endless night, the devouring of the sun");

    private final int positionInPantheon;
    private final String cultCenter;
    private final String epithet;
    private final String theme;

    EgyptianGod(int positionInPantheon, String cultCenter, String epithet, String theme) {
        this.positionInPantheon = positionInPantheon;
        this.cultCenter = cultCenter;
        this.epithet = epithet;
        this.theme = theme;
    }

    public int getPositionInPantheon() {
        return positionInPantheon;
    }

    public String getCultCenter() {
        return cultCenter;
    }

    public String getEpithet() {
        return epithet;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Every name here is one word, so the result is a plain capitalised word: APEP becomes "Apep"
     * and RA becomes "Ra".
     */
    public String getDisplayName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
