/*
 * Static rule hooks that mythos skills add on top of the core combat and upkeep code. attach binds
 * the current GameState and resets all shared state. Shared state is the game, the striker (set
 * while blow runs), the caster (set while casting runs), the passing flag (set while redirected
 * damage is dealt) and the per-combat move counts. Zone rules read the TileAttachment on the
 * creature's tile and compare its owner with the creature's owner. Redirected damage, hero hits
 * and kills are recorded in the game's chain as CombatEvents.
 */
package org.example.kardgame.gameplay.model.spell.mythos;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.ability.demon.AstarteGuardAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.ModifierBag;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;

/** Static rule hooks that mythos skills add to the game. */
public final class SkillRules {

    private SkillRules() {}

    /** The game being played. */
    private static GameState game;

    /** The creature whose blow is being resolved, if any. */
    private static CreatureCard striker;

    /** The player whose skill is being cast, if any. */
    private static PlayerId caster;

    /** {@code true} while redirected damage is being dealt, so it is not redirected again. */
    private static boolean passing;

    /**
     * Tiles each creature has moved in the current combat, keyed by identity so that two equal
     * cards are counted apart; noteMove fills it, attackBonus and tilesMoved read it, and attach
     * and beginCombat clear it.
     */
    private static final Map<CreatureCard, Integer> moved = new IdentityHashMap<>();

    // ==================================================================
    //  The game
    // ==================================================================

    public static void attach(GameState g) {
        // Clears every piece of shared state so a striker, caster, passing flag or move count left
        // over from an earlier game cannot affect the new one.
        game = g;
        striker = null;
        caster = null;
        passing = false;
        moved.clear();
    }

    public static GameState game() { return game; }

    /**
     * Without an attached game there is no board, so callers treat null as "no zones and no
     * redirection".
     */
    private static Board board() { return game == null ? null : game.getBoard(); }

    /** Runs {@code body} with {@code player} as the current caster. */
    public static void casting(PlayerId player, Runnable body) {
        // The previous caster is restored in finally, so a nested cast hands control back to the
        // outer caster and an exception in body does not leave a caster set.
        PlayerId prev = caster;
        caster = player;
        try { body.run(); } finally { caster = prev; }
    }

    /**
     * Archer and melee are told apart by range alone (2 or more versus 1 or less), so no creature
     * is both; null counts as neither.
     */
    public static boolean isArcher(CreatureCard c) { return c != null && c.getRange() >= 2; }

    public static boolean isMelee(CreatureCard c) { return c != null && c.getRange() <= 1; }

    public static boolean isCavalry(CreatureCard c) { return c != null && c.getMovement() >= 3; }

    /** The card's initial cooldown, or 0 for no card. */
    public static int countdownOf(Card c) {
        return c == null ? 0 : c.getInitialCooldown();
    }

    /** The player a charmed creature originally belonged to, else its current owner. */
    public static PlayerId trueOwner(CreatureCard c) {
        if (c == null) return null;
        // CHARMED stores the original owner's seat plus one, so 0 means not charmed; a value of 2
        // gives PlayerId.forSeat(1).
        int seat = c.modifiers().statusValue(Status.CHARMED);
        return seat > 0 ? PlayerId.forSeat(seat - 1) : c.getOwnerId();
    }

    // ==================================================================
    //  Fields — the zone a creature is standing on
    // ==================================================================

    public static TileAttachment zoneUnder(CreatureCard c) {
        Board b = board();
        if (b == null || c == null) return null;
        // A creature that is not on the board has no tile and so stands in no zone.
        Tile t = b.getCreatureTile(c);
        return t == null ? null : t.getAttachment();
    }

    private static boolean is(TileAttachment a, TileAttachment.Kind k) {
        return a != null && a.kind() == k;
    }

    /**
     * Both owners must be known; an unowned zone is neither enemy nor ally of anyone, and the
     * creature's current owner is used, so a charmed creature is judged by its new side.
     */
    private static boolean enemyOf(CreatureCard c, TileAttachment a) {
        return a.owner() != null && c.getOwnerId() != null
                && c.getOwnerId().isEnemyOf(a.owner());
    }

