/*
 * Walks a spell result's events in list order and mutates the creatures, tiles, board and game
 * state they name, collecting a combat-log event for most applied changes. The caller-built
 * SpellContext supplies the board, game state, caster and anchor tile, and a null board or state
 * makes board-dependent events skip or lose their tile. Nothing is kept between calls, so events
 * take effect in the order the effect added them.
 */
package org.example.kardgame.gameplay.model.spell;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * The engine that turns the pure {@link SpellResult}/{@link SpellEvent}
 * description into real state mutations on {@code CreatureCard} / {@code Board}
 * / {@code GameState}. View-neutral.
 */
public final class SpellEffectApplier {

    /**
     * Static-only; the private constructor blocks instantiation.
     */
    private SpellEffectApplier() {}

    /**
     * Applies all structured events to their targets and returns the combat-log
     * events produced (spell-cast + per-event). Events with a missing target
     * are skipped.
     */
    public static List<CombatEvent> apply(SpellResult result, SpellContext ctx) {
        List<CombatEvent> events = new ArrayList<>();
        // A null result returns the empty list before the context is read.
        if (result == null) return events;
        Board board = ctx.board();
        GameState state = ctx.gameState();

        // the cast itself is an event (magnitude = biggest effect)
        if (ctx.anchorTile() != null) {
            // Magnitude is the larger aggregate, e.g. damageDealt 6 and healingDone 9 log 9; with
            // no anchor tile no cast event is logged.
            events.add(CombatEvent.spellCast(ctx.caster(), ctx.anchorTile(),
                    Math.max(result.damageDealt(), result.healingDone())));
        }

        for (SpellEvent ev : result.events()) {
            if (ev instanceof SpellEvent.Damage d) {
                if (d.target() == null) continue;
                // The log records the damage the creature reports as taken, which may differ from
                // the requested amount.
                int dealt = d.target().applyIncomingDamage(d.amount());
                Tile on = board == null ? null : board.getCreatureTile(d.target());
                events.add(CombatEvent.attackCreature(ctx.caster(), ctx.anchorTile(),
                        on, dealt, d.target()));
            } else if (ev instanceof SpellEvent.Heal h) {
                if (h.target() == null) continue;
                // Battle stats count only the real health gain: if heal stops at a cap, healing 10
                // on a creature at 95 of 100 tallies 5, while the log event below still shows 10.
                int hpBefore = h.target().getHealth();
                h.target().heal(h.amount());
                BattleStats.heal(h.target().getHealth() - hpBefore);
                Tile on = board == null ? null : board.getCreatureTile(h.target());
                events.add(CombatEvent.heal(h.target(), on, h.amount()));
            } else if (ev instanceof SpellEvent.AvatarDamage ad) {
                if (state == null) continue;
                state.damagePlayer(ad.player(), ad.amount());
                // Avatar damage only feeds the stats tally and adds no combat-log event.
                BattleStats.heroDamage(null, ad.amount());
            } else if (ev instanceof SpellEvent.AvatarHeal ah) {
                if (state == null) continue;
                state.healPlayer(ah.player(), ah.amount());
                events.add(CombatEvent.heal(null, null, ah.amount()));
            } else if (ev instanceof SpellEvent.ApplyStatus s) {
                if (s.target() == null) continue;
                s.target().applyStatus(s.status(), s.value(), s.turns());
                Tile on = board == null ? null : board.getCreatureTile(s.target());
                events.add(CombatEvent.statusApplied(s.target(), on, s.turns()));
            } else if (ev instanceof SpellEvent.GrantShield g) {
                if (g.target() == null) continue;
                g.target().grantShield(g.hp(), g.turns());
                Tile on = board == null ? null : board.getCreatureTile(g.target());
                events.add(CombatEvent.shieldGranted(g.target(), on, g.hp()));
            } else if (ev instanceof SpellEvent.AddModifier m) {
                if (m.target() == null) continue;
                // Modifiers take effect without a log event.
                m.target().addModifier(m.modifier());
            } else if (ev instanceof SpellEvent.AttachTile at) {
                if (at.tile() != null) {
                    at.tile().setAttachment(at.attachment());
                    events.add(CombatEvent.tileAttached(at.tile(), at.attachment().turnsRemaining()));
                }
            } else if (ev instanceof SpellEvent.Push p) {
                if (board == null || p.target() == null) continue;
                // The tile is read before and after the push so the log can show both ends; a push
                // that moves zero squares logs nothing.
                Tile from = board.getCreatureTile(p.target());
                int moved = board.push(p.target(), p.dirRow(), p.dirCol(), p.distance());
                Tile to = board.getCreatureTile(p.target());
                if (moved > 0) events.add(CombatEvent.push(p.target(), from, to, moved));
            }
        }
        return events;
    }
}
