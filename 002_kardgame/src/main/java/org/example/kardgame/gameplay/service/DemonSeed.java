/*
 * Builds the demon deck from a static roster. buildDeck walks each Spec and expands it into one
 * card per CardRank whose tier is at or above that spec's floor, then hands each pair to build.
 * build scales health and damage through the spec's ScalingAxis by the number of tiers above the
 * floor, then attaches abilities, the attack pattern, flight and the scaling axis. Both abilities
 * and flight are decided partly by matching the card name, so the names in ROSTER and in build
 * must agree. astarteGuard is a separate static factory for Astaroth's summoned token and does not
 * use the roster.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.demon.AstarothAbility;
import org.example.kardgame.gameplay.model.ability.demon.AstarteGuardAbility;
import org.example.kardgame.gameplay.model.ability.demon.BaelAbility;
import org.example.kardgame.gameplay.model.ability.demon.BelialAbility;
import org.example.kardgame.gameplay.model.ability.demon.HellfireVolleyAbility;
import org.example.kardgame.gameplay.model.ability.demon.InfernalBrandAbility;
import org.example.kardgame.gameplay.model.ability.demon.StolasAbility;
import org.example.kardgame.gameplay.model.ability.fiend.SovereignRiftAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The demon roster. The roster is defined as data (name, description, stats, attack pattern,
 * the factory for any special, the floor rank); this class turns that data into one card per
 * rank from the floor upward. Abilities themselves live in {@code gameplay.model.ability.demon}.
 */
@Component
public class DemonSeed {

    /**
     * One roster row. The int fields run cooldown, health, damage, range, movement, defense, with
     * health and damage given at the floor rank. A null supplier means no special unless build's
     * name switch supplies one. The supplier is called once per built card, so a constructor
     * reference such as InfernalBrandAbility::new gives each card its own ability object.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern,
                        Supplier<SpecialAbility> ability) {}

    /**
     * Row order sets deck order. Blue Demon General reads as cooldown 2, health 11, damage 3,
     * range 3, movement 1, defense 0, all at Epic. Bael, Belial, Astaroth and Blue Demon General
     * keep a null supplier here because build wires them by name.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Blue Demon General",
                    "Hellfire Volley: fires a piercing blue bullet down its row, hitting every enemy "
                            + "in the 3 tiles ahead — double damage on the next tile, normal on the "
                            + "second, half on the third.",
                    2, 11, 3, 3, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.FALLOFF, null),
            new Spec("Belial",
                    "Sow Discord: every turn, up to 3 enemies standing between two allies of different "
                            + "factions fly into a rage (+2 attack) and strike only a neighbour of "
                            + "another faction, who strikes back. Warlord's Banner: while he stands, "
                            + "friendly creatures with 10+ health gain Taunt, +3 attack and counter-attack.",
                    6, 9, 2, 2, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, null),
            new Spec("Bael",
                    "Nine Lives: a killing blow is shrugged off 9 times, first at 100% and 10% less each "
                            + "time (6% at Godlike). He leaps back to the nearest free tile, lands at half "
                            + "health, and every adjacent ally gains Cat Dash for 4 turns (6 at Godlike), "
                            + "moving past enemies. Spider Webs: every turn, 2 random enemy flyers (4 at "
                            + "Godlike) are webbed and lose Flying for 2 turns.",
                    5, 7, 2, 2, 2, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, null),
            new Spec("Asmodeus",
                    "Infernal Brand: throws twice a turn, each throw hitting every enemy in the 3 tiles "
                            + "ahead. Each hit leaves the victim Bleeding 1 and taking 2 extra damage from "
                            + "every attack for 3 turns. With an enemy up to 3 tiles behind him, one throw "
                            + "goes forward and one back. Kundalini Flame: immune to Burning; a burn "
                            + "instead gives him its damage as permanent attack, and he regenerates that "
                            + "much each turn it would have lasted.",
                    6, 16, 3, 3, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.DOUBLE,
                    InfernalBrandAbility::new),
            new Spec("Astaroth",
                    "Breath of the Duke: every 3 turns, she and her four serpent heads exhale miasma. "
                            + "Every enemy within 2 tiles is Poisoned (1 a turn, 3 at Godlike) for 3 turns "
                            + "and Silenced for a turn. Astarte Guard: once, 4 Astarte Guard Imps are "
                            + "summoned around her. Every turn, each Guard adds 1 turn to the cooldown of "
                            + "a character in the enemy's hand. The Guards fly, stay at her side and take "
                            + "every hit meant for her.",
                    6, 10, 3, 4, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, null),
            new Spec("Gaap",
                    "Sovereign's Rift: strikes 2 tiles deep across its own lane and the lanes above and "
                            + "below. Each creature it kills, ally or enemy, has a 33% chance (+11% per "
                            + "rank above Epic) to open a Fiend Portal where it fell.",
                    6, 14, 3, 4, 1, 0, CardRank.EPIC, ScalingAxis.DAMAGE,
                    AttackPattern.SWATH, SovereignRiftAbility::new),
            new Spec("Stolas",
                    "Star Reading: every 3 turns, he reads the stars: the 3 enemies with the highest "
                            + "attack are Blinded for 2 turns, each of their attacks missing with 50% "
                            + "chance (+15% per rank above Epic).",
                    4, 9, 3, 3, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE,
                    StolasAbility::new)
    );

    /** Name of the guard token Astaroth summons. */
    public static final String ASTARTE_GUARD_NAME = "Astarte Guard Imp";