    private static boolean allyOf(CreatureCard c, TileAttachment a) {
        return a.owner() != null && c.getOwnerId() != null
                && c.getOwnerId().isAlliedWith(a.owner());
    }

    public static int maxHealthMalus(CreatureCard c) {
        TileAttachment a = zoneUnder(c);
        // The vortex lowers maximum health by its value only for creatures of an enemy of the
        // vortex's owner.
        return is(a, TileAttachment.Kind.COSMIC_VORTEX) && enemyOf(c, a) ? a.value() : 0;
    }

    /** A charging creature is not held by roots. */
    public static boolean ignoresRoots(CreatureCard c) {
        return c != null && c.modifiers().hasStatus(Status.CHARGING);
    }

    public static int movementMalus(CreatureCard c) {
        // Charging and flying creatures ignore both hell hands and the swamp, and neither zone
        // checks who owns it.
        if (ignoresRoots(c) || c.isFlying()) return 0;
        TileAttachment a = zoneUnder(c);
        if (is(a, TileAttachment.Kind.HELL_HANDS)) return 1000; // rooted
        if (is(a, TileAttachment.Kind.POISON_SWAMP)) return 3;  // slowed
        return 0;
    }

    public static int rangeBonus(CreatureCard c) {
        TileAttachment a = zoneUnder(c);
        // High ground adds its value to range only for allied archers; isSniper tests exactly the
        // same three conditions.
        return is(a, TileAttachment.Kind.HIGH_GROUND)
                && allyOf(c, a) && isArcher(c) ? a.value() : 0;
    }

    public static boolean isSniper(CreatureCard c) {
        TileAttachment a = zoneUnder(c);
        return is(a, TileAttachment.Kind.HIGH_GROUND)
                && allyOf(c, a) && isArcher(c);
    }

    public static boolean inSmoke(Tile t) {
        return t != null && is(t.getAttachment(), TileAttachment.Kind.SMOKE_SCREEN);
    }

    /**
     * Hell hands stop healing for every creature on them, flyers and chargers included, unlike the
     * movement rules.
     */
    public static boolean cannotHeal(CreatureCard c) {
        return c.modifiers().hasStatus(Status.UNHEALABLE)
                || is(zoneUnder(c), TileAttachment.Kind.HELL_HANDS);
    }

    /**
     * A refuge keeps out only enemies of its owner; allies, and movers with no owner, may enter.
     */
    public static boolean barred(CreatureCard mover, Tile t) {
        TileAttachment a = t == null ? null : t.getAttachment();
        return is(a, TileAttachment.Kind.REFUGE) && enemyOf(mover, a);
    }

    /**
     * Hell hands end the move of a ground creature that enters them; flyers and charging creatures
     * pass through.
     */
    public static boolean stopsOn(CreatureCard mover, Tile t) {
        TileAttachment a = t == null ? null : t.getAttachment();
        return is(a, TileAttachment.Kind.HELL_HANDS)
                && !mover.isFlying() && !ignoresRoots(mover);
    }

    // ==================================================================
    //  Arctic ground — barrier and sanctity
    // ==================================================================

    public static boolean blocksEffect(CreatureCard c, Status s) {
        // The barrier blocks every status except itself and SANCTIFIED, so a barrier can be
        // renewed and sanctification still lands.
        return c.modifiers().hasStatus(Status.ARCTIC_BARRIER)
                && s != Status.ARCTIC_BARRIER && s != Status.SANCTIFIED;
    }

    /** Whether an arctic barrier shields the creature from new modifiers. */
    public static boolean blocksModifier(CreatureCard c) {
        // Unlike blocksEffect, this has no exceptions: any barrier status blocks every new
        // modifier.
        return c.modifiers().hasStatus(Status.ARCTIC_BARRIER);
    }

    // ==================================================================
    //  Combat
    // ==================================================================

    public static void beginCombat() { moved.clear(); }

    public static void noteMove(CreatureCard c, int tiles) {
        // Distances add up over several moves in one combat, so moves of 2 and then 3 tiles give
        // 5; zero or negative moves are ignored.
        if (c != null && tiles > 0) moved.merge(c, tiles, Integer::sum);
    }

