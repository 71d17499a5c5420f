package org.example.kardgame.gameplay.model.combat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.demon.AstarteGuardAbility;
import org.example.kardgame.gameplay.model.ability.egyptian.RaAbility;
import org.example.kardgame.gameplay.model.ability.goblin.AvasirAbility;
import org.example.kardgame.gameplay.model.ability.goblin.WyvernPickaxeAbility;
import org.example.kardgame.gameplay.model.ability.norse.OdinAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.FiendCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * Runs the combat phase: each acting creature in board order moves
 * in its facing direction and then attacks whatever is in reach.
 *
 * The engine mutates the models directly and returns a list of
 * {@link CombatEvent}s describing what happened.
 *
 * Special abilities hook in at fixed points via
 * {@link org.example.kardgame.gameplay.model.enums.AbilityTrigger}:
 *  <ul>
 *    <li>{@code ON_ATTACK}: after a creature has struck.</li>
 *    <li>{@code ON_KILL}: after a creature has destroyed an opposing
 *        creature.</li>
 *    <li>{@code ON_DAMAGE_TAKEN}: on a struck creature that survives.</li>
 *    <li>{@code ON_DEATH}: just before a creature leaves the board.</li>
 *    <li>{@code PASSIVE}: queried for damage bonuses during attack
 *        damage calculation.</li>
 *  </ul>
 */
public class CombatEngine {

    /** Turns the Charged status lasts when granted by a conduit. */
    public static final int CHARGED_TURNS = 2;
    /** How many strikes Flurry makes in a turn. */
    public static final int FLURRY_STRIKES = 6;
    /** Duration of a one-turn stun. */
    public static final int STUN_ONE_TURN = 2;
    /** Strikes Twin Claw makes per attack. */
    public static final int TWIN_CLAW_STRIKES = 2;
    /** Depth in tiles swept by Swath. */
    public static final int SWATH_DEPTH = 2;
    /** Damage an ally takes when knocked aside by an unstoppable
     *  large creature. */
    public static final int KNOCK_ASIDE_DAMAGE = 3;
    /** Falling out of a sky row hurts this much per row. */
    public static final int FALL_DAMAGE_PER_ROW = 2;

    /**
     * Walks every acting creature in order: move, attack, then
     * sweep anyone who died so the next creature sees an updated
     * board.
     */
    public List<CombatEvent> executeCombatPhase(GameState state) {
        // The finally block resets the combat flag even if the phase throws.
        Dodge.inCombat(true);
        try {
            return combatPhase(state);
        } finally {
            Dodge.inCombat(false);
        }
    }

    private List<CombatEvent> combatPhase(GameState state) {
        List<CombatEvent> events = new ArrayList<>();
        // Registering the list lets other game code append to this phase's events. It is cleared
        // when the phase ends.
        state.setActiveCombatEvents(events);
        Board board = state.getBoard();

        SkillRules.beginCombat();
        // The order is fixed before the opening sweep. Creatures removed by it are skipped by the
        // isAlive check.
        List<CreatureCard> creatures = orderedCreatures(board, state.getActingSeats());
        sweepDead(board, state, events);     // creatures killed before combat leave now

        for (CreatureCard creature : creatures) {
            if (!creature.isAlive()) continue;
            // A creature that has already both moved and attacked is skipped entirely, with no
            // action and no sweep.
            if (!(creature.hasMovedThisTurn() && creature.hasAttackedThisTurn())) {
                takeCreatureAction(creature, board, state, events);
                sweepDead(board, state, events);         // clear any death before the next creature acts
            }
        }
        sweepDead(board, state, events);     // final sweep

        state.setActiveCombatEvents(null);
        return events;
    }

    /**
     * One creature's slice of combat: a charge or portal entry if
     * available, otherwise move then strike (or rage-strike).
     */
    private void takeCreatureAction(CreatureCard creature, Board board, GameState state,
                                    List<CombatEvent> events) {
        if (creature.isStunned() || creature.isHeld()) {
            // An unstoppable creature still moves while stunned or held.
            if (creature.isUnstoppable()) moveForward(creature, board, state, events);
            return;
        }
        // A charge, when it happens, is the creature's whole action.
        if (!creature.isDisarmed() && !creature.isEnraged()
                && chargeBetween(creature, board, state, events)) return;
        if (!creature.isDisarmed() && !creature.isEnraged() && !creature.hasAttackedThisTurn()) {
            CombatEvent portal = AvasirAbility.portalIn(creature, board);
            if (portal != null) {
                events.add(portal);
                creature.setHasMovedThisTurn(true);
                tryAttack(creature, board, state, events);
                return;
            }
        }
        // Conduit charge is checked both before and after the move.
        chargeFromConduit(creature, board);
        moveForward(creature, board, state, events);
        chargeFromConduit(creature, board);
        // A disarmed creature still moves and picks up conduit statuses, but never attacks.
        if (creature.isDisarmed()) return;
        if (creature.isEnraged()) rageStrike(creature, board, state, events);
        else tryAttack(creature, board, state, events);
    }

    /**
     * Standing on an allied conduit grants the Conduit and Charged
     * statuses; leaving it removes Conduit.
     */
    private static void chargeFromConduit(CreatureCard c, Board board) {
        Tile t = board.getCreatureTile(c);
        TileAttachment a = t == null ? null : t.getAttachment();
        boolean on = a != null && a.kind() == TileAttachment.Kind.CONDUIT
                && c.getOwnerId() != null && c.getOwnerId().isAlliedWith(a.owner());
        if (!on) {
            if (c.modifiers().hasStatus(Status.CONDUIT)) {
                c.removeStatus(Status.CONDUIT);
            }
            return;
        }
        // Both statuses take their value from the attachment. Conduit lasts 1 turn and Charged
        // lasts 2.
        c.applyStatus(Status.CONDUIT, a.value(), 1);
        c.applyStatus(Status.CHARGED, a.value(), CHARGED_TURNS);
    }

    /**
     * Strikes every valid creature in the lane ahead within range,
     * all with the same damage. A marked enemy in the lane narrows the
     * beam to itself.
     *
     * @return {@code true} if any enemy was struck.
     */
    private boolean resolveBeam(CreatureCard creature, Tile myTile, int dir,
                                int row, int damage, Board board, GameState state,
                                List<CombatEvent> events) {
        List<CreatureCard> victims = new ArrayList<>();
        List<Tile> tiles = new ArrayList<>();

        for (int step = 1; step <= creature.effectiveRange(); step++) {
            Tile t = board.getTile(row, myTile.getCol() + dir * step);
            if (t == null) break;
            if (t.getCard() instanceof CreatureCard) {
                CreatureCard other = (CreatureCard) t.getCard();
                if (areaHits(creature, other)) {
                    victims.add(other);
                    tiles.add(t);
                }
            }
        }

        // focusMarked returns a new single-tile list only when it finds a marked enemy, so a
        // smaller size means the beam narrowed. An empty lane leaves both lists the same size.
        List<Tile> focused = focusMarked(creature, tiles);
        if (focused.size() < tiles.size()) {
            tiles = focused;
            victims = new ArrayList<>(List.of((CreatureCard) focused.get(0).getCard()));
        }

        if (victims.isEmpty()) return false;
        landAreaHits(creature, myTile, victims, tiles, damage, board, state, events);
        // A fiend whose beam hits only allies reports no hit, which lets tryAttack still go on to
        // strike the avatar.
        return anyEnemy(creature, victims);
    }

    /**
     * Strikes every valid creature within range in any direction,
     * with the same damage.
     *
     * @return {@code true} if any enemy was struck.
     */
    private boolean resolveCleave(CreatureCard creature, Tile myTile, int damage,
                                  Board board, GameState state,
                                  List<CombatEvent> events) {
        List<CreatureCard> victims = new ArrayList<>();
        List<Tile> tiles = new ArrayList<>();

        for (Tile t : board.tilesInRadius(myTile, creature.effectiveRange())) {
            if (t == myTile || !(t.getCard() instanceof CreatureCard)) continue;
            CreatureCard other = (CreatureCard) t.getCard();
            if (!areaHits(creature, other)) continue;
            victims.add(other);
            tiles.add(t);
        }

        if (victims.isEmpty()) return false;
        landAreaHits(creature, myTile, victims, tiles, damage, board, state, events);
        return anyEnemy(creature, victims);
    }

