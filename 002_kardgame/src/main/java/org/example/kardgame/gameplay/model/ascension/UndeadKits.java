/*
 * Registers the upgrade kits for a set of undead creatures into a caller-supplied map keyed by
 * creature name. Each kit is one `Kit` built from six entries made by the statically imported
 * `num` and `clause` helpers. Every entry of a kit is tagged with the same skill name, held in a
 * short local string. `addTo` is the only entry point and only adds to the map it is given.
 */
package org.example.kardgame.gameplay.model.ascension;

import static org.example.kardgame.gameplay.model.ascension.Kit.clause;
import static org.example.kardgame.gameplay.model.ascension.Kit.num;

import java.util.Map;

/**
 * Holder of one static routine; the private constructor keeps it from being instantiated.
 */
final class UndeadKits {

    private UndeadKits() {}

    /**
     * Mutates the given map in place; a creature name already present is replaced, as `Map.put`
     * does.
     */
    static void addTo(Map<String, Kit> kits) {
        // Each skill name is kept in one local so that all six entries of the kit pass exactly the
        // same first argument.
        String rd = "Raise Dead";
        // Every kit here follows one layout: `num` entries at positions 1, 3, 5 and 6 and `clause`
        // entries at positions 2 and 4. Each `num` carries a key, an amount and a text; each
        // `clause` carries a named effect and its text.
        kits.put("Necro Mage", new Kit(
                num(rd, "heal", 1, "each kill heals it 1"),
                clause(rd, "Bone Ward", "each kill gives it a 2-point shield"),
                num(rd, "heal", 1, "+1 healed per kill"),
                clause(rd, "Death's Call", "each kill Marks adjacent enemies: enemy ranged attacks in its row must hit it"),
                num(rd, "shield", 1, "+1 Bone Ward shield"),
                num(rd, "heal", 1, "+1 healed per kill")));
        String bc = "Blood Curse";
        kits.put("Blood Bone Mage", new Kit(
                num(bc, "faster", 1, "the hound rises 1 turn sooner"),
                clause(bc, "Blood Price", "what it hits Bleeds 1"),
                num(bc, "bleed", 1, "+1 Bleeding"),
                clause(bc, "Crimson Thirst", "each hit heals it 1"),
                num(bc, "faster", 1, "the hound rises 1 turn sooner"),
                num(bc, "bleed", 1, "+1 Bleeding")));
        String bl = "Bloodlust";
        kits.put("Necro Gladiator", new Kit(
                num(bl, "attack", 1, "+1 attack per kill"),
                clause(bl, "Arena's Roar", "each kill heals it 3"),
                num(bl, "roar", 1, "+1 Roar healing"),
                clause(bl, "Crowd's Favour", "each kill gives it +10% Block (up to 30%)"),
                num(bl, "attack", 1, "+1 attack per kill"),
                num(bl, "roar", 2, "+2 Roar healing")));
        String gc = "Grave Curse";
        // The `num` entries here use three different keys (`poison`, `slow` and `curse`), so the
        // amounts of this kit are spread over separate values.
        kits.put("Necro Sorcerer", new Kit(
                num(gc, "poison", 1, "+1 Poison"),
                clause(gc, "Bone Chill", "cursed enemies lose 10% Dodge"),
                num(gc, "slow", 1, "−1 more movement"),
                clause(gc, "Mass Grave", "cursed enemies are Marked: enemy ranged attacks in its row must hit it"),
                num(gc, "poison", 1, "+1 Poison"),
                num(gc, "curse", 1, "+1 curse turn")));
        String dr = "Dread";
        // All four `num` entries share the key `chance` with amount 5, which adds up to 20 across
        // the kit.
        kits.put("Shadow Mercenary", new Kit(
                num(dr, "chance", 5, "+5% Dread chance"),
                clause(dr, "Shadowstep", "after each attack it gains +20% Dodge"),
                num(dr, "chance", 5, "+5% Dread chance"),
                clause(dr, "Paid in Fear", "when Dread takes, it heals 3"),
                num(dr, "chance", 5, "+5% Dread chance"),
                num(dr, "chance", 5, "+5% Dread chance")));
        String sc = "Static Charge";
        // The first `shock` entry's text introduces the effect, and the later ones read as +1
        // steps, so the shock amounts across the kit add up to 4.
        kits.put("Electric Bone Mage", new Kit(
                num(sc, "shock", 1, "its hits also deal 1 lightning damage"),
                clause(sc, "Chain Lightning", "the stun leaps to one enemy beside the target"),
                num(sc, "shock", 1, "+1 lightning damage"),
                clause(sc, "Overcharge", "adjacent allies gain 10% Hit"),
                num(sc, "shock", 1, "+1 lightning damage"),
                num(sc, "shock", 1, "+1 lightning damage")));
        String lb = "Legion of Bones";
        kits.put("Necro Warlord", new Kit(
                num(lb, "health", 1, "+1 health per undead death"),
                clause(lb, "Legion's Shield", "each undead death gives him a 2-point shield"),
                num(lb, "shield", 1, "+1 Legion shield"),
                clause(lb, "Commander of the Dead", "undead allies beside him gain 10% Block"),
                num(lb, "health", 1, "+1 health per undead death"),
                num(lb, "shield", 1, "+1 Legion shield")));
        String rg = "Reaper's Grasp";
        kits.put("Abaddon Reaper Disciple", new Kit(
                num(rg, "reach", 1, "grounds flyers 1 tile further"),
                clause(rg, "Destroyer's Mark", "adjacent enemies are Marked: enemy ranged attacks in its row must hit it"),
                num(rg, "mark", 1, "+1 Mark turn"),
                clause(rg, "Angel of the Pit", "adjacent enemies Bleed 1"),
                num(rg, "bleed", 1, "+1 Bleeding"),
                num(rg, "mark", 1, "+1 Mark turn")));
    }
}
