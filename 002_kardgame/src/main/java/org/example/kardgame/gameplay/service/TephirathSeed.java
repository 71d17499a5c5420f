/*
 * Builds Tephirath creature cards from a two-spec roster, one card for each rank at or above the
 * spec's floor. For each spec and rank, build works out the steps above the floor and passes them
 * to the spec's axis to get health, damage and an ability value. describe then writes that ability
 * value into the description's {n} placeholder. Each card gets a fresh ability from the spec's
 * supplier.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.tephirath.GoldChopAbility;
import org.example.kardgame.gameplay.model.ability.tephirath.ScorchingBladeAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * Seeds the two-card Tephirath roster. Each description carries an {@code {n}}
 * placeholder that is filled with the ability value at the card's rank.
 */
@Component
public class TephirathSeed {

    /**
     * abilityBase is the floor-rank value of the number shown in the description. ability is a
     * factory that is called once per built card.
     */
    private record Spec(String name, String descriptionTemplate, int cooldown, int health,
                        int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern,
                        int abilityBase, Supplier<SpecialAbility> ability) {}

    /**
     * Ember Vanguard scales along the ABILITY axis from a base of 1, while Aureate Sun Marshal
     * scales along HEALTH_AND_DAMAGE from a base of 10. Both start at EPIC.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Ember Vanguard",
                    "Burns straight through any shield it strikes and leaves the target Burning for 2 turns, dealing {n} damage per turn.",
                    2, 9, 2, 1, 2, 0, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE, 1,
                    ScorchingBladeAbility::new),
            new Spec("Aureate Sun Marshal",
                    "Strips any shield the target is carrying and locks them out of gaining a new one for {n} turns.",
                    2, 12, 3, 1, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, 10,
                    GoldChopAbility::new));

    /** Builds the whole roster at every rank from its floor up. */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec s : ROSTER) {
            // The deck is ordered by roster order, then by CardRank declaration order.
            for (CardRank rank : ranksFor(s.floor())) deck.add(build(s, rank));
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> out = new ArrayList<>();
        // The >= comparison includes the floor rank itself.
        for (CardRank r : CardRank.values()) {
            if (r.getTier() >= floor.getTier()) out.add(r);
        }
        return out;
    }

    private CreatureCard build(Spec s, CardRank rank) {
        // Tiers above the floor, never negative; the floor rank gives 0 steps.
        int steps = Math.max(0, rank.getTier() - s.floor().getTier());
        // The description is computed per rank: abilityAt(abilityBase, steps) is written into the
        // template, so the text shows the value that belongs to this card's rank.
        AbilityCreatureCard card = new AbilityCreatureCard(
                s.name(), describe(s.descriptionTemplate(), s.axis().abilityAt(s.abilityBase(), steps)),
                s.cooldown(), rank, rank.isEliteEligible(), CreatureRace.TEPHIRATH,
                s.axis().healthAt(s.health(), steps), s.axis().damageAt(s.damage(), steps),
                s.range(), s.movement(), s.defense(),
                s.ability().get());
        card.setAttackPattern(s.pattern());
        card.setScalingAxis(s.axis());
        return card;
    }

    private static String describe(String template, int abilityValue) {
        // Every occurrence of {n} is replaced, and a template without one is returned unchanged.
        return template.replace("{n}", String.valueOf(abilityValue));
    }
}
