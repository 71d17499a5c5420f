package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * Capping and rolling of the defensive passives, and the attacker lookups they share.
 */
public final class Passives {

    private Passives() {}

    /**
     * The attacker a defensive check is made against: the current striker from {@link SkillRules#striker()} if it is
     * not the target itself, else the {@link AbilityContext} caster if that is not the target, else {@code null}
     * (unopposed).
     */
    public static CreatureCard attackerOf(CreatureCard target) {
        CreatureCard struck = SkillRules.striker();
        // The current striker takes precedence over the ability caster.
        if (struck != null && struck != target) return struck;
        CreatureCard cast = AbilityContext.caster();
        // Null when the caster is the target or there is no caster.
        return cast != target ? cast : null;
    }

    /**
     * The effective chance of {@code defence} on {@code target}: its passive minus the attacker's counter-passive
     * ({@link PassiveStat#counter}), clamped between 0 and the stat's cap. 0 for a null target.
     */
    public static int chance(CreatureCard target, PassiveStat defence, CreatureCard attacker) {
        if (target == null) return 0;
        // A stat with no counter passive is reduced by nothing.
        int counter = attacker != null && defence.counter() != null ? attacker.effectivePassive(defence.counter()) : 0;
        // Passive 40 against a counter of 15 gives 25, clamped to the cap. A counter above the
        // passive gives 0, never a negative chance.
        return Math.max(0, Math.min(defence.cap(), target.effectivePassive(defence) - counter));
    }

    /** The attacker's HIT against {@code target} (0 when unopposed). */
    public static int hitAgainst(CreatureCard target) {
        CreatureCard attacker = attackerOf(target);
        return attacker == null ? 0 : attacker.effectivePassive(PassiveStat.HIT);
    }

    /**
     * Roll {@code target}'s BLOCK chance, lowered by the attacker's pierce. False when rolls are off or the target is
     * null.
     */
    public static boolean blocks(CreatureCard target) {
        if (!Dodge.rollsNow() || target == null) return false;
        CreatureCard attacker = attackerOf(target);
        // Block chance minus the attacker's pierce, capped at the block cap.
        double pct = Math.max(0, Math.min(PassiveStat.BLOCK.cap(),
                target.chancePct(PassiveStat.BLOCK) - (attacker == null ? 0 : attacker.effectivePassive(PassiveStat.PIERCE))));
        // Zero or less never blocks, and no roll is drawn then.
        return pct > 0 && Dodge.roll.getAsDouble() * 100 < pct;
    }

    /** Result of a pierce roll against a target's block. */
    public enum PierceRoll { NONE, PIERCED, BLOCKED }

    /**
     * One pierce roll against {@code target}'s block: below (pierce - block) it is {@link PierceRoll#PIERCED}, below
     * pierce it is {@link PierceRoll#BLOCKED}, otherwise {@link PierceRoll#NONE}. NONE as well when rolls are off or
     * the attacker has no pierce.
     */
    public static PierceRoll pierce(CreatureCard target) {
        if (!Dodge.rollsNow()) return PierceRoll.NONE;
        CreatureCard attacker = attackerOf(target);
        int pierce = attacker == null ? 0 : Math.min(PassiveStat.PIERCE.cap(), attacker.effectivePassive(PassiveStat.PIERCE));
        if (pierce <= 0) return PierceRoll.NONE;
        // Unlike blocks(), both pierce and block are capped here before the bands are formed.
        int block = Math.min(PassiveStat.BLOCK.cap(), target.effectivePassive(PassiveStat.BLOCK));
        double r = Dodge.roll.getAsDouble() * 100;
        // Pierce 40 against block 15: a roll under 25 pierces, 25 to 40 is blocked. With block at
        // or above pierce, only BLOCKED or NONE can come out.
        if (r < pierce - block)  return PierceRoll.PIERCED;
        if (r < pierce)          return PierceRoll.BLOCKED;
        return PierceRoll.NONE;
    }

    /** Roll {@code target}'s REFLECT chance against {@code caster}, counter-passive included. */
    public static boolean reflects(CreatureCard target, CreatureCard caster) {
        // This roll does not check Dodge.rollsNow(), unlike blocks() and pierce().
        int pct = chance(target, PassiveStat.REFLECT, caster);
        return pct > 0 && Dodge.roll.getAsDouble() * 100 < pct;
    }
}
