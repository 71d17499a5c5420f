package org.example.kardgame.gameplay.model.ability.goblin;

import java.util.Comparator;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Avasir's two ability modes:
 *
 * <ul>
 *   <li>{@link Mode#EYE_PORTAL Eye Portal} - on his first attack and then every
 *       {@value #PORTAL_EVERY} turns, he steps through a portal onto the free
 *       tile behind the enemy with the most health (ties: the one that has
 *       dealt the most damage to creatures), strikes it from behind, and
 *       portals back to where he stood. <i>Abyssal Blink</i> - when his prey
 *       dies, the portal is ready again at once.</li>
 *   <li>{@link Mode#BLIND_SIDE Blind Side} - +{@value #BEHIND_CRIT}% Crit (base)
 *       when his target faces away from him. <i>Severing Edge</i> - a crit from
 *       behind leaves the target Bleeding.</li>
 * </ul>
 *
 * <p><b>Facing.</b> "Behind" is the side opposite the enemy's move
 * direction, in the same row.</p>
 */
public class AvasirAbility implements SpecialAbility {

    public enum Mode { EYE_PORTAL, BLIND_SIDE }

    public static final int PORTAL_EVERY = 3;
    public static final int BEHIND_CRIT = 50;

    public static final String EYE_PORTAL  = "Eye Portal";
    public static final String BLIND_SIDE  = "Blind Side";
    public static final String KEY_CRIT    = "crit";
    public static final String KEY_BLEED   = "bleed";
    public static final String KEY_SOONER  = "sooner";

    // Severing Edge (Blind Side)
    public static final String SEVERING_EDGE = "Severing Edge";
    public static final String ABYSSAL_BLINK = "Abyssal Blink";
    public static final int SEVER_BLEED = 1;
    public static final int SEVER_TURNS = 2;
    /** Effect tag for the portal teleport. */
    public static final String FX_PORTAL = "portal";

    private final Mode mode;
    /** Eye Portal: turns until his next portal-in (0 = ready). */
    private int portalWait;
    /** Eye Portal: the enemy he last portalled in behind. */
    private CreatureCard prey;
    /** Eye Portal: the tile he portalled out from. */
    private Tile home;

    public AvasirAbility(Mode mode) { this.mode = mode; }

    @Override
    public AbilityTrigger getTrigger() {
        return mode == Mode.EYE_PORTAL ? AbilityTrigger.ON_TURN_START : AbilityTrigger.ON_ATTACK;
    }

    @Override public String getName() {
        return mode == Mode.EYE_PORTAL ? EYE_PORTAL : BLIND_SIDE;
    }

    @Override public String getDescription() {
        return switch (mode) {
            case EYE_PORTAL -> "On his first attack, then every " + PORTAL_EVERY
                    + " turns, he steps through a pearly purple eye portal onto the "
                    + "free tile behind the enemy with the most health (ties: the one "
                    + "that has dealt the most damage to creatures), strikes it from "
                    + "behind and portals back to where he stood.";
            case BLIND_SIDE -> "+" + BEHIND_CRIT + "% Crit on hits against an enemy whose "
                    + "back is to him.";
        };
    }

    @Override
    public int turnsUntilReady(CreatureCard self, Board board) {
        // Eye Portal never reports fewer than 1 turn, even when portalWait is already 0. Blind
        // Side always reports -1.
        return mode == Mode.EYE_PORTAL ? Math.max(1, portalWait) : -1;
    }

    // Neither mode shows a cast pose.
    @Override public boolean showsCastPose() { return false; }

    @Override
    public int critBonusAgainst(CreatureCard self, CreatureCard target, Board board) {
        return mode == Mode.BLIND_SIDE && behind(self, target, board)
                ? AbilityScaling.value(BEHIND_CRIT, self, BLIND_SIDE, KEY_CRIT) : 0;
    }

    private static int portalEvery(CreatureCard self) {
        // The "sooner" scaling shortens the 3-turn cycle. A value of 1 gives a wait of 2, and any
        // value of 2 or more is clamped to 1.
        return Math.max(1, PORTAL_EVERY
                - AbilityScaling.value(0, self, EYE_PORTAL, KEY_SOONER));
    }

    @Override
    public void onCreatureDied(CreatureCard self, CreatureCard dead, Tile deadTile,
                               GameState gameState) {
        // Only the death of the tracked prey counts. Clearing prey first means a single kill can
        // reset the portal at most once.
        if (mode != Mode.EYE_PORTAL || dead != prey) return;
        prey = null;
        // Without Abyssal Blink, the prey's death leaves the countdown as it was.
        if (AbilityScaling.unlocked(self, EYE_PORTAL, ABYSSAL_BLINK)) portalWait = 0;
    }

    /** True when {@code target} is an enemy in {@code self}'s row whose back
     *  (the side opposite its move direction) faces {@code self}. */
    public static boolean behind(CreatureCard self, CreatureCard target, Board board) {
        // Non-enemies and a missing target are never "behind".
        if (target == null || !self.isEnemyOf(target)) return false;
        Tile me = board.getCreatureTile(self);
        Tile it = board.getCreatureTile(target);
        // Either creature being off the board, or the two standing in different rows, also rules
        // it out.
        if (me == null || it == null || me.getRow() != it.getRow()) return false;
        // The product is negative only when self lies on the side opposite the target's move
        // direction. For example, with self at column 2, target at column 5 and direction +1, (2 -
        // 5) * 1 = -3, so the target is behind. A direction of 0 never counts.
        return (me.getCol() - it.getCol()) * target.getMoveDirection(board) < 0;
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Blind Side fires on attack, so this runs after the blow and can read the last target's
        // crit.
        if (mode == Mode.BLIND_SIDE) { severingEdge(self, gameState.getBoard()); return; }
        // Eye Portal fires each turn start. After a portal sets the wait to 3, it is ready again
        // after three turn starts.
        if (portalWait > 0) portalWait--;   // Eye Portal: count down to the next portal
    }

    /** Portal {@code self} onto the free tile behind the healthiest reachable
     *  enemy; null when he has no Eye Portal, no enemy qualifies, or the
     *  portal is not yet due. */
    public static CombatEvent portalIn(CreatureCard self, Board board) {
        for (SpecialAbility a : self.getSpecialAbilities()) {
            // Only the first Eye Portal ability found is used.
            if (a instanceof AvasirAbility av && av.mode == Mode.EYE_PORTAL) {
                return av.open(self, board);
            }
        }
        return null;
    }

    private CombatEvent open(CreatureCard self, Board board) {
        Tile selfTile = board.getCreatureTile(self);
        if (selfTile == null || portalWait > 0) return null;
        // Large enemies are skipped. The tile behind the enemy must be free or be his own tile.
        // The highest health wins, then the most creature damage dealt.
        CreatureCard target = board.getAllCreatures().stream()
                .filter(e -> e.isAlive() && self.isEnemyOf(e) && !e.isLarge())
                .filter(e -> backTile(e, board) == selfTile
                        || free(backTile(e, board), board, self))
                .max(Comparator.comparingInt(CreatureCard::getHealth)
                     .thenComparingInt(CreatureCard::getCreatureDamageDealt))
                .orElse(null);
        if (target == null) return null;
        Tile dest = backTile(target, board);
        // Already behind the best target, he strikes in place. The wait is not reset and home
        // stays unset, so the portal stays ready and portalHome does nothing.
        if (dest == selfTile) return null;          // striking from where he stands
        // He is lifted off first so he never occupies two tiles. If placement fails, he goes back
        // and nothing changes.
        selfTile.removeCard();
        if (!dest.placeCard(self)) { selfTile.placeCard(self); return null; } // tile lost
        // The cooldown and the return tile are set only after a successful move.
        portalWait = portalEvery(self);
        prey = target; home = selfTile;             // armed for the portal home
        return CombatEvent.teleport(self, selfTile, dest, self, FX_PORTAL);
    }

    /** Portal back to the tile he left, when he struck from behind and that
     *  tile is still free; null otherwise. */
    public static CombatEvent portalHome(CreatureCard self, boolean struckFromBehind,
                                         Board board) {
        for (SpecialAbility a : self.getSpecialAbilities()) {
            if (a instanceof AvasirAbility av && av.mode == Mode.EYE_PORTAL) {
                Tile to = av.home;
                Tile from = board.getCreatureTile(self);
                // Home is cleared before any check, so each portal-in allows at most one return
                // attempt.
                av.home = null;
                if (!struckFromBehind || to == null || from == null || to == from
                        || !free(to, board, self)) return null;
                from.removeCard();
                // Same lift-then-place order as the portal-in, with a rollback if the target tile
                // refuses him.
                if (!to.placeCard(self)) { from.placeCard(self); return null; }
                return CombatEvent.teleport(self, from, to, self, FX_PORTAL);
            }
        }
        return null;
    }

    /** Severing Edge: a crit from behind leaves the target Bleeding. */
    private static void severingEdge(CreatureCard self, Board board) {
        if (!AbilityScaling.unlocked(self, BLIND_SIDE, SEVERING_EDGE)) return;
        CreatureCard cut = self.getLastTarget();
        // The bleed needs a living target whose last hit was a crit and who is still behind him
        // after the blow.
        if (cut != null && cut.isAlive() && cut.wasLastHitCrit()
                && behind(self, cut, board)) {
            cut.applyStatus(Status.BLEEDING,
                    AbilityScaling.value(SEVER_BLEED, self, BLIND_SIDE, KEY_BLEED), SEVER_TURNS);
        }
    }

    /** The tile behind an enemy: one step against its move direction. */
    private static Tile backTile(CreatureCard enemy, Board board) {
        Tile at = board.getCreatureTile(enemy);
        if (at == null) return null;
        // This steps one column against the move direction. An enemy at column 4 moving +1 has its
        // back tile at column 3.
        return board.getTile(at.getRow(), at.getCol() - enemy.getMoveDirection(board));
    }

    /** A landable tile for {@code self}: empty, passable, and in a row the
     *  board lets it stand in. */
    private static boolean free(Tile t, Board board, CreatureCard self) {
        // The null check also covers a back tile that backTile could not find.
        return t != null && !t.hasCard() && !t.isImpassable()
                && board.canHold(t.getRow(), self);
    }
}
