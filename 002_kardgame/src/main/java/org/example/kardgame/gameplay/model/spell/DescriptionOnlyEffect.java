package org.example.kardgame.gameplay.model.spell;

import org.example.kardgame.skilltree.model.NodeRank;
import org.example.kardgame.skilltree.model.SpellDef;

/**
 * The default for a catalog spell that has no custom hook yet. It never
 * claims a mechanical effect it can't apply — it just logs the cast.
 * View-neutral.
 */
public final class DescriptionOnlyEffect implements SpellEffect {
    private final SpellDef def;

    public DescriptionOnlyEffect(SpellDef def) {
        this.def = def;
    }

    @Override
    public SpellResult cast(SpellContext ctx, NodeRank rank) {
        // One log line and no events, so the applier changes no state beyond the cast event.
        return SpellResult.of(ctx.casterName() + " casts " + def.name()
                + " [" + rank.displayName() + "] — " + def.description());
    }
}
