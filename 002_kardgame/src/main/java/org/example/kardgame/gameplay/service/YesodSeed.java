/*
 * Builds the Yesod deck: each roster spec yields one AbilityCreatureCard per rank at or above its
 * floor. Health and damage are scaled by the spec's ScalingAxis for the number of tiers above that
 * floor. Each spec carries a single ability supplier, and every card built here uses
 * CreatureRace.HUMAN. astralSerpent builds the Astral Serpent card on its own, outside the deck,
 * scaled the same way from a fixed EPIC base.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.yesod.SerpentSummonAbility;
import org.example.kardgame.gameplay.model.ability.yesod.StrangleAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

@Component
public class YesodSeed {

    /**
     * Holds one supplier of a single ability, where VoidSeed's spec holds a supplier of a list.
     */
    private record Spec(
            String name, String description, int cooldown,
            int health, int damage, int range, int movement, int defense,
            CardRank floor, ScalingAxis axis, AttackPattern pattern,
            Supplier<SpecialAbility> ability
    ) {}

    /**
     * Serpent Tamer has cooldown 5, health 11, damage 2, range 3, movement 2 and defense 0.
     * SerpentSummonAbility::new gives each rank's card a fresh ability instance.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Serpent Tamer",
                    "Calls an Astral Serpent onto the first free tile ahead. One at a time; another can be called three turns after the last one dies.",
                    5, 11, 2, 3, 2, 0, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    SerpentSummonAbility::new)
    );

    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            // Order is by spec, then by CardRank declaration order among the qualifying ranks.
            for (CardRank rank : ranksFor(spec.floor())) {
                deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank rank : CardRank.values()) {
            if (rank.getTier() >= floor.getTier()) ranks.add(rank);
        }
        return ranks;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // A rank two tiers above the floor gives steps 2, and the floor itself gives 0.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // A spec with a null supplier produces a card built with a null ability instead of
        // failing.
        var card = new AbilityCreatureCard(
                spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.HUMAN,
                spec.axis().healthAt(spec.health(), steps),
                spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                spec.ability() == null ? null : spec.ability().get()
        );
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.axis());
        return card;
    }

    /**
     * The Astral Serpent card carrying {@link StrangleAbility}, scaled from EPIC up to the
     * given rank (EPIC when {@code rank} is null).
     */
    public static CreatureCard astralSerpent(CardRank rank) {
        // A null rank falls back to EPIC, the rank at which the serpent's base stats are defined.
        CardRank at = rank == null ? CardRank.EPIC : rank;
        // Ranks below EPIC clamp to 0 steps and keep the base stats; each tier above EPIC adds one
        // step.
        int steps = Math.max(0, at.getTier() - CardRank.EPIC.getTier());
        ScalingAxis axis = ScalingAxis.HEALTH_AND_DAMAGE;
        // The base values are health 15 and damage 3 before HEALTH_AND_DAMAGE scaling, with
        // cooldown 0, range 2, movement 2 and defense 0 fixed at every rank.
        var card = new AbilityCreatureCard(
                "Astral Serpent",
                "Strangle: wraps around the enemy directly ahead. It gains the serpent's max health and joins your side, but cannot move, attack or use abilities — hunted by its own side. When it dies, the serpent dies with it.",
                0, at, at.isEliteEligible(), CreatureRace.HUMAN,
                axis.healthAt(15, steps), axis.damageAt(3, steps), 2, 2, 0,
                List.of(new StrangleAbility())
        );
        card.setAttackPattern(AttackPattern.SINGLE);
        return card;
    }
}