    public static int tilesMoved(CreatureCard c) { return c == null ? 0 : moved.getOrDefault(c, 0); }

    public static int attackBonus(CreatureCard a) {
        int bonus = 0;
        TileAttachment z = zoneUnder(a);
        // Rally point adds its value to any creature standing on it, whoever owns the zone;
        // slaughter pit helps only allied melee creatures.
        if (is(z, TileAttachment.Kind.RALLY_POINT)) bonus += z.value();
        if (is(z, TileAttachment.Kind.SLAUGHTER_PIT) && allyOf(a, z) && isMelee(a)) bonus += z.value();
        int charge = a.modifiers().statusValue(Status.CHARGING);
        // Charge adds the CHARGING value for every two full tiles moved: CHARGING 2 after 5 tiles
        // gives 2 * (5 / 2) = 4, and 1 tile gives nothing.
        if (charge > 0) bonus += charge * (moved.getOrDefault(a, 0) / 2);
        return bonus;
    }

    public static int versus(CreatureCard a, CreatureCard v, int damage) {
        // Both doublings can apply together: a charging attacker with cavalry bane hitting a fast
        // archer turns 3 into 12.
        if (a.modifiers().hasStatus(Status.CAVALRY_BANE) && isCavalry(v)) damage *= 2;
        if (a.modifiers().hasStatus(Status.CHARGING) && isArcher(v)) damage *= 2;
        return damage;
    }

    /** Deals an attacker's blow to a victim, piercing if the attacker has Sunder; returns the damage dealt. */
    public static int blow(CreatureCard attacker, CreatureCard victim, int damage) {
        // The striker is saved and restored so that passOn, reached from applyIncomingDamage, can
        // reflect Sanctuary damage back onto the attacker, and a nested blow hands back the outer
        // striker.
        CreatureCard prev = striker;
        striker = attacker;
        try {
            DamageKind kind = attacker.modifiers().hasStatus(Status.SUNDER)
                    ? DamageKind.PIERCE : DamageKind.PHYSICAL;
            // Matchup doubling from versus is applied before the victim's own damage handling; the
            // return value is whatever applyIncomingDamage reports as dealt.
            return victim.applyIncomingDamage(versus(attacker, victim, damage), kind);
        } finally { striker = prev; }
    }

    public static CreatureCard striker() { return striker; }

    public static boolean counters(CreatureCard c) {
        return c.modifiers().hasStatus(Status.COUNTERATTACK);
    }

    public static boolean firstStrikes(CreatureCard c) {
        return c.modifiers().hasStatus(Status.FIRST_STRIKE);
    }

    public static boolean cleaves(CreatureCard c) {
        return c.modifiers().hasStatus(Status.CLEAVING);
    }

    public static void afterBlow(CreatureCard a, CreatureCard v, int dealt) {
        // A blow that dealt nothing triggers none of the on-hit effects below.
        if (dealt <= 0 || a == null || v == null) return;
        int heroic = a.modifiers().statusValue(Status.HEROIC);
        if (heroic > 0) {
            // Each damaging blow adds another permanent bonus, so HEROIC 1 after three hits gives
            // +3 damage.
            a.addModifier(new Modifier("STAT::DAMAGE_BONUS", heroic, Modifier.PERMANENT));
        }
        if (game != null && a.modifiers().hasStatus(Status.HOLY_ATTACK)) {
            // Holy attack heals the attacker's original owner by the damage dealt, so a charmed
            // attacker heals its former side.
            game.healPlayer(trueOwner(a), dealt);
        }
        int decay = a.modifiers().statusValue(Status.DECAY);
        // Decay is only put on a victim that survived the blow.
        if (decay > 0 && v.isAlive()) v.applyStatus(Status.DECAYING, decay, 1);
        // The zone under the attacker can pass the dealt damage on to a hero.
        TileAttachment z = zoneUnder(a);
        if (is(z, TileAttachment.Kind.SLAUGHTER_PIT) && allyOf(a, z) && isMelee(a)) {
            // On an allied slaughter pit, a melee blow also hits the victim's original hero for
            // the same amount.
            heroHit(trueOwner(v), dealt, "slaughter_pit");
        }
        if (is(z, TileAttachment.Kind.BETRAYERS_GATE) && enemyOf(a, z)) {
            // On an enemy betrayer's gate, the attacker's own original hero takes the damage the
            // attacker just dealt.
            heroHit(trueOwner(a), dealt, "betrayers_gate");
        }
    }

