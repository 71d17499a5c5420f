package org.example.kardgame.guildwar.model;

/**
 * One row of the guild's war roster.
 */
public record MemberStanding(String username, GuildRole role, boolean seeded,
                             int starsBanked, int attacksSpent, int warDeckSize, boolean customDeck) {
}
