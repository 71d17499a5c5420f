/*
 * Defines a skill through a fluent Builder that collects its name, class, tags, per-tier values,
 * targeting shape, pick filter and effect. The private constructor turns the builder's sparse
 * six-slot tier arrays into dense arrays, so each rank lookup returns a number. The built object
 * answers rank queries, fills {n}/{m} in its text, picks a SpellType, lists the tiles it covers on
 * a Board, and explains why a chosen target is not allowed.
 */
package org.example.kardgame.gameplay.model.spell.mythos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerZone;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.SpellType;

/**
 * A Mythos skill definition. Rank-scaling stats are stored as
 * tier arrays indexed by {@link CardRank#getTier()}; tiers below {@link #floor()}
 * carry the first defined value so {@code n(r)} etc. are total.
 */
public final class SkillDef {

    /**
     * Derived from the display name by slug(), so two names that differ only in case or
     * punctuation give the same id.
     */
    private final String id;
    private final String name;
    private final SkillClass cls;
    private final Set<SkillTag> tags;

    /** Cooldown in turns, -1 at ranks where the skill does not exist. */
    private final int[] countdown;
    /** Per-rank n. */
    private final int[] n;
    /** Per-rank m. */
    private final int[] m;

    private final String text;
    private final SkillTarget target;
    /**
     * Block size in columns and rows; only AREA uses both, while HOME_FRONT uses just h as its
     * depth.
     */
    private final int w, h;
    private final boolean harmful;
    /**
     * Extra filter on the targeted creature; null means no filter, and pickRule is the text shown
     * when the filter fails.
     */
    private final Predicate<CreatureCard> pick;
    private final String pickRule;
    private final SkillEffect effect;
    /**
     * Lowest rank at which the skill exists; every countdown slot below it is -1.
     */
    private final CardRank floor;

    private SkillDef(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.cls = b.cls;
        this.tags = Collections.unmodifiableSet(b.tags);
        this.text = b.text;
        this.target = b.target;
        this.w = b.w;
        this.h = b.h;
        this.harmful = b.harmful;
        this.pick = b.pick;
        this.pickRule = b.pickRule;
        this.effect = b.effect;

        // floor: the first tier that defines n, or the explicit from()
        int first = -1;
        // Scans tiers upward. Example: with n set only from tier 2 and no from(), first is 2; with
        // from(tier 1) and n from tier 2, first is 1.
        for (int i = 0; i < 6; i++) {
            if (b.n[i] != null || b.from == i) { first = i; break; }
        }
        // When neither n nor from() is given, the floor is the lowest tier.
        if (first < 0) first = b.from >= 0 ? b.from : 0;
        this.floor = CardRank.values()[first];

        this.n = carry(b.n, first);
        this.m = carry(b.m, first);

        this.countdown = new int[6];
        for (int i = 0; i < 6; i++) {
            Integer cd = b.cd[i];
            // A missing cooldown reuses the previous tier's cooldown, or cdAll when there is no
            // usable previous one. An explicit -1 from cdByRank makes that rank absent and resets
            // the chain back to cdAll.
            if (cd == null) cd = (i > 0 && countdown[i - 1] >= 0) ? countdown[i - 1] : b.cdAll;
            // Example: cdAll 2, no per-rank values, first 1 gives countdowns -1, 2, 2, 2, 2, 2.
            countdown[i] = (i < first) ? -1 : cd;
        }
    }

    /**
     * Fills gaps so all six tiers hold a value. At or below first, a gap takes the next defined
     * value; above first, it repeats the last one.
     */
    private static int[] carry(Integer[] byTier, int first) {
        int[] out = new int[6];
        int last = 0;
        for (int i = 0; i < 6; i++) {
            // Example: n = {null, null, 3, null, 5, null} with first 2 gives {3, 3, 3, 3, 5, 5}.
            // If no tier is defined, every slot stays 0.
            if (byTier[i] != null) last = byTier[i];
            else if (i <= first) {
                // up to the floor: take the next defined value
                for (int j = i; j < 6; j++) if (byTier[j] != null) { last = byTier[j]; break; }
            }
            out[i] = last;
        }
        return out;
    }

    public String id() { return id; }
    public String name() { return name; }
    public SkillClass cls() { return cls; }
    public Set<SkillTag> tags() { return tags; }
    public SkillTarget target() { return target; }
    public int width() { return w; }
    public int height() { return h; }
    public boolean harmful() { return harmful; }
    public SkillEffect effect() { return effect; }
    public CardRank floor() { return floor; }

