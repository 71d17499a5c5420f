/*
 * Decides which stat, if any, the defenders get buffed for an attack, then applies that buff to
 * the defending deck. roll picks HEALTH or DAMAGE from a Random seeded from the castle id and the
 * difficulty ordinal, unless the settings ask for a fresh roll. apply then adds shields or damage
 * modifiers sized by the difficulty's multiplier.
 */
package org.example.kardgame.guildwar.service;

import java.util.List;
import java.util.Random;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.guildwar.model.ScaledStat;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.springframework.stereotype.Component;

/**
 * Rolls and applies the Fortified/Enraged buff of a difficulty. Unless re-roll
 * mode is on, the roll is seeded from the castle and the difficulty, so repeated
 * attempts at the same castle and difficulty get the same result.
 */
@Component
public class WarDeckScaler {

    private final GuildWarSettings settings;

    public WarDeckScaler(GuildWarSettings settings) {
        this.settings = settings;
    }

    /**
     * The roll for one attempt. Normal scales nothing; every other difficulty
     * boosts health or damage at random. Re-roll mode rolls fresh on each call.
     */
    public ScaledStat roll(long castleId, WarDifficulty difficulty) {
        // Only NORMAL has a multiplier of 1.0, so it alone yields null, which apply and rollText
        // treat as no buff.
        if (difficulty.statMultiplier() <= 1.0) {
            return null;
        }
        Random rnd = settings.rerollScalingEachAttempt()
                ? new Random()
                : new Random(castleId * 1000003L + difficulty.ordinal());
        return rnd.nextBoolean() ? ScaledStat.HEALTH : ScaledStat.DAMAGE;
    }

    /**
     * Buffs the defenders for one attempt. Health is granted as shield; damage
     * as a damage-bonus modifier, for creatures that deal damage.
     */
    public void apply(List<Card> deck, ScaledStat stat, WarDifficulty difficulty) {
        if (stat == null) {
            return;
        }
        double extra = difficulty.statMultiplier() - 1.0;
        for (Card card : deck) {
            if (!(card instanceof CreatureCard c)) {
                continue;
            }
            if (stat == ScaledStat.HEALTH) {
                // At HARD, extra is 0.25: max health 10 gives round(2.5) = 3 shield, and max
                // health 1 gives round(0.25) = 0, which is raised to the floor of 1.
                int shield = (int) Math.max(1, Math.round(c.getMaxHealth() * extra));
                c.grantShield(shield, -1);
            } else if (c.getDamage() > 0) {
                int bonus = (int) Math.max(1, Math.round(c.getDamage() * extra));
                c.addModifier(new Modifier("STAT::DAMAGE_BONUS", bonus, -1));
            }
        }
    }
}
