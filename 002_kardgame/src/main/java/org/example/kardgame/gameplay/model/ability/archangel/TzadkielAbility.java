/*
 * At turn end, finds the allied creature other than Tzadkiel that is missing the most health and
 * heals it by exactly that amount through GameState.healCreature. That same target can then
 * receive a shield, if the scaled shield value is positive, regeneration under Mercy's Mantle, and
 * removal of ten listed statuses under Abraham's Pardon. If no other ally is missing health,
 * nothing happens at all.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Tzadkiel (ARCHANGEL) — ON_TURN_END, heals the most wounded friendly creature
 * (other than self) by its lost health. A scaled shield value adds a SHIELD;
 * elite paths: "Mercy's Mantle" adds REGENERATION; "Abraham's Pardon" cleanses
 * its debuffs.
 */
public class TzadkielAbility implements SpecialAbility {

    public static final String FX_HEAL = "heal";

    public static final String NAME = "Stayed Hand";

    public static final String FX_MANTLE = "mercys_mantle";
    public static final String FX_PARDON = "abrahams_pardon";

    public static final String KEY_SHIELD = "shield";
    public static final String KEY_REGEN = "regen";

    public static final String MERCYS_MANTLE = "Mercy's Mantle";
    public static final String ABRAHAMS_PARDON = "Abraham's Pardon";

    public static final int SHIELD_TURNS = 2;
    public static final int MANTLE_REGEN = 1;
    public static final int MANTLE_TURNS = 3;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_END; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "At end of your turn, fully heal your most wounded other creature.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        CreatureCard mostWounded = null;
        // Because the search starts at 0 and uses a strict >, an undamaged ally is never picked,
        // and on a tie the first tile in scan order wins; for example, deficits 3, 5, 5 select the
        // first 5.
        int worstDeficit = 0;
        for (Tile[] row : board.getAllTiles())
            for (Tile t : row) {
                // Skips tiles without a creature card before the cast. No isAlive check is made
                // here.
                if (!t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;
                CreatureCard cc = (CreatureCard) t.getCard();
                if (cc == self || !self.isAllyOf(cc)) continue;
                // For example, max 10 and health 4 give a deficit of 6, and that 6 becomes the
                // heal amount.
                int deficit = cc.getMaxHealth() - cc.getHealth();
                if (deficit > worstDeficit) { worstDeficit = deficit; mostWounded = cc; }
            }
        if (mostWounded != null) {
            gameState.healCreature(self, FX_HEAL, mostWounded, worstDeficit);
            // The base is 0, so no shield is granted unless the lookup returns more. The shield
            // lasts SHIELD_TURNS (2).
            int shield = AbilityScaling.value(0, self, NAME, KEY_SHIELD);
            if (shield > 0) mostWounded.grantShield(shield, SHIELD_TURNS);
            if (AbilityScaling.unlocked(self, NAME, MERCYS_MANTLE)) {
                gameState.recordCardFx(self, FX_MANTLE, mostWounded);
                // Regeneration strength is MANTLE_REGEN scaled under KEY_REGEN, lasting
                // MANTLE_TURNS (3).
                mostWounded.applyStatus(Status.REGENERATION,
                        AbilityScaling.value(MANTLE_REGEN, self, NAME, KEY_REGEN), MANTLE_TURNS);
            }
            if (AbilityScaling.unlocked(self, NAME, ABRAHAMS_PARDON)) {
                gameState.recordCardFx(self, FX_PARDON, mostWounded);
                // Each listed status is removed whether or not it is present; statuses outside
                // this list remain.
                for (Status s : new Status[] { Status.BLEEDING, Status.BURNING, Status.POISONED,
                        Status.STUN, Status.ROOT, Status.SILENCE,
                        Status.BLIND, Status.MARKED, Status.EXPOSED, Status.VULNERABLE })
                    mostWounded.removeStatus(s);
            }
            System.out.println("[Tzadkiel] Stayed Hand — restored "
                    + mostWounded.getName() + " to full health.");
        }
    }
}