    /** A battlefield effect that is not board-wide. */
    public boolean isZone() { return tags.contains(SkillTag.BATTLEFIELD) && target != SkillTarget.BOARD; }

    /** Exists at this rank. An unknown rank exists nowhere. */
    public boolean existsAt(CardRank r) { return r != null && countdown[r.getTier()] >= 0; }

    /**
     * Ranks in CardRank.values() order, keeping those whose countdown is not -1.
     */
    public List<CardRank> ranks() {
        List<CardRank> out = new ArrayList<>();
        for (CardRank r : CardRank.values()) if (existsAt(r)) out.add(r);
        return out;
    }

    /**
     * Clamps the -1 absence marker to 0, so callers should check existsAt first. A null rank
     * throws here, in n() and in m().
     */
    public int countdown(CardRank r) { return Math.max(0, countdown[r.getTier()]); }
    public int n(CardRank r) { return n[r.getTier()]; }
    public int m(CardRank r) { return m[r.getTier()]; }

    public String text(CardRank r) {
        return text.replace("{n}", String.valueOf(n(r))).replace("{m}", String.valueOf(m(r)));
    }

    /**
     * Puts the same number into both {n} and {m}.
     */
    public String textWith(int n) {
        return text.replace("{n}", String.valueOf(n)).replace("{m}", String.valueOf(n));
    }

    public String pickRule() { return pickRule; }

    /**
     * The BATTLEFIELD tag takes precedence over harmful.
     */
    public SpellType spellType() {
        if (tags.contains(SkillTag.BATTLEFIELD)) return SpellType.UTILITY;
        return harmful ? SpellType.DAMAGE : SpellType.BUFF;
    }

    /**
     * The tiles this skill touches when anchored at {@code anchor}.
     */
    public List<Tile> footprint(Board board, Tile anchor, PlayerId caster) {
        List<Tile> out = new ArrayList<>();
        // Returns an empty list when the board or anchor is missing, instead of throwing.
        if (board == null || anchor == null) return out;
        int R = board.getRows(), C = board.getCols();
        switch (target) {
            // Single-target shapes cover only the anchor.
            case ENEMY_CREATURE, ALLY_CREATURE, ANY_CREATURE, ALLY_OR_HERO, TILE -> out.add(anchor);
            case AREA -> block(board, out, anchor.getCol(), anchor.getRow(), w, h);
            case CROSS -> {
                // Pairs are {row offset, column offset}: the anchor plus its four orthogonal
                // neighbours. Neighbours for which getTile returns null are skipped.
                int[][] d = {{0,0},{-1,0},{1,0},{0,-1},{0,1}};
                for (int[] x : d) {
                    Tile t = board.getTile(anchor.getRow() + x[0], anchor.getCol() + x[1]);
                    if (t != null) out.add(t);
                }
            }
            // The anchor's entire row.
            case LANE -> { for (int c = 0; c < C; c++) out.add(board.getTile(anchor.getRow(), c)); }
            case BOARD -> { for (int r = 0; r < R; r++) for (int c = 0; c < C; c++) out.add(board.getTile(r, c)); }
            case HOME_FRONT -> {
                PlayerZone z = board.getPlayerZone(caster);
                // Spans the caster's zone columns from start to end inclusive and h rows from the
                // anchor row. With no zone, the footprint is empty.
                if (z != null) block(board, out, z.getStartCol(), anchor.getRow(),
                        z.getEndCol() - z.getStartCol() + 1, h);
            }
            // Includes SELF, the Builder default.
            default -> { /* no tiles */ }
        }
        return out;
    }

    /** A w-wide, h-deep block at (col,row), clamped into the board. */
    private static void block(Board board, List<Tile> out, int col, int row, int w, int h) {
        int ww = Math.min(w, board.getCols()), hh = Math.min(h, board.getRows());
        // Shrinks the block to fit the board, then shifts it inward instead of cutting it off.
        // Example: 5 columns, w 3, col 4 gives ww 3 and c0 2, so columns 2–4.
        int c0 = Math.max(0, Math.min(col, board.getCols() - ww));
        int r0 = Math.max(0, Math.min(row, board.getRows() - hh));
        for (int r = r0; r < r0 + hh; r++) for (int c = c0; c < c0 + ww; c++) out.add(board.getTile(r, c));
    }

