/*
 * Builds the Enochian deck by expanding the single Barkiel row into one card per rank at or above
 * its Epic floor, each scaled by its tiers above that floor. Every card carries four Barkiel
 * abilities, a dodge chance computed from the same step count, flight, and its scaling axis.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.enochian.BarkielAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The Enochian faction — Barkiel. The stats describe an Epic seed, printed upward like
 * every other race; the dodge climbs per rank as well.
 */
@Component
public class EnochianSeed {

    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern) {}

    /**
     * Barkiel at Epic: cooldown 5, health 9, damage 2, range 2, movement 2, defense 0.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Barkiel",
                    "Storm Step: dodges 50% of hits (+5% a rank); adjacent allies gain 25% dodge. "
                            + "Heaven's Mirror: enemy abilities aimed at her strike their caster instead. "
                            + "Storm Recall: when an ally at half health or less is attacked and survives, "
                            + "it is teleported home and Barkiel takes its place (once a turn). "
                            + "Lightning Conduit: each turn, 20% chance (+7.5% a rank) to hurl a conduit "
                            + "under an ally: +2 range on it, +2 movement for 2 turns.",
                    5, 9, 2, 2, 2, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE)
    );

    @SuppressWarnings("Duplicates")
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) {
                deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank rank : CardRank.values()) {
            if (rank.getTier() >= floor.getTier()) {
                ranks.add(rank);
            }
        }
        return ranks;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Tier distance from Epic; this one value feeds health, damage and dodge, so all three
        // rise together. Ranks below the floor clamp to 0.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // One BarkielAbility per Mode, each built fresh for this card, so cards of different ranks
        // share no ability objects.
        AbilityCreatureCard card = new AbilityCreatureCard(
                spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.ENOCHIAN,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), List.of(
                        new BarkielAbility(BarkielAbility.Mode.STORM_STEP),
                        new BarkielAbility(BarkielAbility.Mode.HEAVENS_MIRROR),
                        new BarkielAbility(BarkielAbility.Mode.STORM_RECALL),
                        new BarkielAbility(BarkielAbility.Mode.CONDUIT)));
        // Dodge comes from BarkielAbility.dodgeAt rather than from the ScalingAxis, so it climbs
        // with steps even though the axis is HEALTH_AND_DAMAGE.
        card.setDodge(BarkielAbility.dodgeAt(steps));
        card.setAttackPattern(spec.pattern());
        card.setFlying(true);   // an atmospheric being: flies
        card.setScalingAxis(spec.axis());
        return card;
    }
}
