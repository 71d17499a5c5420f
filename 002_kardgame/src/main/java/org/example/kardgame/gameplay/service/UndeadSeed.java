/*
 * Builds Undead creature cards in two groups: a five-spec roster expanded by buildDeck into one
 * card per rank from each floor up, and static factories for summoned tokens (skeletons and a
 * hound) that buildDeck never produces. Every path ends in the four-argument build, which works
 * out the steps above a growth base rank and scales health and damage through the spec's axis. The
 * two-argument build handles Verus by name. The three-argument build uses the spec floor as the
 * growth base, while skeletonGiant passes EPIC instead. The token factories treat a null rank as
 * COMMON.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.undead.BloodlustAbility;
import org.example.kardgame.gameplay.model.ability.undead.GraveCurseAbility;
import org.example.kardgame.gameplay.model.ability.undead.HoundBondAbility;
import org.example.kardgame.gameplay.model.ability.undead.LifestealAbility;
import org.example.kardgame.gameplay.model.ability.undead.RaiseDeadAbility;
import org.example.kardgame.gameplay.model.ability.undead.VerusAbility;
import org.example.kardgame.gameplay.model.ability.undead.WarlordAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * Seeds the Undead roster (Necro Mage, Necro Gladiator, Necro Sorcerer, Necro Warlord
 * and Verus) and builds the summoned-only skeletons and hound.
 */
@Component
public class UndeadSeed {

    /**
     * Each spec carries its own race. The ability supplier may be null, and a null-supplier spec
     * not named Verus builds with no abilities.
     */
    private record Spec(String name, String description, int cooldown, int health,
                        int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern, CreatureRace race,
                        Supplier<SpecialAbility> ability) {}

