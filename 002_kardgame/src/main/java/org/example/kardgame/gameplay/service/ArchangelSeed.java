/*
 * Builds the Archangel cards. buildDeck pairs each roster template with every rank from its floor
 * upward, and build scales health, damage and the ability value by the number of tiers above that
 * floor. The scaled ability value is written into the description through describe. The ability
 * object itself comes from ArchangelAbilityFactory, keyed by the Archangel constant.
 * abilityAxisHealth is also called by AngelSeed, so changing ABILITY_AXIS_HP_PER_RANK alters both
 * races, and every card built here is marked flying.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.archangel.ArchangelAbilityFactory;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.Archangel;
import org.springframework.stereotype.Component;

/**
 * Seeds the Archangels. Each Archangel is built at every rank from its floor upwards and is flying.
 * Each Archangel is a unique entity, so it keeps <em>its own</em> distinct ability (see
 * {@link ArchangelAbilityFactory}).
 */
@Component
public class ArchangelSeed {

    /** Template entry. {@code {n}} in the description is filled with the (scaled) ability value. */
    private record Spec(Archangel archangel, String name, String descriptionTemplate, int cooldown,
                        int health, int damage, int range, int movement, CardRank floor,
                        ScalingAxis axis, int abilityBase) {}

    /**
     * Eleven templates: abilityBase is 1 for the ABILITY-axis entries, whose descriptions contain
     * {n}, and 0 for the rest, whose descriptions have no placeholder, so their value never shows.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec(Archangel.GABRIEL, "Gabriel",
                    "Yesod, the Foundation. On placement, reduces the cooldown of every card in your hand by {n}.",
                    2, 7, 3, 2, 2, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(Archangel.HANIEL, "Haniel",
                    "Netzach, Victory. After surviving a hit, heals back half the damage taken.",
                    2, 8, 3, 1, 2, CardRank.EPIC, ScalingAxis.HEALTH, 0),
            new Spec(Archangel.RAPHAEL, "Raphael",
                    "Hod, Splendour. At the start of each of your turns, every friendly creature heals {n}.",
                    3, 8, 2, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(Archangel.RAZIEL, "Raziel",
                    "Chokhmah, Wisdom. Owner draws {n} extra card(s) at the start of each of your turns.",
                    3, 8, 3, 1, 1, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(Archangel.SANDALPHON, "Sandalphon",
                    "Malkuth, the Kingdom. When struck, the attacking creature takes half the damage back.",
                    3, 12, 2, 1, 1, CardRank.EPIC, ScalingAxis.HEALTH, 0),
            new Spec(Archangel.KHAMAEL, "Khamael",
                    "Geburah, Severity. Permanently gains +{n} damage every time he kills an enemy creature.",
                    2, 8, 5, 1, 2, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(Archangel.MICHAEL, "Michael",
                    "Tiferet, Beauty. Friendly creatures in the same row gain +{n} damage (passive aura).",
                    3, 9, 4, 2, 1, CardRank.EPIC, ScalingAxis.ABILITY, 1),
            new Spec(Archangel.TZADKIEL, "Tzadkiel",
                    "Chesed, Mercy. At end of your turn, fully heals your most wounded other friendly creature.",
                    4, 10, 3, 2, 1, CardRank.EPIC, ScalingAxis.HEALTH, 0),
            new Spec(Archangel.TZAPHKIEL, "Tzaphkiel",
                    "Binah, Understanding. On death, deals damage to every enemy creature in her row equal to her max attack.",
                    3, 10, 2, 1, 1, CardRank.EPIC, ScalingAxis.HEALTH_THEN_DAMAGE, 0),
            new Spec(Archangel.METATRON, "Metatron",
                    "Keter, the Crown. On placement, makes every other archangel in your hand instantly ready.",
                    2, 8, 4, 2, 1, CardRank.EPIC, ScalingAxis.DAMAGE, 0),
            new Spec(Archangel.URIEL, "Uriel",
                    "DA'ATH, Knowledge. When placed, smite every enemy creature in the same row for damage equal to Uriel's damage stat.",
                    3, 10, 2, 2, 1, CardRank.EPIC, ScalingAxis.DAMAGE, 0));

    /** Extra max-Health per rank step for ability-axis cards. */
    public static final int ABILITY_AXIS_HP_PER_RANK = 2;

    public List<ArchangelCard> buildDeck() {
        // The capacity assumes three ranks per template; ArrayList grows past it if more ranks
        // qualify.
        List<ArchangelCard> deck = new ArrayList<>(ROSTER.size() * 3);
        for (Spec spec : ROSTER) {
            for (CardRank rank : ranksFor(spec.floor())) deck.add(build(spec, rank));
        }
        return deck;
    }

    /**
     * Keeps every CardRank whose tier is at least the floor's, in declaration order, and always
     * includes the floor itself.
     */
    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> ranks = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) ranks.add(r);
        return ranks;
    }

    private ArchangelCard build(Spec spec, CardRank rank) {
        // Zero at the floor rank; each tier above it adds one step.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // Unlike AngelSeed, this passes the rank itself to healthAt and damageAt, then adds the
        // ability-axis bonus; e.g. Gabriel at two steps gets healthAt's result plus 4.
        int health = spec.axis().healthAt(spec.health(), steps, rank)
                + abilityAxisHealth(spec.axis(), steps);
        int damage = spec.axis().damageAt(spec.damage(), steps, rank);
        // For the ABILITY-axis entries this is the number that replaces {n}; for the zero-base
        // entries it is computed but has no placeholder to fill.
        int value = spec.axis().abilityAt(spec.abilityBase(), steps);

        // The same template yields the same ability lookup at every rank, so only stats and the
        // filled-in description differ between an Archangel's ranks.
        ArchangelCard card = new ArchangelCard(spec.name(), describe(spec.descriptionTemplate(), value),
                spec.cooldown(), rank, rank.isEliteEligible(), health, damage, spec.range(),
                spec.movement(), spec.archangel(), ArchangelAbilityFactory.forArchangel(spec.archangel()));
        card.setFlying(true);
        card.setScalingAxis(spec.axis());
        return card;
    }

    /** The extra Health a card on the ability-scaling axis gains for its rank steps. */
    static int abilityAxisHealth(ScalingAxis axis, int steps) {
        // Adds two Health per step only on the ABILITY axis; steps 3 gives 6, while any other
        // axis, or negative steps, gives 0.
        return axis == ScalingAxis.ABILITY ? ABILITY_AXIS_HP_PER_RANK * Math.max(0, steps) : 0;
    }

    private static String describe(String template, int value) {
        // Replaces every literal {n}; a template without one is returned unchanged.
        return template.replace("{n}", String.valueOf(value));
    }
}
