/*
 * Picks an up, side or down slash from a row offset, each carrying its folder name.
 */
package org.example.kardgame.gameplay.view.sprite;

public enum SlashDirection {
    UP("up"),
    SIDE("side"),
    DOWN("down");

    private final String folder;

    SlashDirection(String folder) {
        this.folder = folder;
    }

    public String folder() {
        return folder;
    }

    /**
     * Negative row offset -> UP slash, positive -> DOWN, zero -> SIDE.
     */
    public static SlashDirection forRowOffset(int dRow) {
        // For example, -2 gives UP, 3 gives DOWN and 0 gives SIDE.
        return dRow < 0 ? UP : dRow > 0 ? DOWN : SIDE;
    }
}
