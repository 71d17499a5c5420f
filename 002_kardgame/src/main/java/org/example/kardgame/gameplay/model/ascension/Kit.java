/*
 * Holds the six rank-specific grants of one card's ascension and expands them into a nine-step
 * profile, with three steps each for EPIC, LEGENDARY and GODLIKE. The static helpers num, clause
 * and chance are what the kit tables use to build those grants.
 */
package org.example.kardgame.gameplay.model.ascension;

import java.util.List;

import org.example.kardgame.gameplay.model.enums.CardRank;

record Kit(
        Grant e2, Grant e3,
        Grant l2, Grant l3,
        Grant g2, Grant g3,
        boolean hpForAttack
) {
    /**
     * Keeps the default in which each level-2 step grants attack.
     */
    Kit(Grant e2, Grant e3, Grant l2, Grant l3, Grant g2, Grant g3) {
        this(e2, e3, l2, l3, g2, g3, false);
    }

    /**
     * Builds a new kit rather than changing this one; in the result, each level-2 +1 attack
     * becomes +2 health.
     */
    Kit hpNotAttack() {
        return new Kit(e2, e3, l2, l3, g2, g3, true);
    }

    /**
     * Level 1 of each rank pairs a base stat with stat.stepPct(), so a DODGE card gets 5 at three
     * steps and a BLOCK card gets 10. Levels 2 and 3 add the kit's own grants, and LEGENDARY 3
     * carries the cooldown reduction.
     */
    AscensionProfile ladder(String cardName, PassiveStat stat, List<String> bonds) {
        Grant plus2 = hpForAttack ? new Grant.Base(BaseStat.HEALTH, 2)
                : new Grant.Base(BaseStat.ATTACK, 1);
        return new AscensionProfile(cardName, true, List.of(
                step(CardRank.EPIC, 1, new Grant.Base(BaseStat.HEALTH, 2), new Grant.Passive(stat, stat.stepPct())),
                step(CardRank.EPIC, 2, plus2, e2),
                step(CardRank.EPIC, 3, new Grant.Base(BaseStat.HEALTH, 2), e3),
                step(CardRank.LEGENDARY, 1, new Grant.Base(BaseStat.ARMOUR, 1), new Grant.Passive(stat, stat.stepPct())),
                step(CardRank.LEGENDARY, 2, plus2, l2),
                step(CardRank.LEGENDARY, 3, new Grant.Base(BaseStat.COOLDOWN, 1), l3),
                step(CardRank.GODLIKE, 1, new Grant.Base(BaseStat.HEALTH, 2), new Grant.Passive(stat, stat.stepPct())),
                step(CardRank.GODLIKE, 2, plus2, g2),
                step(CardRank.GODLIKE, 3, new Grant.Base(BaseStat.ARMOUR, 1), g3)
        ), bonds);
    }

    private static AscensionStep step(CardRank tier, int level, Grant... grants) {
        return new AscensionStep(tier, level, List.of(grants));
    }

    static Grant num(String ability, String key, int amount, String label) {
        return new Grant.AbilityStat(ability, key, amount, label);
    }

    static Grant clause(String ability, String clause, String text) {
        return new Grant.Unlock(ability, clause, text);
    }

    static Grant chance(org.example.kardgame.gameplay.model.ascension.PassiveStat stat, int pct) {
        return new Grant.Passive(stat, pct);
    }

}