    /**
     * Returns a new list filled roster row by roster row, and within a row in CardRank declaration
     * order, keeping only ranks at or above the floor. Nothing is cached, so each call builds
     * fresh card and ability objects.
     */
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

    /**
     * Compares tiers rather than enum positions, so any rank whose tier is at least the floor's
     * tier is included, including ranks with an equal tier.
     */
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
        // Tier distance from the floor drives the scaling: it is 0 at the floor, and a rank two
        // tiers above gives 2. A rank below the floor is clamped to 0 rather than going negative;
        // buildDeck never passes one.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        AbilityCreatureCard card = new AbilityCreatureCard(
                spec.name(), spec.description(), spec.cooldown(),
                rank, rank.isEliteEligible(), CreatureRace.DEMON,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(),
                // Demons with several abilities, or none in their spec, are wired here by name.
                switch (spec.name()) {
                    // The name cases take precedence over spec.ability(): a named demon gets
                    // exactly the list given here. Each Mode value becomes a separate ability
                    // instance on the same card.
                    case "Bael" -> List.of(new BaelAbility(BaelAbility.Mode.NINE_LIVES),
                            new BaelAbility(BaelAbility.Mode.WEBS));
                    case "Belial" -> List.of(
                            new BelialAbility(BelialAbility.Mode.RAGE),
                            new BelialAbility(BelialAbility.Mode.AURA),
                            new BelialAbility(BelialAbility.Mode.END));
                    case "Astaroth" -> List.of(
                            new AstarothAbility(AstarothAbility.Mode.BREATH_OF_THE_DUKE),
                            new AstarothAbility(AstarothAbility.Mode.ASTARTE_GUARDS));
                    // Blue Demon General's row has no supplier, so this case is its only source of
                    // Hellfire Volley.
                    case "Blue Demon General" -> List.<SpecialAbility>of(new HellfireVolleyAbility());
                    // Asmodeus, Gaap and Stolas reach this branch and each get one fresh instance
                    // from their supplier. A row with neither a supplier nor a case above gets an
                    // empty ability list.
                    default -> spec.ability() == null ? List.of() : List.of(spec.ability().get());
                });
        card.setAttackPattern(spec.pattern());
        // Flight is also keyed by name: the five demons listed fly, while Belial and Bael stay
        // grounded. Renaming a roster row means updating these strings and the switch above;
        // otherwise the card loses its flight and its named abilities.
        card.setFlying("Blue Demon General".equals(card.getName())
                || "Asmodeus".equals(card.getName()) || "Astaroth".equals(card.getName())
                || "Gaap".equals(card.getName()) || "Stolas".equals(card.getName()));
        card.setScalingAxis(spec.axis());
        return card;
    }

    /**
     * Astaroth's guard token: a 0-cooldown flying guard carrying the
     * {@link AstarteGuardAbility}. Guards scale with their summoner's rank (Epic when none is given).
     */
    public static CreatureCard astarteGuard(CardRank rank) {
        // A null rank falls back to Epic, so callers without a summoner rank still get a token.
        CardRank at = rank == null ? CardRank.EPIC : rank;
        // Scaling is measured from Epic: an Epic rank gives 0 steps, and any tier below Epic is
        // clamped to 0.
        int steps = Math.max(0, at.getTier() - CardRank.EPIC.getTier());
        ScalingAxis axis = ScalingAxis.HEALTH_AND_DAMAGE;
        // The arguments are, in order: 0 cooldown, base health 4 and damage 1 scaled along
        // HEALTH_AND_DAMAGE, range 1, movement 2, defense 0, and a single AstarteGuardAbility.
        AbilityCreatureCard guard = new AbilityCreatureCard(
                ASTARTE_GUARD_NAME,
                "Astarte's Sigil: every turn, a character in the enemy's hand gets 1 more turn of "
                        + "cooldown. Flies, stays beside Astaroth and takes the hits meant for her.",
                0, at, at.isEliteEligible(),
                CreatureRace.DEMON, axis.healthAt(4, steps), axis.damageAt(1, steps), 1, 2, 0,
                List.of(new AstarteGuardAbility()));
        guard.setAttackPattern(AttackPattern.SINGLE);
        // Flight is set directly because the guard never passes through build's name check.
        guard.setFlying(true);
        return guard;
    }
}
