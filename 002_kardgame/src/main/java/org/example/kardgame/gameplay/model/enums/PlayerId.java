package org.example.kardgame.gameplay.model.enums;

/**
 * The eight seats. Seats are paired into lanes (PLAYER_1/PLAYER_2 are lane 0, and so on); the first seat of each pair
 * is the left seat and on team 1, the second on team 2.
 */
public enum PlayerId {
    /**
     * Declaration order defines seat, lane and team, so reordering these constants changes every
     * pairing.
     */
    PLAYER_1, PLAYER_2, PLAYER_3, PLAYER_4, PLAYER_5, PLAYER_6, PLAYER_7, PLAYER_8;

    /** The seat index (= {@code ordinal()}). */
    public int seat() { return ordinal(); }

    /** The lane this seat sits in: its pair index, so players 1–2 are lane 0. */
    public int lane() { return ordinal() / 2; }

    /** Whether this is the first seat of its pair (PLAYER_1, PLAYER_3, ...). */
    public boolean isLeftSeat() { return ordinal() % 2 == 0; }

    /** The team number — 1 for a left seat, 2 for a right seat. */
    public int teamNumber() { return isLeftSeat() ? 1 : 2; }

    /** Whether both seats are on the same {@link #teamNumber}. */
    public boolean isAlliedWith(PlayerId other) { return other != null && other.teamNumber() == teamNumber(); }

    /** Whether the seats are on different teams. */
    public boolean isEnemyOf(PlayerId other) { return other != null && other.teamNumber() != teamNumber(); }

    /** The other seat in this seat's lane. */
    public PlayerId laneOpponent() { return forSeat(isLeftSeat() ? ordinal() + 1 : ordinal() - 1); }

    /** The seat for an index, wrapping around the eight seats (negatives included). */
    public static PlayerId forSeat(int seat) {
        PlayerId[] all = values();
        // floorMod keeps negatives in range: -1 gives PLAYER_8, and 9 gives PLAYER_2.
        return all[Math.floorMod(seat, all.length)];
    }

    /**
     * The first {@code count} seats in seat order, with {@code count} clamped between 0 and the number of seats.
     */
    public static PlayerId[] firstSeats(int count) {
        PlayerId[] all = values();
        // 10 yields all eight seats and -1 an empty array. Each call returns a new array.
        int n = Math.max(0, Math.min(count, all.length));
        PlayerId[] out = new PlayerId[n];
        System.arraycopy(all, 0, out, 0, n);
        return out;
    }
}
