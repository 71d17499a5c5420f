/*
 * Maps each sprite state to at most one sheet and serves lookups by exact state or through a
 * fallback chain. Instances are assembled with the Builder, which collects sheets keyed by their
 * own state.
 */
package org.example.kardgame.gameplay.view.sprite;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * State -> {@link SpriteSheet} lookup.
 */
public class CreatureSprites {

    private final Map<SpriteState, SpriteSheet> sheets;

    private CreatureSprites(Map<SpriteState, SpriteSheet> sheets) {
        // Copies into a new EnumMap, so puts on the Builder after build() leave this instance
        // unchanged.
        this.sheets = new EnumMap<>(sheets);
    }

    public boolean has(SpriteState state) { return sheets.containsKey(state); }

    public Optional<SpriteSheet> sheet(SpriteState state) {
        return Optional.ofNullable(sheets.get(state));
    }

    /**
     * Fallback chain: requested state, then IDLE, then any state in the
     * creature's set.
     */
    public Optional<SpriteSheet> sheetOrFallback(SpriteState desired) {
        if (sheets.containsKey(desired)) return Optional.of(sheets.get(desired));
        if (sheets.containsKey(SpriteState.IDLE)) return Optional.of(sheets.get(SpriteState.IDLE));
        // Without IDLE, returns the present state with the lowest enum ordinal, or empty when
        // there are no sheets.
        return sheets.values().stream().findFirst();
    }

    public boolean isEmpty() { return sheets.isEmpty(); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<SpriteState, SpriteSheet> sheets =
                new EnumMap<>(SpriteState.class);

        public Builder put(SpriteSheet sheet) {
            // Null sheets are ignored; a second sheet for the same state replaces the first.
            if (sheet != null) sheets.put(sheet.state(), sheet);
            return this;
        }

        public CreatureSprites build() { return new CreatureSprites(sheets); }
    }
}
