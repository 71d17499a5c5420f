package org.example.kardgame.skilltree.model;

import java.util.List;

/**
 * Immutable definition of a single node in the tree.
 *
 * <p>Edges (prerequisites) are stored by id on the node so the tree is a simple map.
 */
public record SkillNode(
        String id,
        NodeKind kind,
        int depth,
        String displayName,
        String description,
        // CLASS_PICK fields
        String classId,
        // SPELL fields
        String spellId,
        // STAT fields
        StatType statType,
        // Ids of prerequisite nodes — every id here must exist in the tree.
        // The SkillTree validates this on construction.
        List<String> prerequisiteIds,
        // Cap on how many ranks this node can be bought to.
        int maxRank,
        // Cost of buying one rank.
        int baseCost
) {
    /**
     * Only the field matching kind is meant to be read: classId for CLASS_PICK, spellId for SPELL,
     * statType for STAT. The record does not enforce this, nor any range on maxRank or baseCost.
     */
    public boolean isClassPick() { return kind == NodeKind.CLASS_PICK; }
    public boolean isSpell()     { return kind == NodeKind.SPELL; }
    public boolean isStat()      { return kind == NodeKind.STAT; }
}
