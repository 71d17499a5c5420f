/*
 * Builds the human deck from five specs with Common, Uncommon, Rare or Epic floors, each built at
 * its floor and every rank of equal or higher tier. build takes damage from the scaling axis, but
 * health comes from healthAt. healthAt either defers to the axis or, when godlikeHealth is
 * positive, interpolates linearly up to that value at Godlike. A card is Elite only when its spec
 * is marked elite and its rank is elite-eligible. MAGMANICIAN is never read by buildDeck.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.human.CavalryChargeAbility;
import org.example.kardgame.gameplay.model.ability.human.FireballAbility;
import org.example.kardgame.gameplay.model.ability.human.HeavyBoltAbility;
import org.example.kardgame.gameplay.model.ability.human.KnightAbility;
import org.example.kardgame.gameplay.model.ability.human.ParagonKnightAbility;
import org.example.kardgame.gameplay.model.ability.human.SquireCrossbowAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The human side: crossbowmen and cavalry. Each card is built at its floor rank and every rank
 * above it.
 *
 * <p>A spec with a positive {@code godlikeHealth} interpolates its health linearly from the floor
 * rank up to that value at Godlike, instead of using its scaling axis.
 */
@Component
public class HumanSeed {

    /**
     * elite gates the Elite flag per spec. A godlikeHealth of zero or less makes health follow the
     * axis; a positive value is the target health at Godlike.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern, boolean elite,
                        Supplier<SpecialAbility> ability, int godlikeHealth) {}

    // Defined but not part of the roster.
    private static final Spec MAGMANICIAN = new Spec(
            "Magmanician",
            "Fireball: sets whatever it strikes Burning for 5 turns.",
            3, 8, 2, 4, 3, 0, CardRank.EPIC, ScalingAxis.ABILITY, AttackPattern.SINGLE, true,
            FireballAbility::new, 0);

    /**
     * The two crossbowmen interpolate health to 14 at Godlike; the Horseman, Knight and Paragon
     * Knight pass 0 and use their axis. Every spec here is marked elite.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Squire Cross-Bowman",
                    "Vigilance: shoots an adjacent enemy first. Crossbow Line: +1 range per adjacent allied archer.",
                    1, 7, 4, 3, 2, 0, CardRank.COMMON, ScalingAxis.HEALTH, AttackPattern.SINGLE, true,
                    SquireCrossbowAbility::new, 14),
            new Spec("Heavy Crossbowman",
                    "Heavy Bolt: each bolt ignores 2 of the target's armour.",
                    2, 12, 4, 3, 1, 1, CardRank.RARE, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                    true, HeavyBoltAbility::new, 14),
            new Spec("Horseman",
                    "Cavalry Charge: +1 damage for each tile moved this turn before attacking.",
                    1, 12, 3, 1, 3, 0, CardRank.COMMON, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                    true, CavalryChargeAbility::new, 0),
            new Spec("Knight",
                    "Cavalry Charge: +1 damage per tile moved before attacking. Veteran: +1 damage each turn an ally stands beside him, up to +2.",
                    2, 11, 2, 1, 3, 0, CardRank.UNCOMMON, ScalingAxis.HEALTH_AND_DAMAGE,
                    AttackPattern.SINGLE, true, KnightAbility::new, 0),
            new Spec("Paragon Knight",
                    "Cavalry Charge: +1 damage per tile moved before attacking. Heroic 1: every time he deals damage, +1 attack for good.",
                    3, 16, 5, 1, 3, 1, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                    true, ParagonKnightAbility::new, 0)
    );

    /**
     * The order is roster order, then CardRank declaration order within each spec; the list is new
     * and mutable on each call.
     */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) {
                deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    /**
     * Keeps ranks whose tier is at least the floor's, preserving enum order.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    /**
     * With interpolation, health moves in a straight line from base at the floor to godlikeHealth
     * at Godlike. For example, with health 7, target 14 and a span of 4 tiers, steps 1 gives 7 +
     * round(7 × 1 / 4 = 1.75) = 9, and steps 4 gives 14.
     */
    private static int healthAt(Spec s, int steps) {
        if (s.godlikeHealth() <= 0) return s.axis().healthAt(s.health(), steps);
        // span is the tier distance from the floor to Godlike. A floor at or above Godlike makes
        // it zero or negative, and the next line returns the target directly instead of dividing
        // by it.
        int span = CardRank.GODLIKE.getTier() - s.floor().getTier();
        if (span <= 0) return s.godlikeHealth();
        // The float cast keeps the fraction before rounding; integer division would floor 1.75 to
        // 1. When steps equals span, the result is exactly godlikeHealth.
        return s.health() + Math.round((float) (s.godlikeHealth() - s.health()) * steps / span);
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Tiers above the spec's floor; ranks from ranksFor keep this at zero or more.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // A null supplier would give the card no ability, but every spec currently in ROSTER
        // provides one.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(), spec.description(), spec.cooldown(),
                rank, spec.elite() && rank.isEliteEligible(), CreatureRace.HUMAN,
                healthAt(spec, steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                spec.ability() == null ? null : spec.ability().get());
        // Set after construction because the constructor takes neither pattern nor axis.
        card.setAttackPattern(spec.pattern());
        card.setScalingAxis(spec.axis());
        return card;
    }
}
