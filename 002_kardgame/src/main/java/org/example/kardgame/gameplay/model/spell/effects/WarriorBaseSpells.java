package org.example.kardgame.gameplay.model.spell.effects;

import static org.example.kardgame.gameplay.model.spell.effects.SpellMath.scale;
import static org.example.kardgame.gameplay.model.spell.effects.SpellMath.scalePercent;
import static org.example.kardgame.gameplay.model.spell.effects.SpellMath.scaleRadius;
import static org.example.kardgame.gameplay.model.spell.effects.SpellMath.scaleTurns;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Board;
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

/** Canonical base Warrior spells. Substitutions are noted per-spell. */
@Component
public class WarriorBaseSpells {

    private final SpellEffectRegistry registry;

    @Autowired
    public WarriorBaseSpells(SpellEffectRegistry registry) { this.registry = registry; }

    /**
     * This runs after constructor injection, so registry is already set when the spells register.
     */
    @PostConstruct
    void register() {

        // ══════════════════════════════════════════════════════════════════
        // WARRIOR BASE SPELLS
        // ══════════════════════════════════════════════════════════════════

        // ──────────────────────────────────────────────────────────────────
        // Battle Cry — War Spell
        // "All ally cards on the field get +2 Attack [damage-bonus stat] and
        //  Taunt for 1 turn."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_BATTLE_CRY", (c, rank) -> {
            int atk = scale(2, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log(c.casterName() + " roars Battle Cry — allies +" + atk + " Attack and Taunt for " + turns + " turn(s).");
            for (CreatureCard ally : friendlies(c)) {
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", atk, turns)));
                // Taunt is applied alongside the attack modifier and uses the same scaled
                // duration.
                b.event(new SpellEvent.ApplyStatus(ally, Status.TAUNT, 1, turns));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Shield Wall — Protection Spell
        // "Place a barrier on the targeted tile and the two flanking tiles,
        //  reducing incoming damage to them by 50% for 2 turns."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_SHIELD_WALL", (c, rank) -> {
            int dr = scalePercent(50, rank);
            int turns = scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Shield Wall raised — barrier on 3 tiles, " + dr + "% damage reduction for " + turns + " turn(s).");
            Tile anchor = c.anchorTile();
            // Both the anchor and the board are needed here, because the flanking tiles are looked
            // up on the board.
            if (anchor != null && c.board() != null) {
                for (Tile t : barrierTiles(c.board(), anchor)) {
                    // The barrier amount carries the damage-reduction percent. The fourth argument
                    // is 0 because barriers have no radius.
                    b.event(new SpellEvent.AttachTile(t,
                            new TileAttachment(TileAttachment.Kind.BARRIER, c.casterPlayerId(), dr, 0, turns)));
                }
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Charge — Movement Spell
        // "Target ally gains +4 movement; an enemy on the targeted tile takes 8 damage."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_CHARGE", (c, rank) -> {
            int extraMove = scale(4, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Charge! Target ally surges +" + extraMove + " movement and crashes into the front line.");
            // The ally buff and the enemy damage are checked independently. Only one can apply,
            // because a single anchor tile holds one owner's card.
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                // The movement bonus lasts a fixed 1 turn.
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::MOVEMENT_BONUS", extraMove, 1)));
            }
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) {
                // The damage is scaled inline and not logged. The log only reports the movement
                // value.
                b.event(new SpellEvent.Damage(enemy, scale(8, rank)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Cleave — Direct Damage Spell
        // "Deal 6 Damage to all adjacent enemies"
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_CLEAVE", (c, rank) -> {
            int dmg = scale(6, rank);
            SpellResult.Builder b = SpellResult.builder().log("Cleave sweeps adjacent foes for " + dmg + " damage each.");
            // Only tiles that adjacentTiles returns are checked. The anchor tile itself is not
            // damaged unless that method includes it.
            for (CreatureCard enemy : enemiesAdjacent(c)) b.event(new SpellEvent.Damage(enemy, dmg));
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Berserker Rage — Enhancement Spell
        // "Target ally unit gains +6 Attack [+DMG bonus] while applying a -3 Defence
        //  [no defense-stat status; substituted as a defense-stat modifier] penalty."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_BERSERKER_RAGE", (c, rank) -> {
            int atk = scale(6, rank);
            // The defence penalty is fixed at -3 and does not scale with rank, unlike the attack
            // bonus and the duration.
            int defPenalty = -3;
            int turns = scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Berserker Rage: +" + atk + " Atk / " + defPenalty + " Def for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", atk, turns)));
                // The defence penalty reuses the DEFENSE_BONUS stat with a negative amount. It
                // lasts as long as the attack bonus.
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DEFENSE_BONUS", defPenalty, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Iron Fortress — Protection Spell
        // "Select one tile. Makes it impassable for 3 turns."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_IRON_FORTRESS", (c, rank) -> {
            int turns = scaleTurns(3, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Iron Fortress fortifies the tile, impassable for " + turns + " turn(s).");
            // With no anchor, the result contains only the log line.
            if (c.anchorTile() != null) {
                b.event(new SpellEvent.AttachTile(c.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.IMPASSABLE, c.casterPlayerId(), 0, 0, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Heroic Leap — Movement Spell
        // "Warrior unit jumps over any one unit and crashes onto a tile, dealing
        //  8 Damage and Stunning the target for 1 turn."
        // [Substitute: directly target an enemy on the anchor for damage + stun.]
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_HEROIC_LEAP", (c, rank) -> {
            int dmg = scale(8, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Heroic Leap! Crashes down for " + dmg + " damage and stuns the target.");
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) {
                b.event(new SpellEvent.Damage(enemy, dmg));
                // Stun follows damage in the event list and applies only when an enemy is on the
                // anchor.
                b.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Blood Oath — Enhancement Spell
        // "Sacrifice 5 HP to grant all allies +1 Attack for 1 round."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_BLOOD_OATH", (c, rank) -> {
            int selfHp = scale(5, rank);
            int allyAtk = scale(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Blood Oath: caster sacrifices " + selfHp + " HP. Allies +" + allyAtk + " Attack this round.");
            // Avatar damage is only emitted when there is a caster id. The ally buffs below do not
            // depend on it.
            if (c.casterPlayerId() != null) b.event(new SpellEvent.AvatarDamage(c.casterPlayerId(), selfHp));
            for (CreatureCard ally : friendlies(c)) {
                // The ally buff always lasts 1 turn, whatever the rank.
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", allyAtk, 1)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Provoke — Special Spell
        // "Command one of your Warriors to become the target of all enemy attacks
        //  for 1 turn, regardless of position."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_PROVOKE", (c, rank) -> {
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Provoke: enemies fixate on the marked Warrior for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) b.event(new SpellEvent.ApplyStatus(ally, Status.TAUNT, 1, turns));
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Thunder Strike — Direct Damage Spell
        // "Target any tile: deal 8 AoE damage to all enemies in a 2-tile radius
        //  and knock them back 1 tile."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_THUNDER_STRIKE", (c, rank) -> {
            int radius = scaleRadius(2, rank);
            int dmg = scale(8, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Thunder Strike: " + dmg + " AoE damage in " + radius + "-tile radius; enemies are knocked back.");
            // The radius includes whatever tilesInRadius returns for the anchor. With no anchor,
            // no enemies are hit.
            for (CreatureCard enemy : enemiesInRadius(c, radius)) {
                b.event(new SpellEvent.Damage(enemy, dmg));
                // The direction is worked out before the Push event runs, from the enemy's current
                // tile relative to the anchor.
                int[] dir = pushAwayFrom(c.board(), enemy, c.anchorTile());
                // Each enemy in the radius is pushed outward from the anchor by one tile. The
                // order in the result is damage first, then push.
                b.event(new SpellEvent.Push(enemy, dir[0], dir[1], 1));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Veteran's Resolve — Enhancement Spell
        // "Target ally unit is healed 10 HP and gains 20% damage reduction for 1 turn."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_VETERANS_RESOLVE", (c, rank) -> {
            int heal = scale(10, rank);
            int dr = scalePercent(20, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Veteran's Resolve heals " + heal + " and grants " + dr + "% damage reduction.");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                // Heal is emitted before the reduction modifier and applies only to a friendly on
                // the anchor.
                b.event(new SpellEvent.Heal(ally, heal));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_REDUCTION_PCT", dr, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Duel — Special Spell
        // "Choose a single enemy unit. For 1 turn, both the chosen unit and the
        //  caster deal 25% increased damage to each other. Cannot target others."
        // [Substitute: mark the anchor enemy EXPOSED with a 25% multiplier for 1 turn.]
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_DUEL", (c, rank) -> {
            int bonusPct = scalePercent(25, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Duel marks the foe — " + bonusPct + "% bonus damage from caster for 1 turn.");
            CreatureCard enemy = enemyOnAnchor(c);
            // Duel passes the scaled percentage in the slot where other statuses pass 1. The
            // duration is a fixed 1 turn, not scaled.
            if (enemy != null) b.event(new SpellEvent.ApplyStatus(enemy, Status.EXPOSED, bonusPct, 1));
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // War Banner — Enhancement Spell
        // "Place a banner that boosts all allied units within 2 tiles with +2 Attack
        //  for 2 turns."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_WAR_BANNER", (c, rank) -> {
            int atk = scale(2, rank);
            int radius = scaleRadius(2, rank);
            int turns = scaleTurns(2, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("War Banner planted — allies in " + radius + "-tile radius gain +" + atk + " Attack for " + turns + " turn(s).");
            if (c.anchorTile() != null) {
                b.event(new SpellEvent.AttachTile(c.anchorTile(),
                        new TileAttachment(TileAttachment.Kind.BANNER, c.casterPlayerId(), atk, radius, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Execute — Direct Damage Spell
        // "Deal 20 damage to the targeted enemy, or 40 if it is at a third of
        //  its max HP or below."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_EXECUTE", (c, rank) -> {
            CreatureCard enemy = enemyOnAnchor(c);
            int dmg = scale(20, rank);
            // Integer division sets the threshold: max 30 gives 10, max 10 gives 3, max 2 gives 0.
            // The max > 0 guard keeps a zero-max card, where 0 / 3 is 0, from always getting the
            // doubled hit.
            if (enemy != null && enemy.getMaxHealth() > 0
                    && enemy.getHealth() <= enemy.getMaxHealth() / 3) {
                // Both values go through scale, so the doubled hit tracks rank the same way as the
                // base hit.
                dmg = scale(40, rank);
            }
            // The log is built after the threshold check so it reports the damage actually dealt.
            SpellResult.Builder b = SpellResult.builder().log("Execute strikes for " + dmg + " damage.");
            if (enemy != null) b.event(new SpellEvent.Damage(enemy, dmg));
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Armored Advance — Special Spell
        // "All friendly Warriors gain +2 Defence and +1 Movement for 1 turn."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_ARMORED_ADVANCE", (c, rank) -> {
            int def = scale(2, rank);
            // The movement bonus stays at 1 for every rank. Only the defence bonus and the
            // duration scale.
            int mv = 1;
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Armored Advance: Warriors +" + def + " Defense and +" + mv + " Move.");
            for (CreatureCard ally : friendlies(c)) {
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DEFENSE_BONUS", def, turns)));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::MOVEMENT_BONUS", mv, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Revenge — Enhancement Spell
        // "Your next attack with the buffed Warrior deals 5 bonus damage."
        // [Substitute: +5 DAMAGE_BONUS modifier for 1 turn on the anchor ally.]
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_REVENGE", (c, rank) -> {
            int bonus = scale(5, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Revenge readied — next attack deals +" + bonus + " bonus damage [substitute: flat bonus].");
            CreatureCard ally = friendlyOnAnchor(c);
            // The bonus is a 1-turn modifier rather than a next-attack trigger. It lasts the full
            // turn whether or not the ally attacks.
            if (ally != null) b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", bonus, 1)));
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Ground Pound — Direct Damage Spell
        // "Stun all enemies within 2 tiles of any tile for 1 turn."
        // (Also deals 4 damage to each of them.)
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_GROUND_POUND", (c, rank) -> {
            int radius = scaleRadius(2, rank);
            int dmg = scale(4, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Ground Pound stuns all in " + radius + "-tile radius for " + turns + " turn(s).");
            for (CreatureCard enemy : enemiesInRadius(c, radius)) {
                b.event(new SpellEvent.Damage(enemy, dmg));
                // Every enemy in the radius takes damage and is stunned, and no one is pushed.
                b.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Last Stand — Protection Spell
        // "A Warrior cannot die for 1 turn and gains +8 Attack that turn."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_LAST_STAND", (c, rank) -> {
            int atk = scale(8, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Last Stand: Warrior cannot die for " + turns + " turn(s) and gains +" + atk + " Attack.");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                // UNDYING and the attack bonus share the same scaled duration.
                b.event(new SpellEvent.ApplyStatus(ally, Status.UNDYING, 1, turns));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", atk, turns)));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Shield Bash — Direct Damage Spell
        // "Deal 6 Damage to the targeted enemy and knock it back 1 tile. Apply a
        //  Stun for 1 turn."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_SHIELD_BASH", (c, rank) -> {
            int dmg = scale(6, rank);
            int turns = scaleTurns(1, rank);
            SpellResult.Builder b = SpellResult.builder().log("Shield Bash: " + dmg + " damage, knocks back, stuns.");
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) {
                // The events are emitted as damage, stun, then push, in that order. The push
                // direction comes from the anchor tile, the same as in Thunder Strike.
                b.event(new SpellEvent.Damage(enemy, dmg));
                b.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
                int[] dir = pushAwayFrom(c.board(), enemy, c.anchorTile());
                b.event(new SpellEvent.Push(enemy, dir[0], dir[1], 1));
            }
            return b.build();
        });

        // ──────────────────────────────────────────────────────────────────
        // Legion's March — Special Spell
        // "Advance all Warriors 1 tile forward; each gains +1 Attack."
        // ──────────────────────────────────────────────────────────────────
        r("WARRIOR_LEGIONS_MARCH", (c, rank) -> {
            int atk = scale(1, rank);
            SpellResult.Builder b = SpellResult.builder()
                    .log("Legion's March — Warriors advance and gain +" + atk + " Attack.");
            int dirCol = forwardDirection(c);
            for (CreatureCard ally : friendlies(c)) {
                // The row delta is 0, so Warriors only advance along columns, in the shared
                // forward direction.
                b.event(new SpellEvent.Push(ally, 0, dirCol, 1));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", atk, 1)));
            }
            return b.build();
        });
    }

    // ── shared helpers ──────────────────────────────────────────────────

    private static List<CreatureCard> friendlies(SpellContext c) {
        // With no board or caster, there are no friendlies, so team-wide spells emit only the log.
        if (c.board() == null || c.casterPlayerId() == null) return List.of();
        return c.board().getPlayerCreatures(c.casterPlayerId());
    }

    private static List<CreatureCard> enemiesInRadius(SpellContext c, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        // With no board or anchor, the list is empty, and area spells produce only their log line.
        if (c.board() == null || c.anchorTile() == null) return out;
        for (Tile t : c.board().tilesInRadius(c.anchorTile(), radius)) {
            // Tiles without a card, or holding a non-creature card, are skipped. So are creatures
            // whose owner id matches the caster's.
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc
                    && cc.getOwnerId() != c.casterPlayerId()) out.add(cc);
        }
        return out;
    }

    private static List<CreatureCard> enemiesAdjacent(SpellContext c) {
        List<CreatureCard> out = new ArrayList<>();
        if (c.board() == null || c.anchorTile() == null) return out;
        for (Tile t : c.board().adjacentTiles(c.anchorTile())) {
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc
                    && cc.getOwnerId() != c.casterPlayerId()) out.add(cc);
        }
        return out;
    }

    private static CreatureCard friendlyOnAnchor(SpellContext c) {
        Tile anchor = c.anchorTile();
        if (anchor == null) return null;
        // Only a CreatureCard owned by the caster counts. An empty tile or a non-creature card
        // yields null, and the spell then adds no events for it.
        if (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() == c.casterPlayerId()) return cc;
        return null;
    }

    private static CreatureCard enemyOnAnchor(SpellContext c) {
        Tile anchor = c.anchorTile();
        if (anchor == null) return null;
        // This is the mirror of friendlyOnAnchor. Any creature whose owner id differs from the
        // caster's is treated as an enemy.
        if (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() != c.casterPlayerId()) return cc;
        return null;
    }

    private static List<Tile> barrierTiles(Board board, Tile anchor) {
        List<Tile> out = new ArrayList<>();
        // The anchor is always first and always included. The caller already checked that it is
        // not null.
        out.add(anchor);
        // Flanking means the same row, one column on each side.
        Tile left = board.getTile(anchor.getRow(), anchor.getCol() - 1);
        Tile right = board.getTile(anchor.getRow(), anchor.getCol() + 1);
        // getTile may return null past the board edge. At an edge, only the tiles that exist are
        // returned, so there may be fewer than three.
        if (left != null) out.add(left);
        if (right != null) out.add(right);
        return out;
    }

    /** {rowDelta, colDelta} pushing {@code target} one tile away from {@code anchor}. */
    private static int[] pushAwayFrom(Board board, CreatureCard target, Tile anchor) {
        // With no board, anchor or tile for the target, the result is {0, 0}, and the Push event
        // then moves nothing.
        if (board == null || anchor == null) return new int[]{0, 0};
        Tile from = board.getCreatureTile(target);
        if (from == null) return new int[]{0, 0};
        // signum reduces the offset to a single step per axis, so diagonal pushes are possible.
        // Example: target at (3,5) and anchor at (1,5) gives {1, 0}.
        int dr = Integer.signum(from.getRow() - anchor.getRow());
        int dc = Integer.signum(from.getCol() - anchor.getCol());
        // A target standing on the anchor has no direction away from it, so it is pushed one
        // column to the right.
        if (dr == 0 && dc == 0) dc = 1;
        return new int[]{dr, dc};
    }

    /** Warriors march "forward" = the move direction of the caster's first creature; 1 if there is none. */
    private static int forwardDirection(SpellContext c) {
        if (c.board() == null || c.casterPlayerId() == null) return 1;
        // Only the first creature in the returned list decides the direction. Its order therefore
        // fixes "forward" for the whole march.
        for (CreatureCard cc : c.board().getPlayerCreatures(c.casterPlayerId())) {
            return cc.getMoveDirection(c.board());
        }
        // With no creatures, the result is 1. The march then has nobody to push anyway.
        return 1;
    }

    /**
     * Each spell id is registered once, from register(). What happens on a duplicate id depends on
     * SpellEffectRegistry.
     */
    private void r(String id, SpellEffect e) { registry.register(id, e); }
}
