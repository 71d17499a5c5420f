/*
 * Lists the status effects a unit can carry. Each status is stored in ModifierBag under a string
 * key formed from the "STATUS::" prefix and the constant name, which keeps status keys apart from
 * the "STAT::" keys in ModifierKey.
 */
package org.example.kardgame.gameplay.model.modifier;

public enum Status {
    STUN,
    SILENCE,
    TAUNT,
    ROOT,
    INVULNERABLE,
    SHIELDED,
    MARKED,
    EXPOSED,
    BURNING,
    BLEEDING,
    POISONED,
    EMPOWERED,
    UNDYING,
    SHIELD_LOCK,
    DISARM,
    VULNERABLE,
    SKELETAL_CURSE,
    HOUND_CURSE,
    ENRAGED,
    RAGE_IMMUNE,
    WARBOUND,
    CAT_DASH,
    KNOWING,
    CHARGED,
    CONDUIT,
    FATIGUED,
    CLEAVING,
    COUNTERATTACK,
    FIRST_STRIKE,
    HEROIC,
    MARTYR,
    VIGILANT,
    CAVALRY_BANE,
    CHARGING,
    FROZEN,
    WINGED,
    WEBBED,
    PROTECTED,
    FROSTBITE,
    CHARMED,
    WALL,
    REGENERATION,
    RESISTANCE,
    SANCTUARY,
    ARCTIC_BARRIER,
    GUARDIAN_ANGEL,
    HOLY_ATTACK,
    UNHEALABLE,
    EXPLOSIVE,
    DECAY,
    DECAYING,
    DISTRACTION,
    SUNDER,
    DOOMED,
    SANCTIFIED,
    BLIND,
    KUNDALINI,
    LIGHTNING_CURRENT,
    POSSESSED,
    CARVED,
    VETERAN;

    /**
     * Built lazily on the first call and cached on the constant. If two threads build it at once,
     * both produce the same string.
     */
    private String key;

    /**
     * Derives the key from the constant name, so STUN gives "STATUS::STUN". Renaming a constant
     * therefore changes its key.
     */
    public String key() {
        String k = key;
        if (k == null) {
            key = k = "STATUS::" + name();
        }
        return k;
    }
}
