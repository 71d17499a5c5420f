/*
 * JPA entity for the campaign_progress table, where each owner has at most one row, enforced by
 * the unique constraint on owner_id. Progress is kept as one encoded text value. Callers build the
 * row with an owner id and replace the whole value through store, which also stamps the update
 * time.
 */
package org.example.kardgame.campaign.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

/**
 * One row per player. {@code data} holds the player's encoded campaign progress.
 */
@Entity
@Table(name = "campaign_progress",
        uniqueConstraints = @UniqueConstraint(name = "uk_campaign_progress_owner", columnNames = "owner_id"))
public class CampaignProgressEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    /**
     * Starts as an empty string so a new row already satisfies the not-null column before the
     * first store.
     */
    @Column(name = "data", nullable = false, columnDefinition = "text")
    private String data = "";

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt = Instant.now();

    protected CampaignProgressEntity() {}

    public CampaignProgressEntity(Long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Overwrites the whole value rather than merging, and refreshes updated_at so the column
     * tracks the latest write.
     */
    public void store(String data) {
        this.data = data;
        this.updatedAt = Instant.now();
    }

    public Long getOwnerId() { return ownerId; }
    public String getData() { return data; }
}
