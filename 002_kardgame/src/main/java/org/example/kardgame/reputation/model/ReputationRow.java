package org.example.kardgame.reputation.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * One reputation bar — a points pool plus a bitmask of claimed milestones, for one player and one track
 * (keyed by {@code track}, a {@link RepTrack} token).
 */
@Entity
@Table(name = "reputation",
       uniqueConstraints = @UniqueConstraint(name = "uk_reputation_owner_track",
                                             columnNames = {"owner_id", "track"}))
public class ReputationRow {

    // The unique owner_id/track constraint allows one row per player per track. Duplicate inserts
    // fail at the database.
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    /** A {@link org.example.kardgame.reputation.model.RepTrack} key (e.g. {@code "RACE:FIRE_DRAGON"}). Kept as a
     *  string (not the record) so it's stored verbatim and needs no JPA converter. */
    @Column(name = "track", nullable = false, length = 40)
    private String track;

    /** Reputation for this track — never below zero. */
    @Column(name = "points", nullable = false)
    private long points;

    /** Bitmask keyed by {@link RepMilestone#bit()}: bit set = that milestone claimed. */
    @Column(name = "claimed_mask", nullable = false)
    private int claimedMask;

    protected ReputationRow() {}   // JPA

    public ReputationRow(Long ownerId, String track) { this.ownerId = ownerId; this.track = track; }

    public Long getOwnerId() { return ownerId; }
    public String getTrack() { return track; }
    public long getPoints() { return points; }
    public int getClaimedMask() { return claimedMask; }

    // Clamps at zero on the way down. Example: 100 points plus -250 gives 0, not -150.
    public void addPoints(long n) { points = Math.max(0, points + n); }

    // Idempotent: claiming the same milestone twice leaves the mask unchanged.
    public void markClaimed(RepMilestone m) { claimedMask |= m.bit(); }
    public boolean claimed(RepMilestone m) { return (claimedMask & m.bit()) != 0; }
}
