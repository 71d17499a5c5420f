package org.example.kardgame.gameplay.model.ability.fiend;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.service.ImpSeed;

/**
 * Portal — {@code ON_TURN_START}; every turn the portal summons a random imp of its own rank into a
 * <em>free</em> neighbouring tile.
 *
 * <p>The spawn goes ahead of the portal in its own row if there's room, else behind it, else into an
 * adjacent tile; if none of those is free the portal summons nothing this turn.
 */
public class PortalSpawnAbility implements SpecialAbility {

    @Override public AbilityTrigger getTrigger()     { return AbilityTrigger.ON_TURN_START; }
    @Override public String         getName()        { return "Spawning Pit"; }
    @Override public String         getDescription() { return "Each turn, summons a random imp of the portal's rank."; }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        spawnImp(self, selfTile, gameState);
    }

    /**
     * Place one freshly rolled imp of {@code portal}'s rank into the first free neighbouring tile
     * (own row first, then adjacent tiles). No-op when none is free. Shared with
     * {@link PortalCollapseAbility}.
     */
    static void spawnImp(CreatureCard portal, Tile from, GameState gameState) {
        // Any null input makes the spawn a silent no-op.
        if (portal == null || from == null || gameState == null) return;
        Board board = gameState.getBoard();
        CreatureCard imp = ImpSeed.randomImp(portal.getRank());
        // The imp is rolled before a tile is chosen because canHold checks the row against this
        // particular imp; if no tile fits, the rolled imp is dropped.
        Tile target = freeNeighbour(board, from, portal.getMoveDirection(board), imp);
        if (target == null) return;
        // Owner and turn state are set before placing, so the imp goes onto the board already on
        // the portal's side.
        imp.setOwnerId(portal.getOwnerId());
        imp.resetTurnState();
        imp.markPlacedThisTurn();
        // The summon is recorded only when placement succeeds.
        if (target.placeCard(imp)) gameState.recordSummon(imp);
    }

    /**
     * The first acceptable tile in list order wins, so the order below sets the priority. Lookups
     * off the board may return null and are skipped; a tile repeated in the adjacent list does no
     * harm.
     */
    private static Tile freeNeighbour(Board board, Tile from, int dir, CreatureCard imp) {
        List<Tile> order = new ArrayList<>();
        order.add(board.getTile(from.getRow(), from.getCol() + dir));   // ahead in its own row...
        order.add(board.getTile(from.getRow(), from.getCol() - dir));   // ...then behind...
        order.addAll(board.adjacentTiles(from));                        // ...then the adjacent tiles
        for (Tile t : order) {
            if (t != null && !t.hasCard() && !t.isImpassable() && board.canHold(t.getRow(), imp)) return t;
        }
        return null;
    }
}
