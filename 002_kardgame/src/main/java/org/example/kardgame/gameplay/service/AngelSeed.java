/*
 * Builds the Angel creature cards from a fixed roster of templates. buildDeck walks each template
 * and asks ranksFor for every rank at or above its floor. build then turns each template-and-rank
 * pair into a flying AbilityCreatureCard. Stats grow with the number of tiers a rank sits above
 * the floor, through the template's scaling axis plus the ability-axis health bonus shared with
 * ArchangelSeed. Each call creates new card objects, and no state is kept between calls.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.angel.ChainedSilenceAbility;
import org.example.kardgame.gameplay.model.ability.angel.GuardianAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * Seeds the Angel race. Angels are the flying race
 * (their {@link org.example.kardgame.gameplay.model.card.CreatureCard card form} is flying).
 */
@Component
public class AngelSeed {

    /**
     * Immutable template for one Angel; the ability is a supplier rather than an instance, so each
     * built card can receive its own ability object.
     */
    private record Spec(String name, String description, int cooldown, int health, int damage,
                        int range, int movement, int defense, CardRank floor, ScalingAxis axis,
                        AttackPattern pattern, Supplier<SpecialAbility> ability) {
    }

    /** The Angels present in the game. */
    private static final List<Spec> ROSTER = List.of(
            // Binah Angel: chains whatever it hits.
            new Spec("Binah Angel",
                    "Chained Silence: binds whatever it strikes — −2 movement, cannot attack, cannot cast.",
                    4, 10, 3, 4, 3, 0, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    ChainedSilenceAbility::new),
            // Honorious Angel: shields its allies.
            new Spec("Honorious Angel",
                    "Shield of Honour: when an allied player is attacked directly, it takes the hit in their place.",
                    3, 11, 3, 3, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                    GuardianAbility::new));

    /**
     * Cards come out grouped by template in roster order, and within each template in CardRank
     * declaration order; since each floor rank always qualifies, every template adds at least one
     * card.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) deck.add(build(spec, rank));
        }
        return deck;
    }

    /**
     * Filters CardRank.values() by tier and keeps declaration order; the floor passes its own
     * test, so the list is never empty.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Tiers above the floor, clamped at zero so a rank below the floor would get base stats;
        // e.g. a rank one tier above EPIC gives steps 1, which adds 2 Health to Binah Angel
        // (ABILITY axis) but nothing extra to Honorious Angel (HEALTH_AND_DAMAGE axis).
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());

        AbilityCreatureCard card = new AbilityCreatureCard(
                spec.name(), spec.description(), spec.cooldown(), rank, rank.isEliteEligible(),
                CreatureRace.ANGEL,
                spec.axis().healthAt(spec.health(), steps)
                        + ArchangelSeed.abilityAxisHealth(spec.axis(), steps),
                spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                spec.ability() == null ? null : spec.ability().get());
        card.setAttackPattern(spec.pattern());
        card.setFlying(true); // Angels are the flying race
        card.setScalingAxis(spec.axis());
        return card;
    }
}
