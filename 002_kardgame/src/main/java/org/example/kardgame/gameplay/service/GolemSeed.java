/*
 * Builds the golem deck from five specs, all with an Epic floor, each built at the floor and at
 * every rank whose tier is at least Epic's. buildDeck filters CardRank.values() by tier inline,
 * and build turns the tiers above the floor into health and damage through the spec's ScalingAxis.
 * Card text is fixed per spec, so it never shows the scaled numbers. Elite status depends only on
 * the rank, and each card receives a new core ability from its spec's supplier.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.golem.GildedCoreAbility;
import org.example.kardgame.gameplay.model.ability.golem.GlacialCoreAbility;
import org.example.kardgame.gameplay.model.ability.golem.RadiantCoreAbility;
import org.example.kardgame.gameplay.model.ability.golem.StaticCoreAbility;
import org.example.kardgame.gameplay.model.ability.golem.TidalCoreAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The golem package: five archetypes, each defined by the core ability that answers when it is
 * struck. Every golem starts at Epic and is built at that rank and above.
 */
@Component
public class GolemSeed {

    /**
     * One golem archetype; the ability supplier is called once per built card so no ability
     * instance is shared between cards.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern, Supplier<SpecialAbility> ability) {}

    /**
     * Four golems scale on the ABILITY axis and the Frost Golem on HEALTH. The Frost Golem also
     * has the longest cooldown (4 against 3) and the highest defense (2).
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Light Golem",
                    "Radiant Core: struck, it Taunts and heals 1.",
                    3, 12, 2, 1, 1, 1, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    RadiantCoreAbility::new),
            new Spec("Light Warrior",
                    "Gilded Core: struck, it gains +2 attack for its next combat.",
                    3, 10, 2, 1, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    GildedCoreAbility::new),
            new Spec("Tide Golem",
                    "Tidal Core: struck, every adjacent ally heals 1. Immune to Burning.",
                    3, 10, 2, 2, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    TidalCoreAbility::new),
            new Spec("Frost Golem",
                    "Glacial Core: struck, it Roots whatever hit it. Takes double damage from Burning.",
                    4, 13, 3, 1, 1, 2, CardRank.EPIC, ScalingAxis.HEALTH, AttackPattern.SINGLE,
                    GlacialCoreAbility::new),
            new Spec("Storm Golem",
                    "Static Core: struck, it shocks the attacker for 1.",
                    3, 9, 3, 1, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    StaticCoreAbility::new)
    );

    /**
     * Deck size is five times the number of ranks whose tier is at least Epic's; the list is new
     * and mutable on each call.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : CardRank.values()) {
                // The tier comparison keeps a rank sharing Epic's tier as well as every higher
                // one.
                if (rank.getTier() >= spec.floor().getTier()) deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Tiers above the floor; for example, Epic itself gives 0, so the spec's base health and
        // damage go to the axis unchanged as inputs.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // Elite comes from the rank only, the race is always GOLEM, and range, movement and
        // defense stay at the spec values at every rank.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.GOLEM,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.ability().get());
        // Pattern and axis are applied after construction because the constructor takes neither.
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.axis());
        return card;
    }
}
