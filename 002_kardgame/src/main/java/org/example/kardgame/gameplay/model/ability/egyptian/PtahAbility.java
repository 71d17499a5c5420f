package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Ptah — <b>Hand of the Creator</b>: on placement, heals every friendly creature
 * in Ptah's row (including Ptah himself) by <b>{@value #BASE_HEAL}</b>, scaled with
 * Ptah's rank above the Epic base ({@link AbilityScaling#eliteValue(int, CreatureCard)}).
 *
 * <p>Evolved:
 * <ul>
 *   <li><b>Creator's Word</b>: the same row also gains +1 DEF, for 3 turns.</li>
 *   <li><b>Memphite Forge</b>: the same row also gains a 3-turn SHIELD of 2.</li>
 * </ul>
 */
public class PtahAbility implements SpecialAbility {

    /** Resolved effect tag for the row heal. */
    public static final String FX_HEAL = "heal";

    /** Row heal before rank scaling. */
    private static final int BASE_HEAL = 2;

    public static final String NAME = "Hand of the Creator";
    /** Rank scaling key for the row heal. */
    public static final String KEY_HEAL    = "heal";
    public static final String KEY_ARMOUR  = "armour";
    public static final String CREATORS_WORD = "Creator's Word";
    public static final String MEMPHITE_FORGE = "Memphite Forge";
    public static final String FX_WORD = "creators_word";
    public static final String FX_FORGE = "memphite_forge";
    public static final int WORD_ARMOUR = 1;   // DEF bonus from Creator's Word
    public static final int WORD_TURNS = 3;
    public static final int FORGE_SHIELD = 2;
    public static final int FORGE_TURNS = 3;
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_PLACEMENT; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "On placement, heal every friendly creature in the same row by 2, rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The row comes from Ptah's tile, so a Ptah with no tile does nothing.
        if (selfTile == null) return;

        Board board = gameState.getBoard();
        int row = selfTile.getRow();
        // The heal is scaled once and every creature in the row gets the same amount.
        int heal = AbilityScaling.value(AbilityScaling.eliteValue(BASE_HEAL, self),
                self, NAME, KEY_HEAL);

        int healed = 0;
        boolean word = AbilityScaling.unlocked(self, NAME, CREATORS_WORD);
        boolean forge = AbilityScaling.unlocked(self, NAME, MEMPHITE_FORGE);
        int armour = AbilityScaling.value(WORD_ARMOUR, self, NAME, KEY_ARMOUR);
        // Only Ptah's own row is walked, column by column.
        for (int c = 0; c < board.getCols(); c++) {
            Tile t = board.getTile(row, c);
            if (t == null || !t.hasCard() || !(t.getCard() instanceof CreatureCard cc)) continue;
            // There is no self check, so Ptah is treated like any other creature that passes
            // isAllyOf.
            if (!self.isAllyOf(cc)) continue;
            gameState.healCreature(self, FX_HEAL, cc, heal);
            if (word) {
                gameState.recordCardFx(self, FX_WORD, cc);
                // DEF goes through a renewable clause sourced from Ptah. The shield amount
                // FORGE_SHIELD is fixed and not scaled by rank.
                Clauses.refresh(cc, self, "STAT::DEFENSE_BONUS", armour, WORD_TURNS);
            }
            if (forge) {
                gameState.recordCardFx(self, FX_FORGE, cc);
                cc.grantShield(FORGE_SHIELD, FORGE_TURNS);
            }
            // This counts creatures processed and is used only for the log line.
            healed++;
        }
        System.out.println("[Ptah] Hand of the Creator — " + healed
                + " friendly creature(s) reforged in row " + row + ".");
    }
}
