/*
 * Declares a passive that reports, through interceptsAvatarHits, that it takes direct hits aimed
 * at its allied player. On each run, execute grants the creature a shield if the scaled shield
 * value is positive. If either upgrade is unlocked, it also refreshes block and defense modifiers
 * on allies within one tile. Card effects are recorded only when an ally first gains a bonus from
 * this guardian.
 */
package org.example.kardgame.gameplay.model.ability.angel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Shield of Honour: a passive that intercepts direct hits on allied players.
 * It can shield itself, and with upgrades grants adjacent allies block and
 * defense.
 */
public class GuardianAbility implements SpecialAbility {

    public GuardianAbility() {
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.PASSIVE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "When an allied player is attacked directly, takes the hit in their place.";
    }

    public static final String NAME = "Shield of Honour";
    public static final String KEY_SHIELD = "shield";
    public static final String KEY_BLOCK = "block";

    public static final String OATH_OF_HONOUR = "Oath of Honour";
    public static final String UNBROKEN_VOW = "Unbroken Vow";

    public static final String FX_OATH = "oath_of_honour";
    public static final String FX_VOW = "unbroken_vow";
    /** Base block granted to adjacent allies. */
    public static final int OATH_BLOCK = 10;
    /** Flat defense bonus granted to adjacent allies. */
    public static final int VOW_ARMOUR = 1;

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The shield value is scaled from a base of 0, so no shield is granted until a scaling
        // entry raises it above zero.
        int shield = AbilityScaling.value(0, self, NAME, KEY_SHIELD);
        if (shield > 0) self.grantShield(shield, 2);

        boolean oath = AbilityScaling.unlocked(self, NAME, OATH_OF_HONOUR);
        boolean vow = AbilityScaling.unlocked(self, NAME, UNBROKEN_VOW);
        // Returns before scanning neighbours when neither upgrade is unlocked.
        if (!oath && !vow) return;
        int block = AbilityScaling.value(OATH_BLOCK, self, NAME, KEY_BLOCK);
        for (CreatureCard ally : Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1)) {
            // The effect is recorded only when the ally does not yet hold this guardian's
            // modifier, so repeated passive runs refresh the bonus without replaying the visual.
            if (oath && !Clauses.holds(ally, self, "STAT::BLOCK_PCT"))
                gameState.recordCardFx(self, FX_OATH, ally);
            if (vow && !Clauses.holds(ally, self, "STAT::DEFENSE_BONUS"))
                gameState.recordCardFx(self, FX_VOW, ally);
            // Each run resets the 2-turn duration, so allies who stay adjacent keep the bonus and
            // those who move away let it run out.
            if (oath) Clauses.refresh(ally, self, "STAT::BLOCK_PCT", block, 2);
            if (vow) Clauses.refresh(ally, self, "STAT::DEFENSE_BONUS", VOW_ARMOUR, 2);
        }
    }

    /**
     * The avatar-hit redirection depends on this flag, because execute itself does not intercept
     * anything.
     */
    @Override
    public boolean interceptsAvatarHits() {
        return true;
    }
}
