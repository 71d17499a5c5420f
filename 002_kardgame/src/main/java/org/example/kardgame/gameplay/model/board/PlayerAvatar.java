package org.example.kardgame.gameplay.model.board;

import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * A player's avatar, filling a band of rows on one side of the board.
 */
public class PlayerAvatar {
    private PlayerId playerId;
    private BoardSide side;
    private int rowPosition;
    private int avatarHeight;

    public PlayerAvatar(PlayerId playerId, BoardSide side, int rowPosition, int avatarHeight) {
        this.playerId = playerId;
        this.side = side;
        this.rowPosition = rowPosition;
        this.avatarHeight = avatarHeight;

    }

    /**
     * Whether this avatar sits on the given row.
     *
     * Used by Board.getEnemyAvatar to check if a particular row is occupied by an enemy avatar.
     */
    public boolean coversRow(int row) {
        // The range is half-open. Row 2 with height 3 covers rows 2, 3 and 4, and height 0 covers
        // none.
        return row >= rowPosition && row < rowPosition + avatarHeight;
    }

    public PlayerId getPlayerId() { return playerId; }
    public BoardSide getSide() { return side; }
    public int getRowPosition() { return rowPosition; }
    public int getAvatarHeight() { return avatarHeight; }
}
