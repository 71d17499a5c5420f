package org.example.kardgame.gameplay.model.board;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * One battlefield attachment sitting on a single tile.
 *
 * Each carries its {@link Kind}, the owner who placed it, a strength {@code value}, an area
 * {@code radius}, and a duration in game turns that {@link #tick()} counts down.
 */
public final class TileAttachment {
    /** Slug of the skill whose look this attachment takes. */
    private String look;

    public enum Kind {
        /** Blocks movement through (and into) this tile. */
        BARRIER,
        /** Nothing can stand in, enter, or pass through this tile. */
        IMPASSABLE,
        /**
         * Only BARRIER and IMPASSABLE block tiles; all other kinds leave the tile passable.
         */
        BANNER,
        TRAP_DAMAGE,
        HAZARD_BURN,
        CONDUIT,
        RALLY_POINT,
        SLAUGHTER_PIT,
        COSMIC_VORTEX,
        HELL_HANDS,
        POISON_SWAMP,
        HEAVENLY_PORTAL,
        PENANCE_CHAMBER,
        REFUGE,
        BETRAYERS_GATE,
        HIGH_GROUND,
        SMOKE_SCREEN
    }

    private final Kind kind;
    private final PlayerId owner;
    private int value;
    private int radius;
    private int turnsRemaining;
    /** The creature that laid this, if any. */
    private CreatureCard source;

    /**
     * Returns this so it can be chained with from().
     */
    public TileAttachment look(String skillSlug) {
        look = skillSlug;
        return this;
    }

    public String look() {
        return look;
    }

    /**
     * The look and the source stay null until set.
     */
    public TileAttachment(Kind kind, PlayerId owner, int value, int radius, int turnsRemaining) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.radius = radius;
        this.turnsRemaining = turnsRemaining;
    }

    public Kind kind() { return kind; }
    public PlayerId owner() { return owner; }
    public int value() { return value; }
    public int radius() { return radius; }
    public int turnsRemaining() { return turnsRemaining; }

    public CreatureCard source() { return source; }
    public TileAttachment from(CreatureCard c) { this.source = c; return this; }

    /** Tiles this blocks: barriers and impassable grounds. */
    public boolean isImpassable() { return kind == Kind.IMPASSABLE || kind == Kind.BARRIER; }

    /** Advance one game turn. Returns true when the attachment is spent and can be lifted off. */
    public boolean tick() {
        // The count never drops below zero. Starting at 2, the first tick leaves 1 and returns
        // false, and the second leaves 0 and returns true. A start of 0 or less is spent on the
        // first tick.
        if (turnsRemaining > 0) turnsRemaining--;
        return turnsRemaining <= 0;
    }
}