    /** A creature on an enemy Betrayer's Gate passes the health it loses on to its own hero. */
    public static void afterLoss(CreatureCard c, int lost) {
        // Losses caused while redirected damage is being dealt are not passed on again, which
        // prevents a feedback loop through the gate.
        if (lost <= 0 || passing) return;
        TileAttachment z = zoneUnder(c);
        if (is(z, TileAttachment.Kind.BETRAYERS_GATE) && enemyOf(c, z)) {
            heroHit(trueOwner(c), lost, "betrayers_gate");
        }
    }

    /** The tile of the first living enemy beside or behind a vigilant creature, or {@code null}. */
    public static Tile vigilantTarget(CreatureCard c, Tile my, int dir, Board b) {
        if (my == null) return null;
        // Vigilance comes either from the status or from any special ability that reports it for
        // this creature.
        if (!c.modifiers().hasStatus(Status.VIGILANT)
                && c.getSpecialAbilities().stream().noneMatch(ab -> ab.vigilant(c))) {
            return null;
        }
        // Offsets are (row, column), and dir is the creature's forward column step, so -dir is
        // behind. They are checked in order: directly behind, above, below, then the two rear
        // diagonals. With dir 1 at (2,3), that is (2,2), (1,3), (3,3), (1,2), (3,2).
        int[][] around = {{0, -dir}, {-1, 0}, {1, 0}, {-1, -dir}, {1, -dir}};
        for (int[] d : around) {
            Tile t = b.getTile(my.getRow() + d[0], my.getCol() + d[1]);
            if (t != null && t.getCard() instanceof CreatureCard o
                    && o.isAlive() && c.isEnemyOf(o)) return t;
        }
        return null;
    }

    /** The tile of the weakest living enemy ahead in the creature's row, within its range. */
    public static Tile weakestAhead(CreatureCard c, Tile my, int dir, Board b) {
        Tile best = null;
        // The scan goes forward one tile at a time up to the effective range and looks past
        // creatures in the way, stopping only at the board edge. A strict less-than keeps the
        // nearer enemy on a tie: with range 3 and enemies of 4 health at steps 1 and 3, the one at
        // step 1 wins.
        for (int step = 1; step <= c.effectiveRange(); step++) {
            Tile t = b.getTile(my.getRow(), my.getCol() + dir * step);
            if (t == null) break;
            if (t.getCard() instanceof CreatureCard o && o.isAlive() && c.isEnemyOf(o)
                    && (best == null || o.getHealth() < ((CreatureCard) best.getCard()).getHealth())) {
                best = t;
            }
        }
        return best;
    }

    // ==================================================================
    //  Redirected damage — Protect, Martyr, Sanctuary
    // ==================================================================

    private static void pass(Runnable body) {
        // While the flag is set, passOn and passOnHero return early, so damage dealt inside body
        // is never redirected again; the flag is cleared in finally even if body throws.
        passing = true;
        try { body.run(); } finally { passing = false; }
    }

