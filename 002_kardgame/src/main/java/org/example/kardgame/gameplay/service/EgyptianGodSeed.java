/*
 * Builds the Egyptian god deck from a static roster, expanding each Spec into one EgyptianGodCard
 * per rank at or above its floor. build scales health, damage and an ability value through the
 * spec's ScalingAxis, writes that value into the description template, and takes the god's
 * abilities from EgyptianGodAbilityFactory. Flight, size, unstoppability and immobility are keyed
 * on the god enum rather than on the name. apepSoldier is a separate static factory for the token
 * Apep calls up.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.egyptian.EgyptianGodAbilityFactory;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.EgyptianGod;
import org.springframework.stereotype.Component;

/**
 * Data source for the Egyptian god archetype. The gameplay mechanics for these cards
 * live in {@code gameplay.model.ability.egyptian} — this class only describes stats
 * and asks the ability factory for each god's abilities.
 */
@Component
public class EgyptianGodSeed {

    /**
     * descriptionTemplate may contain {n}, which is replaced by the scaled abilityBase. Rows with
     * abilityBase 0 have no {n}, so their text is the same at every rank. The int fields run
     * cooldown, health, damage, range, movement, with no defense column.
     */
    private record Spec(EgyptianGod god, String name, String descriptionTemplate,
                        int cooldown, int health, int damage, int range, int movement,
                        CardRank floor, ScalingAxis axis, int abilityBase) {}

