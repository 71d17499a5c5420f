package org.example.kardgame.skilltree.model;

/**
 * A spell unlocked by a SPELL node. {@code id} matches {@link SkillNode#spellId()}.
 */
public record SpellDef(
        String id,
        String name,
        String description,
        String classId,          // owning class
        Tier tier,
        SpellTimingType timing
) {}
