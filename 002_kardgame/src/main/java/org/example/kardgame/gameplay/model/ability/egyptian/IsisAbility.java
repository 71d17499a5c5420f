package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Isis — <b>Wings of Magic</b> (on turn start). Fully heals the most-wounded other friendly
 * creature; if her rank grants a shield, that ally also gets it for
 * {@value #SHIELD_TURNS} turns. Figures scale with rank via {@link AbilityScaling}.
 *
 * <p>Evolved:
 * <ul>
 *   <li><b>Words of Power</b>: the chosen ally is also cleansed (Poisoned,
 *       Bleeding, and Burning cleared).</li>
 *   <li><b>Wings of Isis</b>: every ally adjacent to Isis gains a
 *       {@value #WINGS_DODGE}% DODGE.</li>
 * </ul>
 */
public class IsisAbility implements SpecialAbility {

    public static final String NAME = "Wings of Magic";
    public static final String KEY_SHIELD = "shield"; // shield granted to the healed ally
    public static final String KEY_DODGE  = "dodge";
    public static final String WORDS_OF_POWER = "Words of Power";
    public static final String WINGS_OF_ISIS  = "Wings of Isis";
    public static final String FX_WORDS = "words_of_power";
    public static final String FX_WINGS = "wings_of_isis";
    public static final int SHIELD_TURNS = 2;   // the ability's granted shield lasts 2 turns
    public static final int WINGS_DODGE  = 10;  // granted DODGE %
    public static final String FX_HEAL = "heal";
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "At the start of your turn, fully heal your most wounded other creature.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        CreatureCard mostWounded = null;
        // The deficit starts at 0 and the test is strict, so an ally at full health is never
        // picked. With no wounded ally, mostWounded stays null and no heal happens.
        int worstDeficit = 0;

        for (Tile[] row : board.getAllTiles()) {
            for (Tile t : row) {
                if (t.hasCard() && t.getCard() instanceof CreatureCard cc) {
                    if (cc != self && self.isAllyOf(cc)) {
                        int deficit = cc.getMaxHealth() - cc.getHealth();
                        // On a tie, the first ally in scan order keeps the pick.
                        if (deficit > worstDeficit) {
                            worstDeficit = deficit;
                            mostWounded = cc;
                        }
                    }
                }
            }
        }

        // Wings of Isis: a maintained DODGE aura on every adjacent ally; the fx plays
        // only on the first grant.
        if (AbilityScaling.unlocked(self, NAME, WINGS_OF_ISIS)) {
            int dodge = AbilityScaling.value(WINGS_DODGE, self, NAME, KEY_DODGE);
            // Allies within one tile of Isis. This runs even when nobody is wounded.
            for (CreatureCard ally : Clauses.alliesNear(self, board, selfTile, 1)) {
                if (!Clauses.holds(ally, self, "STAT::DODGE_PCT")) {
                    gameState.recordCardFx(self, FX_WINGS, ally);
                }
                // The dodge duration reuses SHIELD_TURNS, so it lasts 2 turns like the shield.
                Clauses.refresh(ally, self, "STAT::DODGE_PCT",
                        dodge, SHIELD_TURNS);
            }
        }

        if (mostWounded != null) {
            // Words of Power: the fx plays only when there is something to cleanse.
            boolean words = AbilityScaling.unlocked(self, NAME, WORDS_OF_POWER)
                    && (mostWounded.modifiers().hasStatus(Status.POISONED)
                        || mostWounded.modifiers().hasStatus(Status.BLEEDING)
                        || mostWounded.modifiers().hasStatus(Status.BURNING));
            if (words) gameState.recordCardFx(self, FX_WORDS, mostWounded);
            // Healing by the deficit restores full health. For example, at 3 of 8 HP the ally is
            // healed by 5.
            gameState.healCreature(self, FX_HEAL, mostWounded, worstDeficit);
            // The base is 0, so a shield exists only when rank scaling raises it above 0.
            int shield = AbilityScaling.value(0, self, NAME, KEY_SHIELD);
            if (shield > 0) mostWounded.grantShield(shield, SHIELD_TURNS);
            // The cleanse runs whenever the rider is unlocked, even with nothing to clear. Only
            // the fx is gated on a status being present.
            if (AbilityScaling.unlocked(self, NAME, WORDS_OF_POWER)) {
                mostWounded.removeStatus(Status.POISONED);
                mostWounded.removeStatus(Status.BLEEDING);
                mostWounded.removeStatus(Status.BURNING);
            }
            System.out.println("[Isis] Wings of Magic — " + mostWounded.getName()
                    + " restored to full health.");
        }
    }
}