    /**
     * Resolves one creature's strike for its current attack pattern
     * (see {@link AttackPattern}).
     *
     * @return {@code true} if anything was struck.
     */
    private boolean tryAttack(CreatureCard creature, Board board, GameState state,
                              List<CombatEvent> events) {
        if (creature.hasAttackedThisTurn()) return false;

        Tile myTile = board.getCreatureTile(creature);
        if (myTile == null) return false;

        int dir = creature.getMoveDirection(board);
        int row = myTile.getRow();
        int damage = computeAttackDamage(creature, board);

        AttackPattern pattern = creature.getAttackPattern();
        // FLURRY is checked before the vigilant target, so it is never redirected.
        if (pattern == AttackPattern.FLURRY) return flurry(creature, dir, row, board, state, events);

        // A vigilant target takes precedence over every other pattern.
        Tile watch = SkillRules.vigilantTarget(creature, myTile, dir, board);
        if (watch != null) {
            strikeTile(creature, myTile, watch, damage, board, state, events);
            return true;
        }
        if (pattern == AttackPattern.BEAM || pattern == AttackPattern.CLEAVE
                || pattern == AttackPattern.SWATH || pattern == AttackPattern.COLUMN) {
            boolean hit = switch (pattern) {
                case BEAM -> resolveBeam(creature, myTile, dir, row, damage, board, state, events);
                case CLEAVE -> resolveCleave(creature, myTile, damage, board, state, events);
                default -> resolveSwath(creature, myTile, dir, damage,
                                pattern == AttackPattern.COLUMN ? 1 : SWATH_DEPTH,
                                board, state, events);
            };
            // The avatar is struck only when the pattern hit no enemy.
            return hit || hitAvatar(creature, myTile, row, damage, board, state, events);
        }
        if (pattern == AttackPattern.BACKSTAB) {
            Tile back = firstEnemyTile(creature, myTile, -dir, board);
            if (back != null) {
                // A backstab deals double damage. With no enemy behind, it falls through to the
                // plain forward strike below.
                strikeTile(creature, myTile, back, damage * 2, board, state, events);
                return true;
            }
        }
        if (pattern == AttackPattern.TAIL_WHIP) {
            boolean hit = strikeCreatureAhead(creature, myTile, dir, damage,
                                              board, state, events)
                       || hitAvatar(creature, myTile, row, damage, board, state, events);
            // The tail then lashes an enemy directly behind.
            Tile back = board.getTile(row, myTile.getCol() - dir);
            if (creature.isAlive() && back != null
                    && back.getCard() instanceof CreatureCard foe
                    && foe.isAlive() && creature.isEnemyOf(foe)) {
                // Lash damage is recomputed, because the forward strike may have changed the
                // attacker's bonuses.
                int lash = computeAttackDamage(creature, board);
                WyvernPickaxeAbility.lashing(creature,
                        () -> strikeTile(creature, myTile, back, lash, board, state, events));
                return true;
            }
            return hit;
        }
        if (pattern == AttackPattern.TWIN_CLAW)
            return twinClaw(creature, dir, row, board, state, events);
        if (pattern == AttackPattern.DOUBLE) {
            // Two throws: if anything is behind, the second goes
            // backwards; otherwise a second throw forward after a hit.
            boolean split = !lineVictims(creature, myTile, -dir, board).isEmpty();
            if (split) events.add(CombatEvent.abilityCast(creature, myTile));
            boolean first = throwLine(creature, myTile, dir, damage,
                                      board, state, events);
            // The avatar is only hit when the forward throw found nothing.
            boolean hitPlayer = !first && hitAvatar(creature, myTile, row, damage,
                                                    board, state, events);
            // Dead victims are cleared so the second throw's lane no longer holds them.
            if (first) sweepDead(board, state, events);
            int again = computeAttackDamage(creature, board);
            if (split) return throwLine(creature, myTile, -dir, again,
                                        board, state, events) || first || hitPlayer;
            // In forward-only mode, the second throw happens only after the first one hit.
            if (!first) return hitPlayer;
            throwLine(creature, myTile, dir, again, board, state, events);
            return true;
        }
        if (pattern == AttackPattern.FALLOFF) {
            return shootFalloff(creature, myTile, dir, damage, board, state, events)
                    || hitAvatar(creature, myTile, row, damage, board, state, events);
        }
        if (pattern == AttackPattern.LOWEST_ADJACENT) {
            // The weakest enemy standing on an adjacent tile.
            Tile weakest = null;
            for (Tile t : board.adjacentTiles(myTile)) {
                if (t.getCard() instanceof CreatureCard o && o.isAlive()
                        && creature.isEnemyOf(o)
                        && (weakest == null || o.getHealth()
                        < ((CreatureCard) weakest.getCard()).getHealth())) {
                    weakest = t;
                }
            }
            if (weakest == null) return hitAvatar(creature, myTile, row, damage,
                                                  board, state, events);
            strikeTile(creature, myTile, weakest, damage, board, state, events);
            return true;
        }
        if (!strikeCreatureAhead(creature, myTile, dir, damage, board, state, events)) {
            return hitAvatar(creature, myTile, row, damage, board, state, events);
        }
        CreatureCard struck = creature.getLastTarget();
        // A kill by a creature that strikes again on kill: move on and
        // strike once more.
        if (struck != null && !struck.isAlive() && strikesAgainOnKill(creature)) {
            sweepDead(board, state, events);
            // The moved flag is reset so moveForward will carry the creature again. The follow-up
            // strike keeps the original direction and row.
            creature.setHasMovedThisTurn(false);
            moveForward(creature, board, state, events);
            Tile now = board.getCreatureTile(creature);
            int again = computeAttackDamage(creature, board);
            if (now != null && !strikeCreatureAhead(creature, now, dir, again,
                                                    board, state, events)) {
                hitAvatar(creature, now, row, again, board, state, events);
            }
        }
        return true;
    }

    /**
     * Strikes up to {@link #FLURRY_STRIKES} times. An enemy behind is
     * struck first; otherwise the target ahead or the avatar. Ends
     * early when nothing is in reach.
     *
     * @return {@code true} if any strike connected.
     */
    private boolean flurry(CreatureCard creature, int dir, int row, Board board,
                           GameState state, List<CombatEvent> events) {
        boolean any = false;
        boolean fromBehind = false;                 // has any strike gone backwards
        for (int i = 0; i < FLURRY_STRIKES && creature.isAlive(); i++) {
            // The tile is re-read every strike, since a strike's effects can move the creature.
            Tile myTile = board.getCreatureTile(creature);   // re-read: the creature may have moved
            if (myTile == null) break;
            int damage = computeAttackDamage(creature, board);
            Tile back = firstEnemyTile(creature, myTile, -dir, board);
            if (back != null) {
                strikeTile(creature, myTile, back, damage, board, state, events);
                fromBehind = true;
            } else if (!strikeCreatureAhead(creature, myTile, dir, damage,
                                            board, state, events)
                    && !hitAvatar(creature, myTile, row, damage,
                                  board, state, events)) {
                // Strikes that did land still count toward the return value.
                break;          // nothing in reach: the flurry is spent
            }
            any = true;
            // A slain target leaves the board before the next strike.
            CreatureCard struck = creature.getLastTarget();
            if (struck != null && !struck.isAlive()) sweepDead(board, state, events);
        }
        if (creature.isAlive()) {
            // Whether any strike went backwards decides how the return portal resolves.
            CombatEvent home = AvasirAbility.portalHome(creature, fromBehind, board);
            if (home != null) events.add(home);
        }
        return any;
    }

    /** Whether any of an unheld creature's abilities grant another
     *  strike after a kill. */
    private static boolean strikesAgainOnKill(CreatureCard creature) {
        if (creature.isHeld()) return false;
        for (SpecialAbility a : creature.getSpecialAbilities()) {
            if (a != null && a.strikesAgainOnKill()) return true;
        }
        return false;
    }

    /**
     * An enraged creature strikes an adjacent living ally of a
     * different race, ahead first, then behind. The ally strikes back
     * unless warbound.
     */
    private void rageStrike(CreatureCard c, Board board, GameState state,
                            List<CombatEvent> events) {
        Tile me = board.getCreatureTile(c);
        if (me == null) return;
        int dir = c.getMoveDirection(board);
        // Ahead is checked first. At most one ally is struck per turn.
        for (int d : new int[]{dir, -dir}) {
            Tile t = board.getTile(me.getRow(), me.getCol() + d);
            if (t == null || !(t.getCard() instanceof CreatureCard o)
                    || !o.isAlive() || !o.isAllyOf(c)
                    || o.getRace() == c.getRace()) continue;
            events.add(CombatEvent.statusApplied(c, me, 0));
            strikeTile(c, me, t, computeAttackDamage(c, board),
                    board, state, events);
            if (!o.isWarbound()) counterStrike(o, c, board, state, events, null);
            return;
        }
    }

    /** The counter trigger name for a defender with a counter skill. */
    private static String counterArt(CreatureCard defender) {
        return SkillRules.counters(defender) ? "command_counterattack" : null;
    }

    /**
     * The defender strikes back at the attacker if both are alive and
     * on the board, the defender is not held, and the attacker is in
     * the same row within the defender's range. The counter event is
     * inserted at the position it was resolved at.
     */
    private void counterStrike(CreatureCard defender, CreatureCard attacker, Board board,
                               GameState state, List<CombatEvent> events,
                               /* nullable = no trigger of its own */ String skill) {
        Tile d = board.getCreatureTile(defender);
        Tile a = board.getCreatureTile(attacker);
        if (d == null || a == null || !defender.isAlive() || !attacker.isAlive()
                || defender.isHeld()) return;
        if (d.getRow() != a.getRow()
                || Math.abs(d.getCol() - a.getCol()) > defender.effectiveRange()) return;
        // Inserting at the saved index keeps the counter blow ahead of any events that
        // SkillRules.blow and afterBlow appended.
        int swing = events.size();                  // the blow's event goes before anything it triggers
        SkillRules.blow(defender, attacker, totalAttackDamage(defender, board));
        // The strength shown is the attacker's recorded last hit, since here the attacker is the
        // one being struck.
        events.add(swing, CombatEvent.attackCreature(defender, d, a,
                        attacker.getLastHitStrength(), attacker)
                .trigger(skill));
        SkillRules.afterBlow(defender, attacker, attacker.getLastHitStrength());
        if (FireSources.isFire(defender) && attacker.isAlive()
                && board.getCreatureTile(attacker) != null) {
            RaAbility.answerFire(attacker, state);
        }
    }

