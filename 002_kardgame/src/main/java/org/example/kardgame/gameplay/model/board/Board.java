/*
 * Holds the grid of `Tile`s whose size comes from the `GameMode`, plus each player's side, avatar
 * and placement zone. The constructor builds the tiles first and gives each one a back-reference,
 * so `Tile.placeCard` can ask `extraCells` for a large creature's footprint. Placement runs
 * through the zone and sky-row checks, while large creatures take a separate anchor search over a
 * 3×3 square. The remaining methods are grid-wide scans that count each creature once by skipping
 * extra cells, along with pushing, area lookups and ticking tile attachments.
 */
package org.example.kardgame.gameplay.model.board;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;

public class Board {
    /**
     * Width of each side's placement zone at its own edge; with 9 columns, the left zone is
     * columns 0–2 and the right zone is columns 6–8.
     */
    private static final int PLACEMENT_COLS = 3;

    private final int rows;
    private final int cols;
    private final GameMode gameMode;

    private final Tile[][] tiles;

    private final Map<PlayerId, BoardSide> playerSides = new EnumMap<>(PlayerId.class);

    private final Map<PlayerId, PlayerAvatar> playerAvatars = new EnumMap<>(PlayerId.class);

    private final Map<PlayerId, PlayerZone> playerZones = new EnumMap<>(PlayerId.class);

    /**
     * Stays 0 until `setMapSkyRows` is called, so only the mode's sky band applies until then.
     */
    private int mapSkyRows;

    public Board(GameMode gameMode) {
        this.gameMode = gameMode;
        this.rows = gameMode.rows();
        this.cols = gameMode.cols();
        this.tiles = new Tile[rows][cols];

        initTiles();
        initSidesAndAvatars();
        initPlayerZones();
    }