    /** A player-facing reason this target is illegal, or null when it is legal. */
    public String refusal(Board board, Tile anchor, PlayerId caster) {
        if (anchor == null) return "Pick a tile.";
        // Only a living creature counts; a dead card or an empty tile leaves on null.
        var on = anchor.getCard() instanceof CreatureCard c && c.isAlive() ? c : null;
        // With a null caster, ally is false, so ENEMY_CREATURE accepts the creature and
        // ALLY_CREATURE refuses it.
        boolean ally = on != null && caster != null && caster.isAlliedWith(on.getOwnerId());
        switch (target) {
            case ENEMY_CREATURE -> {
                if (on == null || ally) return name + ": pick an enemy creature.";
            }
            case ALLY_CREATURE -> {
                if (on == null || !ally) return name + ": pick one of your creatures.";
            }
            case ANY_CREATURE -> {
                if (on == null) return name + ": pick a creature.";
            }
            case ALLY_OR_HERO -> {
                // An empty tile is legal here because it targets the hero. An allied creature is
                // refused only when its tile is in smoke, and the pick filter is not applied. An
                // enemy creature is refused.
                return (on == null || ally) ? (on == null ? null : smokeRefusal(on, anchor)) :
                        name + ": pick one of your creatures, or an empty tile for your hero.";
            }
            // Other target kinds, such as AREA or BOARD, place no limits here.
            default -> { return null; }
        }
        // Only the three creature cases reach this point; on is non-null here, so the pick filter
        // always receives a creature.
        if (SkillRules.inSmoke(anchor)) return name + ": that creature is hidden in smoke.";
        if (pick != null && !pick.test(on)) return name + ": " + pickRule + ".";
        return null;
    }

    private String smokeRefusal(CreatureCard c, Tile t) {
        return c != null && SkillRules.inSmoke(t) ? name + ": that creature is hidden in smoke." : null;
    }

    public static Builder skill(String name, SkillClass cls) { return new Builder(name, cls); }

    /** lower-case, underscores — the canonical id of a display name. */
    public static String slug(String name) {
        // Example: "Dragon's Breath!" becomes "dragons breath!", then "dragons_breath_", and the
        // next line trims it to "dragons_breath".
        String s = name.toLowerCase().replace("'", "").replaceAll("[^a-z0-9]+", "_");
        return s.replaceAll("^_+|_+$", "");
    }

    public static final class Builder {
        private final String id, name;
        private final SkillClass cls;
        private final Set<SkillTag> tags = EnumSet.noneOf(SkillTag.class);
        /**
         * Slots are indexed by tier, and null means unset; the constructor later resolves each
         * null.
         */
        private final Integer[] n = new Integer[6], m = new Integer[6], cd = new Integer[6];
        /**
         * from is -1 until from() sets it. cdAll is the default cooldown of 2 turns.
         */
        private int cdAll = 2, from = -1;
        private String text = "";
        private SkillTarget target = SkillTarget.SELF;
        private int w = 1, h = 1;
        private boolean harmful;
        private Predicate<CreatureCard> pick;
        private String pickRule;
        /**
         * A no-op default, so effect() is never null unless does(null) is called.
         */
        private SkillEffect effect = c -> {};

        private Builder(String name, SkillClass cls) { this.name = name; this.cls = cls; this.id = slug(name); }

        public Builder cd(int turns) { cdAll = turns; return this; }
        /**
         * Copies exactly six values. Fewer than six makes arraycopy throw, and any beyond six are
         * ignored; the same holds for n and m.
         */
        public Builder cdByRank(Integer... byTier) { System.arraycopy(byTier, 0, cd, 0, 6); return this; }
        public Builder n(Integer... byTier) { System.arraycopy(byTier, 0, n, 0, 6); return this; }
        public Builder m(Integer... byTier) { System.arraycopy(byTier, 0, m, 0, 6); return this; }
        public Builder from(CardRank floor) { this.from = floor.getTier(); return this; }
        public Builder text(String t) { this.text = t; return this; }
        public Builder target(SkillTarget t) { this.target = t; return this; }
        /**
         * Also switches the target to AREA, so calling target() afterwards would replace it.
         */
        public Builder area(int cols, int rows) { this.target = SkillTarget.AREA; this.w = cols; this.h = rows; return this; }
        /**
         * Sets only the depth; the width comes from the caster's zone in footprint().
         */
        public Builder front(int rows) { this.target = SkillTarget.HOME_FRONT; this.h = rows; return this; }
        public Builder harm() { this.harmful = true; return this; }
        /**
         * Repeated tags are merged by the set.
         */
        public Builder tag(SkillTag... t) { tags.addAll(List.of(t)); return this; }
        public Builder pick(Predicate<CreatureCard> p, String rule) { this.pick = p; this.pickRule = rule; return this; }
        public Builder does(SkillEffect e) { this.effect = e; return this; }
        public SkillDef build() { return new SkillDef(this); }
    }
}
