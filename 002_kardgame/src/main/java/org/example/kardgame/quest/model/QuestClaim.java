/*
 * JPA entity recording that one owner has claimed one quest, storing the quest by its enum name
 * and the moment of the claim. The unique constraint on owner and quest makes the database reject
 * a second row for the same pair, so a repeat claim fails on insert even if the caller's own check
 * misses it.
 */
package org.example.kardgame.quest.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

/**
 * One quest, claimed once, by one account. {@code (owner_id, quest_id)} is unique, so the same quest
 * cannot be claimed twice by one owner.
 */
@Entity
@Table(name = "quest_claims",
        uniqueConstraints = @UniqueConstraint(name = "uk_quest_claims_owner_quest",
                columnNames = {"owner_id", "quest_id"}))
public class QuestClaim {

    // The database assigns the id on insert, so it stays null until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Holds the owner's id as a plain number, not as a mapped relation to another entity.
    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    /** {@link Quest} name */
    @Column(name = "quest_id", nullable = false, length = 40)
    private String questId;

    // Never null, because the public constructor always sets it.
    @Column(name = "claimed_at", nullable = false)
    private Instant claimedAt;

    // The no-argument constructor JPA needs in order to build instances when loading rows.
    protected QuestClaim() {
    }

    // questId is expected to be a Quest constant name that fits the 40-character column; RIDE_OUT
    // compares claimed names against these strings.
    public QuestClaim(Long ownerId, String questId) {
        this.ownerId = ownerId;
        this.questId = questId;
        // The time is taken when the object is created, not when it is saved.
        this.claimedAt = Instant.now();
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getQuestId() {
        return questId;
    }

    public Instant getClaimedAt() {
        return claimedAt;
    }
}
