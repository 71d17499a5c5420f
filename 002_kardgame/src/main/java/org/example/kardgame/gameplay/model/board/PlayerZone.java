/*
 * A rectangle of board tiles belonging to one player, used to test whether a placement falls
 * inside it.
 */
package org.example.kardgame.gameplay.model.board;

import org.example.kardgame.gameplay.model.enums.PlayerId;

/** The tiles a player may place cards on; all bounds are inclusive. */
public class PlayerZone {
    private final PlayerId playerId;
    private final int startRow, endRow, startCol, endCol;

    public PlayerZone(PlayerId playerId, int startRow, int endRow, int startCol, int endCol) {
        this.playerId = playerId;
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public int getStartRow() { return startRow; }
    public int getEndRow() { return endRow; }
    public int getStartCol() { return startCol; }
    public int getEndCol() { return endCol; }

    public boolean contains(int row, int col) {
        // With rows 0 to 1 and columns 0 to 4, (1, 4) is inside, while (2, 0) and (0, 5) are
        // outside.
        return row >= startRow && row <= endRow && col >= startCol && col <= endCol;
    }
}
