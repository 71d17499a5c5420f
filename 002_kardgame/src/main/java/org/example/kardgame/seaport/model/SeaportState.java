package org.example.kardgame.seaport.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * The Seaport's persisted state for one player: its level, and the boat's current sailing order.
 *
 * <p>When {@link #expedition} is null the boat is idle.
 */
@Entity
@Table(name = "seaport")
public class SeaportState {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so each player has at most one seaport row.
     */
    @Column(name = "owner_id", nullable = false, unique = true)
    private Long ownerId;

    /** Current upgrade level (1 up to 20). */
    @Column(name = "level", nullable = false)
    private int level = 1;

    /** The current map name (an {@link Expedition}), or null when no boat is out. */
    @Column(name = "expedition", length = 40)
    private String expedition;

    /** When the boat set sail. */
    @Column(name = "sailed_at")
    private Instant sailedAt;

    protected SeaportState() {}   // JPA

    public SeaportState(Long ownerId) { this.ownerId = ownerId; }

    public Long getOwnerId() { return ownerId; }
    public int getLevel() { return level; }
    public Instant getSailedAt() { return sailedAt; }

    /** The active map, or null if the boat is idle (or the stored name no longer maps to one). */
    public Expedition getExpedition() {
        // A stored name that no longer matches an Expedition makes the boat read as idle, while
        // sailedAt is left as stored.
        if (expedition == null) return null;
        try { return Expedition.valueOf(expedition); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Clamped at SeaportLevels.MAX, so repeated calls at level 20 are no-ops.
     */
    public void levelUp() { level = Math.min(SeaportLevels.MAX, level + 1); }

    /** Set the boat out on {@code e}, starting at {@code at}. */
    public void sail(Expedition e, Instant at) { expedition = e.name(); sailedAt = at; }

    /** Bring the boat home. */
    public void dock() { expedition = null; sailedAt = null; }
}