    /**
     * Charge: when the first creature in reach ahead is an enemy with
     * a second enemy right behind it (or one tile further), the
     * charger shoves the line behind, takes the gap between them,
     * knocks aside enemies adjacent to the gap, then strikes both
     * enemies, making them bleed and stunning them.
     *
     * @return {@code true} if the charge happened.
     */
    private boolean chargeBetween(CreatureCard creature, Board board, GameState state,
                                  List<CombatEvent> events) {
        if (OdinAbility.chargeOf(creature) == null || creature.isLarge()
                || creature.hasMovedThisTurn() || creature.hasAttackedThisTurn()) return false;
        Tile from = board.getCreatureTile(creature);
        int walk = creature.effectiveMovement();
        if (from == null || walk <= 0) return false;
        int dir = creature.getMoveDirection(board);
        int row = from.getRow();
        Tile front = null;
        // The scan reaches movement plus the charge reach. Only the first card met matters, and an
        // ally or non-creature there cancels the charge.
        for (int step = 1; step <= walk + OdinAbility.chargeReach(creature); step++) {
            Tile t = board.getTile(row, from.getCol() + dir * step);
            if (t == null) return false;        // edge of the board: nothing to charge
            if (!t.hasCard()) continue;
            if (t.getCard() instanceof CreatureCard o && o.isAlive() && creature.isEnemyOf(o)) {
                front = t;
            }
            break;                              // the first card decides it
        }
        if (front == null) return false;
        CreatureCard first = (CreatureCard) front.getCard();
        Tile gap = board.getTile(row, front.getCol() + dir);
        if (gap == null || gap.isImpassable()) return false;
        // If the gap is occupied, its occupant must be the second enemy. Otherwise the second
        // enemy must be exactly two tiles past the first. Example: with dir +1 and the first enemy
        // at column 4, the gap is column 5 and the second enemy is at 5 or 6.
        Tile ahead = gap.hasCard() ? gap : board.getTile(row, front.getCol() + 2 * dir);
        if (ahead == null || !(ahead.getCard() instanceof CreatureCard second)
                || !second.isAlive() || !creature.isEnemyOf(second)) return false;
        // An occupied gap must be shovable, or there is no room to land.
        if (gap.hasCard() && !canShoveLine(creature, board, gap, dir)) return false;
        Map<CreatureCard, Tile> knocked = new LinkedHashMap<>();
        // The shove runs before the charger leaves its tile. If the line behind cannot be shoved,
        // the charge still lands in an empty gap without shoving.
        if (canShoveLine(creature, board, ahead, dir)) shoveLine(board, ahead, dir, knocked);
        events.add(CombatEvent.abilityCast(creature, from));
        from.removeCard();
        gap.placeCard(creature);
        creature.setHasMovedThisTurn(true);
        events.add(CombatEvent.move(creature, from, gap));
        events.add(CombatEvent.statusFx("aqua_bash", creature, gap, from, creature));
        // Other enemies adjacent to the gap are pushed away, farthest
        // forward first; failing that, pushed sideways or forward.
        List<Tile> beside = new ArrayList<>(board.adjacentTiles(gap));
        // The sort key is -dir × column. For dir +1, higher columns sort first, so the
        // farthest-forward neighbours are pushed before those behind them.
        beside.sort(Comparator.comparingInt(t -> -dir * t.getCol()));
        for (Tile t : beside) {
            if (!(t.getCard() instanceof CreatureCard o) || o == first || o == second
                    || !o.isAlive() || !creature.isEnemyOf(o)) continue;
            int dr = Integer.signum(t.getRow() - gap.getRow());
            int dc = Integer.signum(t.getCol() - gap.getCol());
            // The first push goes directly away from the gap. The fallback push goes along the
            // column offset, or forward when the neighbour is straight above or below. A neighbour
            // that neither push moves is left in place and not stunned.
            if (board.push(o, dr, dc, 1) <= 0
                    && board.push(o, 0, dc != 0 ? dc : dir, 1) <= 0) continue;
            knocked.put(o, t);
        }
        // Everything knocked away is stunned.
        for (Map.Entry<CreatureCard, Tile> k : knocked.entrySet()) {
            CreatureCard o = k.getKey();
            // The move event is built from the creature's current tile, so it shows where the
            // shove or knock actually left it.
            events.add(CombatEvent.move(o, k.getValue(), board.getCreatureTile(o)));
            o.applyStatus(Status.STUN, 1, STUN_ONE_TURN);
            OdinAbility.applyCurrent(creature, o);
        }
        events.add(CombatEvent.statusFx("charge", creature, gap, from, creature));
        // Strike both enemies; a landed hit makes them bleed and stuns them.
        int bleed = OdinAbility.bleedFor(creature);
        for (CreatureCard victim : List.of(first, second)) {
            Tile at = board.getCreatureTile(victim);
            if (at == null || !victim.isAlive() || !creature.isAlive()) continue;
            strikeTile(creature, gap, at, computeAttackDamage(creature, board),
                    board, state, events);
            // Bleed and stun require a hit with positive strength on a survivor. A dodged or
            // absorbed strike gives neither.
            if (victim.isAlive() && victim.getLastHitStrength() > 0) {
                victim.applyStatus(Status.BLEEDING, bleed,
                        OdinAbility.bleedTurns(creature) + 1);
                victim.applyStatus(Status.STUN, 1, STUN_ONE_TURN);
            }
            sweepDead(board, state, events);
        }
        // The charge uses up the attack even if neither victim could be struck.
        creature.setHasAttackedThisTurn(true);
        return true;
    }

    /** Whether the run of living, non-large enemies starting at
     *  {@code start} ends on an open tile it can be shoved into. */
    private static boolean canShoveLine(CreatureCard by, Board board, Tile start, int dir) {
        // This loop ends only by return. Stepping off the board yields a null tile and answers
        // false.
        for (Tile t = start; ; t = board.getTile(t.getRow(), t.getCol() + dir)) {
            if (t == null || t.isImpassable()) return false;
            if (!t.hasCard()) return true;
            if (!(t.getCard() instanceof CreatureCard o) || !o.isAlive()
                    || !by.isEnemyOf(o) || o.isLarge()) return false;
        }
    }

    /** Pushes the run of creatures starting at {@code start} one tile
     *  in {@code dir}, far end first.
     *  @param knocked receives each pushed creature with the tile it
     *                 left. */
    private static void shoveLine(Board board, Tile start, int dir,
                                  Map<CreatureCard, Tile> knocked) {
        List<CreatureCard> run = new ArrayList<>();
        for (Tile t = start; t != null && t.getCard() instanceof CreatureCard o;
             t = board.getTile(t.getRow(), t.getCol() + dir)) {
            run.add(o);
        }
        // Pushing from the far end first frees each tile before the creature behind it moves in.
        for (int i = run.size() - 1; i >= 0; i--) {     // far end first
            Tile was = board.getCreatureTile(run.get(i));
            if (board.push(run.get(i), 0, dir, 1) > 0) {
                knocked.put(run.get(i), was);
            }
        }
    }

    /** Whether a melee Undead attacker's hits stun, granted by an
     *  unheld living teammate's ability. */
    private static boolean supercharged(CreatureCard attacker, Board board) {
        if (attacker.getRace() != CreatureRace.UNDEAD || attacker.effectiveRange() > 1) return false;
        for (CreatureCard c : board.getTeamCreatures(attacker.getOwnerId())) {
            if (c == attacker || !c.isAlive() || c.isHeld()) continue;
            for (SpecialAbility a : c.getSpecialAbilities()) {
                if (a != null && a.superchargesStun(c, attacker, board)) return true;
            }
        }
        return false;
    }

    /**
     * Strikes whatever stands ahead in the movement direction.
     *
     * @return {@code true} if a target was struck.
     */
    private boolean strikeCreatureAhead(CreatureCard creature, Tile myTile, int dir, int damage,
                                        Board board, GameState state,
                                        List<CombatEvent> events) {
        Tile target = targetAhead(creature, myTile, dir, board, state);
        if (target == null) return false;
        strikeTile(creature, myTile, target, damage, board, state, events);
        return true;
    }

