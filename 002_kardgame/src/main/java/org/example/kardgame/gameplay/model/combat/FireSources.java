package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.ability.demon.InfernalHexAbility;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/** Which creatures and spells count as fire. */
public final class FireSources {
    private FireSources() {}

    /**
     * Names are matched exactly, case included.
     */
    private static final java.util.Set<String> FIRE = java.util.Set.of(
            "Uriel", "Asmodeus", "Ra", "Sekhmet",
            "Archfiend Dragon Knight", "Blue Demon General", "Advanced Imp", "Ember Vanguard",
            "Magmanician");

    /** Spell ids that count as fire. */
    private static final java.util.Set<String> FIRE_SPELLS =
            java.util.Set.of("MAGE_FIREBALL", "MAGE_METEOR_STRIKE", "MAGE_PYROBLAST");

    /** True when {@code c} is a fire source: the set above, or a creature with Infernal Hex
     *  unlocked. */
    public static boolean isFire(CreatureCard c) {
        if (c == null) return false;
        if (FIRE.contains(c.getName())) return true;
        // The creature needs both an Infernal Hex ability and that ability unlocked.
        return c.getSpecialAbilities().stream().anyMatch(a -> a instanceof InfernalHexAbility)
                && org.example.kardgame.gameplay.model.ability.AbilityScaling.unlocked(c, "Infernal Hex", "Hex");
    }

    /** True when {@code spellId} is a fire spell. */
    public static boolean isFireSpell(String spellId) {
        // The null check comes first because contains(null) on a Set.of set throws
        // NullPointerException.
        return spellId != null && FIRE_SPELLS.contains(spellId);
    }
}
