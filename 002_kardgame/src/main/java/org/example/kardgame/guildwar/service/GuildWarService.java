/*
 * Declares the weekly war flow. stateFor tells the war room what to show, and castlesOf,
 * scoreboard and roster describe one side of a war. An attack runs as prepareAttack, then the
 * battle with the returned decks, then recordResult with that same AttackPreparation. Admin calls
 * build a war's castles and settle it. weekStart sets week boundaries in UTC, matching the Monday
 * opening named in WAR_OVER.
 */
package org.example.kardgame.guildwar.service;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;
import org.example.kardgame.guildwar.entity.WarAttackEntity;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.AttackPreparation;
import org.example.kardgame.guildwar.model.MemberStanding;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.guildwar.model.WarScoreboard;
import org.example.kardgame.guildwar.model.WarState;

/**
 * Weekly guild wars: castles, attacks, stars and settlement.
 */
@RemoteApi
public interface GuildWarService {

    /**
     * The message shown when attacking after the war has ended.
     */
    String WAR_OVER = "This war has ended - the next one opens on Monday.";

    /**
     * The UTC instant the week containing {@code now} begins — its Monday midnight.
     */
    static Instant weekStart(Instant now) {
        // previousOrSame keeps a Monday instant on that Monday's midnight; a Wednesday 15:00 UTC
        // instant falls back to the preceding Monday 00:00 UTC.
        return now.atZone(ZoneOffset.UTC).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneOffset.UTC).toInstant();
    }

    /**
     * What the war room should show {@code username}.
     */
    WarState stateFor(@Me String username);

    /**
     * The current war for a guild.
     */
    GuildWarEntity currentWar(GuildEntity guild);

    /**
     * Builds the war's castles.
     */
    @AdminOnly
    void buildCastles(GuildWarEntity war);

    /**
     * guildId picks which side of the war is read.
     */
    List<WarCastleEntity> castlesOf(GuildWarEntity war, Long guildId);

    /**
     * Built for the side given by guildId, as castlesOf is.
     */
    WarScoreboard scoreboard(GuildWarEntity war, Long guildId);

    /**
     * Standing rows for the side given by guildId.
     */
    List<MemberStanding> roster(GuildWarEntity war, Long guildId);

    /**
     * Attacks {@code username} has spent in this war.
     */
    long attacksSpent(GuildWarEntity war, @Me String username);

    /**
     * Rolls this attempt's difficulty scaling, validates the attempt, and
     * builds both decks for the battle.
     */
    AttackPreparation prepareAttack(@Me String username, Long castleId, WarDifficulty difficulty);

    /**
     * Attributes the battle result and banks any new stars. Returns stars gained.
     */
    int recordResult(@Me String username, AttackPreparation preparation, boolean won);

    /**
     * Settles a war and pays tokens.
     */
    @AdminOnly
    void settle(GuildWarEntity war);

    /**
     * The most recent attacks.
     */
    List<WarAttackEntity> latestAttacks();
}
