package org.example.kardgame.gameplay.model.spell;

import java.util.ArrayList;
import java.util.List;

/**
 * What happened when a spell resolved — a renderer-neutral log plus the
 * aggregates a caller can chain into a turn (damage dealt, healing done,
 * shield granted, etc.) and the structured events to apply.
 *
 * <p>View-neutral; pure data.
 */
public final class SpellResult {

    private final List<String> log;
    private final int damageDealt;
    private final int healingDone;
    private final int shieldGranted;
    private final boolean appliedStun;
    private final boolean appliedSilence;
    private final List<String> modifiers;
    /** structured events the SpellEffectApplier executes onto the live state */
    private final List<SpellEvent> events;

    private SpellResult(Builder b) {
        // copyOf makes immutable snapshots, so later builder calls do not change a built result; a
        // null log line, modifier or event makes build() throw.
        this.log = List.copyOf(b.log);
        this.damageDealt = b.damageDealt;
        this.healingDone = b.healingDone;
        this.shieldGranted = b.shieldGranted;
        this.appliedStun = b.appliedStun;
        this.appliedSilence = b.appliedSilence;
        this.modifiers = List.copyOf(b.modifiers);
        this.events = List.copyOf(b.events);
    }

    public List<String> log() { return log; }
    public int damageDealt() { return damageDealt; }
    public int healingDone() { return healingDone; }
    public int shieldGranted() { return shieldGranted; }
    public boolean appliedStun() { return appliedStun; }
    public boolean appliedSilence() { return appliedSilence; }
    public List<String> modifiers() { return modifiers; }
    /** structured mutations for SpellEffectApplier to execute */
    public List<SpellEvent> events() { return events; }

    /** Convenience: a result that only narrates (description-only spells). */
    public static SpellResult of(String line) {
        // No events and zero aggregates, so applying it adds at most the cast event.
        return builder().log(line).build();
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final List<String> log = new ArrayList<>();
        private final List<String> modifiers = new ArrayList<>();
        private final List<SpellEvent> events = new ArrayList<>();
        private int damageDealt;
        private int healingDone;
        private int shieldGranted;
        private boolean appliedStun;
        private boolean appliedSilence;

        public Builder log(String line) { log.add(line); return this; }
        /**
         * Aggregates are set, not accumulated: the last call wins.
         */
        public Builder damageDealt(int v) { damageDealt = v; return this; }
        public Builder healingDone(int v) { healingDone = v; return this; }
        public Builder shieldGranted(int v) { shieldGranted = v; return this; }
        public Builder appliedStun(boolean v) { appliedStun = v; return this; }
        public Builder appliedSilence(boolean v) { appliedSilence = v; return this; }
        public Builder modifier(String name) { modifiers.add(name); return this; }
        public Builder event(SpellEvent e) { events.add(e); return this; }
        public SpellResult build() { return new SpellResult(this); }
    }

    /** An empty result. */
    public static final SpellResult EMPTY = new SpellResult(builder());
}
