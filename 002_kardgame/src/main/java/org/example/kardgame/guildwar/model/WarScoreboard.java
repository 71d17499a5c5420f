/*
 * Holds both guilds' current and maximum stars and the time left, and turns them into margin and
 * countdown text.
 */
package org.example.kardgame.guildwar.model;

import java.time.Duration;

/**
 * Live star standing of both guilds in a war.
 */
public record WarScoreboard(String ourGuild, String enemyGuild, int ourStars, int enemyStars,
                            int ourMaxStars, int enemyMaxStars, Duration remaining) {

    public String margin() {
        int diff = ourStars - enemyStars;
        // 12 stars against 9 reads "Ahead by 3"; negating diff keeps the count positive when
        // behind.
        return diff > 0 ? "Ahead by " + diff : diff < 0 ? "Behind by " + (-diff) : "Level";
    }

    public boolean ended() {
        return remaining.isZero() || remaining.isNegative();
    }

    /**
     * "3d 14h left" / "14h 20m left", or "Ended" once no time remains.
     */
    public String remainingText() {
        if (ended()) {
            return "Ended";
        }
        long days = remaining.toDays();
        // The part accessors give hours within the day and minutes within the hour. Leftover
        // seconds are dropped, so 45 seconds reads "0h 0m left".
        long hours = remaining.toHoursPart();
        long minutes = remaining.toMinutesPart();
        return days > 0 ? days + "d " + hours + "h left" : hours + "h " + minutes + "m left";
    }
}
