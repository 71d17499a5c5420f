package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.goblin.AvasirAbility;
import org.example.kardgame.gameplay.model.ability.goblin.SmokeScreenAbility;
import org.example.kardgame.gameplay.model.ability.goblin.WyvernPickaxeAbility;
import org.example.kardgame.gameplay.model.card.AbilityCreatureCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.springframework.stereotype.Component;

/**
 * The goblin side. Three archetypes ship — a ranged Archer (Smoke Screen: projectiles miss him),
 * Avasir (Eye Portal: strikes from behind its highest-health foe), and a Flying Wyvern.
 *
 * <p>A card is Elite only when both its floor rank and its current rank are elite-eligible.
 */
@Component
public class GoblinSeed {

    /**
     * archer and flying become card flags. dodge is a percentage, matching the "10% Dodge" in the
     * text. abilities is a supplier so that each card gets its own list of ability instances.
     */
    private record Spec(String name, String description, int cooldown,
                        int health, int damage, int range, int movement, int defense,
                        int dodge, boolean archer, boolean flying, CardRank floor, ScalingAxis axis,
                        AttackPattern pattern, Supplier<List<SpecialAbility>> abilities) {}

    /**
     * Descriptions are fixed text and do not change with rank. Keep any numbers in them in step
     * with the fields.
     */
    private static final List<Spec> ROSTER = List.of(
            // Ranged archer starting at Common; ranks scale its damage. Smoke Screen plus 10% Dodge.
            new Spec("Goblin Archer",
                    "Smoke Screen: projectiles miss him. Any blow shot from further than the next tile is lost in his smoke; melee, spells and abilities still hit. 10% Dodge.",
                    2, 6, 2, 3, 1, 0, 10, true, false, CardRank.COMMON, ScalingAxis.DAMAGE, AttackPattern.SINGLE,
                    () -> List.of(new SmokeScreenAbility())),
            // Avasir starts at Epic. Two abilities: Eye Portal and Blind Side, with a FLURRY attack.
            new Spec("Avasir",
                    "Eye Portal: when summoned, then every 3 turns, he rises from a pearly purple eye portal behind the enemy with the most health. Six separate slashes a turn; +50% Crit when striking from behind.",
                    3, 12, 1, 1, 1, 0, 0, false, false, CardRank.EPIC, ScalingAxis.DAMAGE,
                    AttackPattern.FLURRY, () -> List.of(
                            new AvasirAbility(AvasirAbility.Mode.EYE_PORTAL),
                            new AvasirAbility(AvasirAbility.Mode.BLIND_SIDE))),
            // The flying Wyvern: one ability instance for the pickaxe blow, one for the tail whip.
            new Spec("Goblin Wyvern",
                    "Flying. Pickaxe: Pierce Armour 1 and Bleeding 1 for 3 turns on every pick blow. Tail Whip: an enemy right behind it also takes a plain tail hit.",
                    2, 6, 2, 1, 1, 0, 0, false, true, CardRank.COMMON, ScalingAxis.DAMAGE,
                    AttackPattern.TAIL_WHIP, () -> List.of(
                            new WyvernPickaxeAbility(WyvernPickaxeAbility.Mode.PICKAXE),
                            new WyvernPickaxeAbility(WyvernPickaxeAbility.Mode.TAIL_WHIP)))
    );

    public List<CreatureCard> buildDeck() {
        List<CreatureCard> deck = new ArrayList<>();
        for (Spec spec : ROSTER) {
            for (CardRank rank : CardRank.values()) {
                // Compares tiers rather than ordinals, keeping ranks at or above the floor in enum
                // order.
                if (rank.getTier() >= spec.floor().getTier()) deck.add(build(spec, rank));
            }
        }
        return deck;
    }

    private static CreatureCard build(Spec spec, CardRank rank) {
        // Steps are 0 at the floor. The clamp stops lower ranks from scaling negatively.
        int steps = Math.max(0, rank.getTier() - spec.floor().getTier());
        // Each abilities() call builds new ability objects, so the same archetype at different
        // ranks holds separate state.
        AbilityCreatureCard card = new AbilityCreatureCard(spec.name(), spec.description(), spec.cooldown(),
                rank, spec.floor().isEliteEligible() && rank.isEliteEligible(), CreatureRace.GOBLIN,
                spec.axis().healthAt(spec.health(), steps), spec.axis().damageAt(spec.damage(), steps),
                spec.range(), spec.movement(), spec.defense(), spec.abilities().get());
        card.setAttackPattern(spec.pattern());
        // Dodge, archer and flying are not constructor arguments and have to be set after
        // construction.
        card.setDodge(spec.dodge());
        card.setArcher(spec.archer());
        card.setFlying(spec.flying());
        card.setScalingAxis(spec.axis());
        return card;
    }
}
