package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Cavalry Charge plus the Veteran mark: the rider gains a damage stack each turn an ally
 * stands beside him, up to {@link #MAX_STACKS}, and loses one each turn he stands alone.
 */
public class KnightAbility extends CavalryChargeAbility {

    public static final String NAME = "Cavalry Charge · Veteran";

    /** Cap for the Veteran bonus. */
    public static final int MAX_STACKS = 2;

    @Override public String getName() { return NAME; }

    @Override public String getDescription() {
        return CHARGE_TEXT + " Veteran: +1 damage each turn an ally stands beside him,"
                + " up to +" + MAX_STACKS + "; loses 1 each turn alone.";
    }

    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Veteran stacks add to the charge: 2 tiles moved with 2 stacks gives +4.
        return self == target
                ? charge(self) + self.modifiers().statusValue(Status.VETERAN) : 0;
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Without a game, a board or a tile for the rider, the stacks stay as they are.
        Board board = gameState == null ? null : gameState.getBoard();
        Tile my = board == null ? null : board.getCreatureTile(self);
        if (my == null) {
            return;
        }
        boolean ally = false; // orthogonal neighbours only
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            Tile t = board.getTile(my.getRow() + d[0], my.getCol() + d[1]);
            // The rider himself and dead creatures never count; one live ally is enough.
            if (t != null && t.getCard() instanceof CreatureCard o
                    && o != self && o.isAlive() && self.isAllyOf(o)) {
                ally = true;
                break;
            }
        }
        int now = self.modifiers().statusValue(Status.VETERAN);
        // Steps by one per run, clamped to 0..MAX_STACKS: 2 with an ally stays 2, 1 alone drops to
        // 0.
        int next = ally ? Math.min(MAX_STACKS, now + 1) : Math.max(0, now - 1);
        // An unchanged value leaves the existing mark untouched.
        if (next == now) {
            return;
        }
        // replace the single mark with the new value instead of merging stacks
        self.removeStatus(Status.VETERAN);
        // At 0 the mark is only removed, never re-applied with a zero value.
        if (next > 0) {
            self.applyStatus(Status.VETERAN, next, Modifier.PERMANENT);
        }
    }
}
