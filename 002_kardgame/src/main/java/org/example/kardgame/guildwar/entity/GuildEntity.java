/*
 * A guild row with a database-assigned id and a unique name; the members live in separate rows.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A guild; its members are GuildMemberEntity rows. */
@Entity
@Table(name = "gw_guild")
public class GuildEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so creating a second guild with an existing name fails on insert.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * The no-argument constructor JPA needs to load a row.
     */
    protected GuildEntity() {}

    public GuildEntity(String name) {
        this.name = name;
    }

    public Long getId() { return id; }

    public String getName() { return name; }
}
