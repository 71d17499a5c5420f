package org.example.kardgame.gameplay.model.enums;

// The board layouts: grid size, player count, and whether players play in teams split into lanes.
public enum GameMode {
    /**
     * Columns are rows, columns, player count and team mode.
     */
    ONE_VS_ONE       (2,  12, 2, false),
    TWO_VS_TWO       (2,  12, 4, true),
    FOUR_VS_FOUR     (4,  12, 8, true),
    FOUR_VS_FOUR_WIDE(8,  16, 8, true);

    private final int     rows;
    private final int     cols;
    private final int     playerCount;
    private final boolean teamMode;

    GameMode(int rows, int cols, int playerCount, boolean teamMode) {
        this.rows = rows;
        this.cols = cols;
        this.playerCount = playerCount;
        this.teamMode = teamMode;
    }

    public int     rows()        { return rows; }
    public int     cols()        { return cols; }
    public int     playerCount() { return playerCount; }
    public boolean isTeamMode()  { return teamMode; }

    /** The number of lanes: half the player count in team modes, one otherwise. */
    public int lanes() { return teamMode ? playerCount / 2 : 1; }
    /** The rows one lane covers — all rows outside team modes. */
    public int rowsPerLane() { return teamMode ? rows / lanes() : rows; }
    /** Where a seat's lane starts: lane * rowsPerLane in team modes, else 0. */
    public int laneStartRow(PlayerId p) { return teamMode ? p.lane() * rowsPerLane() : 0; }
    /** Extra sky rows above the grid; only the wide mode has them. */
    public int skyRows() { return this == FOUR_VS_FOUR_WIDE ? 2 : 0; }

    /** The player seats this mode uses, in seat order. */
    public PlayerId[] slots() { return PlayerId.firstSeats(playerCount); }
}
