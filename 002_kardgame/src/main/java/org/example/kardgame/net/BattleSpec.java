/*
 * Describes a one-shot battle so the server can rebuild it: the mode, kind, format, stage and an
 * ordered list of seats. Each seat is held either by a username or by a bot level, and the EMPTY
 * level marks a seat nobody holds. seatOf finds a person's seat by username, and sideOf maps a
 * seat to the team it fights for.
 */
package org.example.kardgame.net;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * What a one-shot battle needs to reproduce itself on the server: who sits where, and who each seat
 * answers to, whether a person at the keys or a bot.
 */
public record BattleSpec(GameMode mode, Kind kind, String format, int stage, List<Seat> seats) {

    /** The bot level that marks a seat nobody holds. */
    public static final String EMPTY = "EMPTY";

    /**
     * The kind is carried alongside the mode as plain data, and nothing in this record branches on
     * it.
     */
    public enum Kind { DUEL, ARENA, ROOM, CHALLENGE, TEAM }

    /**
     * One seat at the table.
     *
     * @param human    the username holding this seat, or null when a bot does
     * @param botLevel the bot level when no human holds the seat
     * @param figure   the portrait key that travels with the seat
     */
    public record Seat(PlayerId seat, String human, String name, String deck,
                       String botLevel, int heroLife, String figure) {

        /**
         * Jackson leaves these derived flags out of the JSON, so only the real components travel
         * and the flags are recomputed on each side.
         */
        @JsonIgnore
        public boolean isHuman() {
            return human != null;
        }

        @JsonIgnore
        public boolean isEmpty() {
            // Both conditions must hold, so a seat with a human in it is never empty, even if its
            // botLevel happens to read EMPTY.
            return human == null && EMPTY.equals(botLevel);
        }
    }

    /**
     * @return the seat for a username, or null when that user is not sitting in this room
     */
    public Seat seatOf(String username) {
        for (Seat s : seats) {
            // The match ignores case, so "Knight" and "knight" find the same seat; bot seats with
            // a null human are skipped, and the first match in seat order wins.
            if (s.human() != null && s.human().equalsIgnoreCase(username)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Which side a seat sits on: its team number.
     */
    public static int sideOf(GameMode mode, PlayerId seat) {
        // The side comes from PlayerId.teamNumber alone, so two seats with the same team number
        // are on the same side.
        return seat.teamNumber();
    }
}