    /**
     * Who {@code creature} attacks ahead of it. Priority order:
     *
     * <ol>
     *   <li>a taunting enemy in reach, or for ranged attackers a
     *       marked one;
     *   <li>for a sniper, the weakest enemy ahead;
     *   <li>the owner's target priority, if set;
     *   <li>the first enemy in the lane;
     *   <li>an enemy right behind an adjacent ally
     *       ({@link #supportTarget}).
     * </ol>
     *
     * {@code null} = nothing there.
     */
    private Tile targetAhead(CreatureCard creature, Tile myTile, int dir,
                              Board board, GameState state) {
        Tile target = findTauntedTarget(creature, myTile, dir, board);
        if (target == null && SkillRules.isSniper(creature)) {
            target = SkillRules.weakestAhead(creature, myTile, dir, board);
        }
        if (target == null && state != null) {
            target = focusedAhead(creature, myTile, dir, board, state);
        }
        if (target == null) target = firstEnemyTile(creature, myTile, dir, board);
        if (target == null) target = supportTarget(creature, myTile, dir, board);
        return target;
    }

    /**
     * Strikes up to {@link #TWIN_CLAW_STRIKES} times; a strike on the
     * strongest enemy in its row deals double damage.
     *
     * @return {@code true} if any strike connected.
     */
    private boolean twinClaw(CreatureCard creature, int dir, int row, Board board,
                             GameState state, List<CombatEvent> events) {
        boolean any = false;
        for (int i = 0; i < TWIN_CLAW_STRIKES && creature.isAlive(); i++) {
            Tile myTile = board.getCreatureTile(creature);   // re-read: the creature may have moved
            if (myTile == null) break;
            int damage = computeAttackDamage(creature, board);
            Tile target = targetAhead(creature, myTile, dir, board, state);
            if (target == null) {
                if (!hitAvatar(creature, myTile, row, damage, board, state, events)) break;
            } else {
                // Strongest-in-row is judged on health before the strike. Example: damage 4
                // becomes 8.
                if (strongestInRow(creature, target, board)) damage *= 2;
                strikeTile(creature, myTile, target, damage, board, state, events);
                CreatureCard struck = creature.getLastTarget();
                if (struck != null && !struck.isAlive()) sweepDead(board, state, events);
            }
            any = true;
        }
        return any;
    }

    /** Whether the creature on {@code target} has health no lower than
     *  any other living enemy of {@code attacker} in its row. */
    public static boolean strongestInRow(CreatureCard attacker, Tile target, Board board) {
        if (target == null || !(target.getCard() instanceof CreatureCard victim)) return false;
        for (int c = 0; c < board.getCols(); c++) {
            Tile t = board.getTile(target.getRow(), c);
            if (t == null || !(t.getCard() instanceof CreatureCard o)
                    || o == victim || !o.isAlive() || !attacker.isEnemyOf(o)) continue;
            // Only strictly higher health disqualifies, so a tie still counts as strongest.
            if (o.getHealth() > victim.getHealth()) return false;
        }
        return true;
    }

    private static Tile supportTarget(CreatureCard creature, Tile myTile, int dir, Board board) {
        int row = myTile.getRow();
        Tile front = board.getTile(row, myTile.getCol() + dir);
        if (front == null || !(front.getCard() instanceof CreatureCard ally)
                || ally == creature || !ally.isAlive() || !creature.isAllyOf(ally)) return null;
        // This ignores range: only an ally directly ahead with an enemy directly past it
        // qualifies.
        Tile foe = board.getTile(row, myTile.getCol() + 2 * dir);
        if (foe != null && foe.getCard() instanceof CreatureCard enemy
                && enemy.isAlive() && creature.isEnemyOf(enemy)) return foe;
        return null;
    }

    /**
     * A thrown strike that hits every valid creature in the lane
     * within range at once.
     *
     * @return {@code true} if anything was hit.
     */
    private boolean throwLine(CreatureCard creature, Tile myTile, int dir, int damage,
                              Board board, GameState state, List<CombatEvent> events) {
        List<Tile> tiles = lineVictims(creature, myTile, dir, board);
        if (tiles.isEmpty()) return false;
        List<CreatureCard> victims = new ArrayList<>();
        for (Tile t : tiles) victims.add((CreatureCard) t.getCard());
        events.add(CombatEvent.throwStrike(creature, myTile,
                reachEnd(creature, myTile, dir, board)));
        landAreaHits(creature, myTile, victims, tiles, damage, board, state, events);
        return true;
    }

    /**
     * Like {@link #throwLine}, but the damage depends on distance
     * (see {@link #falloffDamage}).
     *
     * @return {@code true} if anything was struck.
     */
    private boolean shootFalloff(CreatureCard creature, Tile myTile, int dir, int damage,
                                 Board board, GameState state, List<CombatEvent> events) {
        List<Tile> tiles = lineVictims(creature, myTile, dir, board);
        if (tiles.isEmpty()) return false;
        List<CreatureCard> victims = new ArrayList<>();
        List<Integer> damages = new ArrayList<>();
        for (Tile t : tiles) {
            victims.add((CreatureCard) t.getCard());
            damages.add(falloffDamage(damage,
                    Math.abs(t.getCol() - myTile.getCol())));
        }
        events.add(CombatEvent.throwStrike(creature, myTile,
                reachEnd(creature, myTile, dir, board)));
        landAreaHits(creature, myTile, victims, tiles, damages, board, state, events);
        return true;
    }

    /** Damage at {@code distance} tiles from the attacker: double when
     *  adjacent, full at two tiles, then half (at least 1). */
    public static int falloffDamage(int damage, int distance) {
        // Example with damage 5: distance 1 gives 10, distance 2 gives 5, and distance 3 or more
        // gives 2. Damage 1 at distance 3 still deals 1. Distance 0 falls into the default case.
        return switch (distance) {
            case 1 -> damage * 2;
            case 2 -> damage;
            default -> Math.max(1, damage / 2);
        };
    }

    /** Every valid creature tile in the lane within range; narrowed to
     *  a marked enemy if there is one. */
    private List<Tile> lineVictims(CreatureCard creature, Tile myTile, int dir, Board board) {
        List<Tile> out = new ArrayList<>();
        for (int step = 1; step <= creature.effectiveRange(); step++) {
            Tile t = board.getTile(myTile.getRow(), myTile.getCol() + dir * step);
            if (t == null) break;
            if (t.getCard() instanceof CreatureCard other && areaHits(creature, other)) {
                out.add(t);
            }
        }
        return focusMarked(creature, out);
    }

    /** The first marked enemy's tile alone if there is one, otherwise
     *  {@code tiles} unchanged. */
    private static List<Tile> focusMarked(CreatureCard attacker, List<Tile> tiles) {
        for (Tile t : tiles) {
            if (t.getCard() instanceof CreatureCard c
                    && attacker.isEnemyOf(c)
                    && c.modifiers().hasStatus(Status.MARKED)) {
                return new ArrayList<>(List.of(t));
            }
        }
        return tiles;
    }

    private Tile reachEnd(CreatureCard creature, Tile myTile, int dir, Board board) {
        int col = myTile.getCol() + dir * creature.effectiveRange();
        // Clamped to the board. Example: on 8 columns, from column 3 with range 6 going right, the
        // end is column 7.
        col = Math.max(0, Math.min(board.getCols() - 1, col));
        return board.getTile(myTile.getRow(), col);
    }

    /**
     * The living enemy in the lane within range that ranks highest by
     * the owner's target priority, or {@code null} when no priority is
     * set or no enemy is in range.
     */
    private static Tile focusedAhead(CreatureCard creature, Tile myTile, int dir,
                                     Board board, GameState state) {
        ToDoubleFunction<CreatureCard> priority =
                state.getTargetPriority(creature.getOwnerId());
        if (priority == null) return null;
        Tile best = null;
        // Starting below every finite value means any enemy scored becomes the first best. Ties
        // keep the nearer tile.
        double top = -Double.MAX_VALUE;
        for (int step = 1; step <= creature.effectiveRange(); step++) {
            Tile t = board.getTile(myTile.getRow(), myTile.getCol() + dir * step);
            if (t == null) break;
            if (t.getCard() instanceof CreatureCard o && o.isAlive()
                    && creature.isEnemyOf(o)) {
                double p = priority.applyAsDouble(o);
                if (p > top) { top = p; best = t; }
            }
        }
        return best;
    }

    /** The tile of the nearest living enemy in the lane within range. */
    private Tile firstEnemyTile(CreatureCard creature, Tile myTile, int dir, Board board) {
        for (int step = 1; step <= creature.effectiveRange(); step++) {
            Tile t = board.getTile(myTile.getRow(), myTile.getCol() + dir * step);
            if (t == null) break;
            if (t.getCard() instanceof CreatureCard other && other.isAlive()
                    && creature.isEnemyOf(other)) return t;
        }
        return null;
    }

