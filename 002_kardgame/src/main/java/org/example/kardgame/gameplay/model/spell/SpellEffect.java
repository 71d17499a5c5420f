package org.example.kardgame.gameplay.model.spell;

import org.example.kardgame.skilltree.model.NodeRank;

/**
 * The pluggable effect bound to one catalog spell. It resolves against the
 * {@link SpellContext} and returns a {@link SpellResult} describing what
 * happened; spells without a custom hook use {@link DescriptionOnlyEffect}.
 */
@FunctionalInterface
public interface SpellEffect {

    /** Resolves the spell for the given context and rank. */
    SpellResult cast(SpellContext ctx, NodeRank rank);
}
