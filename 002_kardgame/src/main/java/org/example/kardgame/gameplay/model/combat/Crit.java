package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;

public final class Crit {
    private Crit() {}

    /** Skill-local crit chance override (negative = none). */
    private static double skillPct = -1;

    /** Runs {@code hit} with the crit roll pinned to {@code pct}. */
    public static int forSkill(double pct, java.util.function.IntSupplier hit) {
        // The outer pin is saved and restored in finally, so nested calls unwind correctly even
        // when hit throws. The pin is shared static state.
        double prev = skillPct;
        skillPct = pct;
        try { return hit.getAsInt(); } finally { skillPct = prev; }
    }

    /** Crit roll against {@code target}: a skill's pinned chance, or (only while rolls are live)
     *  the attacker's CRIT chance plus its target bonuses, less the target's CRIT_RES, capped. */
    public static boolean rolls(org.example.kardgame.gameplay.model.card.CreatureCard target) {
        double pct;
        // A pinned chance skips the rollsNow gate, so a pinned skill can crit outside combat.
        if (skillPct >= 0) {
            pct = skillPct;
        } else {
            if (!Dodge.rollsNow()) return false;
            org.example.kardgame.gameplay.model.card.CreatureCard attacker = Passives.attackerOf(target);
            pct = attacker == null ? 0 : attacker.chancePct(PassiveStat.CRIT) + bonusAgainst(attacker, target);
        }
        if (target != null) pct -= target.effectivePassive(PassiveStat.CRIT_RES);
        // The cap applies after resistance. Example: CRIT 30 plus bonus 10 minus resistance 15
        // gives 25.
        pct = Math.min(PassiveStat.CRIT.cap(), pct);
        // When pct is 0 or below, no roll is drawn, so the seeded sequence does not advance.
        return pct > 0 && Dodge.roll.getAsDouble() * 100 < pct;
    }

    /** Summed target-conditional crit bonus from the attacker's abilities; none when the attacker
     *  is silenced or held. */
    private static int bonusAgainst(org.example.kardgame.gameplay.model.card.CreatureCard attacker,
                                    org.example.kardgame.gameplay.model.card.CreatureCard target) {
        if (target == null || Dodge.board() == null || attacker.isSilenced() || attacker.isHeld()) return 0;
        int total = 0;
        for (SpecialAbility a : attacker.getSpecialAbilities()) {
            if (a != null) total += a.critBonusAgainst(attacker, target, Dodge.board());
        }
        return total;
    }
}
