package org.example.kardgame.gameplay.model.ability;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.StatChanges;
import org.example.kardgame.gameplay.model.modifier.Modifier;

/**
 * Helpers for source-tagged modifiers: duplicate applications from the same
 * source refresh the existing modifier instead of stacking a second copy.
 * Also holds the board-distance queries abilities share.
 */
public final class Clauses {

    private Clauses() {
    }

    /**
     * Lays a source-tagged modifier, refreshing rather than stacking:
     * if {@code from} already holds {@code key} on {@code target}, the existing
     * one's remaining turns are raised to at least {@code turnsMin}, the change
     * in magnitude is reported through {@link StatChanges#report}, and its
     * magnitude set to {@code value}; otherwise a fresh one is added and tagged
     * with {@code from}. Does nothing for a missing or dead target.
     */
    public static void refresh(CreatureCard target, CreatureCard from, String key, int value, int turnsMin) {
        if (target == null || !target.isAlive()) {
            return;
        }
        for (Modifier m : target.modifiers().all()) {
            // Sources are compared by identity, so only the same creature instance refreshes. A
            // null from matches untagged modifiers of that key.
            if (m.key().equals(key) && m.source() == from) {
                // Reports the delta before overwriting. Old 3 with new 5 reports +2, and new 1
                // reports -2.
                StatChanges.report(target, key, value - m.value());
                m.setValue(value);
                // Remaining turns only ever grow. 4 remaining with turnsMin 2 stays 4.
                m.setTurnsRemaining(Math.max(m.turnsRemaining(), turnsMin));
                return;
            }
        }
        // The source is tagged only if the list grew, and then on its last entry. This relies on
        // addModifier appending at the end.
        int before = target.modifiers().all().size();
        target.addModifier(new Modifier(key, value, turnsMin));
        // Re-reads the list after adding instead of reusing one fetched before the add.
        List<Modifier> all = target.modifiers().all();
        if (all.size() > before) {
            all.get(all.size() - 1).setSource(from);
        }
    }

    /** Whether {@code from} currently has a {@code key} modifier on {@code target}. */
    public static boolean holds(CreatureCard target, CreatureCard from, String key) {
        if (target == null) {
            return false;
        }
        for (Modifier m : target.modifiers().all()) {
            if (m.key().equals(key) && m.source() == from) {
                return true;
            }
        }
        return false;
    }

    /** Living enemies (of {@code self}) within Chebyshev {@code radius} of {@code at}. */
    public static List<CreatureCard> enemiesNear(CreatureCard self, Board board, Tile at, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        // When at is non-null, board and self must be non-null too.
        if (at == null) {
            return out;
        }
        // Distance is measured from at, not from self's own tile, so callers can centre the search
        // anywhere.
        for (CreatureCard c : board.getAllCreatures()) {
            if (c.isAlive() && self.isEnemyOf(c)) {
                Tile t = board.getCreatureTile(c);
                // Creatures without a tile are skipped. The radius is inclusive: radius 0 matches
                // only a creature standing on at.
                if (t != null && distance(t, at) <= radius) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** Living allies (not {@code self}) within Chebyshev {@code radius} of {@code at}. */
    public static List<CreatureCard> alliesNear(CreatureCard self, Board board, Tile at, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        if (at == null) {
            return out;
        }
        for (CreatureCard c : board.getAllCreatures()) {
            // Self is excluded by identity even though it counts as its own ally.
            if (c != self && c.isAlive() && self.isAllyOf(c)) {
                Tile t = board.getCreatureTile(c);
                if (t != null && distance(t, at) <= radius) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** The nearest living enemy to {@code at} (Chebyshev), or null if none. */
    public static CreatureCard nearestEnemy(CreatureCard self, Board board, Tile at) {
        CreatureCard best = null;
        int bestDist = Integer.MAX_VALUE;
        if (at == null) {
            return null;
        }
        for (CreatureCard c : board.getAllCreatures()) {
            if (c.isAlive() && self.isEnemyOf(c)) {
                Tile t = board.getCreatureTile(c);
                if (t == null) {
                    continue;
                }
                int d = distance(t, at);
                // Strict less-than keeps the first creature found on a tie, so board iteration
                // order decides.
                if (d < bestDist) {
                    bestDist = d;
                    best = c;
                }
            }
        }
        return best;
    }

    /** Chebyshev grid distance (diagonals count as 1). */
    public static int distance(Tile a, Tile b) {
        // For example, from (1,1) to (3,2) the distance is max(2, 1) = 2.
        return Math.max(Math.abs(a.getRow() - b.getRow()), Math.abs(a.getCol() - b.getCol()));
    }
}
