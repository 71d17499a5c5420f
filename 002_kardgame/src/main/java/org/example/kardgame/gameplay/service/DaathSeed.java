/*
 * Builds the Da'ath creature cards. buildDeck expands each roster template into one DaathCard per
 * rank from its floor upward. build scales health, damage and the ability value by the number of
 * tiers above that floor. The scaled value fills {n} in the description, and each card gets a
 * fresh ability from the template's supplier. Unlike the Angel and Archangel seeds, cards here are
 * not marked flying and get no ability-axis health bonus.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.daath.AbyssalSigilAbility;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.DaathCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.Daath;
import org.springframework.stereotype.Component;

/**
 * Seeds the Da'ath race, built at every rank from each entry's floor upwards.
 */
@Component
public class DaathSeed {

    /**
     * Template entry. {@code {n}} in the description is filled with the scaled ability value.
     */
    private record Spec(Daath entity, String descriptionTemplate, int cooldown, int health,
                        int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis scalingAxis, AttackPattern pattern,
                        int abilityBase, Supplier<SpecialAbility> ability) {}

    /**
     * A single template, so the deck holds exactly one card per qualifying rank.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec(Daath.ABYSSAL_GUARDIAN,
                    "A warden out of the hidden sephirah. What it strikes it marks for {n} turns, and what it "
                            + "marks forgets what it knew — its passive abilities are silenced. Every hit resets the mark.",
                    2, 9, 3, 1, 2, 2, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE,
                    5, AbyssalSigilAbility::new));

    /**
     * The output order follows the roster, then CardRank declaration order within each template.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) deck.add(build(spec, rank));
        }
        return deck;
    }

    /**
     * The floor's own rank always passes the tier test, so each template yields at least one card.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    private CreatureCard build(Spec spec, CardRank rank) {
        // At the EPIC floor steps is 0, and the description shows whatever abilityAt returns for
        // base 5 and 0 steps; each tier above adds one step.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // The ability supplier must be non-null, because get() is called for every card without a
        // check.
        DaathCard card = new DaathCard(spec.entity(),
                describe(spec.descriptionTemplate(),
                        spec.scalingAxis().abilityAt(spec.abilityBase(), steps)),
                spec.cooldown(), rank, rank.isEliteEligible(),
                spec.scalingAxis().healthAt(spec.health(), steps),
                spec.scalingAxis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.ability().get());
        // The constructor call carries no attack pattern or axis, so both are set here; the axis
        // is stored on the card as well as used for the stats above.
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.scalingAxis());
        return card;
    }

    private static String describe(String template, int value) {
        // Every literal {n} is replaced; a template without one comes back unchanged.
        return template.replace("{n}", String.valueOf(value));
    }
}
