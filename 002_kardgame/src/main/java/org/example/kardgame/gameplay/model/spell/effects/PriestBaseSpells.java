/*
 * Binds twenty Priest spell ids to effect lambdas in the shared SpellEffectRegistry once Spring
 * has built the component. Each lambda takes a SpellContext and a NodeRank, scales its base
 * numbers through SpellMath, picks targets with the static helpers at the bottom, and returns a
 * SpellResult of log lines and SpellEvents (heals, damage, shields, modifiers, statuses). Friend
 * and foe are told apart only by comparing a creature's owner id with the caster's id, either on
 * the anchor tile, within a radius of it, or across all the caster's creatures on the board. A few
 * spells also clear statuses or a tile attachment directly on the game objects while they run,
 * rather than through returned events.
 */
package org.example.kardgame.gameplay.model.spell.effects;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.spell.SpellContext;
import org.example.kardgame.gameplay.model.spell.SpellEffect;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.gameplay.model.spell.SpellEvent;
import org.example.kardgame.gameplay.model.spell.SpellResult;
import org.example.kardgame.skilltree.model.NodeRank;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Registers the 20 Priest base spells. Math applies {@link NodeRank} scaling. */
@Component
public class PriestBaseSpells {

    /**
     * Receives every effect through r; assigned once in the constructor and never replaced.
     */
    private final SpellEffectRegistry registry;

    @Autowired
    public PriestBaseSpells(SpellEffectRegistry registry) { this.registry = registry; }

