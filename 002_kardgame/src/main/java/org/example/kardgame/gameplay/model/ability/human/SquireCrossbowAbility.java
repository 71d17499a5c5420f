package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * Vigilance plus Crossbow Line: each adjacent allied archer extends the crossbow's range,
 * up to {@link #MAX_LINE}. The Point Blank, Squire Formation and Bodkin Bolts upgrades add
 * crit chance, an archer dodge aura and armour piercing.
 */
public class SquireCrossbowAbility implements SpecialAbility {

    public static final String NAME = "Vigilance \u00b7 Crossbow Line";

    /** Cap on the range bonus. */
    public static final int MAX_LINE = 2;

    public static final String KEY_LINE = "line";
    public static final String POINT_BLANK = "Point Blank";
    public static final String SQUIRE_FORMATION = "Squire Formation";
    public static final String BODKIN_BOLTS = "Bodkin Bolts";
    /** Point Blank's crit chance against an adjacent target. */
    public static final int POINT_BLANK_CRIT = 25;
    /** Squire Formation's dodge bonus for allied archers. */
    public static final int FORMATION_DODGE = 5;
    /** Bodkin Bolts' armour cut. */
    public static final int BODKIN_ARMOUR = 1;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }

    @Override public String getName() { return NAME; }

    @Override public String getDescription() {
        return "Vigilance: shoots an adjacent enemy, one behind first, before anything"
                + " ahead. Crossbow Line: +1 range for each adjacent allied archer, up to +" + MAX_LINE + ".";
    }

    @Override
    public boolean vigilant(CreatureCard self) {
        // Always vigilant, with no upgrade or board condition.
        return true;
    }

    @Override
    public int rangeBonus(CreatureCard self) {
        // rangeBonus gets no game state, so the board is read from SkillRules. With no game or no
        // tile for the rider it returns 0.
        GameState game = SkillRules.game();
        Board board = game == null ? null : game.getBoard();
        Tile my = board == null ? null : board.getCreatureTile(self);
        if (my == null) {
            return 0;
        }
        int line = 0;
        for (int[] d : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) { // orthogonal neighbours only
            Tile t = board.getTile(my.getRow() + d[0], my.getCol() + d[1]);
            // Counts each live allied archer orthogonally beside the squire, excluding the squire
            // himself.
            if (t != null && t.getCard() instanceof CreatureCard o
                    && o != self && o.isAlive() && self.isAllyOf(o) && SkillRules.isArcher(o)) {
                line++;
            }
        }
        // The cap always applies, scaled by the line key: 3 adjacent archers under a cap of 2 give
        // +2.
        return Math.min(AbilityScaling.value(MAX_LINE, self, NAME, KEY_LINE), line);
    }

    /**
     * Point Blank: extra crit chance against an adjacent target.
     */
    @Override
    public int critBonusAgainst(CreatureCard self, CreatureCard target, Board board) {
        // Needs the upgrade, a board and a target; otherwise no crit bonus.
        if (!AbilityScaling.unlocked(self, NAME, POINT_BLANK) || board == null || target == null) {
            return 0;
        }
        Tile my = board.getCreatureTile(self);
        Tile their = board.getCreatureTile(target);
        if (my == null || their == null) {
            return 0;
        }
        // Manhattan distance, so a diagonal neighbour is 2 away and gets nothing: (3,4) to (4,5)
        // gives 1+1 = 2.
        int d = Math.abs(my.getRow() - their.getRow()) + Math.abs(my.getCol() - their.getCol());
        // A fixed value, not passed through AbilityScaling.
        return d == 1 ? POINT_BLANK_CRIT : 0;
    }

    /**
     * Squire Formation: allied archers gain dodge chance.
     */
    @Override
    public int dodgeAuraFor(CreatureCard self, CreatureCard ally) {
        // Only the upgrade and the archer test decide; the dodge value is fixed, not scaled.
        return AbilityScaling.unlocked(self, NAME, SQUIRE_FORMATION) && SkillRules.isArcher(ally)
                ? FORMATION_DODGE : 0;
    }

    /**
     * Bodkin Bolts: the squire's bolts ignore some of the target's armour.
     */
    @Override
    public int armourIgnoredBy(CreatureCard self, CreatureCard target) {
        // A flat 1 when unlocked, the same for every target.
        return AbilityScaling.unlocked(self, NAME, BODKIN_BOLTS) ? BODKIN_ARMOUR : 0;
    }

    @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) { }
}