    /**
     * All five specs start at EPIC and grow along HEALTH_AND_DAMAGE. Only Necro Sorcerer uses the
     * COLUMN pattern.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Necro Mage",
                    "Raise Dead: an enemy it kills rises on the same tile as a Skeleton Axeman or a Skeleton Knight on its side.",
                    4, 7, 3, 3, 5, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, CreatureRace.UNDEAD,
                    RaiseDeadAbility::new),
            new Spec("Necro Gladiator",
                    "Bloodlust: each kill gives it +1 attack for good, and it attacks again straight away.",
                    2, 11, 3, 1, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, CreatureRace.UNDEAD,
                    BloodlustAbility::new),
            new Spec("Necro Sorcerer",
                    "Grave Curse: hits a vertical line of three. Anything it hits that dies within 4 turns "
                            + "rises as a Skeleton Giant on its side; its hits also slow by 2 and Poison 1 for 5 turns.",
                    6, 7, 2, 5, 2, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.COLUMN, CreatureRace.UNDEAD,
                    GraveCurseAbility::new),
            new Spec("Necro Warlord",
                    "Legion of Bones: every undead that dies on the battlefield, on either side, gives "
                            + "+1 attack and +2 health, split between every Necro Warlord on the battlefield.",
                    2, 14, 4, 1, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, CreatureRace.UNDEAD,
                    WarlordAbility::new),
            // Verus's abilities are attached by name in build(Spec, CardRank).
            new Spec("Verus",
                    "Sentient Blade: throws his sword at the enemy ahead. It carves in and stays, and he becomes "
                            + "Verus Melee: two claw strikes a turn, each double on the enemy with the most health in "
                            + "his row. While the sword is carved in, every undead on his side siphons 1 health from "
                            + "that enemy each turn. When it dies, the sword returns and he throws it again. "
                            + "Possession: killed by an elite creature, he possesses it, once a game; when it dies, "
                            + "Verus rises on its tile at full health. Soul Sever: an undead he kills cannot "
                            + "reanimate. Flies.",
                    6, 14, 3, 3, 1, 0, CardRank.EPIC, ScalingAxis.HEALTH_AND_DAMAGE, AttackPattern.SINGLE, CreatureRace.UNDEAD,
                    null));

    /** Builds the whole roster at every rank from its floor up. */
    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec s : ROSTER) {
            // The deck is ordered by roster order, then by CardRank declaration order.
            for (CardRank rank : ranksFor(s.floor())) deck.add(build(s, rank));
        }
        return deck;
    }

    private static List<CardRank> ranksFor(CardRank floor) {
        List<CardRank> out = new ArrayList<>();
        // The >= comparison includes the floor rank.
        for (CardRank r : CardRank.values()) if (r.getTier() >= floor.getTier()) out.add(r);
        return out;
    }

    private static CreatureCard build(Spec s, CardRank rank) {
        // An exact name match decides this branch. If the spec's name changed, Verus would fall
        // through to the null-supplier path and come out with no abilities and not flying.
        if ("Verus".equals(s.name())) {
            // Each Verus card gets a new list of four VerusAbility instances, one per mode.
            CreatureCard verus = build(s, rank, List.of(
                    new VerusAbility(VerusAbility.Mode.SENTIENT_BLADE),
                    new VerusAbility(VerusAbility.Mode.SIPHON),
                    new VerusAbility(VerusAbility.Mode.SEVER),
                    new VerusAbility(VerusAbility.Mode.POSSESSION)));
            verus.setFlying(true);
            return verus;
        }
        // A null supplier gives an empty ability list; the token specs all take this route.
        return build(s, rank, s.ability() == null ? List.of() : List.of(s.ability().get()));
    }

    private static CreatureCard build(Spec s, CardRank rank, List<SpecialAbility> abilities) {
        // Growth is counted from the spec's own floor.
        return build(s, rank, abilities, s.floor());
    }

    private static CreatureCard build(Spec s, CardRank rank, List<SpecialAbility> abilities,
                                      CardRank growthFrom) {
        // Clamped at zero. For skeletonGiant, which grows from EPIC, any rank at or below EPIC
        // gives 0 steps and keeps the base 14 health and 4 damage.
        int steps = Math.max(0, rank.getTier() - growthFrom.getTier());
        // A card is elite-eligible only when both its floor and its own rank are.
        AbilityCreatureCard card = new AbilityCreatureCard(
                s.name(), s.description(), s.cooldown(), rank,
                s.floor().isEliteEligible() && rank.isEliteEligible(), s.race(),
                s.axis().healthAt(s.health(), steps), s.axis().damageAt(s.damage(), steps),
                s.range(), s.movement(), s.defense(),
                abilities);
        card.setAttackPattern(s.pattern());
        card.setScalingAxis(s.axis());
        return card;
    }

    /*
     * ===================================================================
     *  Tokens — never in a deck, only ever summoned.
     * ===================================================================
     */

    private static Spec summonSpec(String name, String description, int hp, int dmg, int range,
                                   int move, int def) {
        // Tokens share cooldown 0, floor COMMON, the HEALTH axis, SINGLE pattern, UNDEAD race and
        // no ability supplier. Any abilities a token has must be passed in through the list-taking
        // build.
        return new Spec(name, description, 0, hp, dmg, range, move, def,
                CardRank.COMMON, ScalingAxis.HEALTH, AttackPattern.SINGLE, CreatureRace.UNDEAD, null);
    }

    /**
     * Axeman: 5 health, 2 damage, range 1, movement 2, defense 0.
     */
    private static final Spec AXEMAN = summonSpec("Skeleton Axeman",
            "Raised by a Necro Mage. Quick and brittle.", 5, 2, 1, 2, 0);
    /**
     * The armour in the Knight's description corresponds to its defense value of 1 here.
     */
    private static final Spec KNIGHT = summonSpec("Skeleton Knight",
            "Raised by a Necro Mage. Armoured: every hit it takes is 1 lighter.", 8, 2, 1, 1, 1);
    private static final Spec GIANT = summonSpec("Skeleton Giant",
            "Risen from a Necro Sorcerer's curse.", 14, 4, 1, 1, 0);
    /**
     * Movement 5. The hound's abilities come from bloodBoneHound, not from this spec.
     */
    private static final Spec HOUND = summonSpec("BloodBone Hound",
            "Lifesteal: heals 1 for every hit it lands. Summoned, never drawn.", 6, 2, 1, 5, 0);

    /** A Skeleton Axeman at {@code rank}; {@code null} rises as a Common. */
    public static CreatureCard skeletonAxeman(CardRank rank) {
        // Steps are counted from the COMMON floor, so a rank two tiers above COMMON scales the
        // Axeman's stats by 2 steps along the HEALTH axis.
        return build(AXEMAN, orCommon(rank));
    }

    /** A Skeleton Knight at {@code rank}; {@code null} rises as a Common. */
    public static CreatureCard skeletonKnight(CardRank rank) {
        return build(KNIGHT, orCommon(rank));
    }

    /**
     * A Skeleton Giant at {@code rank}; {@code null} rises as a Common. Its stats grow
     * only for ranks above EPIC, not from its own COMMON floor.
     */
    public static CreatureCard skeletonGiant(CardRank rank) {
        // Passes an explicit growth base instead of the spec floor. A Giant raised at EPIC gets 0
        // steps, and one tier above EPIC gets 1.
        return build(GIANT, orCommon(rank), List.of(), GIANT_GROWS_FROM);
    }

    /**
     * This field is read when the method is called, after the class has been initialised, so
     * declaring it below skeletonGiant is fine.
     */
    private static final CardRank GIANT_GROWS_FROM = CardRank.EPIC;

    /** A BloodBone Hound at {@code rank}; {@code null} rises as a Common, unbonded. */
    public static CreatureCard bloodBoneHound(CardRank rank) {
        // With no maker the hound gets only lifesteal.
        return bloodBoneHound(rank, null);
    }

    /** As {@link #bloodBoneHound(CardRank)}, bonded to {@code maker}. */
    public static CreatureCard bloodBoneHound(CardRank rank, CreatureCard maker) {
        // With a maker, the bond ability holds a reference to that creature, which is passed in
        // alongside a new lifesteal.
        List<SpecialAbility> abilities = maker == null
                ? List.of(new LifestealAbility())
                : List.of(
                        new LifestealAbility(),
                        new HoundBondAbility(maker));
        // Uses the three-argument build, so growth is counted from the hound's COMMON floor.
        return build(HOUND, orCommon(rank), abilities);
    }

    private static CardRank orCommon(CardRank rank) {
        // Only null is replaced; any other rank, including ones below EPIC, is passed through as
        // given.
        return rank == null ? CardRank.COMMON : rank;
    }

}
