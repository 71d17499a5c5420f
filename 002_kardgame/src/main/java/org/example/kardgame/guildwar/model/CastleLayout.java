/*
 * Splits a guild's castle count into board rows using a fixed sequence of row sizes for each
 * layout, and cycles between the layouts.
 */
package org.example.kardgame.guildwar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * How a guild's castles are arranged into rows on the war board.
 */
public enum CastleLayout {
    /**
     * Five equal rows — ten castles each.
     */
    HORIZONTAL("Rows", new int[]{10, 10, 10, 10, 10}),

    /**
     * A front row of five, then ten, fifteen and twenty; further rows repeat the last size.
     */
    PYRAMID("Pyramid", new int[]{5, 10, 15, 20});

    private final String displayName;
    private final int[] rowSizes;

    CastleLayout(String displayName, int[] rowSizes) {
        this.displayName = displayName;
        this.rowSizes = rowSizes;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The next layout in rotation, wrapping around after the last.
     */
    public CastleLayout next() {
        // The modulo wraps the rotation, so HORIZONTAL goes to PYRAMID and PYRAMID goes back to
        // HORIZONTAL.
        return values()[(ordinal() + 1) % values().length];
    }

    /**
     * Splits {@code totalCastles} into this layout's rows, front line first.
     */
    public List<Integer> rowsFor(int totalCastles) {
        List<Integer> rows = new ArrayList<>();
        int placed = 0;
        int row = 0;
        while (placed < totalCastles) {
            // Past the end of rowSizes the index clamps to the last entry, so PYRAMID rows after
            // the fourth stay at twenty.
            int size = rowSizes[Math.min(row++, rowSizes.length - 1)];
            // The last row is cut to what remains: PYRAMID with 23 castles gives 5, 10, then 8
            // instead of 15. Zero or negative totals give an empty list.
            rows.add(Math.min(size, totalCastles - placed));
            placed += size;
        }
        return rows;
    }

    /**
     * The widest row's length, or 1 when there are no rows.
     */
    public int widestRow(int totalCastles) {
        return rowsFor(totalCastles).stream().mapToInt(Integer::intValue).max().orElse(1);
    }
}
