package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.spell.mythos.SkillCast;
import org.example.kardgame.gameplay.service.EgyptianGodSeed;

/**
 * Apep (boss) — Serpent of Chaos.</p>
 * Every turn: Venom of the Duat + Coils. Every 2nd: Isfet Tide, then 2 Apep Soldiers
 * the turn after. Every 3rd: Swallow the Sun.
 */
public class ApepAbility implements SpecialAbility {

    public static final String NAME = "Serpent of Chaos";
    public static final String FX_SWALLOW = "swallow_the_sun";
    public static final String FX_ISFET = "isfet_tide";
    public static final String FX_VENOM = "venom_of_the_duat";
    public static final String FX_COILS = "coils";

    public static final int SWALLOW_EVERY = 3;
    public static final int ISFET_EVERY = 2;
    public static final int ISFET_DAMAGE = 4;
    public static final int VENOM_DAMAGE = 3;
    public static final int VENOM_POISON = 1;
    public static final int SOLDIERS = 2;

    /**
     * Counts only the executions in which Apep is alive and on the board. Each ability instance
     * keeps its own count, and the first counted turn is 1.
     */
    private int turn = 0;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_TURN_START;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Every turn: Venom of the Duat and Coils. Every 2 turns: Isfet Tide, then 2 "
                + "Apep Soldiers the turn after. Every 3 turns: Swallow the Sun.";
    }

    @Override
    public int turnsUntilReady(CreatureCard self, Board board) {
        // The result ranges from 1 to 3 and is never 0. At turn 0 it is 3, at turn 2 it is 1, and
        // at turn 3 (just after Swallow) it is 3 again.
        return SWALLOW_EVERY - (turn % SWALLOW_EVERY);
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        Tile me = board.getCreatureTile(self);
        // This returns before the counter moves, so a turn without Apep does not advance his
        // cycle.
        if (me == null || !self.isAlive()) {
            return;
        }
        // Turn 1 runs Venom, Soldiers and Coils. Turn 2 runs Isfet, Venom and Coils. Turn 3 runs
        // Swallow, Venom, Soldiers and Coils. Turn 6 runs Swallow, Isfet, Venom and Coils.
        turn++;
        if (turn % SWALLOW_EVERY == 0) {
            swallowTheSun(self, board, gameState);
        }
        if (turn % ISFET_EVERY == 0) {
            isfetTide(self, me, board, gameState);
        }
        venom(self, me, board, gameState);
        // Soldiers come on every odd turn, including turn 1 before any Isfet Tide has run.
        if (turn % ISFET_EVERY == 1) {
            soldiers(self, me, board, gameState);
        }
        // Coils looks up Apep's tile again and does nothing if he is no longer on the board.
        coils(self, board, gameState);
    }

    /**
     * Devours the living enemy creature with the highest effective damage.
     */
    private void swallowTheSun(CreatureCard self, Board board, GameState gs) {
        // On equal effective damage, Stream.max keeps the earlier creature in getEnemyCreatures
        // order.
        board.getEnemyCreatures(self.getOwnerId()).stream()
                .filter(CreatureCard::isAlive)
                .max(Comparator.comparingInt(CreatureCard::effectiveDamage))
                .ifPresent(prey -> {
                    gs.recordCardFx(self, FX_SWALLOW, prey);
                    gs.devour(prey);
                    System.out.println("[Apep] Swallow the Sun — " + prey.getName() + " devoured.");
                });
    }

    /**
     * Enemies in the three columns ahead of Apep's rows take ISFET_DAMAGE; the movable
     * survivors are then shuffled at random among their own tiles.
     */
    private void isfetTide(CreatureCard self, Tile me, Board board, GameState gs) {
        int dir = self.getMoveDirection(board);
        int n = board.largeSize();
        // Covers Apep's rows and the three columns ahead of him. With n=2, row 4, col 5 and dir 1,
        // that is rows 4–5 and columns 6–8.
        List<CreatureCard> hit = enemiesOn(self, board,
                me.getRow(), me.getRow() + n - 1, me.getCol() + dir, me.getCol() + 3 * dir);
        for (CreatureCard v : hit) {
            gs.recordCardFx(self, FX_ISFET, v);
            gs.damageCreature(self, v, ISFET_DAMAGE);
        }

        // Only living, small, unheld creatures can be moved.
        List<CreatureCard> movers = new ArrayList<>();
        // Damage is dealt to all targets first, so creatures it killed are not moved.
        for (CreatureCard v : hit) {
            if (v.isAlive() && !v.isLarge() && !v.isHeld()) {
                movers.add(v);
            }
        }
        if (movers.size() < 2) {
            return; // nothing to swap
        }
        List<Tile> spots = new ArrayList<>();
        for (CreatureCard v : movers) {
            spots.add(board.getCreatureTile(v));
        }
        List<Tile> shuffled = new ArrayList<>(spots);
        Collections.shuffle(shuffled, GameRng.get());
        // All tiles are emptied before any placement, so a creature is never put on a tile that
        // still holds another.
        for (Tile t : spots) {
            t.removeCard();
        }
        for (int i = 0; i < movers.size(); i++) {
            shuffled.get(i).placeCard(movers.get(i));
            // A shuffle can leave a creature on its own tile, and only real moves are recorded.
            if (shuffled.get(i) != spots.get(i)) {
                gs.recordInChain(CombatEvent.move(movers.get(i), spots.get(i), shuffled.get(i)));
            }
        }
    }

    /**
     * Enemies in the column just ahead and in the two columns beyond it (one row wider
     * on each side) take toxic damage and Poison.
     */
    private void venom(CreatureCard self, Tile me, Board board, GameState gs) {
        int dir = self.getMoveDirection(board);
        int r = me.getRow();
        int c = me.getCol();
        int n = board.largeSize();
        // a creature found in both areas is hit only once
        Set<CreatureCard> hit = new LinkedHashSet<>(enemiesOn(self, board,
                r, r + n - 1, c + dir, c + dir));
        hit.addAll(enemiesOn(self, board,
                r - 1, r + n, c + 2 * dir, c + 3 * dir));
        for (CreatureCard v : hit) {
            // A creature can die after the set was built, so its liveness is checked again here.
            if (!v.isAlive()) {
                continue;
            }
            gs.recordCardFx(self, FX_VENOM, v);
            gs.damageCreature(self, v, VENOM_DAMAGE);
            if (v.isAlive()) {
                v.applyStatus(Status.POISONED, VENOM_POISON, SkillCast.turns(2));
            }
        }
    }

    /**
     * Summons up to two Apep Soldiers on free tiles around Apep, preferring tiles that are
     * not directly ahead of him, then tiles further back, then tiles nearer his middle row.
     */
    private void soldiers(CreatureCard self, Tile me, Board board, GameState gs) {
        int dir = self.getMoveDirection(board);
        int n = board.largeSize();
        // back is the column of Apep's far edge. With col 5, dir 1 and n=2, back is 4, so lo is 4
        // and hi is 5.
        int back = me.getCol() - dir * (n - 1);
        int lo = Math.min(me.getCol(), back);
        int hi = Math.max(me.getCol(), back);
        // The probe only feeds canHold and is never summoned.
        CreatureCard probe = EgyptianGodSeed.apepSoldier(self.getRank());
        List<Tile> free = new ArrayList<>();
        // Apep's footprint plus one ring of tiles around it
        for (int r = me.getRow() - 1; r <= me.getRow() + n; r++) {
            for (int c = lo - 1; c <= hi + 1; c++) {
                Tile t = board.getTile(r, c);
                if (t != null && !t.hasCard() && !t.isImpassable()
                        && board.canHold(r, probe)) {
                    free.add(t);
                }
            }
        }
        int ahead = me.getCol() + dir;
        int mid2 = 2 * me.getRow() + n - 1;
        // Tiles in the column directly ahead and within Apep's rows sort last. Next, a higher
        // col*dir sorts first; with dir 1, col 6 comes before col 3. Ties go to rows nearer the
        // middle, compared at double scale. With r=4 and n=2, mid2 is 9: rows 4 and 5 score 1, and
        // rows 3 and 6 score 3.
        free.sort(Comparator
                .comparingInt((Tile t) -> t.getCol() == ahead
                        && t.getRow() >= me.getRow() && t.getRow() < me.getRow() + n ? 1 : 0)
                .thenComparingInt(t -> -t.getCol() * dir)
                .thenComparingInt(t -> Math.abs(2 * t.getRow() - mid2)));
        List<CreatureCard> arrived = new ArrayList<>();
        for (Tile t : free) {
            if (arrived.size() >= SOLDIERS) {
                break;
            }
            // Each attempt gets a new soldier.
            CreatureCard soldier = EgyptianGodSeed.apepSoldier(self.getRank());
            gs.summon(soldier, self.getOwnerId(), t);
            // A failed summon does not use up one of the SOLDIERS slots, and the loop goes on to
            // the next tile.
            if (board.getCreatureTile(soldier) != null) { // the summon may not have placed it
                arrived.add(soldier);
            }
        }
        if (!arrived.isEmpty()) {
            System.out.println("[Apep] Soldiers of the Duat — "
                    + arrived.size() + " arrive.");
        }
    }

    /**
     * Coils: enemies on Apep's footprint and the ring of tiles around it are given a
     * one-turn Root.
     */
    private void coils(CreatureCard self, Board board, GameState gs) {
        Tile me = board.getCreatureTile(self);
        if (me == null) {
            return;
        }
        int n = board.largeSize();
        int back = me.getCol() - self.getMoveDirection(board) * (n - 1);
        int lo = Math.min(me.getCol(), back);
        int hi = Math.max(me.getCol(), back);
        // Rows run from row-1 to row+n and columns from lo-1 to hi+1. This is the footprint plus
        // one ring around it.
        for (CreatureCard v : enemiesOn(self, board,
                me.getRow() - 1, me.getRow() + n, lo - 1, hi + 1)) {
            gs.recordCardFx(self, FX_COILS, v);
            // One-turn Root at amount 0.
            v.applyStatus(Status.ROOT, 0, SkillCast.turns(1));
        }
    }

    /**
     * Living enemy creatures on the cells of a rectangle (cells off the board are skipped).
     */
    private static List<CreatureCard> enemiesOn(CreatureCard self, Board board,
            int r0, int r1, int c0, int c1) {
        // Keeps each creature once, in the order first found row by row, even if it covers several
        // scanned tiles.
        Set<CreatureCard> out = new LinkedHashSet<>();
        for (int r = r0; r <= r1; r++) {
            // The column range is normalised, so callers can pass c0 greater than c1 when dir is
            // negative.
            for (int c = Math.min(c0, c1); c <= Math.max(c0, c1); c++) {
                Tile t = board.getTile(r, c);
                if (t != null && t.getCard() instanceof CreatureCard v
                        && v.isAlive() && self.isEnemyOf(v)) {
                    out.add(v);
                }
            }
        }
        return new ArrayList<>(out);
    }
}
