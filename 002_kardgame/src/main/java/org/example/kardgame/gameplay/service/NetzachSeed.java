/*
 * Builds the Netzach deck: one flying spec with an Epic floor, built at Epic and at each rank of
 * equal or higher tier. buildDeck uses ranksFor to pick ranks, and build scales health and damage
 * on the HEALTH_AND_DAMAGE axis by tiers above the floor. The spec has no ability field, so build
 * creates a new EtherealHarvestAbility for every card. Cards are tagged with the UNDEAD race, and
 * flying is decided by the card's name.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.netzach.EtherealHarvestAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/** The Netzach package: one undead card, the flying Ethereal Harvester. */
@Component
public class NetzachSeed {

    /**
     * Unlike other seeds' specs, this one has no ability supplier and no flying flag; build
     * supplies both.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern) {}

    /**
     * The CLEAVE pattern carries the hit-every-adjacent-enemy behaviour, and the spec sets
     * cooldown 4 and defense 0.
     */
    private static final List<Spec> ROSTER = List.of(
            // A cleave that hits every adjacent enemy at once.
            new Spec("Ethereal Harvester",
                    "Ethereal Cleave: strikes every enemy on a tile adjacent to it, both rows, at once. Nothing blocks it; allies are spared.",
                    4, 13, 3, 1, 2, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.CLEAVE)
    );

    /**
     * One card per rank at or above Epic's tier, in CardRank declaration order, in a new mutable
     * list.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) deck.add(build(spec, rank));
        }
        return deck;
    }

    /**
     * Keeps every rank whose tier is at least the floor's, in enum order.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    private CreatureCard build(Spec spec, CardRank rank) {
        // Tiers above Epic; Epic itself gives 0.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // Elite follows the rank alone, and each card gets its own new ability instance.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.UNDEAD,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                new EtherealHarvestAbility());
        card.setAttackPattern(spec.pattern());
        // Flying is true only when the name matches exactly; the single roster name does, so every
        // card here flies, but a spec with any other name would not.
        card.setFlying("Ethereal Harvester".equals(card.getName()));
        card.setScalingAxis(spec.axis());
        return card;
    }
}