    /**
     * Runs after constructor injection, so registry is already set when the first r call reaches
     * it.
     */
    @PostConstruct
    void register() {
        r("PRIEST_HOLY_LIGHT", (c, rank) -> {
            int heal = SpellMath.scale(15, rank);
            var b = SpellResult.builder().log("Holy Light heals " + heal + ".");
            CreatureCard ally = friendlyOnAnchor(c);
            // A creature the caster owns on the anchor takes priority; the caster's avatar is
            // healed only when the anchor holds no such creature (empty, non-creature, or enemy)
            // and a caster id exists.
            if (ally != null) b.event(new SpellEvent.Heal(ally, heal));
            else if (c.casterPlayerId() != null) b.event(new SpellEvent.AvatarHeal(c.casterPlayerId(), heal));
            return b.build();
        });

        // Both modifiers share the same scaled bonus and duration; with no friendly creature on
        // the anchor the result carries only the log line.
        r("PRIEST_BLESSING_OF_STRENGTH", (c, rank) -> {
            int bonus = SpellMath.scale(2, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            var b = SpellResult.builder().log("Blessing of Strength — +" + bonus + " Attack and Defense for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", bonus, turns)));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DEFENSE_BONUS", bonus, turns)));
            }
            return b.build();
        });

        r("PRIEST_SHIELD_OF_FAITH", (c, rank) -> {
            int shield = SpellMath.scale(12, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            var b = SpellResult.builder().log("Shield of Faith — absorbs " + shield + " damage.");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) b.event(new SpellEvent.GrantShield(ally, shield, turns));
            return b.build();
        });

        // Produces no event when the anchor is empty or holds a creature the caster owns.
        r("PRIEST_SMITE", (c, rank) -> {
            int dmg = SpellMath.scale(10, rank);
            var b = SpellResult.builder().log("Smite — " + dmg + " holy damage.");
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) b.event(new SpellEvent.Damage(enemy, dmg));
            return b.build();
        });

        r("PRIEST_PRAYER_OF_HEALING", (c, rank) -> {
            int heal = SpellMath.scale(8, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            var b = SpellResult.builder().log("Prayer of Healing — " + heal + " HP to allies in " + radius + "-tile radius.");
            // Every caster-owned creature returned for the scaled radius around the anchor gets
            // the same heal; no anchor or board means an empty list and a log-only result.
            for (CreatureCard ally : friendliesInRadius(c, radius)) {
                b.event(new SpellEvent.Heal(ally, heal));
            }
            return b.build();
        });

        r("PRIEST_RESURRECTION", (c, rank) -> {
            int hpPct = SpellMath.scalePercent(50, rank);
            var b = SpellResult.builder().log("Resurrection — fallen ally returns at " + hpPct + "% HP.");
            // Targets the lowest current-health creature the caster owns anywhere on the board,
            // not a creature on the anchor.
            CreatureCard weakest = weakestFriendly(c);
            if (weakest != null) {
                // Heal is a share of maximum health, rounded: with max 25 and hpPct 50, 25 × 0.5 =
                // 12.5 rounds to 13.
                int healAmount = (int) Math.round(weakest.getMaxHealth() * (hpPct / 100.0));
                b.event(new SpellEvent.Heal(weakest, healAmount));
                b.log("Restored " + weakest.getName() + " for " + healAmount + " HP.");
            }
            return b.build();
        });

        r("PRIEST_TURN_UNDEAD", (c, rank) -> {
            int dmg = SpellMath.scale(6, rank);
            int turns = SpellMath.scaleTurns(1, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            var b = SpellResult.builder().log("Turn Undead — " + dmg + " holy damage in " + radius
                    + "-tile radius; enemies feared for " + turns + " turn(s).");
            // Each enemy in range gets three events in order: damage, then ROOT and SILENCE, both
            // with magnitude 1 and the scaled duration.
            for (CreatureCard enemy : enemiesInRadius(c, radius)) {
                b.event(new SpellEvent.Damage(enemy, dmg));
                b.event(new SpellEvent.ApplyStatus(enemy, Status.ROOT, 1, turns));
                b.event(new SpellEvent.ApplyStatus(enemy, Status.SILENCE, 1, turns));
            }
            return b.build();
        });

        r("PRIEST_DIVINE_FAVOR", (c, rank) -> {
            int pct = SpellMath.scalePercent(40, rank);
            // Duration stays at one turn whatever the rank; only the percentage scales.
            int turns = 1;
            var b = SpellResult.builder().log("Divine Favor — next attack/spell empowered (+" + pct + "%).");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                // The same pct is used both as the modifier value and as the EMPOWERED status
                // magnitude.
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_AMP_PCT", pct, turns)));
                b.event(new SpellEvent.ApplyStatus(ally, Status.EMPOWERED, pct, turns));
            }
            return b.build();
        });

        r("PRIEST_SANCTUARY", (c, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            var b = SpellResult.builder().log("Sanctuary placed — allies invulnerable for " + turns + " turn(s).");
            // Radius is fixed at 1 regardless of rank; only the invulnerability duration scales.
            for (CreatureCard ally : friendliesInRadius(c, 1)) {
                b.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            return b.build();
        });

        r("PRIEST_RENEW", (c, rank) -> {
            int healPerTurn = SpellMath.scale(4, rank);
            int turns = SpellMath.scaleTurns(3, rank);
            var b = SpellResult.builder().log("Renew — " + healPerTurn + " HP/turn for " + turns + " turns.");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                // A single heal event of the per-turn amount is emitted now, alongside a +2
                // Defense modifier whose value is not rank-scaled.
                b.event(new SpellEvent.Heal(ally, healPerTurn));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DEFENSE_BONUS", 2, turns)));
                b.log("Also granting +2 Defense for " + turns + " turn(s).");
            }
            return b.build();
        });

        r("PRIEST_MASS_DISPEL", (c, rank) -> {
            int removals = SpellMath.scale(2, rank);
            var b = SpellResult.builder().log("Mass Dispel — clears up to " + removals + " debuffs from each ally.");
            // Covers every creature the caster owns on the board, not a radius, and removes the
            // eight listed statuses directly on each card while the effect runs, so nothing about
            // them appears in the returned events.
            for (CreatureCard ally : friendlies(c)) {
                ally.removeStatus(Status.STUN);
                ally.removeStatus(Status.SILENCE);
                ally.removeStatus(Status.ROOT);
                ally.removeStatus(Status.BURNING);
                ally.removeStatus(Status.POISONED);
                ally.removeStatus(Status.MARKED);
                ally.removeStatus(Status.EXPOSED);
                ally.removeStatus(Status.BLEEDING);
            }
            return b.build();
        });

        r("PRIEST_GUARDIAN_ANGEL", (c, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            var b = SpellResult.builder().log("Guardian Angel — prevents next lethal hit on target.");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                b.event(new SpellEvent.ApplyStatus(ally, Status.UNDYING, 1, turns));
                // The shield amount scales from base 5 and lasts as long as the UNDYING status.
                b.event(new SpellEvent.GrantShield(ally, SpellMath.scale(5, rank), turns));
            }
            return b.build();
        });

        r("PRIEST_HOLY_NOVA", (c, rank) -> {
            int amount = SpellMath.scale(6, rank);
            int radius = SpellMath.scaleRadius(2, rank);
            var b = SpellResult.builder().log("Holy Nova — " + amount + " damage to enemies, "
                    + amount + " heal to allies in " + radius + "-tile radius.");
            // An owner id either matches the caster's or not, so each creature in range lands in
            // exactly one of the two loops; all damage events precede all heal events.
            for (CreatureCard enemy : enemiesInRadius(c, radius)) {
                b.event(new SpellEvent.Damage(enemy, amount));
            }
            for (CreatureCard ally : friendliesInRadius(c, radius)) {
                b.event(new SpellEvent.Heal(ally, amount));
            }
            return b.build();
        });

        r("PRIEST_PURIFY", (c, rank) -> {
            var b = SpellResult.builder().log("Purify cleanses traps, poisons, and debuffs from a tile.");
            // The tile's attachment is cleared whenever an anchor exists, even if no creature or
            // an enemy stands on it.
            if (c.anchorTile() != null) c.anchorTile().setAttachment(null);
            CreatureCard ally = friendlyOnAnchor(c);
            // Only six statuses are cleared here, directly on the card; MARKED and EXPOSED are
            // left as they are.
            if (ally != null) {
                ally.removeStatus(Status.BURNING);
                ally.removeStatus(Status.POISONED);
                ally.removeStatus(Status.BLEEDING);
                ally.removeStatus(Status.ROOT);
                ally.removeStatus(Status.SILENCE);
                ally.removeStatus(Status.STUN);
                b.log("Cleansed " + ally.getName() + " of all debuffs.");
            }
            return b.build();
        });

        r("PRIEST_DIVINE_HAMMER", (c, rank) -> {
            int dmg = SpellMath.scale(14, rank);
            int turns = SpellMath.scaleTurns(1, rank);
            var b = SpellResult.builder().log("Divine Hammer — " + dmg + " holy damage + stun for " + turns + " turn(s).");
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) {
                // Damage is emitted before the stun, and both are skipped when the anchor holds no
                // enemy creature.
                b.event(new SpellEvent.Damage(enemy, dmg));
                b.event(new SpellEvent.ApplyStatus(enemy, Status.STUN, 1, turns));
            }
            return b.build();
        });

        r("PRIEST_SPIRIT_LINK", (c, rank) -> {
            int turns = SpellMath.scaleTurns(3, rank);
            var b = SpellResult.builder().log("Spirit Link — damage and healing shared between allies for " + turns + " turn(s).");
            List<CreatureCard> allies = friendlies(c);
            // Needs at least two caster-owned creatures; with zero or one the result is log-only.
            if (allies.size() >= 2) {
                // Integer division truncates: healths 10, 20 and 31 sum to 61, and 61 / 3 gives an
                // average of 20.
                int avgHp = allies.stream().mapToInt(CreatureCard::getHealth).sum() / allies.size();
                for (CreatureCard ally : allies) {
                    // Continuing that example, 10 is healed by 10, while 20 (diff 0) and 31 (diff
                    // -11) get no heal; every ally still gets the shield.
                    int diff = avgHp - ally.getHealth();
                    if (diff > 0) b.event(new SpellEvent.Heal(ally, diff));
                    b.event(new SpellEvent.GrantShield(ally, SpellMath.scale(3, rank), turns));
                }
            }
            return b.build();
        });

        r("PRIEST_AEGIS", (c, rank) -> {
            int turns = SpellMath.scaleTurns(1, rank);
            var b = SpellResult.builder().log("Aegis — ally is invulnerable for " + turns + " turn(s).");
            CreatureCard ally = friendlyOnAnchor(c);
            if (ally != null) {
                b.event(new SpellEvent.ApplyStatus(ally, Status.INVULNERABLE, 1, turns));
            }
            return b.build();
        });

        r("PRIEST_INSPIRATION", (c, rank) -> {
            // Movement bonus and both modifier durations are fixed at 1; only the attack bonus
            // scales with rank.
            int mv = 1;
            int atk = SpellMath.scale(1, rank);
            var b = SpellResult.builder().log("Inspiration — allies +1 Move and +" + atk + " Attack.");
            for (CreatureCard ally : friendlies(c)) {
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::MOVEMENT_BONUS", mv, 1)));
                b.event(new SpellEvent.AddModifier(ally, new Modifier("STAT::DAMAGE_BONUS", atk, 1)));
            }
            return b.build();
        });

        r("PRIEST_EXORCISM", (c, rank) -> {
            // Same single-target pattern as Smite, from a base of 20.
            int dmg = SpellMath.scale(20, rank);
            var b = SpellResult.builder().log("Exorcism — " + dmg + " damage to target.");
            CreatureCard enemy = enemyOnAnchor(c);
            if (enemy != null) b.event(new SpellEvent.Damage(enemy, dmg));
            return b.build();
        });

        r("PRIEST_MIRACLE", (c, rank) -> {
            int heal = SpellMath.scale(40, rank);
            var b = SpellResult.builder().log("Miracle — full team healed (" + heal + " HP), all debuffs removed.");
            // Each creature the caster owns gets a heal event, while the eight statuses are
            // removed directly on the card during the loop.
            for (CreatureCard ally : friendlies(c)) {
                b.event(new SpellEvent.Heal(ally, heal));
                ally.removeStatus(Status.STUN);
                ally.removeStatus(Status.SILENCE);
                ally.removeStatus(Status.ROOT);
                ally.removeStatus(Status.BURNING);
                ally.removeStatus(Status.POISONED);
                ally.removeStatus(Status.BLEEDING);
                ally.removeStatus(Status.MARKED);
                ally.removeStatus(Status.EXPOSED);
            }
            // The avatar receives the same scaled heal as each creature, but only when a caster id
            // is present.
            if (c.casterPlayerId() != null) {
                b.event(new SpellEvent.AvatarHeal(c.casterPlayerId(), heal));
            }
            return b.build();
        });
    }

    // ---- helpers ----

    private static List<CreatureCard> friendlies(SpellContext c) {
        // A missing board or caster id yields an immutable empty list, so callers iterate without
        // null checks.
        if (c.board() == null || c.casterPlayerId() == null) return List.of();
        return c.board().getPlayerCreatures(c.casterPlayerId());
    }
    private static List<CreatureCard> friendliesInRadius(SpellContext c, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        if (c.board() == null || c.anchorTile() == null) return out;
        for (Tile t : c.board().tilesInRadius(c.anchorTile(), radius)) {
            // A tile must report a card and that card must be a CreatureCard; ownership is then
            // decided by comparing owner id with the caster id.
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc && cc.getOwnerId() == c.casterPlayerId()) out.add(cc);
        }
        return out;
    }
    private static List<CreatureCard> enemiesInRadius(SpellContext c, int radius) {
        List<CreatureCard> out = new ArrayList<>();
        if (c.board() == null || c.anchorTile() == null) return out;
        for (Tile t : c.board().tilesInRadius(c.anchorTile(), radius)) {
            // Mirrors friendliesInRadius with the owner test inverted, so any creature not owned
            // by the caster counts as an enemy.
            if (t.hasCard() && t.getCard() instanceof CreatureCard cc && cc.getOwnerId() != c.casterPlayerId()) out.add(cc);
        }
        return out;
    }
    private static CreatureCard friendlyOnAnchor(SpellContext c) {
        Tile anchor = c.anchorTile();
        if (anchor == null) return null;
        // When the anchor holds no card or a non-creature card, the instanceof test fails and null
        // is returned.
        return (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() == c.casterPlayerId()) ? cc : null;
    }
    private static CreatureCard enemyOnAnchor(SpellContext c) {
        Tile anchor = c.anchorTile();
        if (anchor == null) return null;
        return (anchor.getCard() instanceof CreatureCard cc && cc.getOwnerId() != c.casterPlayerId()) ? cc : null;
    }
    private static CreatureCard weakestFriendly(SpellContext c) {
        CreatureCard weakest = null;
        for (CreatureCard ally : friendlies(c)) {
            // The strict less-than keeps the first creature found when healths tie; an empty
            // friendly list returns null.
            if (weakest == null || ally.getHealth() < weakest.getHealth()) weakest = ally;
        }
        return weakest;
    }

    /**
     * Shorthand that forwards each id and effect pair unchanged to the injected registry.
     */
    private void r(String id, SpellEffect e) { registry.register(id, e); }
}