    /**
     * Hathor reads as cooldown 2, health 6, damage 2, range 1, movement 1, an Epic floor, and
     * ability value 2 fed into {n}. Apep is the only row with a Legendary floor, with printed base
     * numbers of cooldown 0, health 1 and damage 0.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec(EgyptianGod.HATHOR, "Hathor",
                    "Dendera, Goddess of Joy. At the end of your turn, heals the owning player for {n} HP.",
                    2, 6, 2, 1, 1, CardRank.EPIC, ScalingAxis.ABILITY, 2),
            new Spec(EgyptianGod.THOTH, "Thoth",
                    "Hermopolis, Scribe of the Gods. At the start of your turns, draws {n} additional card(s).",
                    3, 4, 2, 1, 1, CardRank.EPIC, ScalingAxis.ABILITY, 2),

            new Spec(EgyptianGod.BASTET, "Bastet",
                    "Bubastis, the Cat Goddess. On placement, fully heals every friendly creature on the board.",
                    2, 5, 3, 1, 2, CardRank.EPIC, ScalingAxis.HEALTH, 0),
            new Spec(EgyptianGod.ANUBIS, "Anubis",
                    "Cynopolis, Guide of the Dead. After killing an enemy, heals himself for 3 HP.",
                    2, 7, 4, 1, 2, CardRank.EPIC, ScalingAxis.DAMAGE, 0),
            new Spec(EgyptianGod.ISIS, "Isis",
                    "Philae, Mother of Magic. At the start of your turn, fully heals your most wounded other creature.",
                    4, 5, 2, 2, 1, CardRank.EPIC, ScalingAxis.HEALTH, 0),
            new Spec(EgyptianGod.HORUS, "Horus",
                    "Edfu, the Sky Falcon. Friendly creatures in the same row gain +{n} damage (passive aura).",
                    3, 6, 4, 2, 2, CardRank.EPIC, ScalingAxis.ABILITY, 2),
            new Spec(EgyptianGod.SET, "Set",
                    "Naqada, Lord of Storms. After killing an enemy, deals 2 damage to the weakest other enemy creature.",
                    2, 7, 5, 1, 2, CardRank.EPIC, ScalingAxis.DAMAGE, 0),
            new Spec(EgyptianGod.SEKHMET, "Sekhmet",
                    "Memphis, the Lioness. Each time she survives a hit, permanently gains +{n} damage.",
                    2, 7, 4, 1, 2, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(EgyptianGod.PTAH, "Ptah",
                    "Memphis, the Master Craftsman. On placement, heals every friendly creature in the same row by {n}.",
                    2, 8, 3, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, 2),

            new Spec(EgyptianGod.RA, "Ra",
                    "Heliopolis, Lord of the Solar Disc. He never moves. At the start of your turns, "
                            + "deals {n} damage to every enemy creature. Immune to Burning. Heart of Sol: "
                            + "once per turn, when a fire attack hits him and he lives, a beam of sunlight "
                            + "deals {n} to every enemy ahead of him in his row.",
                    6, 8, 3, 2, 0, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(EgyptianGod.OSIRIS, "Osiris",
                    "Abydos, Lord of the Afterlife. On death, heals the owning player for his max HP.",
                    2, 9, 3, 2, 1, CardRank.EPIC, ScalingAxis.HEALTH, 0),

            new Spec(EgyptianGod.APEP, "Apep",
                    "The Duat, Serpent of Chaos. A 2×2 creature. Not in your deck: he "
                            + "enters your hand, ready, once 7 different Egyptian gods are in your "
                            + "graveyard. His damage and HP are the totals of every Egyptian god card "
                            + "in your graveyard. Nothing stops his advance but an enemy: allies in "
                            + "his way are knocked aside for 3 damage. Coils: enemies beside him cannot "
                            + "move. Every turn, Venom of the Duat poisons a cone before him; every 2 "
                            + "turns Isfet Tide crashes over the 3×2 ahead and scatters them, and the "
                            + "turns between he calls 2 Apep Soldiers beside him; every 3 turns he "
                            + "swallows the strongest enemy whole.",
                    0, 1, 0, 1, 1,
                    CardRank.LEGENDARY, ScalingAxis.ABILITY, 0)
    );

    /**
     * Uses the same row-by-rank walk as the other seeds. The capacity of three per row only
     * presizes the list; it does not cap how many cards are added.
     */
    @SuppressWarnings("Duplicates")
    public List<EgyptianGodCard> buildDeck() {
        List<EgyptianGodCard> deck = new ArrayList<>(ROSTER.size() * 3);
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

    private EgyptianGodCard build(Spec spec, CardRank rank) {
        // Steps count tiers above each row's own floor, so Apep's cards are measured from
        // Legendary while the other gods start from Epic.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        int health = spec.axis().healthAt(spec.health(), steps);
        int damage = spec.axis().damageAt(spec.damage(), steps);
        // In this method the scaled value feeds only the description text; forGod receives the god
        // alone.
        int abilityValue = spec.axis().abilityAt(spec.abilityBase(), steps);
        EgyptianGodCard card = new EgyptianGodCard(
                spec.name(), describe(spec.descriptionTemplate(), abilityValue),
                spec.cooldown(), rank, rank.isEliteEligible(),
                health, damage, spec.range(), spec.movement(),
                spec.god(), EgyptianGodAbilityFactory.forGod(spec.god()));
        // FLYERS is a static field declared further down. Static initialisation completes before
        // any build call, so the set is already filled here. Only Apep is marked large and
        // unstoppable.
        card.setFlying(FLYERS.contains(spec.god()));
        card.setLarge(spec.god() == EgyptianGod.APEP);
        card.setUnstoppable(spec.god() == EgyptianGod.APEP);
        // Ra never moves.
        card.setImmobile(spec.god() == EgyptianGod.RA);
        card.setScalingAxis(spec.axis());
        return card;
    }

    /** Egyptian gods that fly. Ra, Anubis (guide of the dead) and Horus (the sky falcon);
     *  the rest stand earthbound. */
    private static final Set<EgyptianGod> FLYERS =
            EnumSet.of(EgyptianGod.RA, EgyptianGod.ANUBIS, EgyptianGod.HORUS);

    /**
     * Replaces every {n} occurrence; for Hathor with a value of 2 the text becomes "heals the
     * owning player for 2 HP". A template without {n} is returned unchanged.
     */
    private static String describe(String template, int abilityValue) {
        return template.replace("{n}", String.valueOf(abilityValue));
    }

    /**
     * The name given to every token built by apepSoldier.
     */
    public static final String APEP_SOLDIER_NAME = "Apep Soldier";

    /** An Apep Soldier token, scaled with the given rank (Legendary when none is given). */
    public static CreatureCard apepSoldier(CardRank rank) {
        // A null rank falls back to Legendary, Apep's own floor.
        CardRank at = rank == null ? CardRank.LEGENDARY : rank;
        // Scaling starts at Legendary: a Legendary rank gives 0 steps, and lower tiers clamp to 0
        // and get the step-0 stats.
        int steps = Math.max(0, at.getTier() - CardRank.LEGENDARY.getTier());
        ScalingAxis axis = ScalingAxis.HEALTH_AND_DAMAGE;
        // The arguments are: 0 cooldown, base health 8 and damage 3 scaled along
        // HEALTH_AND_DAMAGE, range 1, movement 1, defense 0, Egyptian race and no abilities.
        // Flight is left unset.
        AbilityCreatureCard soldier = new AbilityCreatureCard(
                APEP_SOLDIER_NAME, "A serpent warrior of the Duat, called to Apep's side.",
                0, at, at.isEliteEligible(), CreatureRace.EGYPTIAN,
                axis.healthAt(8, steps), axis.damageAt(3, steps), 1, 1, 0, List.of());
        soldier.setAttackPattern(AttackPattern.SINGLE);
        return soldier;
    }
}
