package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.player.HeroStats;

/**
 * The guard applied to damage aimed at a hero: dodge, armour (which pierce can bypass) and block. It returns the
 * damage that should actually land and the combat word to banner ("DODGED"/"PIERCED"/"BLOCKED"), or null when
 * nothing notable happened. The hero's dodge chance is capped at 75.
 *
 * The chances are percentages tested against {@link Dodge#roll}; when {@link Dodge#rollsNow()} is false the damage
 * passes through untouched.
 */
public final class HeroGuard {

    private HeroGuard() {}

    /** What lands after the guard has had its say: the damage to apply, and the banner word (or null). */
    public record Outcome(int damage, String word) {}

    /**
     * Let the guard judge {@code damage} aimed at {@code hero}. {@code attacker} — the creature dealing it, or null —
     * supplies HIT (lowering the hero's dodge) and PIERCE (which can ignore the armour and lowers the block chance);
     * with a null attacker both count as zero.
     */
    public static Outcome strike(CreatureCard attacker, HeroStats hero, int damage) {
        // Nothing is rolled here: damage passes unchanged with no word when there is no hero, the
        // damage is not positive, or rolls are off.
        if (hero == null || damage <= 0 || !Dodge.rollsNow()) return new Outcome(damage, null);

        int hit    = attacker == null ? 0 : attacker.effectivePassive(PassiveStat.HIT);
        // Pierce is held to the PIERCE cap, but HIT is used uncapped.
        int pierce = attacker == null ? 0 : Math.min(PassiveStat.PIERCE.cap(), attacker.effectivePassive(PassiveStat.PIERCE));

        // The 75 cap is applied before HIT is subtracted: dodgePct 90 with HIT 20 gives 55, so a
        // roll under 55 dodges.
        int dodge = Math.min(Dodge.CAP, hero.dodgePct()) - hit;
        if (dodge > 0 && Dodge.roll.getAsDouble() * 100 < dodge) return new Outcome(0, "DODGED");

        String word = null;

        // One pierce roll against the armour: below (pierce - block) the armour is ignored, below pierce it held.
        int armour = hero.armour();
        // Rolls are drawn in a fixed order (dodge, pierce, block), so reordering the checks
        // changes which draw decides which outcome.
        if (armour > 0 && pierce > 0) {
            double r = Dodge.roll.getAsDouble() * 100;
            // With pierce 30 and blockPct 10, a roll under 20 ignores the armour, and 20 to 30
            // only sets the word. If blockPct is at least pierce, nothing is ever PIERCED.
            if      (r < pierce - hero.blockPct()) { armour = 0; word = "PIERCED"; }   // pierce beat the block: armour ignored
            else if (r < pierce)                              word = "BLOCKED";     // roll fell in the block band
        }

        // Armour first, then a successful block roll (lowered by pierce) halves what is left.
        int    after = Math.max(0, damage - armour);
        // BlockPct is not capped here; it is lowered by the already capped pierce.
        int    block = Math.max(0, hero.blockPct() - pierce);
        // The block roll is drawn only when damage remains after armour.
        if (after > 0 && block > 0 && Dodge.roll.getAsDouble() * 100 < block) {
            // Integer halving rounds down: 5 becomes 2 and 1 becomes 0.
            after /= 2;
            // A successful block replaces an earlier PIERCED word.
            word = "BLOCKED";
        }

        return new Outcome(after, word);
    }
}