    /**
     * Strikes the creature standing on {@code t}. A defender with
     * first strike swings before the blow lands. The blow then lands,
     * triggers fire, and a surviving struck creature may counter.
     */
    private void strikeTile(CreatureCard creature, Tile myTile, Tile t, int damage,
                            Board board, GameState state, List<CombatEvent> events) {
        CreatureCard other = (CreatureCard) t.getCard();
        // A first-strike defender answers before the blow. If that answer kills the attacker, the
        // attack is still marked as spent.
        if (SkillRules.firstStrikes(other) && other.isAlive() && !other.isHeld()) {   // first strike: answers before the blow
            counterStrike(other, creature, board, state, events,
                    "first_strike_alert");
            if (!creature.isAlive()) {
                creature.setHasAttackedThisTurn(true);
                return;
            }
        }
        int swing = events.size();  // the blow's event goes before anything it triggers
        SkillRules.blow(creature, other, damage);
        creature.setHasAttackedThisTurn(true);

        events.add(swing, CombatEvent.attackCreature(creature, myTile, t,
                other.getLastHitStrength(), other));
        SkillRules.afterBlow(creature, other, other.getLastHitStrength());

        // The supercharge stun applies only to a survivor, and only after the blow is recorded.
        if (other.isAlive() && supercharged(creature, board)) {
            other.applyStatus(Status.STUN, 1, STUN_ONE_TURN);
        }

        creature.setLastTarget(other);
        fireTrigger(creature, AbilityTrigger.ON_ATTACK, board, state);
        if (!other.isAlive()) {
            fireTrigger(creature, AbilityTrigger.ON_KILL, board, state);
        } else if (board.getCreatureTile(other) != null) {
            other.setLastAttacker(creature);
            fireTrigger(other, AbilityTrigger.ON_DAMAGE_TAKEN, board, state);
            if (FireSources.isFire(creature)) {
                RaAbility.answerFire(other, state);
            }
            if (other.isWarbound() || SkillRules.counters(other)) {
                counterStrike(other, creature, board, state, events,
                        counterArt(other));
            }
            allyStruck(other, board, state);
        }
    }

    /** Notifies the struck creature's living, unheld, unsilenced
     *  allies. */
    private void allyStruck(CreatureCard struck, Board board, GameState state) {
        if (state == null || !struck.isAlive()
                || board.getCreatureTile(struck) == null) return;
        for (CreatureCard c : board.getAllCreatures()) {
            if (c == struck || !c.isAlive() || c.isHeld() || c.isSilenced()) continue;
            if (!c.isAllyOf(struck)) continue;
            for (SpecialAbility a : c.getSpecialAbilities()) {
                if (a != null) a.onAllyStruck(c, struck, state);
            }
        }
    }

    /**
     * Strikes the enemy player of this row if its avatar is within
     * range. A fallen seat's lane resolves to the nearest living
     * enemy; a guardian creature takes the hit in the player's place.
     *
     * @return {@code true} if the avatar (or its guardian) took the hit.
     */
    private boolean hitAvatar(CreatureCard creature, Tile myTile, int row, int damage,
                              Board board, GameState state, List<CombatEvent> events) {
        int distToAvatar = board.getDistanceToEnemyAvatar(myTile, creature.getOwnerId());
        // Range to the avatar is checked before any victim is resolved, so a distant avatar is
        // never struck.
        if (distToAvatar > creature.effectiveRange()) return false;

        PlayerId victim = enemyInRow(state, creature.getOwnerId(), row);
        if (victim == null) return false;

        // A guardian is struck in the avatar's place.
        CreatureCard guard = guardianFor(victim, board);
        // The guardian takes the full blow through strikeTile, including its counters and
        // reactions.
        if (guard != null) {
            Tile guardTile = board.getCreatureTile(guard);
            events.add(CombatEvent.abilityCast(guard, guardTile));
            strikeTile(creature, myTile, guardTile, damage, board, state, events);
            return true;
        }

        Player hero = state.getPlayer(victim);
        HeroGuard.Outcome met = HeroGuard.strike(creature,
                hero == null ? null : hero.getHeroStats(), damage);
        state.damagePlayer(victim, met.damage());
        creature.setHasAttackedThisTurn(true);
        events.add(CombatEvent.attackPlayer(creature, myTile, met.damage(), victim)
                .withHitWord(met.word()));

        for (SpecialAbility a : creature.getSpecialAbilities()) {
            if (a != null) a.onHitAvatar(creature, met.damage(), state);
        }
        return true;
    }

    /** A living, unheld creature of the player that intercepts avatar
     *  hits, or null. */
    private CreatureCard guardianFor(PlayerId player, Board board) {
        for (CreatureCard c : board.getTeamCreatures(player)) {
            if (!c.isAlive() || c.isHeld()) continue;
            for (SpecialAbility a : c.getSpecialAbilities()) {
                if (a != null && a.interceptsAvatarHits()) return c;
            }
        }
        return null;
    }

    /**
     * Sweeps an area three rows wide by {@code depthTiles} tiles deep,
     * starting at the first enemy ahead.
     *
     * @return {@code true} if any enemy was struck.
     */
    private boolean resolveSwath(CreatureCard creature, Tile myTile, int dir, int damage,
                                 int depthTiles,
                                 Board board, GameState state, List<CombatEvent> events) {
        Tile first = firstEnemyTile(creature, myTile, dir, board);
        if (first == null) return false;

        List<CreatureCard> victims = new ArrayList<>();
        List<Tile> tiles = new ArrayList<>();

        for (int dRow = -1; dRow <= 1; dRow++) {
            for (int depth = 0; depth < depthTiles; depth++) {
                // Rows are centred on the attacker's row, but columns start at the first enemy
                // ahead. SWATH_DEPTH 2 covers up to 3 × 2 = 6 tiles, and COLUMN covers 3.
                Tile t = board.getTile(myTile.getRow() + dRow, first.getCol() + dir * depth);
                if (t == null || !(t.getCard() instanceof CreatureCard)) continue;
                CreatureCard other = (CreatureCard) t.getCard();
                if (areaHits(creature, other)) {
                    victims.add(other);
                    tiles.add(t);
                }
            }
        }

        if (victims.isEmpty()) return false;
        // firstBeat marks where this swath's events begin, so the cleave tag lands on this swath's
        // own first strike.
        int firstBeat = events.size();
        landAreaHits(creature, myTile, victims, tiles, damage, board, state, events);
        // A column sweep by a cleaving creature also pushes the victims.
        if (depthTiles == 1 && SkillRules.cleaves(creature)) {
            cleaveSweep(creature, dir, victims, board, events, firstBeat);
        }
        return anyEnemy(creature, victims);
    }

    /** Tags the swath's first strike as the cleave, then pushes every
     *  living enemy victim one tile in {@code dir}, far first. */
    private static void cleaveSweep(CreatureCard creature, int dir,
                                    List<CreatureCard> victims, Board board,
                                    List<CombatEvent> events, int firstBeat) {
        for (int k = firstBeat; k < events.size(); k++) {
            CombatEvent e = events.get(k);
            if (e.getType() == CombatEventType.ATTACK_CREATURE && e.getCreature() == creature) {
                e.trigger("command_cleave");
                break;
            }
        }
        List<CreatureCard> pushed = new ArrayList<>(victims);
        pushed.removeIf(v -> !v.isAlive() || !creature.isEnemyOf(v)
                || board.getCreatureTile(v) == null);
        // Victims without a tile were filtered out first, so the sort key can always read a
        // column. Pushing the farthest first clears room for the ones behind.
        pushed.sort(Comparator.comparingInt(
                v -> -dir * board.getCreatureTile(v).getCol()));
        for (CreatureCard v : pushed) {
            Tile from = board.getCreatureTile(v);
            if (board.push(v, 0, dir, 1) > 0) {
                events.add(CombatEvent.move(v, from, board.getCreatureTile(v)));
            }
        }
    }

    /**
     * Whether an area attack from {@code attacker} should damage
     * {@code other}: any other living creature for a
     * {@link FiendCard}, otherwise only enemies.
     */
    private static boolean areaHits(CreatureCard attacker, CreatureCard other) {
        if (other == null || other == attacker || !other.isAlive()) return false;
        if (attacker instanceof FiendCard) return true;
        return attacker.isEnemyOf(other);
    }

    /** Whether any victim in an area strike is an enemy. */
    private static boolean anyEnemy(CreatureCard attacker, List<CreatureCard> victims) {
        for (CreatureCard v : victims) if (attacker.isEnemyOf(v)) return true;
        return false;
    }

    /**
     * Resolves a multi-target strike with the same damage for every
     * victim.
     */
    private void landAreaHits(CreatureCard creature, Tile myTile, List<CreatureCard> victims,
                              List<Tile> tiles, int damage, Board board, GameState state,
                              List<CombatEvent> events) {
        landAreaHits(creature, myTile, victims, tiles,
                Collections.nCopies(victims.size(), damage), board, state, events);
    }

