/*
 * Declares guild lookups by viewer username or guild id, roster listing and counting, and two
 * admin-only writes. A guild must first exist through create before join can place a player in it
 * with a role and a seeded flag. membership and guildOf stay empty for a player until a roster row
 * exists.
 */
package org.example.kardgame.guildwar.service;

import java.util.List;
import java.util.Optional;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildMemberEntity;
import org.example.kardgame.guildwar.model.GuildRole;

/**
 * Guild identity and roster. A player is in a guild because a roster row says
 * so, and only an admin joins players.
 */
@RemoteApi
public interface GuildService {

    /**
     * The viewer's roster row, if they belong to a guild.
     */
    Optional<GuildMemberEntity> membership(@Me String username);

    /**
     * The viewer's guild, if they belong to one.
     */
    Optional<GuildEntity> guildOf(@Me String username);

    GuildEntity guild(Long guildId);

    /**
     * Every guild.
     */
    List<GuildEntity> all();

    /**
     * The guild's roster.
     */
    List<GuildMemberEntity> members(Long guildId);

    long memberCount(Long guildId);

    /**
     * Founds a guild with the given name.
     */
    @AdminOnly
    GuildEntity create(String name);

    /**
     * Adds {@code username} to {@code guild} with the given role.
     */
    @AdminOnly
    GuildMemberEntity join(GuildEntity guild, String username, GuildRole role, boolean seeded);
}
