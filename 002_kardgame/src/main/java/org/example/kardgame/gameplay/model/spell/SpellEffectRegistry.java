package org.example.kardgame.gameplay.model.spell;

import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.NodeRank;
import org.example.kardgame.skilltree.model.SpellDef;
import org.springframework.stereotype.Component;

/**
 * Maps a catalog spell id to its {@link SpellEffect}. Each registration is
 * validated against the {@link SpellCatalog}, and duplicates are rejected.
 *
 * <p>Use {@link #get(String)} to obtain an effect — unregistered spells
 * resolve to {@link DescriptionOnlyEffect}. View-neutral.
 */
@Component
public class SpellEffectRegistry {

    private final SpellCatalog catalog;
    private final Map<String, SpellEffect> effects = new HashMap<>();

    public SpellEffectRegistry(SpellCatalog catalog) {
        this.catalog = catalog;
    }

    /** Registers an effect for a known catalog spell id. */
    public void register(String spellId, SpellEffect effect) {
        // Unknown ids throw before the map is touched.
        if (!catalog.contains(spellId)) {
            throw new IllegalArgumentException("Cannot register effect for unknown spell id: " + spellId);
        }
        // put returns the earlier mapping, so non-null means a duplicate; the new effect is
        // already stored when the exception is thrown.
        if (effects.put(spellId, effect) != null) {
            throw new IllegalStateException("Duplicate effect for spell id: " + spellId);
        }
    }

    /** Returns the effect, or a description-only fallback for unwired spells. */
    public SpellEffect get(String spellId) {
        SpellEffect e = effects.get(spellId);
        if (e != null) {
            return e;
        }
        SpellDef def = catalog.get(spellId);
        // A new fallback is built on every call and never cached, so wiredCount() is unaffected.
        return new DescriptionOnlyEffect(def);
    }

    /**
     * Resolves a spell in one call.
     * Equivalent to {@code get(id).cast(ctx, rank)}.
     */
    public SpellResult cast(String spellId, SpellContext ctx, NodeRank rank) {
        return get(spellId).cast(ctx, rank);
    }

    /** How many spells have a registered effect. */
    public int wiredCount() {
        // Counts only registered effects, not fallbacks.
        return effects.size();
    }
}
