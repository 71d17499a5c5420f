package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.fiend.ArchfiendDragonKnightAbility;
import org.example.kardgame.gameplay.model.ability.fiend.PortalCollapseAbility;
import org.example.kardgame.gameplay.model.ability.fiend.PortalSpawnAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.FiendCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.Fiend;
import org.springframework.stereotype.Component;

/**
 * The fiends. Each carries a single special ability and climbs the rank ladder like every
 * other card; this class also builds the Fiend Portal token.
 */
@Component
public class FiendSeed {

    /**
     * Unlike the other rosters, an entry is keyed by a Fiend constant rather than a name string.
     */
    private record Spec(Fiend entity, String description,
                        int cooldown, int health, int damage, int range, int movement, int defense,
                        CardRank floor, ScalingAxis axis, AttackPattern pattern,
                        Supplier<SpecialAbility> ability) {}

    /**
     * Every entry must carry an ability factory: build calls it with no null check.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec(Fiend.ARCHFIEND_DRAGON_KNIGHT,
                    "A fiend that took a dragon's heart for its own. Its breath fills the row "
                            + "ahead and leaves everything in it burning — everything but its own kin.",
                    4, 10, 3, 4, 2, 0, CardRank.EPIC, ScalingAxis.DAMAGE,
                    AttackPattern.BEAM, ArchfiendDragonKnightAbility::new)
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

    /**
     * Keeps ranks at or above the floor's tier, in CardRank declaration order; the floor itself
     * always passes.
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

    private CreatureCard build(Spec spec, CardRank rank) {
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // The factory is called once per card, so ranks never share an ability object.
        FiendCard card = new FiendCard(spec.entity(), spec.description(),
                spec.cooldown(), rank, rank.isEliteEligible(),
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.ability().get());
        card.setAttackPattern(spec.pattern());
        card.setFlying(true);   // fiends fly
        card.setScalingAxis(spec.axis());
        return card;
    }

    // ---- Fiend Portals ----

    /** Portal health per rank step above Epic; higher steps use the last entry. */
    private static final int[] PORTAL_HP = {10, 13, 15};
    /** A portal's armour per rank step above Epic; higher steps use the last entry. */
    private static final int[] PORTAL_ARM = {0, 1, 2};

    /**
     * A Fiend Portal token at the given rank (Epic when none is given): the rank decides its
     * durability. It spawns a random imp of that rank each turn it stands, and one last imp of
     * that rank when destroyed.
     */
    public static CreatureCard fiendPortal(CardRank rank) {
        CardRank at = rank == null ? CardRank.EPIC : rank;
        // Step index clamped to the table bounds: a rank below Epic uses the first entries (10
        // health, 0 armour), one two or more tiers above Epic the last (15, 2). Both tables use
        // this clamp, so PORTAL_ARM must be at least as long as PORTAL_HP.
        int steps = Math.min(PORTAL_HP.length - 1, Math.max(0, at.getTier() - CardRank.EPIC.getTier()));
        // Cooldown, damage, range and movement are all 0, so a portal acts only through its spawn
        // and collapse abilities.
        AbilityCreatureCard portal = new AbilityCreatureCard(
                "Fiend Portal",
                "Summons a random imp of its own rank each turn, and one last imp when destroyed.",
                0, at, at.isEliteEligible(), CreatureRace.DEMON,
                PORTAL_HP[steps], 0, 0, 0, PORTAL_ARM[steps],
                List.of(new PortalSpawnAbility(),
                        new PortalCollapseAbility()));
        portal.setAttackPattern(AttackPattern.SINGLE);
        portal.setScalingAxis(ScalingAxis.HEALTH);
        return portal;
    }
}
