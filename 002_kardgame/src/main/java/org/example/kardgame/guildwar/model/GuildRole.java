/*
 * The three guild ranks with display names, listed from owner down to member.
 */
package org.example.kardgame.guildwar.model;

/** A guild member's rank. Stored by constant name on GuildMemberEntity, so the names are fixed. */
public enum GuildRole {
    OWNER("Owner"),
    MODERATOR("Moderator"),
    MEMBER("Member");

    private final String displayName;

    GuildRole(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() { return displayName; }
}
