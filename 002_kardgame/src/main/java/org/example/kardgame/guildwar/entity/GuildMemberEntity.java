/*
 * JPA entity for one guild membership row. Its join time is fixed at construction, and it is
 * otherwise read only through getters.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import org.example.kardgame.guildwar.model.GuildRole;

/** Guild membership. A user belongs to at most one guild at a time. */
@Entity
@Table(name = "gw_guild_member")
public class GuildMemberEntity {

    /**
     * Assigned by the database on insert, so it stays null until the entity is persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "guild_id", nullable = false)
    private Long guildId;

    /**
     * The unique constraint keeps at most one membership row per username in the database, so
     * inserting a second row for the same user is rejected until the old row is removed.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String username;

    /**
     * Stored as the enum constant's name, so renaming a GuildRole constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private GuildRole role;

    /** Marks members created by seeding. */
    @Column(nullable = false)
    private boolean seeded;

    /**
     * Set from the clock in the public constructor; the protected no-arg constructor is for JPA,
     * which fills this field from the row.
     */
    @Column(name = "joined_at", nullable = false)
    private Instant joinedAt;

    protected GuildMemberEntity() {}

    public GuildMemberEntity(Long guildId, String username, GuildRole role, boolean seeded) {
        this.guildId = guildId;
        this.username = username;
        this.role = role;
        this.seeded = seeded;
        this.joinedAt = Instant.now();
    }

    public Long getId() { return id; }
    public Long getGuildId() { return guildId; }
    public String getUsername() { return username; }
    public GuildRole getRole() { return role; }
    public boolean isSeeded() { return seeded; }
    public Instant getJoinedAt() { return joinedAt; }
}
