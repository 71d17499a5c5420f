/*
 * Defines the archangels as fixed constants, each holding a sephirah number, a sephirah name, a
 * meaning and a theme, with getters and a display name built from the constant's name. Declaration
 * order is not sephirah order: URIEL carries number 0 but is declared fourth, so ordinal() and
 * getSephirahNumber() differ for the first four constants.
 */
package org.example.kardgame.gameplay.model.enums.races;

public enum Archangel {
    METATRON(1, "Keter", "The Crown", "Highest authority, divine connection"),
    RAZIEL(2, "Chokhmah", "Wisdom", "Hidden knowledge and mysteries"),
    TZAPHKIEL(3, "Binah", "Understanding", "Contemplation and grief"),
    /**
     * URIEL's number 0 breaks the run: METATRON to TZAPHKIEL have number = ordinal + 1 (METATRON
     * is ordinal 0, number 1), while URIEL is ordinal 3 with number 0, and from TZADKIEL on number
     * equals ordinal (TZADKIEL is ordinal 4, number 4).
     */
    URIEL(0, "Da'ath", "Hidden Knowledge", "Divine fire, revelation, the flame at the gate of Eden"),
    TZADKIEL(4, "Chesed", "Mercy", "Compassion and loving-kindness"),
    KHAMAEL(5, "Geburah", "Severity", "Strength, judgment, righteous force"),
    MICHAEL(6, "Tiferet", "Beauty", "Balance, harmony, the sun"),
    HANIEL(7, "Netzach", "Victory", "Endurance, art, instinct"),
    RAPHAEL(8, "Hod", "Splendour", "Healing, communication, intellect"),
    GABRIEL(9, "Yesod", "Foundation", "Dreams, the moon, messages"),
    SANDALPHON(10, "Malkuth", "Kingdom", "Earth, the physical world, prayer");

    private final int sephirahNumber;
    private final String sephirahName;
    private final String sephirahMeaning;
    private final String theme;

    Archangel(int sephirahNumber, String sephirahName, String sephirahMeaning, String theme) {
        this.sephirahNumber = sephirahNumber;
        this.sephirahName = sephirahName;
        this.sephirahMeaning = sephirahMeaning;
        this.theme = theme;
    }

    public int getSephirahNumber() {
        return sephirahNumber;
    }

    public String getSephirahName() {
        return sephirahName;
    }

    public String getSephirahMeaning() {
        return sephirahMeaning;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Keeps the first letter of the constant name and lowercases the rest, so TZAPHKIEL becomes
     * "Tzaphkiel".
     */
    public String getDisplayName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
