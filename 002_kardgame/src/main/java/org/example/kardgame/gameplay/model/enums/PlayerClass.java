/*
 * Gives each hero class a display name, a description and a fixed array of the spell types it may
 * use. canUseSpellType scans that array, so being listed there is the only permission rule.
 */
package org.example.kardgame.gameplay.model.enums;

/**
 * The hero's class, with the spell types it may use.
 */
public enum PlayerClass {
    /**
     * WARRIOR is the only class with two spell types; the other five list three each. DAMAGE
     * appears for four of the six classes.
     */
    WARRIOR   ("Warrior", "Master of combat and defense",
               new SpellType[]{ SpellType.DAMAGE, SpellType.BUFF }),
    MAGE      ("Mage", "Master of arcane magic and spells",
               new SpellType[]{ SpellType.DAMAGE, SpellType.DEBUFF, SpellType.UTILITY }),
    PRIEST    ("Priest", "Healer and support specialist",
               new SpellType[]{ SpellType.HEAL, SpellType.BUFF, SpellType.CONTROL }),
    ROGUE     ("Rogue", "Assassin and infiltrator",
               new SpellType[]{ SpellType.DAMAGE, SpellType.CONTROL, SpellType.DEBUFF }),
    DRUID     ("Druid", "Nature magic and summoning",
               new SpellType[]{ SpellType.SUMMON, SpellType.BUFF, SpellType.HEAL }),
    PALADIN   ("Paladin", "Holy warrior and protector",
               new SpellType[]{ SpellType.DAMAGE, SpellType.HEAL, SpellType.BUFF });

    private String displayName;
    private String description;
    private SpellType[] availableSpellTypes;

    PlayerClass(String displayName, String description, SpellType[] availableSpellTypes) {
        this.displayName = displayName;
        this.description = description;
        this.availableSpellTypes = availableSpellTypes;
    }

    /**
     * This is a linear scan over at most three entries. A null spellType returns false, because no
     * class lists null.
     */
    public boolean canUseSpellType(SpellType spellType) {
        for (SpellType available : availableSpellTypes)
            if (available == spellType) return true;
        return false;
    }

    /**
     * Returns the constant's own array, the same one that canUseSpellType scans.
     */
    public SpellType[] getAvailableSpellTypes() { return availableSpellTypes; }

    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
}
