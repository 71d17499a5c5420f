package org.example.kardgame.reputation.model;

import java.util.Map;

import org.example.kardgame.campaign.model.Material;

/**
 * The one-off reputation milestone ladder, every 5 levels up to 50. Claiming one sets its bit in the
 * track's claimed mask.
 */
public enum RepMilestone {
    //        lvl   gold  exp  gems  legendary?
    L5 (5,    500,    0,    0, false),
    /**
     * Each constant's bit comes from its ordinal, so reordering or inserting constants changes
     * what stored claimed masks mean.
     */
    L10(10,     0,  300,    0, false),
    L15(15,     0,    0,    0, false),
    L20(20,  1500,    0,    0, false),
    L25(25,     0,  900,    0, false),
    L30(30,     0,    0,   30, false),
    L35(35,     0,    0,    0, false),
    L40(40,  5000,    0,    0, false),
    L45(45,     0,    0,    0, true),
    L50(50,     0,    0,  300, false);

    public final int level;
    public final int gold;
    public final int exp;
    public final int gems;
    public final boolean legendary;

    RepMilestone(int level, int gold, int exp, int gems, boolean legendary) {
        this.level = level; this.gold = gold; this.exp = exp; this.gems = gems; this.legendary = legendary;
    }

    /** This milestone's bit in a track's claimed mask. */
    public int bit() { return 1 << ordinal(); }

    /**
     * The materials this milestone grants, alongside the gold/exp/gems: L15 gives the three essences,
     * L35 the race's catalyst on a race track or Ascendant Ichor on a class track.
     */
    public Map<String, Integer> items(RepTrack t) {
        // Every other milestone grants no materials. The maps returned are immutable.
        return switch (this) {
            case L35 -> t.isRace()
                    ? Map.of(Material.catalystFor(t.race()).key(), 10)
                    : Map.of(Material.ASCENDANT_ICHOR.key(), 6);
            case L15 -> Map.of(
                    Material.ASHEN_DUST.key(), 5,
                    Material.BOUND_EMBER.key(), 5,
                    Material.LUCID_SHARD.key(), 5);
            default -> Map.of();
        };
    }
}
