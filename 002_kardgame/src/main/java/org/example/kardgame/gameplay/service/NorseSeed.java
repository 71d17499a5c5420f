/*
 * Builds Norse creature cards: the Odin cards for the deck, one per rank whose tier is at least
 * EPIC's, and the birds Odin summons. buildDeck walks the immutable ROSTER and expands each spec
 * into one card per rank returned by ranksFor. build turns each spec and rank pair into an
 * AbilityCreatureCard whose health and damage come from the spec's scaling axis, given how many
 * tiers the rank sits above the floor. odinsRaven is a static factory that applies the same kind
 * of scaling to fixed bird stats, counted from EPIC, and marks the card as flying.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.norse.OdinAbility;
import org.example.kardgame.gameplay.model.ability.norse.OdinRavenAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * Seeds the one-card Norse roster (Odin) and builds Odin's summoned birds.
 */
@Component
public class NorseSeed {

    /** Name of the bird Odin summons. */
    public static final String ODINS_RAVEN_NAME = "Odin's Bird";

    /**
     * Holds the base stats at the floor rank. The numeric fields are passed positionally into the
     * card constructor in build (cooldown, health, damage, range, movement, defense), so
     * reordering them changes card stats without a compile error.
     */
    private record Spec(String name, String description, int cooldown, int health,
                        int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern) {}

    /**
     * A single spec: Odin starts at EPIC with 12 health, 5 damage, range 2, movement 2, defense 0
     * and cooldown 5, and grows along the DAMAGE axis.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Odin",
                    "Gungnir's Charge: instead of moving and attacking, with two enemies lined up ahead he "
                            + "dashes between them behind an aqua forcefield that knocks every enemy beside him "
                            + "and the line ahead back, then spears the one behind and the one ahead: Bleed 2 for "
                            + "2 turns and Stun for 1 turn each; every enemy knocked back is Stunned for 1 turn "
                            + "and gets Lightning Current for 5 turns (50% chance each turn to be Stunned). "
                            + "Huginn and Muninn: at the start of his turn, summons Odin's Birds beside him "
                            + "until he has 2; a fallen one returns. Birds give adjacent allies +1 movement and, "
                            + "when they die, deal 2 damage to and stun adjacent enemies.",
                    5, 12, 5, 2, 2, 0, CardRank.EPIC, ScalingAxis.DAMAGE, AttackPattern.SINGLE));

    /** Builds the whole roster at every rank from its floor up. */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec s : ROSTER) {
            // The deck is ordered by roster order first, then by CardRank declaration order among
            // the ranks that qualify.
            for (CardRank rank : ranksFor(s.floor())) deck.add(build(s, rank));
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> out = new ArrayList<>();
        // Keeps CardRank declaration order rather than sorting by tier, and uses >= so the floor
        // rank itself is included.
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) out.add(r);
        return out;
    }

    private static CreatureCard build(Spec s, CardRank rank) {
        // Counts tiers above the floor, clamped at zero so a rank below the floor cannot shrink
        // stats. In buildDeck the floor rank gives 0 steps and the next tier up gives 1.
        int steps = Math.max(0, rank.getTier() - s.floor().getTier());
        // Each call creates new OdinAbility instances, so no two cards share ability objects. The
        // description is fixed text and does not change with rank.
        AbilityCreatureCard card = new AbilityCreatureCard(
                s.name(), s.description(), s.cooldown(), rank, rank.isEliteEligible(),
                CreatureRace.NORSE,
                s.axis().healthAt(s.health(), steps), s.axis().damageAt(s.damage(), steps),
                s.range(), s.movement(), s.defense(),
                List.of(
                        new OdinAbility(OdinAbility.Mode.GUNGNIR_CHARGE),
                        new OdinAbility(OdinAbility.Mode.RAVENS)));
        // Pattern and axis are set on the built card after construction.
        card.setAttackPattern(s.pattern());
        card.setScalingAxis(s.axis());
        return card;
    }

    /**
     * Odin's Bird at Odin's rank ({@code null} means EPIC): its health and damage grow
     * with each rank above EPIC.
     */
    public static CreatureCard odinsRaven(CardRank odinsRank) {
        // A null rank is treated as EPIC, so the caller can pass Odin's rank unchecked.
        CardRank rank = odinsRank == null ? CardRank.EPIC : odinsRank;
        // Steps are counted from EPIC. A rank one tier above EPIC gives 1 step, and any rank at or
        // below EPIC gives 0, which leaves the base 4 health and 1 damage.
        int steps = Math.max(0, rank.getTier() - CardRank.EPIC.getTier());
        // Fixed to HEALTH_AND_DAMAGE no matter what Odin's own axis is; it is used here only to
        // derive health and damage.
        ScalingAxis axis = ScalingAxis.HEALTH_AND_DAMAGE;
        // Cooldown 0, range 1, movement 2, defense 0. Elite eligibility follows the resolved rank.
        AbilityCreatureCard card = new AbilityCreatureCard(
                ODINS_RAVEN_NAME,
                "Swift Wings: each turn, adjacent allies gain +1 movement for 2 turns. "
                        + "Raven's Fall: when it dies, adjacent enemies take 2 damage and are Stunned for 1 turn. "
                        + "Flies.",
                0, rank, rank.isEliteEligible(), CreatureRace.NORSE,
                axis.healthAt(4, steps), axis.damageAt(1, steps),
                1, 2, 0,
                List.of(
                        new OdinRavenAbility(OdinRavenAbility.Mode.WINGS),
                        new OdinRavenAbility(OdinRavenAbility.Mode.FALL)));
        card.setAttackPattern(AttackPattern.SINGLE);
        // The flying flag is set separately from the descriptive text that reads "Flies."
        card.setFlying(true);
        return card;
    }
}
