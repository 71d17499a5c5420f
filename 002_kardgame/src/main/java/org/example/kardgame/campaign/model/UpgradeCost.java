package org.example.kardgame.campaign.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * The materials needed to upgrade a creature to the rank of {@code to}. The catalyst
 * is taken from the race of {@code from}.
 */
public final class UpgradeCost {

    private UpgradeCost() {}

    public static Map<String, Integer> of(CreatureCard from, CreatureCard to) {
        // Insertion order sets the order in which require reports a shortfall.
        Map<String, Integer> out = new LinkedHashMap<>();
        // The catalyst follows from's race, while rank, elite status and sigil follow to.
        String cat = Material.catalystFor(from.getRace()).key();
        // Elites pay half the catalyst of a non-elite, but also pay their own sigil.
        int mult = to.isElite() ? 1 : 2;
        // Example: a non-elite LEGENDARY costs 10 Lucid Shard and 16 catalyst. An elite costs 10
        // shard, 8 catalyst and 20 sigils. The EPIC catalyst cost ignores mult.
        switch (to.getRank()) {
            case UNCOMMON -> out.put(Material.ASHEN_DUST.key(), 5);
            case RARE -> {
                out.put(Material.ASHEN_DUST.key(), 10);
                out.put(Material.BOUND_EMBER.key(), 5);
            }
            case EPIC -> {
                out.put(Material.BOUND_EMBER.key(), 10);
                out.put(Material.LUCID_SHARD.key(), 5);
                out.put(cat, 3);
            }
            case LEGENDARY -> {
                out.put(Material.LUCID_SHARD.key(), 10);
                out.put(cat, 8 * mult);
                if (to.isElite()) out.put(Material.sigilKey(to.getName()), 20);
            }
            case GODLIKE -> {
                out.put(Material.LUCID_SHARD.key(), 15);
                out.put(cat, 15 * mult);
                if (to.isElite()) out.put(Material.sigilKey(to.getName()), 40);
            }
            // Unlisted ranks give an empty map, which is affordable and spends nothing.
            default -> { /* no cost */ }
        }
        return out;
    }
}