    /**
     * Redirects a blow meant for {@code target} through Sanctuary, Protect, a
     * martyr or an Astarte guard.
     *
     * @return {@code true} if the blow was diverted and {@code target} must be spared
     */
    public static boolean passOn(CreatureCard target, int raw, DamageKind kind) {
        // The checks run in precedence order Sanctuary, Protect, martyr, Astarte guard; the first
        // one that applies takes the whole raw amount, and the target takes nothing.
        if (passing || game == null || raw <= 0 || target == null) return false;
        ModifierBag m = target.modifiers();
        if (m.hasStatus(Status.SANCTUARY)) {
            CreatureCard from = striker;
            // Sanctuary reflects the blow onto a different, living striker, or else onto the
            // current caster's hero. If neither exists the damage simply vanishes, but the target
            // is still spared.
            if (from != null && from != target && from.isAlive()) {
                pass(() -> hitBeat(from, from.applyIncomingDamage(raw, kind), "blessing_sanctuary"));
            } else if (caster != null) {
                PlayerId who = caster;
                pass(() -> heroHit(who, raw, "blessing_sanctuary"));
            }
            return true;
        }
        // The aimed-at tile is kept so the recorded event shows where the blow was meant to land;
        // board() is non-null here because game was checked above.
        Tile aimedAt = board().getCreatureTile(target);
        if (m.hasStatus(Status.PROTECTED)) {
            // PROTECTED stores the protecting hero's seat plus one, in the same way as CHARMED.
            PlayerId hero = PlayerId.forSeat(m.statusValue(Status.PROTECTED) - 1);
            pass(() -> heroHit(hero, raw, "protect", aimedAt));
            return true;
        }
        CreatureCard martyr = martyrFor(target);
        if (martyr != null) {
            pass(() -> hitBeat(martyr, martyr.applyIncomingDamage(raw, kind), "command_martyr", aimedAt));
            return true;
        }
        // An Astarte guard takes blows meant for the creature it guards.
        CreatureCard guard = AstarteGuardAbility.takerFor(target, board());
        if (guard != null) {
            pass(() -> hitBeat(guard, guard.applyIncomingDamage(raw, kind), "astarte_guard", aimedAt));
            return true;
        }
        return false;
    }

