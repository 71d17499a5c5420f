/*
 * Builds the Geburah race's deck, holding each roster spec at its floor rank and at every rank
 * whose tier is at least the floor's. buildDeck walks ROSTER, and ranksFor chooses the ranks.
 * build turns the steps above the floor into scaled ability, health and damage values through the
 * spec's ScalingAxis, then describe writes the ability value into the card text. Each card gets a
 * fresh ability from the spec's supplier, so no two cards share one.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.geburah.BloodDrainAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The Geburah package: a single Epic creature that drains the max health of every foe in reach.
 * Its description carries a {@code {n}} placeholder filled with the ability value at each rank.
 */
@Component
public class GeburahSeed {

    /**
     * One card archetype: floor is its lowest rank, and abilityBase is the value the axis scales
     * per step. ability is a supplier so every built card gets its own instance.
     */
    private record Spec(String name, String descriptionTemplate, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern,
                        int abilityBase, Supplier<SpecialAbility> ability) {}

    /**
     * A single spec with an Epic floor and ability-axis scaling, so the deck is this one creature
     * at Epic and at each rank of equal or higher tier.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Sanguine Inquisitor",
                    "Every turn, enemies within reach lose {n} max health for 10 turns. Anything already critically low when drained takes that much damage outright.",
                    2, 9, 1, 1, 2, 0, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE, 4,
                    BloodDrainAbility::new)
    );

    /**
     * Returns a new mutable list on each call, ordered by roster, then by CardRank declaration
     * order.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) deck.add(build(spec, rank));
        }
        return deck;
    }

    /**
     * Filters on tier rather than enum position, so any rank whose tier equals or exceeds the
     * floor's is kept, in declaration order.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    private CreatureCard build(Spec spec, CardRank rank) {
        // steps counts tiers above the floor; for example, a rank one tier above Epic gives 1.
        // Ranks from ranksFor never fall below the floor, so the clamp to 0 only matters for other
        // callers.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // The template's {n} gets the axis-scaled ability value for this rank. Elite status
        // follows the rank alone, and range, movement and defense are not scaled.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(),
                describe(spec.descriptionTemplate(), spec.axis().abilityAt(spec.abilityBase(), steps)),
                spec.cooldown(), rank, rank.isEliteEligible(), CreatureRace.GEBURAH,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.ability().get());
        // Attack pattern and scaling axis are not constructor arguments, so they are set on the
        // card after it is built.
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.axis());
        return card;
    }

    /**
     * Replaces every occurrence of {n}; a template without the placeholder comes back unchanged.
     * For example, if abilityAt returns 4, the text reads "lose 4 max health".
     */
    private static String describe(String template, int abilityValue) {
        return template.replace("{n}", String.valueOf(abilityValue));
    }
}