    /** Resolves a multi-target strike with per-victim damage: every
     *  blow lands first, then the triggers and counters follow. */
    private void landAreaHits(CreatureCard creature, Tile myTile, List<CreatureCard> victims,
                              List<Tile> tiles, List<Integer> damages, Board board,
                              GameState state, List<CombatEvent> events) {
        // The attack is marked spent before any blow lands. All blows then resolve before any
        // trigger or counter, so a counter cannot interrupt the area strike.
        creature.setHasAttackedThisTurn(true);
        List<CreatureCard> killed = new ArrayList<>();
        for (int i = 0; i < victims.size(); i++) {
            CreatureCard other = victims.get(i);
            int swing = events.size();  // each blow's event goes before anything it triggers
            SkillRules.blow(creature, other, damages.get(i));
            events.add(swing, CombatEvent.attackCreature(creature, myTile, tiles.get(i),
                                                         other.getLastHitStrength(), other));
            SkillRules.afterBlow(creature, other, other.getLastHitStrength());
            if (!other.isAlive()) killed.add(other);
        }
        creature.setLastTargets(victims);
        fireTrigger(creature, AbilityTrigger.ON_ATTACK, board, state);
        // ON_KILL fires once for each victim this strike killed.
        for (int i = 0; i < killed.size(); i++) {
            fireTrigger(creature, AbilityTrigger.ON_KILL, board, state);
        }
        for (CreatureCard other : victims) {
            if (other.isAlive() && board.getCreatureTile(other) != null) {
                other.setLastAttacker(creature);
                fireTrigger(other, AbilityTrigger.ON_DAMAGE_TAKEN, board, state);
                if (FireSources.isFire(creature)) {
                    RaAbility.answerFire(other, state);
                }
                if (other.isWarbound() || SkillRules.counters(other)) {
                    counterStrike(other, creature, board, state, events,
                            counterArt(other));
                }
                allyStruck(other, board, state);
            }
        }
    }

    /** The attacker's damage including passive bonuses
     *  (see {@link #totalAttackDamage}). */
    private int computeAttackDamage(CreatureCard attacker, Board board) {
        return totalAttackDamage(attacker, board);
    }

    /**
     * Effective damage plus skill bonus, the attacker's own passive
     * modifiers (unless silenced), and the PASSIVE abilities of
     * unsilenced, unheld teammates in the same row.
     */
    public static int totalAttackDamage(CreatureCard attacker, Board board) {
        int dmg = attacker.effectiveDamage() + SkillRules.attackBonus(attacker);

        // The attacker's own damage modifiers apply to itself.
        if (!attacker.isSilenced()) {
            for (SpecialAbility selfAbility : attacker.getSpecialAbilities()) {
                // The attacker's own modifiers are summed from all of its abilities, whatever
                // their trigger. Allies contribute only through PASSIVE abilities.
                dmg += selfAbility.getPassiveDamageModifier(attacker, attacker);
            }
        }

        Tile attackerTile = board.getCreatureTile(attacker);
        // An attacker off the board gets no row bonus from allies.
        if (attackerTile == null) return dmg;

        int row = attackerTile.getRow();
        for (CreatureCard ally : board.getTeamCreatures(attacker.getOwnerId())) {
            if (ally == attacker) continue;
            if (ally.isSilenced()) continue;
            if (ally.isHeld()) continue;
            Tile allyTile = board.getCreatureTile(ally);
            if (allyTile == null || allyTile.getRow() != row) continue;

            for (SpecialAbility ab : ally.getSpecialAbilities()) {
                if (ab.getTrigger() != AbilityTrigger.PASSIVE) continue;
                dmg += ab.getPassiveDamageModifier(ally, attacker);
            }
        }
        return dmg;
    }

    /**
     * Fires a creature's abilities for the given trigger, recording
     * the cast first when the trigger is a cast trigger.
     */
    private void fireTrigger(CreatureCard creature, AbilityTrigger trigger, Board board,
                             GameState state) {
        Tile t = board.getCreatureTile(creature);
        // The cast is recorded before the ability fires, so it comes ahead of the ability's own
        // events.
        if (state != null && CreatureCard.isCastTrigger(trigger) && creature.castsFor(trigger)) {
            state.recordAbilityCast(creature, t, trigger);
        }
        creature.fireAbility(trigger, t, state);
    }

