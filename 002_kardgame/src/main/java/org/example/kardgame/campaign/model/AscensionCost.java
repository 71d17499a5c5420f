package org.example.kardgame.campaign.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.ascension.AscensionProfile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * Campaign material costs per ascension step (+0 to +1, +1 to +2, +2 to +3).
 * Main characters pay the listed amounts; other creatures pay half, rounded up.
 */
public final class AscensionCost {
    private AscensionCost() {}

    //                                  general item, race catalyst, own sigil, sigil per bond
    private static final int[][] EPIC     = {{10, 3, 5, 0}, {15, 4,  8,  3}, {20, 6, 10, 3}};
    private static final int[][] LEGENDARY = {{8, 6, 12, 0}, {12, 8, 15, 5}, {16, 10, 20, 5}};
    private static final int[][] GODLIKE   = {{6, 10, 20, 0}, {9, 12, 25, 8}, {12, 15, 30, 8}};

    public static Map<String, Integer> of(CreatureCard card, AscensionProfile profile, int plus) {
        Map<String, Integer> out = new LinkedHashMap<>();
        int to = plus + 1;
        // plus is the current level, so only 0, 1 and 2 cost anything. Any other value, or a rank
        // without a table, yields an empty map.
        if (to < 1 || to > AscensionProfile.MAX_PLUS) return out;   // +3 is the final ascension
        int[][] rows;
        switch (card.getRank()) {
            case EPIC -> rows = EPIC;
            case LEGENDARY -> rows = LEGENDARY;
            case GODLIKE -> rows = GODLIKE;
            default -> { return out; }
        }
        // Row order matches the column header above, e.g. a Legendary going +1 to +2 uses {12, 8,
        // 15, 5}.
        int[] row = rows[to - 1];
        boolean main = profile.isMainCharacter();

        put(out, generalItem(card.getRank()).key(), main ? row[0] : half(row[0]));
        put(out, Material.catalystFor(card.getRace()).key(), main ? row[1] : half(row[1]));
        // Non-main characters pay half(n). For the Legendary row above that is 6, 4 and 8.
        put(out, Material.sigilKey(card.getName()), main ? row[2] : half(row[2]));

        // Bond sigils are charged only to main characters. Step 1 has 0 in that column, so it
        // never charges them.
        if (main && row[3] > 0) {
            // The second ascension charges the first two bonds' sigils, the final one the first three.
            List<String> bonds = profile.bonds().subList(0, Math.min(to == 2 ? 2 : 3, profile.bonds().size()));
            // Amounts merge by key, so a bond whose sigil key matches the card's own adds to that
            // entry.
            for (String bond : bonds) put(out, Material.sigilKey(bond), row[3]);
        }
        return out;
    }

    /** Lucid Shard (Epic and below), Ascendant Ichor (Legendary), Godspark (Godlike). */
    public static Material generalItem(CardRank rank) {
        return switch (rank) {
            case GODLIKE -> Material.GODSPARK;
            case LEGENDARY -> Material.ASCENDANT_ICHOR;
            default -> Material.LUCID_SHARD;
        };
    }

    /**
     * Rounds up: 15 becomes 8, 3 becomes 2, 0 stays 0.
     */
    private static int half(int n) { return (n + 1) / 2; }
    private static void put(Map<String, Integer> out, String key, int n) {
        // Zero amounts are left out, so the map lists only materials actually owed.
        if (n > 0) out.merge(key, n, Integer::sum);
    }
}
