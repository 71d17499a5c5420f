/*
 * Builds and registers the rogue spell effects with the injected registry, keyed by string id,
 * once the bean is constructed. Each effect is a lambda taking a spell context and a skill rank.
 * It scales its base numbers through SpellMath, then resolves targets through the static helpers
 * at the bottom, which read the anchor tile, the board and the caster id from the context. Most
 * effects only describe their outcome as a log line plus damage, status, modifier, shield or
 * tile-attachment events in a SpellResult. Lockpick alone changes the tile and creature directly.
 */
package org.example.kardgame.gameplay.model.spell.effects;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.spell.SpellContext;
import org.example.kardgame.gameplay.model.spell.SpellEffect;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.gameplay.model.spell.SpellEvent;
import org.example.kardgame.gameplay.model.spell.SpellResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers the effects for the {@code ROGUE_*} base spell ids.
 *
 * <p>Rogue = stealth, single-target burst, traps, debuffs.
 *
 * <p>Convention:
 * <ul>
 *   <li>{@code context.anchorTile()} is the tile the spell is centred on.</li>
 *   <li>{@link #enemiesInRadius} / {@link #friendliesInRadius} expand from
 *       {@code anchorTile}.</li>
 * </ul>
 */
@Component
public class RogueBaseSpells {

    /**
     * Registry that receives every effect; it is filled only by register(), so an effect id is
     * unknown to the registry until this bean has been initialised.
     */
    private final SpellEffectRegistry registry;

    @Autowired
    public RogueBaseSpells(SpellEffectRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs after constructor injection, so the registry field is already set when the
     * registerEffect calls below reach it.
     */
    @PostConstruct
    void register() {

        // ROGUE_BACKSTAB — High single-target damage.
        registerEffect("ROGUE_BACKSTAB", (context, rank) -> {
            // Rank scaling rounds to the nearest int; for example, a multiplier of 1.5 turns the
            // base 12 into 18. The log line is emitted even when no enemy is found, so the result
            // is never empty of text.
            int baseDmg = SpellMath.scale(12, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Backstab — " + baseDmg + " damage from flank/behind.");
            CreatureCard enemy = enemyOnAnchor(context);
            // The anchor must hold a creature owned by someone other than the caster; otherwise
            // the spell resolves with only the log.
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, baseDmg));
            }
            return builder.build();
        });

        // ROGUE_SMOKE_BOMB — Cloak allies and disorient enemies in radius.
        registerEffect("ROGUE_SMOKE_BOMB", (context, rank) -> {
            // scaleTurns and scaleRadius never go below 1, so even a small multiplier keeps a
            // one-turn, one-tile smoke cloud.
            int turns = SpellMath.scaleTurns(2, rank);
            int radius = SpellMath.scaleRadius(1, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Smoke Bomb — allies hidden, enemies blinded in "
                            + radius + "-tile radius for " + turns + " turn(s).");
            // Allies and enemies are gathered from the same radius around the anchor, split by
            // owner id, so one creature lands in exactly one of the two loops.
            for (CreatureCard ally : friendliesInRadius(context, radius)) {
                builder.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            for (CreatureCard enemy : enemiesInRadius(context, radius)) {
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.SILENCE, 1, turns));
            }
            return builder.build();
        });

        // ROGUE_POISON_DART — Poison damage-over-time.
        registerEffect("ROGUE_POISON_DART", (context, rank) -> {
            int dmgPerTurn = SpellMath.scale(2, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Poison Dart: " + dmgPerTurn + " damage/turn for " + turns + " turns.");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                // The first tick lands immediately as plain damage; the POISONED status then
                // carries the per-turn amount as its magnitude for the scaled number of turns.
                builder.event(new SpellEvent.Damage(enemy, dmgPerTurn));
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.POISONED, dmgPerTurn, turns));
            }
            return builder.build();
        });

        // ROGUE_SHADOW_STEP — High single-target damage.
        registerEffect("ROGUE_SHADOW_STEP", (context, rank) -> {
            int dmg = SpellMath.scale(14, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Shadow Step — guaranteed crit, " + dmg + " damage.");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, dmg));
            }
            return builder.build();
        });

        // ROGUE_BEAR_TRAP — Damaging tile trap; roots an enemy on the anchor tile.
        registerEffect("ROGUE_BEAR_TRAP", (context, rank) -> {
            int turns = SpellMath.scaleTurns(2, rank);
            int trapDmg = SpellMath.scale(4, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Bear Trap planted — first enemy rooted for "
                            + turns + " turn(s), " + trapDmg + " damage on trigger.");
            // The trap is attached only when an anchor exists, and it is tagged with the caster
            // id. Its fields are the trap damage, 0 and the scaled duration.
            if (context.anchorTile() != null) {
                builder.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.TRAP_DAMAGE,
                                context.casterPlayerId(), trapDmg, 0, turns)));
            }
            // Besides arming the tile, an enemy already standing on the anchor is hit and rooted
            // at once rather than waiting for the trap.
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, trapDmg));
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.ROOT, 1, turns));
            }
            return builder.build();
        });

        // ROGUE_EVASION — Ally becomes invulnerable for a few turns.
        registerEffect("ROGUE_EVASION", (context, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Evasion ready — next attack(s) auto-dodged for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                builder.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            return builder.build();
        });

        // ROGUE_SNEAK_ATTACK — Next attack from stealth deals bonus damage.
        registerEffect("ROGUE_SNEAK_ATTACK", (context, rank) -> {
            int bonus = SpellMath.scale(8, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Sneak Attack — next attack from stealth deals +"
                            + bonus + " bonus damage.");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                // The damage bonus modifier and the EMPOWERED status both use the scaled bonus and
                // last one turn, so the buff covers only the next turn.
                builder.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::DAMAGE_BONUS", bonus, 1)));
                builder.event(new SpellEvent.ApplyStatus(ally, Status.EMPOWERED, bonus, 1));
            }
            return builder.build();
        });

        // ROGUE_GARROTE — Single-target silence + damage-over-time.
        registerEffect("ROGUE_GARROTE", (context, rank) -> {
            int dmgPerTurn = SpellMath.scale(3, rank);
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Garrote — silenced + " + dmgPerTurn + " dmg/turn for "
                            + turns + " turns.");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, dmgPerTurn));
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.SILENCE, 1, turns));
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.BLEEDING, dmgPerTurn, turns));
            }
            return builder.build();
        });

        // ROGUE_VANISH — Allied model becomes invulnerable and repositions.
        registerEffect("ROGUE_VANISH", (context, rank) -> {
            // The move bonus is scaled with scale(), not scaleRadius, so it can round down to 0
            // for a low multiplier.
            int mv = SpellMath.scale(4, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Vanish — model repositions within " + mv + " tiles.");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                builder.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::MOVEMENT_BONUS", mv, 1)));
                builder.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, 1));
            }
            return builder.build();
        });

        // ROGUE_DEADLY_POISON — Damage bonus on attacks (buff).
        registerEffect("ROGUE_DEADLY_POISON", (context, rank) -> {
            int bonus = SpellMath.scale(2, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Deadly Poison coats weapons (+" + bonus
                            + " damage on attacks for " + turns + " turns).");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                builder.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::DAMAGE_BONUS", bonus, turns)));
            }
            return builder.build();
        });

        // ROGUE_ASSASSINATE — High single-target execute. Bonus vs low-health enemies.
        registerEffect("ROGUE_ASSASSINATE", (context, rank) -> {
            // Normal damage uses base 20. If the enemy is at or below a third of its max health
            // (integer division, so max 10 gives a threshold of 3), the base switches to 35.
            int baseDmg = SpellMath.scale(20, rank);
            CreatureCard enemy = enemyOnAnchor(context);
            int dmg = baseDmg;
            // The maxHealth > 0 check keeps a creature with zero max health from counting as
            // low-health through 0 <= 0.
            if (enemy != null && enemy.getMaxHealth() > 0
                    && enemy.getHealth() <= enemy.getMaxHealth() / 3) {
                dmg = SpellMath.scale(35, rank);
            }
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Assassinate — " + dmg + " damage; bonus vs low-HP targets.");
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, dmg));
            }
            return builder.build();
        });

        // ROGUE_CALTROPS — Tile attachment with damage & slow.
        registerEffect("ROGUE_CALTROPS", (context, rank) -> {
            // The trap uses the same scaled damage as the immediate hit. Unlike Bear Trap, its
            // attachment passes 1 instead of 0 in the fourth field.
            int dmg = SpellMath.scale(2, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Caltrops scattered — " + dmg + " damage and slow on cross for "
                            + turns + " turn(s).");
            if (context.anchorTile() != null) {
                builder.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.TRAP_DAMAGE,
                                context.casterPlayerId(), dmg, 1, turns)));
            }
            // The radius is fixed at 1 and does not scale with rank. Each enemy hit also gets a
            // negative MOVEMENT_BONUS of -2 for the scaled duration, which acts as the slow.
            for (CreatureCard enemy : enemiesInRadius(context, 1)) {
                builder.event(new SpellEvent.Damage(enemy, dmg));
                builder.event(new SpellEvent.AddModifier(enemy,
                        new Modifier("STAT::MOVEMENT_BONUS", -2, turns)));
            }
            return builder.build();
        });

        // ROGUE_FEINT — Counter-attack after dodging.
        registerEffect("ROGUE_FEINT", (context, rank) -> {
            int dmg = SpellMath.scale(8, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Feint — incoming attack dodged, counter for " + dmg + " damage.");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                builder.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, 1));
                builder.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::DAMAGE_BONUS", dmg, 1)));
            }
            return builder.build();
        });

        // ROGUE_AMBUSH — Tile attachment that strikes when enemy enters.
        registerEffect("ROGUE_AMBUSH", (context, rank) -> {
            int dmg = SpellMath.scale(10, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Ambush set — hidden Rogue strikes for " + dmg + " on enemy entry.");
            if (context.anchorTile() != null) {
                // The attachment duration is computed inline from base 2 turns; the damage matches
                // the immediate hit on an enemy standing on the anchor.
                builder.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.TRAP_DAMAGE,
                                context.casterPlayerId(), dmg, 0,
                                SpellMath.scaleTurns(2, rank))));
            }
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, dmg));
            }
            return builder.build();
        });

        // ROGUE_KIDNEY_SHOT — Single-target stun.
        registerEffect("ROGUE_KIDNEY_SHOT", (context, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            int dmg = SpellMath.scale(4, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Kidney Shot — " + dmg + " damage, stun for "
                            + turns + " turn(s).");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.Damage(enemy, dmg));
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
            }
            return builder.build();
        });

        // ROGUE_BLADE_DANCE — Multi-hit on the target, one hit on adjacent enemies.
        registerEffect("ROGUE_BLADE_DANCE", (context, rank) -> {
            // Both the strike count and the per-hit damage scale with rank. With a multiplier of
            // 1.5, Math.round gives 5 strikes (4.5 rounds up) of 8 damage (7.5 rounds up).
            int strikes = SpellMath.scale(3, rank);
            int dmgEach = SpellMath.scale(5, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Blade Dance — " + strikes + " strikes at " + dmgEach + " damage each.");
            CreatureCard primary = enemyOnAnchor(context);
            if (primary != null) {
                // Each strike is a separate Damage event rather than one summed event, so
                // downstream handling sees each hit individually.
                for (int i = 0; i < strikes; i++) {
                    builder.event(new SpellEvent.Damage(primary, dmgEach));
                }
            }
            // Adjacent enemies take a single hit each. The reference comparison skips the primary
            // target if the adjacency lookup also returns it, so it is not hit an extra time.
            for (CreatureCard adj : enemiesAdjacent(context)) {
                if (adj != primary) {
                    builder.event(new SpellEvent.Damage(adj, dmgEach));
                }
            }
            return builder.build();
        });

        // ROGUE_SHADOW_CLONE — Ally becomes a taunting, shielded decoy.
        registerEffect("ROGUE_SHADOW_CLONE", (context, rank) -> {
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Shadow Clone summoned — taunts for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                builder.event(new SpellEvent.ApplyStatus(ally, Status.TAUNT, 1, turns));
                // The shield amount scales from base 8 and lasts as long as the taunt.
                builder.event(new SpellEvent.GrantShield(ally,
                        SpellMath.scale(8, rank), turns));
            }
            return builder.build();
        });

        // ROGUE_LOCKPICK — Disable enemy tile attachments / shields.
        registerEffect("ROGUE_LOCKPICK", (context, rank) -> {
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Lockpick disables an enemy trap or buffed tile.");
            // Unlike the other effects, this removes the attachment from the tile immediately
            // instead of emitting an event. Any attachment is cleared, whoever placed it.
            if (context.anchorTile() != null && context.anchorTile().getAttachment() != null) {
                context.anchorTile().setAttachment(null);
                builder.log("Tile attachment destroyed.");
            }
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                // The three buff statuses are stripped directly on the creature, before the result
                // is returned. Only the log records that this happened.
                enemy.removeStatus(Status.INVULNERABLE);
                enemy.removeStatus(Status.EMPOWERED);
                enemy.removeStatus(Status.SHIELDED);
                builder.log("Stripped buffs from " + enemy.getName() + ".");
            }
            return builder.build();
        });

        // ROGUE_EXPOSED_WEAKNESS — Amplifies all damage dealt to target.
        registerEffect("ROGUE_EXPOSED_WEAKNESS", (context, rank) -> {
            // scalePercent caps the result at 100, so a high multiplier cannot make EXPOSED exceed
            // +100%.
            int bonusPct = SpellMath.scalePercent(20, rank);
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Exposed Weakness — target takes +" + bonusPct
                            + "% damage for " + turns + " turn(s).");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                builder.event(new SpellEvent.ApplyStatus(enemy, Status.EXPOSED,
                        bonusPct, turns));
                // The defense penalty is a fixed -2 and does not scale with rank; it lasts as long
                // as EXPOSED.
                builder.event(new SpellEvent.AddModifier(enemy,
                        new Modifier("STAT::DEFENSE_BONUS", -2, turns)));
            }
            return builder.build();
        });

        // ROGUE_MASTER_OF_SHADOWS — All friendly creatures gain stealth and movement this turn.
        registerEffect("ROGUE_MASTER_OF_SHADOWS", (context, rank) -> {
            int mv = SpellMath.scale(1, rank);
            // The duration is fixed at one turn regardless of rank; only the move bonus scales.
            int turns = 1;
            SpellResult.Builder builder = SpellResult.builder()
                    .log("Master of Shadows — Rogues gain stealth and +"
                            + mv + " Move this turn.");
            // Targets every creature the caster owns across the board, not just those near the
            // anchor, so it works even with no anchor tile.
            for (CreatureCard ally : friendlies(context)) {
                builder.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
                builder.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::MOVEMENT_BONUS", mv, turns)));
            }
            return builder.build();
        });
    }

    // -----------------------------------------------------------------
    // Targeting helpers
    // -----------------------------------------------------------------

    private static List<CreatureCard> friendlies(SpellContext context) {
        // Needs both a board and a caster id; if either is missing, an empty immutable list is
        // returned and the spell emits no per-creature events.
        if (context.board() == null || context.casterPlayerId() == null) return List.of();
        return context.board().getPlayerCreatures(context.casterPlayerId());
    }

    /**
     * Collects creatures whose owner id equals the caster id from the tiles the board reports
     * within the radius of the anchor. Returns an empty mutable list when the board or anchor is
     * missing.
     */
    private static List<CreatureCard> friendliesInRadius(SpellContext context, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        if (context.board() == null || context.anchorTile() == null) return out;
        for (Tile t : context.board().tilesInRadius(context.anchorTile(), radius)) {
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc
                    && cc.getOwnerId() == context.casterPlayerId()) {
                out.add(cc);
            }
        }
        return out;
    }

    /**
     * Mirror of friendliesInRadius with the owner test inverted. Any creature not owned by the
     * caster counts as an enemy.
     */
    private static List<CreatureCard> enemiesInRadius(SpellContext context, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        if (context.board() == null || context.anchorTile() == null) return out;
        for (Tile t : context.board().tilesInRadius(context.anchorTile(), radius)) {
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc
                    && cc.getOwnerId() != context.casterPlayerId()) {
                out.add(cc);
            }
        }
        return out;
    }

    /**
     * Same owner filter as enemiesInRadius, but over the board's adjacency lookup for the anchor
     * instead of a radius.
     */
    private static List<CreatureCard> enemiesAdjacent(SpellContext context) {
        List<CreatureCard> out = new ArrayList<>();
        if (context.board() == null || context.anchorTile() == null) return out;
        for (Tile t : context.board().adjacentTiles(context.anchorTile())) {
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc
                    && cc.getOwnerId() != context.casterPlayerId()) {
                out.add(cc);
            }
        }
        return out;
    }

    /**
     * A tile with no card yields null from the pattern match, because instanceof is false for
     * null. The method therefore returns null for an empty anchor, a non-creature card or an enemy
     * creature.
     */
    private static CreatureCard friendlyOnAnchor(SpellContext context) {
        Tile anchor = context.anchorTile();
        if (anchor == null) return null;
        if (anchor.getCard() instanceof CreatureCard cc
                && cc.getOwnerId() == context.casterPlayerId()) {
            return cc;
        }
        return null;
    }

    /**
     * Returns the anchor's creature only when its owner differs from the caster. Callers treat
     * null as "no target" and then emit only their log line.
     */
    private static CreatureCard enemyOnAnchor(SpellContext context) {
        Tile anchor = context.anchorTile();
        if (anchor == null) return null;
        if (anchor.getCard() instanceof CreatureCard cc
                && cc.getOwnerId() != context.casterPlayerId()) {
            return cc;
        }
        return null;
    }

    /**
     * A single funnel to the registry, so every effect id above is registered the same way.
     */
    private void registerEffect(String id, SpellEffect effect) {
        registry.register(id, effect);
    }
}
