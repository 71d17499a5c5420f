/*
 * Pairs a viewer's war status with the guild, enemy and war that this status implies, and leaves
 * the absent parts null.
 */
package org.example.kardgame.guildwar.model;

import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;

/**
 * Where the viewer stands with the war system.
 */
public record WarState(WarState.Kind kind, GuildEntity guild, GuildEntity enemy, GuildWarEntity war) {

    /**
     * NO_GUILD - not in one yet; NO_OPPONENT - in a guild but without an opponent;
     * AT_WAR - at war with an opponent.
     */
    public enum Kind {
        NO_GUILD, NO_OPPONENT, AT_WAR
    }

    /**
     * Only the two partial states have factories; an AT_WAR value is built with the full
     * constructor.
     */
    public static WarState noGuild() {
        return new WarState(Kind.NO_GUILD, null, null, null);
    }

    public static WarState noOpponent(GuildEntity own) {
        return new WarState(Kind.NO_OPPONENT, own, null, null);
    }
}
