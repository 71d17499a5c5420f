/*
 * Turns a fixed roster of Void creature specs into cards. buildDeck walks each spec, and ranksFor
 * picks every rank whose tier is at or above the spec's floor. build then makes one
 * AbilityCreatureCard per rank, taking health and damage from the spec's ScalingAxis at that many
 * steps above the floor. The roster is immutable, so each call returns a new list of new cards.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.voidfaction.VoidCastAbility;
import org.example.kardgame.gameplay.model.ability.voidfaction.VoidCleaveAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * Builds the Void-faction deck: each spec expands into one card per rank
 * from {@code floor} upward.
 */
@Component
public class VoidSeed {

    /**
     * Base stats for one creature at its floor rank. Abilities is a supplier so that each built
     * card gets its own ability objects instead of sharing them across ranks.
     */
    private record Spec(
            String name, String description, int cooldown,
            int health, int damage, int range, int movement, int defense,
            CardRank floor, ScalingAxis axis, AttackPattern pattern,
            Supplier<List<SpecialAbility>> abilities
    ) {}

    /**
     * The positional values in the entry below are cooldown 3, health 10, damage 2, range 2,
     * movement 2 and defense 0, followed by floor, axis and pattern.
     */
    private static final List<Spec> ROSTER = List.of(
            // Abyssal Star Eater (opens at EPIC)
            new Spec(
                "Abyssal Star Eater",
                "A 50% chance to shrug off an incoming hit entirely, and whatever does land on it is struck straight back.",
                3, 10, 2, 2, 2, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                () -> List.of(new VoidCastAbility(), new VoidCleaveAbility())
            )
    );

    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new java.util.ArrayList<>();
        for (Spec spec : ROSTER) {
            // Cards come out grouped by spec, and within a spec in CardRank declaration order.
            for (CardRank rank : ranksFor(spec.floor())) {
                deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new java.util.ArrayList<>();
        for (CardRank rank : CardRank.values()) {
            // Ranks qualify by tier, so declaration order affects only the order of the list, not
            // which ranks are included.
            if (rank.getTier() >= floor.getTier()) ranks.add(rank);
        }
        return ranks;
    }

    private CreatureCard build(Spec spec, CardRank rank) {
        // Steps counts tiers above the floor: a rank two tiers higher gives 2, the floor itself
        // gives 0, and max keeps the result from going negative.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        var card = new AbilityCreatureCard(
                spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.VOID,
                spec.axis().healthAt(spec.health(), steps),
                spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                spec.abilities().get()
        );
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.axis());
        return card;
    }
}
