package org.example.kardgame.gameplay.model.player;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ascension.BaseStat;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;

/**
 * Derived hero combat stats (Life/Armour/Dodge/Block), computed from level
 * plus the equipped gear's ascended {@link Grant}s. Pure; recomputed on
 * equip/level and applied to the {@link Player}. View-neutral.
 *
 * <p>Level gives small baseline life and a little innate armour/dodge, but
 * the bulk of survivability comes from the gear. Dodge is capped at 75%,
 * block at the BLOCK passive's cap.
 */
public record HeroStats(int maxHealth, int armour, int dodgePct, int blockPct) {

    /**
     * Level 1 life; each level adds LIFE_PER_LEVEL on top.
     */
    public static final int BASE_LIFE = 100;
    /** fixed small per-level life bonus */
    public static final int LIFE_PER_LEVEL = 2;
    /** each gear Life point is worth this much max health */
    public static final int GEAR_HP_FACTOR = 5;

    /**
     * Equals of(1, null); the fallback whenever no stats have been applied.
     */
    public static final HeroStats BASE = new HeroStats(BASE_LIFE, 0, 0, 0);

    /** @param level character level @param gearGrants ascended grants from all
     *  equipped gear (a {@code null} maps to no gear). Returns the derived stats. */
    public static HeroStats of(int level, List<Grant> gearGrants) {
        // Level 0 or below counts as 1, so of(1, null) gives BASE's values: 100 life, no armour,
        // no dodge.
        int lv = Math.max(1, level);
        // Level 20 with no gear: 100 + 2*19 = 138 life, 20/10 = 2 armour, 20/5 = 4% dodge.
        int hp = BASE_LIFE + LIFE_PER_LEVEL * (lv - 1);
        int arm = lv / 10;
        int dodge = lv / 5;
        int block = 0;
        if (gearGrants != null) {
            for (Grant g : gearGrants) {
                if (g instanceof Grant.Base b) {
                    // Three gear Life points add 3 * 5 = 15 max health.
                    if (b.stat() == BaseStat.HEALTH) hp += b.amount() * GEAR_HP_FACTOR;
                    if (b.stat() == BaseStat.ARMOUR) arm += b.amount();
                } else if (g instanceof Grant.Passive p) {
                    if (p.stat() == PassiveStat.DODGE) dodge += p.pct();
                    if (p.stat() == PassiveStat.BLOCK) block += p.pct();
                }
            }
        }
        // Caps apply after all gear is summed, so dodge or block beyond the cap is discarded.
        return new HeroStats(hp, arm, Math.min(PassiveStat.DODGE.cap(), dodge), Math.min(PassiveStat.BLOCK.cap(), block));
    }

    /**
     * Display-only stat lines: Life always, Armour/Dodge/Block only when
     * above zero.
     */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        out.add("Life " + maxHealth);
        if (armour > 0) out.add("ARM " + armour);
        if (dodgePct > 0) out.add("Dodge " + dodgePct + "%");
        if (blockPct > 0) out.add("Block " + blockPct + "%");
        return out;
    }
}
