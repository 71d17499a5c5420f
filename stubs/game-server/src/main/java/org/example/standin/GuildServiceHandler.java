package org.example.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildMemberEntity;
import org.example.kardgame.guildwar.model.GuildRole;
import org.example.kardgame.guildwar.service.GuildService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link GuildService}, the guilds and their rosters. Players are put
 * in guilds only by the admins' test data; a guild holds at most {@link GuildWarSettings#guildSize}
 * members. Its methods are locked, as the match connection's threads read the rosters for guild
 * chat while the calls change them.
 */
@Component
public class GuildServiceHandler {
    private final GuildWarSettings settings;
    private final Map<Long, GuildEntity> guilds = new LinkedHashMap<>();
    /** Roster rows by username, in the order they joined. */
    private final Map<String, GuildMemberEntity> members = new LinkedHashMap<>();

    public GuildServiceHandler(GuildWarSettings settings) {
        this.settings = settings;
    }

    /** The player's guild; also read by the match connection to find guild mates. */
    public synchronized Optional<GuildEntity> guildOf(String username) {
        return Optional.ofNullable(members.get(username)).map(m -> guilds.get(m.getGuildId()));
    }

    public synchronized GuildEntity guild(Long guildId) {
        return guilds.get(guildId);
    }

    synchronized List<GuildEntity> all() {
        return new ArrayList<>(guilds.values());
    }

    synchronized List<GuildMemberEntity> members(Long guildId) {
        return members.values().stream().filter(m -> m.getGuildId().equals(guildId)).toList();
    }

    synchronized GuildEntity create(String name) {
        GuildEntity g = Ids.assign(new GuildEntity(name));
        guilds.put(g.getId(), g);
        return g;
    }

    synchronized void join(GuildEntity guild, String username, GuildRole role, boolean seeded) {
        if (members(guild.getId()).size() >= settings.guildSize())
            throw new IllegalStateException(guild.getName() + " is full.");
        members.put(username, Ids.assign(new GuildMemberEntity(guild.getId(), username, role, seeded)));
    }

    synchronized void clear() {
        guilds.clear();
        members.clear();
    }
}