    private void initTiles() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                tiles[r][c] = new Tile(r, c);
                tiles[r][c].setBoard(this);
            }
        }
    }

    /**
     * In one-versus-one, each avatar starts at row 0 and spans all rows, so it covers every row.
     * In other modes, each slot's avatar covers only its lane, taken from the mode.
     */
    private void initSidesAndAvatars() {
        if (gameMode == GameMode.ONE_VS_ONE) {
            playerSides.put(PlayerId.PLAYER_1, BoardSide.LEFT);
            playerSides.put(PlayerId.PLAYER_2, BoardSide.RIGHT);
            playerAvatars.put(PlayerId.PLAYER_1,
                    new PlayerAvatar(PlayerId.PLAYER_1, BoardSide.LEFT, 0, rows));
            playerAvatars.put(PlayerId.PLAYER_2,
                    new PlayerAvatar(PlayerId.PLAYER_2, BoardSide.RIGHT, 0, rows));
            return;
        }
        for (PlayerId id : gameMode.slots()) {
            BoardSide side = id.isLeftSeat() ? BoardSide.LEFT : BoardSide.RIGHT;
            playerSides.put(id, side);
            playerAvatars.put(id, new PlayerAvatar(id, side,
                    gameMode.laneStartRow(id), gameMode.rowsPerLane()));
        }
    }

    /**
     * The zones span all rows; only the columns differ by seat, passed as first and last row and
     * column.
     */
    private void initPlayerZones() {
        for (PlayerId id : gameMode.slots()) {
            playerZones.put(id, id.isLeftSeat()
                    ? new PlayerZone(id, 0, rows - 1, 0, PLACEMENT_COLS - 1)
                    : new PlayerZone(id, 0, rows - 1, cols - PLACEMENT_COLS, cols - 1));
        }
    }

    /**
     * False off the grid, and also for a player with no zone, such as one not among the mode's
     * slots.
     */
    public boolean isClickableForPlayer(int row, int col, PlayerId playerId) {
        if (!isValidPosition(row, col)) return false;

        PlayerZone zone = playerZones.get(playerId);
        return zone != null && zone.contains(row, col);
    }

    /** Top rows that are open sky: the mode's band or the map's, whichever is larger. */
    public boolean isSkyRow(int row) {
        // For example, a mode band of 1 and a map band of 2 make rows 0 and 1 sky.
        return row >= 0 && row < Math.max(gameMode.skyRows(), mapSkyRows);
    }

    /** The active map's own open-air band; negative values count as none. */
    public void setMapSkyRows(int rows) {
        mapSkyRows = Math.max(0, rows);
    }

    /** May this card be set on that row? Grounded creatures cannot hold the open sky. */
    public boolean canHold(int row, Card card) {
        // Only a non-flying creature on a sky row is refused; other cards and flying creatures
        // pass on any row.
        return !isSkyRow(row) || !(card instanceof CreatureCard cc) || cc.isFlying();
    }

    public boolean placeCard(int row, int col, Card card, PlayerId playerId) {
        // Large creatures are sent off before the zone check, because they follow the half-board
        // rule rather than the placement zone.
        if (card instanceof CreatureCard cc && cc.isLarge()) return placeLarge(row, col, cc, playerId);
        if (!isClickableForPlayer(row, col, playerId)) return false;
        if (!canHold(row, card)) return false;
        Tile tile = tiles[row][col];
        if (tile.hasCard()) return false;
        // Ownership is set only after every check has passed. `Tile.placeCard` for a card that is
        // not large fails only on an occupied tile, which has already been ruled out.
        if (card instanceof CreatureCard) {
            ((CreatureCard) card).setOwnerId(playerId);
        }
        return tile.placeCard(card);
    }

    /** Edge of the square a large creature fills. */
    public int largeSize() { return 3; }

    /**
     * The 3-row square needs at least 3 rows; smaller boards refuse every large creature.
     */
    public boolean holdsLarge() { return rows >= largeSize(); }

    /** May this card rest at this spot? Large creatures need only their owner's half,
    other cards the owner's placement zone. */
    public boolean canPlaceAt(int row, int col, Card card, PlayerId playerId) {
        if (card instanceof CreatureCard cc && cc.isLarge()) {
            if (!isValidPosition(row, col) || playerId == null) return false;
            // With 9 columns, left gets columns 0–3 and right gets columns 5–8, leaving column 4
            // to neither side. With 8 columns, the halves are 0–3 and 4–7.
            return playerId.isLeftSeat() ? col < cols / 2 : col >= cols - cols / 2;
        }
        return isClickableForPlayer(row, col, playerId);
    }

    /** Drop a large creature: find an anchor that places it on free cells all yours. */
    private boolean placeLarge(int row, int col, CreatureCard cc, PlayerId playerId) {
        Tile anchor = largeAnchor(row, col, cc, playerId);
        if (anchor == null) return false;
        PlayerId before = cc.getOwnerId();
        // The owner is set before placing, as it is in `largeAnchor` when it reads
        // `getMoveDirection`, so the footprint `placeCard` builds faces the way the search
        // checked. On failure, the previous owner is restored.
        cc.setOwnerId(playerId);
        if (anchor.placeCard(cc)) return true;
        cc.setOwnerId(before);
        return false;
    }

    /**
     * Leaves the card unchanged, because `largeAnchor` restores the owner it temporarily sets.
     */
    public boolean canPlaceLarge(int row, int col, CreatureCard cc, PlayerId playerId) {
        return largeAnchor(row, col, cc, playerId) != null;
    }

    /** First anchor near the clicked cell whose whole square is free, in the owner's half and
    holdable; null if there is none. */
    private Tile largeAnchor(int row, int col, CreatureCard cc, PlayerId playerId) {
        // The clicked cell must itself lie in the owner's half before any anchor is tried.
        if (!holdsLarge() || !canPlaceAt(row, col, cc, playerId)) return null;
        PlayerId before = cc.getOwnerId();
        cc.setOwnerId(playerId);
        try {
            int dir = cc.getMoveDirection(this);
            int n = largeSize();
            // Rows from the clicked one upward; within each row the furthest-forward anchor first.
            for (int up = 0; up < n; up++) {
                for (int ahead = n - 1; ahead >= 0; ahead--) {
                    Tile anchor = getTile(row - up, col + dir * ahead);
                    if (anchor == null || anchor.hasCard() || !canPlaceAt(row - up, col + dir * ahead, cc, playerId)) continue;
                    List<Tile> extra = extraCells(anchor, cc);
                    // Every extra cell must be in the owner's half and holdable, and so must the
                    // anchor's row. Extra cells may already hold this same creature, because
                    // `extraCells` allows that.
                    if (extra != null && extra.stream().allMatch(t -> canPlaceAt(t.getRow(), t.getCol(), cc, playerId) && canHold(t.getRow(), cc)) && canHold(row - up, cc)) {
                        return anchor;
                    }
                }
            }
            return null;
        } finally {
            // The `finally` block restores the owner even if the search throws, so a probe never
            // changes ownership.
            cc.setOwnerId(before);
        }
    }

    /** The square's cells besides the anchor: downward from it and behind it. Null if any is off
    the grid, impassable or held by another card. */
    public List<Tile> extraCells(Tile anchor, CreatureCard cc) {
        int back = -cc.getMoveDirection(this);
        int n = largeSize();
        List<Tile> out = new ArrayList<>(n * n - 1);
        for (int dr = 0; dr < n; dr++) {
            for (int dc = 0; dc < n; dc++) {
                if (dr == 0 && dc == 0) continue;
                Tile t = getTile(anchor.getRow() + dr, anchor.getCol() + back * dc);
                if (t == null || t.isImpassable()) return null;
                if (t.hasCard() && t.getCard() != cc) return null;
                out.add(t);
            }
        }
        return out;
    }

    public int getDistanceToEnemyAvatar(Tile creatureTile, PlayerId ownerId) {
        BoardSide side = playerSides.get(ownerId);
        if (side == null) return Integer.MAX_VALUE;

        if (side == BoardSide.LEFT) {
            // On the left side, column c is cols−c away; with 9 columns, column 6 gives 3. On the
            // right side, column 2 gives 3. An unknown owner gives `Integer.MAX_VALUE`.
            return cols - creatureTile.getCol();
        } else {
            return creatureTile.getCol() + 1;
        }
    }

    public PlayerAvatar getEnemyAvatar(PlayerId attackerId, int row) {
        BoardSide attackerSide = playerSides.get(attackerId);
        if (attackerSide == null) return null;

        BoardSide enemySide = (attackerSide == BoardSide.LEFT)
                ? BoardSide.RIGHT
                : BoardSide.LEFT;

        // The first avatar on the opposite side covering the row wins, in `EnumMap` order, which
        // is `PlayerId` declaration order. It is null when no enemy avatar covers that row.
        for (PlayerAvatar avatar : playerAvatars.values()) {
            if (avatar.getSide() == enemySide && avatar.coversRow(row)) {
                return avatar;
            }
        }

        return null;
    }

    /** Creatures allied with the player. */
    public List<CreatureCard> getTeamCreatures(PlayerId playerId) {
        return creaturesWhere(playerId, true);
    }

    /** Creatures not allied with the player. */
    public List<CreatureCard> getEnemyCreatures(PlayerId playerId) {
        return creaturesWhere(playerId, false);
    }

    private List<CreatureCard> creaturesWhere(PlayerId playerId, boolean allied) {
        List<CreatureCard> list = new ArrayList<>();
        if (playerId == null) return list;
        for (Tile[] row : tiles) for (Tile t : row) {
            // Skipping extra cells lists a large creature once, via its anchor. Allegiance is
            // decided by `isAlliedWith`, and a null player gives an empty list.
            if (t.isExtraCell() || !t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;
            CreatureCard cc = (CreatureCard) t.getCard();
            boolean friendly = playerId.isAlliedWith(cc.getOwnerId());
            if (friendly == allied) list.add(cc);
        }
        return list;
    }

    public List<CreatureCard> getAllCreatures() {
        List<CreatureCard> list = new ArrayList<>();
        for (Tile[] row : tiles) for (Tile t : row) if (!t.isExtraCell() && t.getCard() instanceof CreatureCard cc) list.add(cc);
        return list;
    }

    public List<CreatureCard> getPlayerCreatures(PlayerId playerId) {
        List<CreatureCard> list = new ArrayList<>();
        for (Tile[] row : tiles) {
            for (Tile t : row) {
                if (t.isExtraCell() || !t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;
                CreatureCard cc = (CreatureCard) t.getCard();
                if (cc.getOwnerId() == playerId) list.add(cc);
            }
        }
        return list;
    }

    public Tile getCreatureTile(CreatureCard creature) {
        // In a row-major scan, a large creature's extra cell can be met before its anchor.
        // `holder()` returns the anchor tile either way.
        for (Tile[] row : tiles) for (Tile t : row) if (t.getCard() == creature) return t.holder();
        return null;
    }

    /** Move a creature up to {@code distance} tiles along (dirRow,dirCol), stopping before any
    occupied (or impassable) tile. Returns the number of tiles actually moved (0 if nothing could
    be pushed; large creatures are never pushed). */
    public int push(CreatureCard creature, int dirRow, int dirCol, int distance) {
        Tile from = getCreatureTile(creature);
        if (from == null || distance <= 0 || creature.isLarge()) return 0;
        int r = from.getRow(), c = from.getCol();
        int moved = 0;
        // Steps go one tile at a time and stop at the first blocked or unholdable tile, so the
        // creature never jumps over it. For example, with distance 3 and step 2 occupied, the
        // creature moves 1.
        for (int step = 1; step <= distance; step++) {
            int nr = r + dirRow * step, nc = c + dirCol * step;
            Tile dest = getTile(nr, nc);
            if (dest == null || dest.hasCard() || dest.isImpassable() || !canHold(nr, creature)) break;
            moved = step;
        }
        if (moved <= 0) return 0;
        Tile dest = getTile(r + dirRow * moved, c + dirCol * moved);
        // The card is removed before it is placed, because `Tile.placeCard` refuses a tile that
        // already has a card.
        from.removeCard();
        dest.placeCard(creature);
        return moved;
    }

    /** Stamp an attachment onto a tile. False when the tile is off the board. */
    public boolean attachToTile(int row, int col, TileAttachment attachment) {
        Tile t = getTile(row, col);
        if (t == null) return false;
        // Any attachment already on the tile is replaced.
        t.setAttachment(attachment);
        return true;
    }

    /** Every tile within {@code radius} steps of the anchor, itself included. Off-board tiles
    are skipped rather than wrapped. */
    public List<Tile> tilesInRadius(Tile anchor, int radius) {
        List<Tile> out = new ArrayList<>();
        if (anchor == null || radius < 0) return out;
        int ar = anchor.getRow(), ac = anchor.getCol();
        // The area is a square, not a diamond: radius 1 gives up to 9 tiles, and radius 0 gives
        // only the anchor.
        for (int dr = -radius; dr <= radius; dr++) for (int dc = -radius; dc <= radius; dc++) {
            Tile t = getTile(ar + dr, ac + dc);
            if (t != null) out.add(t);
        }
        return out;
    }

    /** The eight tiles touching the anchor (fewer on an edge). */
    public List<Tile> adjacentTiles(Tile anchor) {
        List<Tile> out = new ArrayList<>();
        if (anchor == null) return out;
        int ar = anchor.getRow(), ac = anchor.getCol();
        for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
            if (dr == 0 && dc == 0) continue;
            Tile t = getTile(ar + dr, ac + dc);
            if (t != null) out.add(t);
        }
        return out;
    }

    /** Tick every attachment on the board once; expired ones are removed. */
    public void tickAttachments() {
        for (Tile[] row : tiles) {
            for (Tile t : row) {
                TileAttachment a = t.getAttachment();
                // An attachment placed with 0 or fewer turns is lifted on its first tick, since
                // `tick` reports true once the count is at or below 0.
                if (a != null && a.tick()) t.removeAttachment();
            }
        }
    }

    private boolean isValidPosition(int row, int col) {
        return row >= 0 && row < rows && col >= 0 && col < cols;
    }

    public Tile getTile(int row, int col) {
        if (!isValidPosition(row, col)) return null;
        return tiles[row][col];
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public int getPlacementCols() {
        return PLACEMENT_COLS;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public Tile[][] getAllTiles() {
        // Hands out the grid array itself, so changes to it reach the board, unlike
        // `getAllAvatars`, which returns a copy.
        return tiles;
    }

    public BoardSide getPlayerSide(PlayerId id) {
        return playerSides.get(id);
    }

    public PlayerAvatar getPlayerAvatar(PlayerId id) {
        return playerAvatars.get(id);
    }

    public Map<PlayerId, PlayerAvatar> getAllAvatars() {
        return new EnumMap<>(playerAvatars);
    }

    public PlayerZone getPlayerZone(PlayerId id) {
        return playerZones.get(id);
    }
}
