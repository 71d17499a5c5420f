package org.example.kardgame.gameplay.model.board;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * One grid cell. A large creature's card is stored only on its anchor tile. The extra cells point
 * back at the anchor, and the anchor lists them.
 */
public class Tile {
    private final int row;
    private final int col;
    private Card card;
    /** What stands on this tile, if anything. */
    private TileAttachment attachment;
    private Board board;
    /** Set on a large creature's extra squares, pointing at the tile that holds the card. */
    private Tile anchor;
    private final java.util.List<Tile> extras = new java.util.ArrayList<>();

    public Tile(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** A creature too big for one square fills the whole square from here. */
    public boolean placeCard(Card card) {
        if (hasCard()) return false;
        if (card instanceof CreatureCard cc && cc.isLarge()) {
            // Without a board, large creatures are always rejected.
            java.util.List<Tile> cells = board == null ? null : board.extraCells(this, cc);
            if (cells == null) return false;
            // The extra cells are linked before the card is set, so every square reads as occupied
            // together.
            for (Tile t : cells) { t.anchor = this; extras.add(t); }
        }
        this.card = card;
        return true;
    }

    /** Removing from any square of a large creature's footprint takes the whole creature. */
    public Card removeCard() {
        // Delegates to the anchor so the whole footprint is cleared at once.
        if (anchor != null) return anchor.removeCard();
        Card removed = card;
        card = null;
        // Unlinking the extra cells makes them read as empty again.
        for (Tile t : extras) t.anchor = null;
        extras.clear();
        return removed;
    }

    public boolean hasCard() {
        // Extra cells count as occupied even though their own card field is null.
        return card != null || anchor != null;
    }

    /** The creature standing here — on any square of its footprint. */
    public Card getCard() {
        return anchor != null ? anchor.card : card;
    }

    public boolean isExtraCell() { return anchor != null; }

    public Tile holder() { return anchor != null ? anchor : this; }

    /**
     * Returns a copy, so callers cannot change the footprint.
     */
    public java.util.List<Tile> extraCells() { return java.util.List.copyOf(extras); }

    void setBoard(Board board) { this.board = board; }

    public int getRow() { return row; }
    public int getCol() { return col; }

    public TileAttachment getAttachment() { return attachment; }
    public void setAttachment(TileAttachment a) { this.attachment = a; }
    public boolean hasAttachment() { return attachment != null; }

    /** Whether the attachment here blocks the tile. */
    public boolean isImpassable() { return attachment != null && attachment.isImpassable(); }

    /** Lift the attachment off and return it. */
    public TileAttachment removeAttachment() {
        TileAttachment a = attachment;
        attachment = null;
        return a;
    }
}
