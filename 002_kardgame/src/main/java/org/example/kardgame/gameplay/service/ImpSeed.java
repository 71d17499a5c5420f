/*
 * Builds imp cards on demand instead of as a deck: randomImp gives one roster imp picked at
 * random, and oneOfEach builds the whole roster at one rank. Every imp scales from the shared
 * FLOOR rather than a per-spec floor, and none is Elite. Only the Advanced Imp carries an ability
 * object. The others pass a null ability, and their behaviour comes from attack pattern, defense
 * and flying. The class has only static members and no Spring annotation.
 */
package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.imp.HellfireSpitAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameRng;

/**
 * The Imps package: four imps, never Elite, scaled from the Epic floor. Imps are handed out one at a
 * time at random or as a full set at a given rank.
 */
public class ImpSeed {

    /**
     * No floor field: all imps scale from FLOOR. A null ability supplier means the card is built
     * without an ability.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        ScalingAxis axis, AttackPattern pattern, boolean flying,
                        Supplier<SpecialAbility> ability) {}

    // The rank imp stats are scaled from; random imps are never built below it.
    public static final CardRank FLOOR = CardRank.EPIC;

    /**
     * Two imps fly, the Advanced Imp and the Imp Ranger. The Ranger's behaviour is selected by the
     * BACKSTAB pattern, and the Knight's armour corresponds to its defense of 2.
     */
    private static final List<Spec> ROSTER = List.of(
            new Spec("Advanced Imp",
                    "Hellfire Spit: sets whatever it strikes Burning for 5 turns. A fresh burn refreshes the old one rather than stacking.",
                    2, 9, 2, 2, 1, 0, ScalingAxis.ABILITY, AttackPattern.SINGLE, true, HellfireSpitAbility::new),
            new Spec("Imp Ranger",
                    "Backstab: an enemy behind it, within range, takes a double-damage stab.",
                    2, 7, 3, 2, 1, 0, ScalingAxis.DAMAGE, AttackPattern.BACKSTAB, true, null),
            new Spec("Imp Knight",
                    "Armoured: every hit it takes is 2 lighter.",
                    2, 8, 2, 1, 1, 2, ScalingAxis.HEALTH, AttackPattern.SINGLE, false, null),
            new Spec("Imp Brute",
                    "All muscle, no tricks. It fights on its statline alone.",
                    2, 6, 4, 1, 2, 0, ScalingAxis.DAMAGE, AttackPattern.SINGLE, false, null)
    );

    /**
     * Chooses uniformly among the four specs with the shared GameRng. A null rank, or one whose
     * tier is below Epic's, is replaced by FLOOR; for example, COMMON yields an Epic imp at steps
     * 0.
     */
    public static CreatureCard randomImp(CardRank rank) {
        Spec spec = ROSTER.get(GameRng.get().nextInt(ROSTER.size()));
        return build(spec, rank != null && rank.getTier() >= FLOOR.getTier() ? rank : FLOOR);
    }

    /** The whole roster, each built at {@code rank}. */
    public static List<CreatureCard> oneOfEach(CardRank rank) {
        // Unlike randomImp, the rank is not clamped: a lower rank builds at steps 0 (floor stats)
        // but keeps its own label, and a null rank fails with a NullPointerException at getTier().
        List<CreatureCard> out = new ArrayList<>();
        for (Spec spec : ROSTER) out.add(build(spec, rank));
        return out;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Steps are measured from the shared FLOOR; a rank below it is clamped to 0 rather than
        // shrinking stats.
        int steps = Math.max(0, rank.getTier() - FLOOR.getTier());
        // Elite is always false for imps, and the race is fixed to IMP.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(), spec.description(), spec.cooldown(),
                rank, false, CreatureRace.IMP,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.ability() == null ? null : spec.ability().get());
        // Pattern, flying and axis are set after construction because the constructor takes none
        // of them.
        card.setAttackPattern(spec.pattern());
        card.setFlying(spec.flying());
        card.setScalingAxis(spec.axis());
        return card;
    }
}
