/*
 * Defines the mage spell effects and registers each one under a string id in the injected
 * SpellEffectRegistry once Spring has built the bean. Each effect is a lambda taking a
 * SpellContext and a rank. It scales its base numbers through SpellMath, starts a SpellResult
 * builder with a log line, picks targets through the private helpers, and adds SpellEvent entries
 * for damage, statuses, modifiers, shields and tile attachments. Apart from Dispel, which removes
 * statuses from the cards directly, the effects only describe their changes in the returned
 * result. Enemies and allies are told apart by comparing each creature's owner id with the
 * caster's player id.
 */
package org.example.kardgame.gameplay.model.spell.effects;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameRng;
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
 * Mage base spells. Registered into the shared
 * {@link SpellEffectRegistry}.
 */
@Component
public class MageBaseSpells {

    /**
     * Set once by constructor injection and used only by registerSpell.
     */
    private final SpellEffectRegistry registry;

    @Autowired
    public MageBaseSpells(SpellEffectRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs once after construction, so the registry is already set when each registerSpell call
     * below is made.
     */
    @PostConstruct
    void register() {

        // The anchor enemy takes the full scaled damage, and the other enemies next to the anchor
        // take the smaller scaled splash.
        registerSpell("MAGE_FIREBALL", (context, rank) -> {
            int dmg = SpellMath.scale(12, rank);
            int splash = SpellMath.scale(6, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Fireball — " + dmg + " fire damage on target + "
                            + splash + " splash to adjacent enemies.");
            // When the anchor holds no enemy, no primary hit is added, but the adjacent enemies
            // still take splash.
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) b.event(new SpellEvent.Damage(enemy, dmg));
            for (CreatureCard adj : enemiesAdjacent(context)) {
                // Keeps a creature from being hit twice if the adjacency list also contains the
                // anchor enemy.
                if (adj == enemy) continue;
                b.event(new SpellEvent.Damage(adj, splash));
            }
            return b.build();
        });

        registerSpell("MAGE_FROST_NOVA", (context, rank) -> {
            int dmg = SpellMath.scale(5, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            // Each enemy in radius gets one Damage event and a ROOT status with value 1 that lasts
            // the scaled number of turns.
            int turns = SpellMath.scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Frost Nova — " + dmg + " damage, roots enemies in "
                            + radius + "-tile radius for " + turns + " turn(s).");
            for (CreatureCard c : enemiesInRadius(context, radius)) {
                b.event(new SpellEvent.Damage(c, dmg));
                b.event(new SpellEvent.ApplyStatus(c, Status.ROOT, 1, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_ARCANE_MISSILE", (context, rank) -> {
            // Every missile becomes its own Damage event on the same anchor enemy. If scaling left
            // the values at 3 and 4, that is three events of 4, or 12 in total. With no enemy on
            // the anchor, no damage events are added.
            int missiles = SpellMath.scale(3, rank);
            int perHit = SpellMath.scale(4, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log(missiles + " homing missiles, " + perHit + " damage each.");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                for (int i = 0; i < missiles; i++) {
                    b.event(new SpellEvent.Damage(enemy, perHit));
                }
            }
            return b.build();
        });

        registerSpell("MAGE_LIGHTNING_STORM", (context, rank) -> {
            int dmg = SpellMath.scale(5, rank);
            int strikes = SpellMath.scale(4, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Lightning Storm channels " + dmg + " damage on "
                            + strikes + " random enemies.");
            // allEnemies returns a new mutable list, so shuffling it here leaves the board
            // untouched.
            List<CreatureCard> enemies = allEnemies(context);
            if (!enemies.isEmpty()) {
                // Shuffling with the game's shared random source picks distinct targets. Each
                // enemy is hit at most once.
                Collections.shuffle(enemies, GameRng.get());
                // Caps hits at the number of enemies. For example, 4 strikes against 2 enemies
                // gives 2 hits, not 4.
                int hits = Math.min(strikes, enemies.size());
                for (int i = 0; i < hits; i++) {
                    b.event(new SpellEvent.Damage(enemies.get(i), dmg));
                }
            }
            return b.build();
        });

        registerSpell("MAGE_TELEPORT", (context, rank) -> {
            int range = SpellMath.scaleRadius(6, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Teleport — friendly model jumps up to " + range + " tiles.");
            // No tile change or move event is made here; the ally on the anchor just gets a
            // one-turn movement bonus equal to the scaled range.
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                b.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::MOVEMENT_BONUS", range, 1)));
            }
            return b.build();
        });

        registerSpell("MAGE_POLYMORPH", (context, rank) -> {
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Polymorph for " + turns + " turns — target neutralised.");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                // Polymorph is modelled as STUN plus SILENCE with the same duration, each with
                // value 1.
                b.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
                b.event(new SpellEvent.ApplyStatus(enemy, Status.SILENCE, 1, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_MANA_SHIELD", (context, rank) -> {
            int shield = SpellMath.scale(15, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Mana Shield absorbs " + shield + " damage.");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                // The shield amount and its duration are scaled separately, from bases 15 and 3.
                b.event(new SpellEvent.GrantShield(ally, shield, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_ELEMENTAL_SURGE", (context, rank) -> {
            int pct = SpellMath.scalePercent(50, rank);
            // The damage amp lasts one turn regardless of rank; only the percentage scales.
            int turns = 1;
            SpellResult.Builder b = SpellResult.builder()
                    .log("Next spell empowered (+" + pct + "% elemental damage).");
            for (CreatureCard f : friendlies(context)) {
                b.event(new SpellEvent.AddModifier(f,
                        new Modifier("STAT::DAMAGE_AMP_PCT", pct, turns)));
            }
            return b.build();
        });

        registerSpell("MAGE_BLIZZARD", (context, rank) -> {
            int dmgPerTurn = SpellMath.scale(3, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Blizzard chills tiles for " + turns + " turns; "
                            + dmgPerTurn + " dmg/turn and slows.");
            // Enemies already in the radius take one immediate hit and a ROOT for the full
            // duration. The tile hazard added below carries the damage per turn.
            for (CreatureCard e : enemiesInRadius(context, radius)) {
                b.event(new SpellEvent.Damage(e, dmgPerTurn));
                b.event(new SpellEvent.ApplyStatus(e, Status.ROOT, 1, turns));
            }
            // Without an anchor tile, only the immediate hits and roots apply, and no hazard is
            // attached.
            if (context.anchorTile() != null) {
                b.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.HAZARD_BURN,
                                context.casterPlayerId(), dmgPerTurn, radius, turns)));
            }
            return b.build();
        });

        registerSpell("MAGE_MAGIC_MIRROR", (context, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Magic Mirror — next enemy spell within " + turns
                            + " turn(s) is reflected.");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                // The effect is recorded as an INVULNERABLE status on the anchor ally for the
                // scaled turns.
                b.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_ARCANE_EXPLOSION", (context, rank) -> {
            int dmg = SpellMath.scale(7, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Arcane Explosion: " + dmg + " damage in " + radius + "-tile radius.");
            for (CreatureCard e : enemiesInRadius(context, radius)) {
                b.event(new SpellEvent.Damage(e, dmg));
            }
            return b.build();
        });

        registerSpell("MAGE_TIME_WARP", (context, rank) -> {
            int slowPct = SpellMath.scalePercent(40, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Time Warp slows enemies by " + slowPct + "% in "
                            + radius + "-tile radius for " + turns + " turn(s).");
            for (CreatureCard e : enemiesInRadius(context, radius)) {
                b.event(new SpellEvent.AddModifier(e,
                        new Modifier("STAT::MOVEMENT_BONUS", -(int) Math.round(e.getMovement() * (slowPct / 100.0)), turns)));
            }
            return b.build();
        });

        registerSpell("MAGE_SUMMON_FAMILIAR", (context, rank) -> {
            int hp = SpellMath.scale(6, rank);
            int atk = SpellMath.scale(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Familiar summoned — " + hp + " HP / " + atk + " Atk.");
            // No creature is placed; allies get the familiar's attack as a damage bonus.
            for (CreatureCard f : friendlies(context)) {
                // Each of the caster's creatures gets a flat damage bonus equal to the scaled
                // attack for 2 turns. The scaled HP only appears in the log.
                b.event(new SpellEvent.AddModifier(f,
                        new Modifier("STAT::DAMAGE_BONUS", atk, 2)));
            }
            return b.build();
        });

        registerSpell("MAGE_CHAIN_LIGHTNING", (context, rank) -> {
            int jumps = SpellMath.scale(3, rank);
            int dmgEach = SpellMath.scale(8, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Chain Lightning jumps " + jumps + " times, "
                            + dmgEach + " damage each.");
            // The jump targets come from the unshuffled board scan, so the extra hits follow the
            // row-by-row tile order, not distance from the anchor.
            List<CreatureCard> enemies = allEnemies(context);
            if (!enemies.isEmpty()) {
                // First hit anchor.
                CreatureCard primary = enemyOnAnchor(context);
                // An enemy on the anchor takes the first hit and uses up one jump.
                if (primary != null) {
                    b.event(new SpellEvent.Damage(primary, dmgEach));
                    // The anchor enemy is removed from the list so the later jumps cannot hit it
                    // again.
                    enemies.remove(primary);
                    jumps--;
                }
                // For example, 3 jumps with an anchor enemy and 5 enemies in total gives one
                // anchor hit plus the first 2 remaining enemies. Without an anchor enemy, the
                // first 3 enemies in scan order are hit.
                int remaining = Math.min(jumps, enemies.size());
                for (int i = 0; i < remaining; i++) {
                    b.event(new SpellEvent.Damage(enemies.get(i), dmgEach));
                }
            }
            return b.build();
        });

        registerSpell("MAGE_METEOR_STRIKE", (context, rank) -> {
            int dmg = SpellMath.scale(25, rank);
            int radius = SpellMath.scaleRadius(3, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Meteor Strike: " + dmg + " damage in " + radius
                            + "-tile radius.");
            for (CreatureCard e : enemiesInRadius(context, radius)) {
                b.event(new SpellEvent.Damage(e, dmg));
            }
            if (context.anchorTile() != null) {
                // Leaves a burn hazard over the same radius for one turn. Its strength is scaled
                // separately from base 5, not from the impact damage.
                b.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.HAZARD_BURN,
                                context.casterPlayerId(),
                                SpellMath.scale(5, rank), radius, 1)));
            }
            return b.build();
        });

        registerSpell("MAGE_DISPEL", (context, rank) -> {
            int removals = SpellMath.scale(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Dispel removes up to " + removals + " effect(s) from target.");
            // Strip buffs from an enemy on the anchor, otherwise cleanse debuffs from an ally there.
            CreatureCard enemy = enemyOnAnchor(context);
            // Statuses are removed from the card directly during resolution, not through events in
            // the result. The enemy case takes precedence, so an ally on the anchor is cleansed
            // only when no enemy is there.
            if (enemy != null) {
                enemy.removeStatus(Status.INVULNERABLE);
                enemy.removeStatus(Status.EMPOWERED);
                enemy.removeStatus(Status.SHIELDED);
                b.log("Stripped buffs from " + enemy.getName() + ".");
            } else {
                CreatureCard ally = friendlyOnAnchor(context);
                if (ally != null) {
                    ally.removeStatus(Status.STUN);
                    ally.removeStatus(Status.SILENCE);
                    ally.removeStatus(Status.ROOT);
                    ally.removeStatus(Status.BURNING);
                    ally.removeStatus(Status.POISONED);
                    b.log("Cleansed debuffs from " + ally.getName() + ".");
                }
            }
            return b.build();
        });

        registerSpell("MAGE_PYROBLAST", (context, rank) -> {
            int dmg = SpellMath.scale(18, rank);
            int burnDmg = SpellMath.scale(3, rank);
            int turns = SpellMath.scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Pyroblast: " + dmg + " fire damage + burn ("
                            + burnDmg + "/turn for " + turns + " turns).");
            CreatureCard enemy = enemyOnAnchor(context);
            if (enemy != null) {
                b.event(new SpellEvent.Damage(enemy, dmg));
                // BURNING is applied with the scaled burn damage as its value, where the other
                // statuses in this class use 1.
                b.event(new SpellEvent.ApplyStatus(enemy, Status.BURNING,
                        burnDmg, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_INVISIBILITY", (context, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Invisibility — friendly hidden for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                b.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            return b.build();
        });

        registerSpell("MAGE_RUNE_OF_POWER", (context, rank) -> {
            int pct = SpellMath.scalePercent(25, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Rune of Power placed — +" + pct + "% spell damage on tile for " + turns + " turns.");
            // The BANNER attachment stores the percentage as its value with radius 0, and the
            // anchor ally also gets the same amp directly for the same number of turns.
            if (context.anchorTile() != null) {
                b.event(new SpellEvent.AttachTile(context.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.BANNER,
                                context.casterPlayerId(), pct, 0, turns)));
            }
            CreatureCard ally = friendlyOnAnchor(context);
            if (ally != null) {
                b.event(new SpellEvent.AddModifier(ally,
                        new Modifier("STAT::DAMAGE_AMP_PCT", pct, turns)));
            }
            return b.build();
        });

        registerSpell("MAGE_APOCALYPSE", (context, rank) -> {
            int dmg = SpellMath.scale(30, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Apocalypse — " + dmg + " random elemental damage to all enemies.");
            // Every enemy creature on the board takes the same flat scaled damage.
            for (CreatureCard e : allEnemies(context)) {
                b.event(new SpellEvent.Damage(e, dmg));
            }
            return b.build();
        });
    }

    // ---------- Target helpers ----------

    private static List<CreatureCard> friendlies(SpellContext context) {
        // Returns an empty immutable list when there is no board or caster, so callers may only
        // iterate the result.
        if (context.board() == null || context.casterPlayerId() == null) return List.of();
        return context.board().getPlayerCreatures(context.casterPlayerId());
    }

    private static List<CreatureCard> allEnemies(SpellContext context) {
        // Always a fresh ArrayList, since Lightning Storm shuffles it and Chain Lightning removes
        // from it.
        List<CreatureCard> out = new ArrayList<>();
        if (context.board() == null || context.casterPlayerId() == null) return out;
        Board board = context.board();
        // Scans the whole grid row by row, and this scan fixes the list order that Chain Lightning
        // relies on.
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t == null || !t.hasCard()) continue;
                // The pattern match skips empty and non-creature cards. Any creature whose owner
                // differs from the caster counts as an enemy.
                if (t.getCard() instanceof CreatureCard cc && cc.getOwnerId() != context.casterPlayerId()) {
                    out.add(cc);
                }
            }
        }
        return out;
    }

    private static List<CreatureCard> enemiesInRadius(SpellContext context, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        // Needs both a board and an anchor. Otherwise the list is empty, and area spells then add
        // no damage events.
        if (context.board() == null || context.anchorTile() == null) return out;
        // The board decides which tiles are within the radius. Only creature cards owned by
        // someone other than the caster are kept.
        for (Tile t : context.board().tilesInRadius(context.anchorTile(), radius)) {
            if (!t.hasCard()) continue;
            if (t.getCard() instanceof CreatureCard cc && cc.getOwnerId() != context.casterPlayerId()) {
                out.add(cc);
            }
        }
        return out;
    }

    private static List<CreatureCard> enemiesAdjacent(SpellContext context) {
        List<CreatureCard> out = new ArrayList<>();
        if (context.board() == null || context.anchorTile() == null) return out;
        // Same filter as enemiesInRadius, but over the board's adjacent tiles of the anchor.
        for (Tile t : context.board().adjacentTiles(context.anchorTile())) {
            if (!t.hasCard()) continue;
            if (t.getCard() instanceof CreatureCard cc && cc.getOwnerId() != context.casterPlayerId()) {
                out.add(cc);
            }
        }
        return out;
    }

    private static CreatureCard friendlyOnAnchor(SpellContext context) {
        Tile anchor = context.anchorTile();
        // An empty anchor tile also gives null here, because instanceof is false when the card is
        // null.
        if (anchor == null) return null;
        if (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() == context.casterPlayerId()) {
            return cc;
        }
        return null;
    }

    private static CreatureCard enemyOnAnchor(SpellContext context) {
        Tile anchor = context.anchorTile();
        if (anchor == null) return null;
        // Mirrors friendlyOnAnchor with the owner test reversed. At most one of the two returns a
        // creature for a given anchor.
        if (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() != context.casterPlayerId()) {
            return cc;
        }
        return null;
    }

    private void registerSpell(String id, SpellEffect effect) {
        // Each effect is stored under its id string.
        registry.register(id, effect);
    }
}
