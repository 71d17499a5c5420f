/*
 * Keeps per-battle statistics for an end-of-battle ranking. One static instance is replaced by
 * begin() and read through current(). Gameplay calls the static hooks, which credit amounts to the
 * acting creature and its owner, or to the player set by asSpell when no creature acts. Damage
 * also records the last hitter of each target so that death() can award kills. Casters of ENRAGED
 * and WARBOUND get indirect credit when the creatures they buffed deal damage. ranking,
 * playerTotal and indirect read the results back.
 */
package org.example.kardgame.gameplay.model.combat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;

public final class BattleStats {

    /**
     * Each stat carries a display label for the results screen.
     */
    public enum Stat {
        DAMAGE("Most Damage"),
        HERO_DAMAGE("Damage to Players"),
        KILLS("Most Kills"),
        HEALING("Most Healing"),
        SHIELDING("Most Shielding"),
        ATTACK_UP("Increased Attack"),
        MOVE_UP("Increased Movement"),
        RANGE_UP("Increased Range"),
        ATTACK_DOWN("Decreased Attack"),
        MOVE_DOWN("Decreased Movement"),
        RANGE_DOWN("Decreased Range"),
        STATUSES("Status Effects Applied");

        private final String label;
        Stat(String label) { this.label = label; }
        public String label() { return label; }
    }

    /**
     * One ranking row. The owner is read from the creature when ranking runs.
     */
    public record Entry(CreatureCard creature, PlayerId owner, int value) {}

    /**
     * Every static hook writes into whichever instance is current. Without a call to begin(),
     * stats from the previous battle carry over.
     */
    private static BattleStats active = new BattleStats();

    private BattleStats() {}

    public static void begin() { active = new BattleStats(); }
    public static BattleStats current() { return active; }

    /**
     * Sets the fallback player for credit while body runs. The finally restores the previous value
     * even if body throws, so nested calls unwind in order.
     */
    public static void asSpell(PlayerId player, Runnable body) {
        PlayerId prev = active.spellCaster;
        active.spellCaster = player;
        try { body.run(); } finally { active.spellCaster = prev; }
    }

    /**
     * Identity maps key creatures by reference, so two copies of the same card are tallied
     * separately.
     */
    private final Map<CreatureCard, EnumMap<Stat, Integer>> byCreature = new IdentityHashMap<>();
    private final Map<PlayerId, EnumMap<Stat, Integer>> byPlayer = new LinkedHashMap<>();

    /**
     * Maps each target to the most recent creature that damaged it. Each hit overwrites the entry,
     * so the latest attacker gets the kill.
     */
    private final Map<CreatureCard, CreatureCard> lastHitBy = new IdentityHashMap<>();
    /**
     * Holds creatures whose death was already processed, so repeated death calls award at most one
     * kill.
     */
    private final Set<CreatureCard> counted = Collections.newSetFromMap(new IdentityHashMap<>());

    private PlayerId spellCaster;

    /**
     * Maps each enraged target to the creature that enraged it. The banner maps record the
     * warbound caster and the buff amount.
     */
    private final Map<CreatureCard, CreatureCard> ragedBy = new IdentityHashMap<>();
    private final Map<CreatureCard, CreatureCard> bannerBy = new IdentityHashMap<>();
    private final Map<CreatureCard, Integer> bannerUp = new IdentityHashMap<>();

    /**
     * Holds damage credited back to ENRAGED and WARBOUND casters.
     */
    private final Map<CreatureCard, Integer> indirect = new IdentityHashMap<>();

    /**
     * Zero or negative amounts are ignored. With no source, the ability caster is used. If that is
     * also null, credit goes to the spell player and no last hitter is recorded.
     */
    public static void damage(CreatureCard source, CreatureCard target, int amount) {
        if (amount <= 0) return;
        CreatureCard actor = source != null ? source : AbilityContext.caster();
        active.credit(actor, Stat.DAMAGE, amount);
        if (actor != null && target != null) {
            active.lastHitBy.put(target, actor);
        }
        active.creditSway(actor, target, amount);
    }

    /**
     * Counts toward both DAMAGE and HERO_DAMAGE. The null target means only the warbound branch of
     * creditSway can apply.
     */
    public static void heroDamage(CreatureCard source, int amount) {
        if (amount <= 0) return;
        CreatureCard actor = source != null ? source : AbilityContext.caster();
        active.credit(actor, Stat.DAMAGE, amount);
        active.credit(actor, Stat.HERO_DAMAGE, amount);
        active.creditSway(actor, null, amount);
    }

    public static CreatureCard lastHitBy(CreatureCard c) {
        return c == null ? null : active.lastHitBy.get(c);
    }

    public static void death(CreatureCard dead) {
        // Set.add returns false for a creature already counted, which stops a second kill credit.
        if (dead == null || !active.counted.add(dead)) return;
        CreatureCard killer = active.lastHitBy.get(dead);
        if (killer != null) active.creditCreature(killer, Stat.KILLS, 1);
    }