    /**
     * Lets an allied martyr standing in front of the hero take damage meant for the hero.
     *
     * @return {@code true} if a martyr took the damage
     */
    public static boolean passOnHero(PlayerId hero, int amount) {
        if (passing || game == null || amount <= 0 || hero == null) return false;
        Board b = board();
        PlayerAvatar av = b.getPlayerAvatar(hero);
        if (av == null) return false;

        // A hero stands beside column 0 on the left side and beside the last column on the right.
        // Only tiles in that column and in rows the avatar covers are checked, top row first. The
        // first living allied martyr found takes the whole amount as physical damage.
        int col = av.getSide() == BoardSide.LEFT ? 0 : b.getCols() - 1;
        for (int r = 0; r < b.getRows(); r++) {
            if (!av.coversRow(r)) continue;
            Tile t = b.getTile(r, col);
            if (t == null || !(t.getCard() instanceof CreatureCard c)) continue;
            if (c.isAlive() && c.modifiers().hasStatus(Status.MARTYR)
                    && c.getOwnerId() != null && c.getOwnerId().isAlliedWith(hero)) {
                pass(() -> hitBeat(c, c.applyIncomingDamage(amount, DamageKind.PHYSICAL), "command_martyr"));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first living ally with MARTYR in adjacentTiles order, never the target itself; a
     * target that is off the board has no martyr.
     */
    private static CreatureCard martyrFor(CreatureCard target) {
        Board b = board();
        Tile at = b == null ? null : b.getCreatureTile(target);
        if (at == null) return null;
        for (Tile t : b.adjacentTiles(at)) {
            if (!(t.getCard() instanceof CreatureCard c)) continue;
            if (c == target || !c.isAlive() || !c.isAllyOf(target)) continue;
            if (c.modifiers().hasStatus(Status.MARTYR)) return c;
        }
        return null;
    }

    /** Records spell damage dealt to a creature, if any was dealt. */
    private static void hitBeat(CreatureCard c, int dealt, String skill) {
        hitBeat(c, dealt, skill, null);
    }

    private static void hitBeat(CreatureCard c, int dealt, String skill, Tile aimedAt) {
        // Nothing is recorded when no damage landed. aimedAt is null for damage that was not
        // redirected.
        if (game == null || dealt <= 0) return;
        game.recordInChain(CombatEvent.spellDamage(skill, c, board().getCreatureTile(c), dealt)
                .redirectedFrom(aimedAt));
    }

    /** Damages a hero by spell and records the health it lost. */
    public static void heroHit(PlayerId hero, int amount, String skill) {
        heroHit(hero, amount, skill, null);
    }

    private static void heroHit(PlayerId hero, int amount, String skill, Tile aimedAt) {
        if (game == null || hero == null || amount <= 0) return;
        Player p = game.getPlayer(hero);
        if (p == null) return;
        // Health is read before and after, so the event records what damagePlayer actually
        // removed, which may be less than amount.
        int before = p.getHealth();
        game.damagePlayer(hero, amount);
        int lost = before - p.getHealth();
        if (lost > 0) game.recordInChain(CombatEvent.playerDamage(skill, hero, lost).redirectedFrom(aimedAt));
    }

    /** Deals a living creature damage equal to its health, without redirection, and records it. */
    public static void kill(CreatureCard c, String skill) {
        // Running inside pass keeps any redirection hook from diverting the kill, and only the
        // health actually lost is recorded, so a creature that resists is not reported as losing
        // more.
        if (c == null || !c.isAlive()) return;
        int hp = c.getHealth();
        pass(() -> c.takeDamage(hp));
        // Record only the health actually lost.
        int lost = hp - c.getHealth();
        if (lost > 0) hitBeat(c, lost, skill);
    }

    // ==================================================================
    //  Death
    // ==================================================================

    public static boolean staysDead(CreatureCard c) {
        // A sanctified creature cannot be saved by a guardian angel; penance chamber relies on
        // this.
        return c != null && c.modifiers().hasStatus(Status.SANCTIFIED);
    }

    public static boolean guardianSaves(CreatureCard c, Tile t, List<CombatEvent> events) {
        if (!c.modifiers().hasStatus(Status.GUARDIAN_ANGEL) || staysDead(c)) return false;
        // The angel is used up on the first save. The revival, an effect event and a heal event
        // for the health restored are all produced, and true tells the caller the creature lives
        // on.
        c.removeStatus(Status.GUARDIAN_ANGEL);
        int restored = c.reviveAtFullHealth();
        events.add(CombatEvent.spellFx("guardian_angel", c, t));
        events.add(CombatEvent.spellHeal("guardian_angel", c, t, restored));
        return true;
    }

    public static void onDeath(CreatureCard c, Tile t, List<CombatEvent> events) {
        int boom = c.modifiers().statusValue(Status.EXPLOSIVE);
        Board b = board();
        // Only creatures with a positive EXPLOSIVE value and a known tile explode; the blast deals
        // that value as magic damage.
        if (boom <= 0 || b == null || t == null) return;
        events.add(CombatEvent.spellFx("detonate", null, t));
        for (Tile n : b.adjacentTiles(t)) {
            // Each living neighbour is hit, and an event is added only when damage actually
            // landed.
            if (n.getCard() instanceof CreatureCard o && o.isAlive()) {
                int dealt = o.applyIncomingDamage(boom, DamageKind.MAGIC);
                if (dealt > 0) events.add(CombatEvent.spellDamage("detonate", o, n, dealt)
                        .withHit(HitKind.BLAST));
            }
        }
        // The blast also hits a hero standing next to the tile.
        for (PlayerAvatar av : b.getAllAvatars().values()) {
            int col = av.getSide() == BoardSide.LEFT ? 0 : b.getCols() - 1;
            // A hero is hit when the tile lies in the hero's edge column and in a row the avatar
            // covers, using the same column rule as passOnHero.
            if (t.getCol() == col && av.coversRow(t.getRow())) {
                Player p = game.getPlayer(av.getPlayerId());
                if (p != null && p.isAlive()) {
                    int before = p.getHealth();
                    game.damagePlayer(av.getPlayerId(), boom);
                    if (before > p.getHealth()) {
                        events.add(CombatEvent.playerDamage("detonate", av.getPlayerId(), before - p.getHealth()));
                    }
                }
            }
        }
    }

    // ==================================================================
    //  Upkeep
    // ==================================================================

    public static void ownTurnTick(CreatureCard c) {
        if (game == null || c == null || !c.isAlive()) return;
        int regen = c.modifiers().statusValue(Status.REGENERATION);
        // Regeneration heals before zone damage is applied, so a creature can be healed and then
        // hurt in the same tick.
        if (regen > 0) game.healCreature(c, regen);

        TileAttachment z = zoneUnder(c);
        // Only one zone effect applies per tick. Hell hands hurt flyers too, the swamp spares
        // them, and neither checks who owns the zone.
        if (is(z, TileAttachment.Kind.HELL_HANDS)) {
            game.damageCreature(c, z.value());
        } else if (is(z, TileAttachment.Kind.POISON_SWAMP) && !c.isFlying()) {
            game.damageCreature(c, z.value());
        } else if (is(z, TileAttachment.Kind.PENANCE_CHAMBER) && enemyOf(c, z)) {
            // SANCTIFIED is applied before the damage so that, if the creature dies of its own
            // effective damage, it stays dead; a survivor has the status removed again.
            c.applyStatus(Status.SANCTIFIED, 1, Modifier.PERMANENT);
            game.damageCreature(c, Math.max(0, c.effectiveDamage()));
            if (c.isAlive()) c.removeStatus(Status.SANCTIFIED);
        }

        int distract = c.modifiers().statusValue(Status.DISTRACTION);
        if (distract > 0) {
            // Distraction delays one random card in the hand of the enemy of the creature's
            // original owner; an empty hand is left alone.
            Player foe = game.getPlayer(game.getEnemyPlayerId(trueOwner(c)));
            List<Card> hand = foe == null ? List.of() : foe.getHand();
            if (!hand.isEmpty()) {
                hand.get(GameRng.get().nextInt(hand.size())).delayCooldown(distract);
            }
        }
        // Health is clamped last, after healing and zone damage, so the tick ends with health
        // within the limits clampHealth keeps.
        c.clampHealth();
    }

    /** Summons a random creature from the player's graveyard onto each of their empty heavenly portals. */
    public static void portals(PlayerId player, List<CombatEvent> events) {
        Board b = board();
        if (b == null) return;
        Player owner = game.getPlayer(player);
        // A swept player gets no portal summons.
        if (owner == null || game.isSwept(player)) return;

        for (Tile[] row : b.getAllTiles()) {
            for (Tile t : row) {
                TileAttachment a = t.getAttachment();
                if (!is(a, TileAttachment.Kind.HEAVENLY_PORTAL) || a.owner() != player) continue;
                if (t.hasCard()) continue;
                // The graveyard is gathered again for each portal because an earlier portal in the
                // same pass may already have taken a creature.
                List<CreatureCard> dead = new ArrayList<>();
                for (Card g : owner.getGraveyard()) if (g instanceof CreatureCard cc) dead.add(cc);
                if (dead.isEmpty()) continue;
                CreatureCard back = dead.get(GameRng.get().nextInt(dead.size()));
                // If the row cannot hold the chosen creature, that portal stays empty for this
                // turn and the creature stays in the graveyard.
                if (b.canHold(t.getRow(), back)) {
                    owner.takeFromGraveyard(back);
                    back.restoreBase();
                    game.summon(back, player, t, events);
                    events.add(CombatEvent.spellFx("heavenly_portal", back, t));
                }
            }
        }
    }

    public static void afterCombat(PlayerId player) {
        Board b = board();
        if (b == null) return;
        for (CreatureCard c : b.getPlayerCreatures(player)) {
            // Doomed creatures of this player die through kill, so neither Sanctuary nor a martyr
            // can save them.
            if (c.isAlive() && c.modifiers().hasStatus(Status.DOOMED)) {
                game.recordInChain(CombatEvent.spellFx("time_to_die", c, b.getCreatureTile(c)));
                kill(c, "time_to_die");
            }
        }
        for (CreatureCard c : b.getAllCreatures()) {
            int seat = c.modifiers().statusValue(Status.CHARMED);
            int left = c.modifiers().statusTurns(Status.CHARMED);
            // A charm held by this player ends when one turn or less remains; turns of -1 are left
            // alone. The creature then returns to the seat stored in the status.
            if (seat > 0 && c.getOwnerId() == player && left != -1 && left <= 1) {
                c.removeStatus(Status.CHARMED);
                c.setOwnerId(PlayerId.forSeat(seat - 1));
            }
        }
    }
}