    /**
     * Scans the lane ahead within range for the first enemy that is
     * taunting, or, for a ranged attacker (range > 1), marked.
     *
     * @return the target tile, or {@code null} if none.
     */
    private Tile findTauntedTarget(CreatureCard attacker, Tile myTile, int dir, Board board) {
        int row = myTile.getRow();
        boolean ranged = attacker.effectiveRange() > 1;

        for (int step = 1; step <= attacker.effectiveRange(); step++) {
            int col = myTile.getCol() + dir * step;
            Tile t = board.getTile(row, col);
            if (t == null) break;            // edge of the board

            if (!t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;

            CreatureCard other = (CreatureCard) t.getCard();
            if (!attacker.isEnemyOf(other)) continue;

            if (other.isTaunting()) return t;
            // Taunt is checked before mark on each tile, scanning nearest first.
            if (ranged && other.modifiers().hasStatus(Status.MARKED)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Moves a creature up to its {@link CreatureCard#effectiveMovement()}
     * tiles in the direction it is facing. Large creatures use
     * {@link #moveLarge}.
     *
     * It does not move if:
     * <ol>
     *   <li>It has already moved this turn.</li>
     *   <li>It is a flyer with a living enemy within range ahead.</li>
     *   <li>It is a flurry creature with an enemy behind, or it
     *       stepped back instead.</li>
     * </ol>
     * The walk stops at the board edge, an impassable or barred tile,
     * or a creature it cannot pass.
     */
    private void moveForward(CreatureCard creature, Board board, GameState state,
                             List<CombatEvent> events) {
        if (creature.hasMovedThisTurn()) return;
        if (creature.isLarge()) {
            moveLarge(creature, board, state, events);
            return;
        }

        Tile from = board.getCreatureTile(creature);
        if (from == null) return;

        int dir = creature.getMoveDirection(board);
        int row = from.getRow();

        int currentCol = from.getCol();
        if (creature.getAttackPattern() == AttackPattern.FLURRY) {
            // A flurry creature with an enemy behind stays put and strikes it instead.
            if (firstEnemyTile(creature, from, -dir, board) != null) return;
            if (stalkBack(creature, from, dir, board, events)) return;
        }
        // A flyer holds position when an enemy is already in range ahead.
        if (creature.isFlying()) {
            for (int step = 1; step <= creature.effectiveRange(); step++) {
                Tile t = board.getTile(row, currentCol + dir * step);
                if (t == null) break;
                if (t.getCard() instanceof CreatureCard o && o.isAlive() && creature.isEnemyOf(o)) {
                    return;
                }
            }
        }

        // Walk forward tile by tile. Creatures passed over only count
        // once the walk lands on an empty tile beyond them.
        int landedCol = currentCol;
        int flownOver = 0;
        int underneath = 0, alliesOver = 0, alliesUnderneath = 0;
        CreatureCard queen = AstarteGuardAbility.queenOf(creature);
        Tile queenAt = queen == null ? null : board.getCreatureTile(queen);
        // Counts only commit when the walk reaches an empty tile. Example: a flyer with movement 3
        // meets an ally at +1 and empty tiles at +2 and +3. It lands at +3 with flownOver 1 and
        // becomes fatigued. If +2 and +3 were blocked, it would not move at all.
        for (int step = 1; step <= creature.effectiveMovement(); step++) {
            int next = currentCol + dir * step;
            Tile t = board.getTile(row, next);
            if (t == null || t.isImpassable() || SkillRules.barred(creature, t)) break;
            if (t.hasCard()) {
                if (!(t.getCard() instanceof CreatureCard under)) break;
                boolean ally = !creature.isEnemyOf(under);
                if (ally && under.isWebbed()) {
                    underneath++;
                } else if (creature.isFlying()
                        && AstarteGuardAbility.queenOf(under) == creature) {
                    underneath++;
                } else if (creature.isFlying() && ally
                        && alliesOver + alliesUnderneath < CreatureCard.MAX_ALLIES_FLOWN_OVER) {
                    // A flyer may pass over at most three allies.
                    alliesUnderneath++;
                    underneath++;
                } else {
                    // Otherwise only an enemy can be passed: by a flyer
                    // over a non-flyer, or by a dashing cat.
                    if (ally || (!creature.isFlying() || under.isFlying())
                            && !creature.isCatDashing()) break;
                    underneath++;
                }
            } else {
                // A guard may not land more than one tile from its queen.
                if (queenAt != null
                        && (Math.abs(queenAt.getRow() - row) > 1
                        || Math.abs(queenAt.getCol() - next) > 1)) {
                    if (SkillRules.stopsOn(creature, t)) break;
                    continue;
                }
                landedCol = next;
                flownOver += underneath;
                underneath = 0;
                alliesOver += alliesUnderneath;
                alliesUnderneath = 0;
                if (SkillRules.stopsOn(creature, t)) break;
            }
        }

        // With no landing there is no event, and the moved flag stays false, so a later step may
        // still move the creature.
        if (landedCol == currentCol) return;

        Tile to = board.getTile(row, landedCol);
        from.removeCard();
        to.placeCard(creature);
        creature.setHasMovedThisTurn(true);
        events.add(CombatEvent.move(creature, from, to, flownOver));
        // Fatigue is applied only when at least one ally was actually crossed by a completed
        // landing.
        if (alliesOver > 0) {
            // Flying over allies leaves the creature fatigued.
            creature.applyStatus(Status.FATIGUED, 0, 3);
        }
        SkillRules.noteMove(creature, Math.abs(landedCol - currentCol));

        creature.clampHealth();
    }

    /**
     * A flurry creature steps backwards onto the first empty tile
     * that has a living enemy right behind it, within its movement.
     *
     * @return {@code true} if it stepped back.
     */
    private static boolean stalkBack(CreatureCard creature, Tile from, int dir,
                                     Board board, List<CombatEvent> events) {
        int row = from.getRow();
        int col = from.getCol();
        for (int step = 1; step <= creature.effectiveMovement(); step++) {
            Tile t = board.getTile(row, col - dir * step);
            // Stepping back stops at the first tile that cannot be entered. It never skips over
            // one.
            if (t == null || t.isImpassable() || t.hasCard()
                    || SkillRules.barred(creature, t)) return false;
            Tile beyond = board.getTile(row, col - dir * (step + 1));
            if (beyond != null && beyond.getCard() instanceof CreatureCard o
                    && o.isAlive() && creature.isEnemyOf(o)) {
                from.removeCard();
                t.placeCard(creature);
                creature.setHasMovedThisTurn(true);
                events.add(CombatEvent.move(creature, from, t, 0));
                SkillRules.noteMove(creature, step);
                creature.clampHealth();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a large creature, whose body spans {@code board.largeSize()}
     * rows, only onto columns open on all of them. An unstoppable large
     * creature clears its path instead (see {@link #clearPath}).
     */
    private void moveLarge(CreatureCard creature, Board board, GameState state,
                           List<CombatEvent> events) {
        Tile from = board.getCreatureTile(creature);
        if (from == null) return;
        int dir = creature.getMoveDirection(board);
        int row = from.getRow(); // the body's top row
        int n = board.largeSize();
        int currentCol = from.getCol();
        int landedCol = currentCol;

        for (int step = 1; step <= creature.effectiveMovement(); step++) {
            int next = currentCol + dir * step;
            if (!creature.isUnstoppable()) {
                boolean open = true;
                boolean stop = false;
                for (int r = row; r < row + n; r++) {
                    Tile t = board.getTile(r, next);
                    if (!openFor(creature, t)) {
                        open = false;
                        break;
                    }
                    // The stop flag gathers over every row of the body, but the column is still
                    // landed on before the walk ends.
                    stop |= SkillRules.stopsOn(creature, t);
                }
                if (!open) break;
                landedCol = next;
                if (stop) break;
            } else {
                if (!clearPath(creature, board, state, row, next, dir, events)) break;
                landedCol = next;
            }
        }
        if (landedCol == currentCol) return;

        Tile to = board.getTile(row, landedCol);
        from.removeCard();
        // If placeCard refuses the creature, it goes back to its start tile and no move is
        // recorded.
        if (!to.placeCard(creature)) { from.placeCard(creature); return; }
        creature.setHasMovedThisTurn(true);
        events.add(CombatEvent.move(creature, from, to, 0));
        SkillRules.noteMove(creature, Math.abs(landedCol - currentCol));
        creature.clampHealth();
    }

    /** Clears one column for an unstoppable large creature: fails on
     *  the board edge, a living enemy, a large ally, or an ally with
     *  nowhere to go. Otherwise removes impassable attachments and
     *  knocks allies aside, damaging them. */
    private boolean clearPath(CreatureCard creature, Board board, GameState state,
                              int row, int col, int dir, List<CombatEvent> events) {
        int n = board.largeSize();
        List<Tile> column = new ArrayList<>();
        for (int r = row; r < row + n; r++) {
            Tile t = board.getTile(r, col);
            if (t == null) return false;
            if (t.getCard() instanceof CreatureCard o && o != creature
                    && o.isAlive() && creature.isEnemyOf(o)) return false;
            column.add(t);
        }
        // Spots are chosen before any ally moves, so no two allies
        // claim the same tile.
        List<Tile> taken = new ArrayList<>();
        List<CreatureCard> allies = new ArrayList<>();
        List<Tile> spots = new ArrayList<>();
        for (Tile t : column) {
            if (t.getCard() instanceof CreatureCard ally && ally != creature
                    && !allies.contains(ally)) {
                if (ally.isLarge()) return false;
                Tile spot = knockSpot(board, t, ally, row, col, dir, taken);
                if (spot == null) return false;
                allies.add(ally);
                spots.add(spot);
                taken.add(spot);
            }
        }
        // Attachments are removed only once every ally has a spot, so a failed column leaves the
        // board untouched.
        for (Tile t : column) if (t.isImpassable()) t.removeAttachment();
        for (int i = 0; i < allies.size(); i++) {
            CreatureCard ally = allies.get(i);
            Tile at = board.getCreatureTile(ally);
            at.removeCard();
            spots.get(i).placeCard(ally);
            events.add(CombatEvent.move(ally, at, spots.get(i)));
            // Knocked-aside allies take 3 damage with no attacking creature recorded.
            state.damageCreature(null, ally, KNOCK_ASIDE_DAMAGE, HitKind.BLOW);
        }
        return true;
    }

    /** Where a knocked-aside ally lands: the first of the tiles above,
     *  below, diagonally in {@code dir}, then straight in {@code dir}
     *  that is outside the large body, empty, passable, not taken and
     *  able to hold the ally. */
    private static Tile knockSpot(Board board, Tile t, CreatureCard ally,
                                  int row, int col, int dir, List<Tile> taken) {
        int n = board.largeSize();
        // The candidates are tried in this order: above, below, diagonally forward-up, diagonally
        // forward-down, then straight ahead.
        int[][] order = {{-1, 0}, {1, 0}, {-1, dir}, {1, dir}, {0, dir}};
        for (int[] o : order) {
            int r = t.getRow() + o[0];
            int c = t.getCol() + o[1];
            // `back` measures how far c lies behind the column being cleared. The body is taken as
            // n rows from `row` and n columns back from `col`. Example: with n 2, col 6 and dir
            // +1, columns 5 and 6 are inside the body.
            int back = (col - c) * dir;
            boolean inBody = r >= row && r < row + n && back >= 0 && back < n;
            Tile s = board.getTile(r, c);
            if (!inBody && s != null && !s.hasCard() && !s.isImpassable()
                    && !taken.contains(s) && board.canHold(r, ally)) {
                return s;
            }
        }
        return null;
    }

    /** A tile the large creature may stand on: passable, not barred,
     *  and empty or holding the creature itself. */
    private static boolean openFor(CreatureCard c, Tile t) {
        return t != null && !t.isImpassable() && !SkillRules.barred(c, t)
                && (!t.hasCard() || t.getCard() == c);
    }

    /**
     * Living, non-flying, unheld creatures on sky rows fall to a
     * landing tile, taking {@link #FALL_DAMAGE_PER_ROW} damage per row
     * fallen. With nowhere to land they take fatal damage.
     */
    private void dropFromSky(Board board, GameState state, List<CombatEvent> events) {
        for (int r = 0; r < board.getRows(); r++) {
            if (!board.isSkyRow(r)) continue;
            for (int c = 0; c < board.getCols(); c++) {
                Tile from = board.getTile(r, c);
                if (from == null || !(from.getCard() instanceof CreatureCard cc)
                        || !cc.isAlive() || cc.isFlying() || cc.isHeld()) continue;
                Tile to = landingTile(board, r, c);
                if (to == null) {       // nowhere to land
                    // With nowhere to land, the damage equals the creature's current health.
                    state.damageCreature(null, cc, cc.getHealth(), HitKind.FALL);
                    continue;
                }
                from.removeCard();
                to.placeCard(cc);
                events.add(CombatEvent.move(cc, from, to));
                // Example: falling from row 0 to a landing on row 3 deals 2 × 3 = 6 damage.
                state.damageCreature(null, cc, FALL_DAMAGE_PER_ROW * (to.getRow() - r), HitKind.FALL);
            }
        }
    }

    /** The tile a falling creature lands on: the first empty non-sky
     *  tile below in its column, else the nearest empty non-sky tile. */
    private static Tile landingTile(Board board, int row, int col) {
        for (int r = row + 1; r < board.getRows(); r++) {
            Tile t = board.getTile(r, col);
            if (t != null && !board.isSkyRow(r) && !t.hasCard() && !t.isImpassable()) return t;
        }
        Tile best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int r = 0; r < board.getRows(); r++) {
            if (board.isSkyRow(r)) continue;
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                int d = Math.abs(r - row) + Math.abs(c - col);
                // Distance is counted in whole tiles across rows and columns. On a tie, the strict
                // comparison keeps the first tile found in row-major order.
                if (t != null && !t.hasCard() && !t.isImpassable() && d < bestDist) {
                    best = t;
                    bestDist = d;
                }
            }
        }
        return best;
    }

    /**
     * Clears dead creatures from the board. A dead creature may be
     * saved by a guardian or its own ability, raised into another
     * creature, or reanimated if Undead; otherwise it dies. Repeats
     * (up to 8 passes) while deaths keep happening, since a death may
     * kill others.
     */
    public void sweepDead(Board board, GameState state, List<CombatEvent> events) {
        state.sweepFallenArmies(events);
        dropFromSky(board, state, events);
        int passes = 0;
        boolean died;
        // Each pass rescans the whole board, since an ON_DEATH effect or a rider kill can leave
        // new corpses behind. With the check `++passes < 8`, at most 8 passes run, even if deaths
        // keep coming.
        do {
        died = false;
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null || !t.hasCard()) continue;
                if (!(t.getCard() instanceof CreatureCard)) continue;
                CreatureCard cc = (CreatureCard) t.getCard();

                // The guardian save is consulted only for creatures already dead, because the
                // living short-circuit comes first.
                if (cc.isAlive() || SkillRules.guardianSaves(cc, t, events)) continue;

                // An unheld creature's own ability may survive the fatal blow.
                if (!cc.isHeld() && !SkillRules.staysDead(cc)) {
                    boolean saved = false;
                    for (SpecialAbility a : cc.getSpecialAbilities()) {
                        if (a != null && a.surviveFatal(cc, t, state, events)) {
                            saved = true;
                            break;
                        }
                    }
                    if (saved) continue;
                }

                CreatureCard.Raise raise = cc.getDeathRaise();
                // The raise is decided before reanimation. A creature that will be raised never
                // rolls to reanimate.
                boolean raised = raise != null && raise.live(cc)
                        && !SkillRules.staysDead(cc);

                // An Undead may reanimate once, by chance.
                if (!raised && cc.getRace() == CreatureRace.UNDEAD && !cc.hasReanimated()
                        && !SkillRules.staysDead(cc)
                        && reanimateRoll.getAsDouble() < reanimateChance(cc.getRank())) {
                    CreatureCard held = cc.getRider();
                    // A reanimating Undead kills its living rider, just as a real death does
                    // further down.
                    if (held != null && held.isAlive()) held.takeDamage(held.getHealth());
                    cc.restoreBase();
                    cc.markReanimated();
                    events.add(CombatEvent.reanimated(cc, t));
                } else {
                    // The index is taken before ON_DEATH fires, so the ability's events and the
                    // death event move together behind the killing blow.
                    int deathBeats = events.size();
                    fireTrigger(cc, AbilityTrigger.ON_DEATH, board, state);
                    events.add(CombatEvent.death(cc, t));
                    t.removeCard();
                    died = true;
                    SkillRules.onDeath(cc, t, events);
                    Player owner = state.getPlayer(SkillRules.trueOwner(cc));
                    // The corpse goes to the graveyard of SkillRules.trueOwner, which need not be
                    // the seat that controls it on the board.
                    if (owner != null) owner.sendToGraveyard(cc);
                    CreatureCard rider = cc.getRider();
                    if (rider != null && rider.isAlive()) {
                        rider.takeDamage(rider.getHealth());
                    }
                    // Every living, unheld creature witnesses the death.
                    for (CreatureCard witness : board.getAllCreatures()) {
                        if (!witness.isAlive() || witness.isHeld()) continue;
                        for (SpecialAbility a : witness.getSpecialAbilities()) {
                            if (a != null) a.onCreatureDied(witness, cc, t, state);
                        }
                    }
                    if (raised) {
                        // The raised creature is built at the caster's rank and given to the
                        // caster's owner. It is placed on the tile the dead creature just left.
                        state.raise(raise.into().apply(
                                raise.caster().getRank()), raise.caster().getOwnerId(), t);
                    }
                    landWithKillingBeat(cc, events, deathBeats);
                }
            }
        }
        } while (died && ++passes < 8);
    }

    /** Moves the events from {@code from} onward (the death and its
     *  effects) to just after the last event naming the dead creature
     *  and the events that belong with it (see {@link #ridesWith}). */
    private static void landWithKillingBeat(CreatureCard dead,
                                            List<CombatEvent> events, int from) {
        // Finds the latest event before the death block that names the dead creature as actor,
        // target or source. Example: events are [A hits X, X stat change, B hits Y], and X's death
        // block starts at index 3. The anchor is 0 and index 1 rides with it, so the block is
        // moved to index 2, between X's hit and B's strike.
        int anchor = -1;
        for (int i = from - 1; i >= 0; i--) {
            CombatEvent e = events.get(i);
            if (e.getCreature() == dead || e.getTargetCard() == dead
                    || e.getSource() == dead) { anchor = i; break; }
        }
        if (anchor < 0) return;                     // no event named it
        CombatEvent hit = events.get(anchor);
        int at = anchor + 1;
        while (at < from && ridesWith(hit, events.get(at))) at++;
        if (at >= from) return;                     // already in place
        // The block is copied before the tail is cleared, because subList is a view over the same
        // list.
        List<CombatEvent> block = new ArrayList<>(events.subList(from, events.size()));
        events.subList(from, events.size()).clear();
        events.addAll(at, block);
    }

    /** Whether {@code e} belongs with {@code hit}: deaths, dodges,
     *  stat changes and voice cues always do; otherwise events of the
     *  same type from the same attacker, or the same source and spell. */
    private static boolean ridesWith(CombatEvent hit, CombatEvent e) {
        switch (e.getType()) {
            case DEATH: case DODGE: case STAT_CHANGE: case VOICE_CUE: return true;
            default: return e.getType() == hit.getType() && switch (e.getType()) {
                case ATTACK_CREATURE, THROW -> e.getCreature() == hit.getCreature();
                case ABILITY_DAMAGE, STATUS_APPLIED, SPELL_FX, HEAL ->
                        e.getSource() == hit.getSource()
                        && Objects.equals(e.getSpell(), hit.getSpell());
                default -> false;
            };
        }
    }

    /** Chance an Undead reanimates: 0.33 plus 0.064 per rank tier,
     *  capped at 0.65. */
    public static double reanimateChance(CardRank rank) {
        int tier = rank == null ? 0 : rank.getTier();
        // Example: a null rank counts as tier 0, giving 0.33. Tier 3 gives 0.33 + 0.192 = 0.522.
        // Tier 5 reaches the 0.65 cap exactly, and higher tiers stay at 0.65.
        return Math.min(0.65, 0.33 + 0.064 * tier);
    }

    /** Replaceable roll source for reanimation. */
    public static DoubleSupplier reanimateRoll =
            () -> GameRng.get().nextDouble();

    /**
     * The acting seats' creatures in combat order: by row, then the
     * creature furthest forward in its move direction first. Guards of
     * a queen that is also acting are placed right after their queen.
     */
    private List<CreatureCard> orderedCreatures(Board board, List<PlayerId> owners) {
        List<CreatureCard> all = new ArrayList<>();
        for (PlayerId owner : owners) all.addAll(board.getPlayerCreatures(owner));
        // Rows ascend, and the direction is read from creature a. Example: with dir +1, a at
        // column 5 and b at column 2, the result is -3, so a acts first. Creatures off the board
        // compare as equal.
        all.sort((a, b) -> {
            Tile ta = board.getCreatureTile(a);
            Tile tb = board.getCreatureTile(b);
            if (ta == null || tb == null) return 0;
            if (ta.getRow() != tb.getRow()) return ta.getRow() - tb.getRow();
            int dir = a.getMoveDirection(board);
            return dir * (tb.getCol() - ta.getCol());   // further forward first
        });
        List<CreatureCard> guards = new ArrayList<>();
        for (CreatureCard c : all) {
            CreatureCard queen = AstarteGuardAbility.queenOf(c);
            // A guard is regrouped only when its queen is also acting. Guards behind one queen
            // keep their sorted order.
            if (queen != null && all.contains(queen)) guards.add(c);
        }
        if (guards.isEmpty()) return all;
        all.removeAll(guards);
        List<CreatureCard> out = new ArrayList<>();
        for (CreatureCard c : all) {
            out.add(c);
            for (CreatureCard g : guards) {
                if (AstarteGuardAbility.queenOf(g) == c) out.add(g);
            }
        }
        return out;
    }

    private PlayerId enemyInRow(GameState state, PlayerId attacker, int row) {
        PlayerId laneVictim = state.getBoard().getEnemyAvatar(attacker, row) != null
                ? state.getBoard().getEnemyAvatar(attacker, row).getPlayerId()
                : state.getEnemyPlayerId(attacker);
        Player seated = state.getPlayer(laneVictim);
        // An absent seat or a living one keeps the lane. Only a fallen seat redirects.
        if (seated == null || seated.isAlive()) return laneVictim;
        return nearestLivingEnemy(state, attacker, row, laneVictim);
    }

    /** The living enemy whose lane is closest to this row, or
     *  {@code fallback} if there is none. */
    private PlayerId nearestLivingEnemy(GameState state, PlayerId attacker, int row,
                                        PlayerId fallback) {
        PlayerId best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Player p : state.getAllPlayers()) {
            PlayerId id = p.getPlayerId();
            if (!attacker.isEnemyOf(id) || !p.isAlive()) continue;
            int start = state.getGameMode().laneStartRow(id);
            int end = start + state.getGameMode().rowsPerLane() - 1;
            // Example: a lane starting at row 3 with 2 rows per lane spans rows 3–4. Row 1 is 2
            // away, row 6 is 2 away, and row 4 is 0 away.
            int dist = row < start ? start - row : Math.max(0, row - end);
            if (dist < bestDist) { bestDist = dist; best = id; }
        }
        return best != null ? best : fallback;
    }
}