    public static void heal(int amount) {
        if (amount > 0) active.credit(AbilityContext.caster(), Stat.HEALING, amount);
    }

    public static void modifier(CreatureCard target, String key, int value) {
        if (value == 0) return;
        // Only the three bonus keys map to a stat. For example, DAMAGE_BONUS with -3 credits
        // ATTACK_DOWN 3 to the caster.
        Stat s = switch (key) {
            case "STAT::DAMAGE_BONUS"   -> value > 0 ? Stat.ATTACK_UP : Stat.ATTACK_DOWN;
            case "STAT::MOVEMENT_BONUS" -> value > 0 ? Stat.MOVE_UP   : Stat.MOVE_DOWN;
            case "STAT::RANGE_BONUS"    -> value > 0 ? Stat.RANGE_UP  : Stat.RANGE_DOWN;
            default -> null;
        };
        if (s != null) active.credit(AbilityContext.caster(), s, Math.abs(value));
    }

    public static void status(CreatureCard target, Status status, int value) {
        Stat s = switch (status) {
            case SHIELDED -> Stat.SHIELDING;
            case EMPOWERED, ENRAGED, WARBOUND, KNOWING -> Stat.ATTACK_UP;
            case CHARGED -> Stat.MOVE_UP;
            case ROOT -> Stat.MOVE_DOWN;
            // These statuses are recorded but credited to nobody.
            case CONDUIT, RAGE_IMMUNE, SHIELD_LOCK -> null;
            default -> Stat.STATUSES;
        };
        CreatureCard caster = AbilityContext.caster();
        // Self-applied buffs are not tracked for indirect credit.
        if (target != null && caster != null && caster != target) {
            if (status == Status.ENRAGED) active.ragedBy.put(target, caster);
            if (status == Status.WARBOUND) {
                active.bannerBy.put(target, caster);
                active.bannerUp.put(target, value);
            }
        }
        if (s == null) return;
        // For example, SHIELDED with value 4 credits 4 and with value 0 credits 1, while ROOT with
        // value 3 credits 1.
        int amount = (s == Stat.STATUSES || s == Stat.MOVE_DOWN) ? 1 : Math.max(1, value);
        active.credit(AbilityContext.caster(), s, amount);
    }

    /**
     * Includes only creatures with a positive value whose owner is in owners, sorted highest
     * first. The sort is stable, so ties keep the identity map's unspecified order.
     */
    public List<Entry> ranking(Stat stat, Set<PlayerId> owners) {
        List<Entry> out = new ArrayList<>();
        for (var e : byCreature.entrySet()) {
            int v = e.getValue().getOrDefault(stat, 0);
            PlayerId owner = e.getKey().getOwnerId();
            if (v > 0 && owners.contains(owner)) out.add(new Entry(e.getKey(), owner, v));
        }
        out.sort((a, b) -> Integer.compare(b.value(), a.value()));
        return out;
    }

    public int indirect(CreatureCard creature) {
        return indirect.getOrDefault(creature, 0);
    }

    public int playerTotal(PlayerId player, Stat stat) {
        EnumMap<Stat, Integer> m = byPlayer.get(player);
        return m == null ? 0 : m.getOrDefault(stat, 0);
    }

    /**
     * Creature credit also rolls up to the owner. Spell credit reaches only the player.
     */
    private void credit(CreatureCard actor, Stat s, int amount) {
        if (actor != null) creditCreature(actor, s, amount);
        else if (spellCaster != null) creditPlayer(spellCaster, s, amount);
    }

    /**
     * The enrager is credited only while the actor is still enraged and hits a non-enemy. Warbound
     * credit is capped by the buff: a +2 warbound creature hitting for 5 gives its caster 2.
     */
    private void creditSway(CreatureCard actor, CreatureCard target, int amount) {
        if (actor == null) return;
        CreatureCard rager = ragedBy.get(actor);
        if (rager != null && actor.isEnraged() && target != null && !actor.isEnemyOf(target)) {
            indirect.merge(rager, amount, Integer::sum);
        }
        CreatureCard banner = bannerBy.get(actor);
        if (banner != null && actor.isWarbound()) {
            int up = bannerUp.getOrDefault(actor, 0);
            indirect.merge(banner, Math.min(amount, up), Integer::sum);
        }
    }

    private void creditCreature(CreatureCard actor, Stat s, int amount) {
        byCreature.computeIfAbsent(actor, k -> new EnumMap<>(Stat.class)).merge(s, amount, Integer::sum);
        // Creatures without an owner add nothing to any player total.
        if (actor.getOwnerId() != null) creditPlayer(actor.getOwnerId(), s, amount);
    }
    private void creditPlayer(PlayerId p, Stat s, int amount) {
        byPlayer.computeIfAbsent(p, k -> new EnumMap<>(Stat.class)).merge(s, amount, Integer::sum);
    }
}
