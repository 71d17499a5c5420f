package org.example.kardgame.gameplay.model.ability.demon;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Infernal Hex</b> — on-attack riders that act on the living enemies the attack hit.
 *
 * <p><b>Hex</b>: whatever it strikes <b>Burns</b> ({@value #BURN} for {@value #BURN_TURNS}
 * turns, scalable). <b>Curse of Weakness</b>: its target's attack drops by
 * {@value #WEAKNESS_ATTACK} for {@value #WEAKNESS_TURNS} turns.
 */
public class InfernalHexAbility implements SpecialAbility {

    /**
     * NAME is also the ascension key for the unlocks and scaled values.
     */
    public static final String NAME = "Infernal Hex";

    // ── ascension keys ───────────────────────────────────────────────────────
    public static final String KEY_BURN = "burn";
    public static final String KEY_TURNS = "turns";
    /** Unlock: every hit Burns. */
    public static final String HEX = "Hex";
    /** Unlock: every hit lowers its target's attack. */
    public static final String WEAKNESS = "Curse of Weakness";

    /** Burn damage per turn. */
    public static final int BURN = 1;
    /** Turns the burn lasts. */
    public static final int BURN_TURNS = 2;
    /** Attack Curse of Weakness takes from its target. */
    public static final int WEAKNESS_ATTACK = 1;
    /** Turns the weakness holds. */
    public static final int WEAKNESS_TURNS = 2;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Ascension: " + HEX + " at " + "Epic" + " +3 (its blows Burn), "
                + WEAKNESS + " at " + "Legendary" + " +3 "
                + "(its target loses " + WEAKNESS_ATTACK + " attack).";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Does nothing until an ascension rider is unlocked.
        boolean burns  = AbilityScaling.unlocked(self, NAME, HEX);
        boolean wilts  = AbilityScaling.unlocked(self, NAME, WEAKNESS);
        // With neither rider unlocked, this returns before any scaling lookup.
        if (!burns && !wilts) return;
        // Burn values are computed once for all targets; they scale, but the weakness values below
        // do not.
        int burn = AbilityScaling.value(BURN, self, NAME, KEY_BURN);
        int turns = AbilityScaling.value(BURN_TURNS, self, NAME, KEY_TURNS);
        for (CreatureCard v : self.getLastTargets()) {
            // Nulls, the dead and non-enemies among the hit targets are skipped.
            if (v == null || !v.isAlive() || !self.isEnemyOf(v)) continue;
            if (burns) v.applyStatus(Status.BURNING, burn, turns);
            // A negative damage bonus of −1 holds for WEAKNESS_TURNS, refreshed rather than newly
            // applied on each hit.
            if (wilts) Clauses.refresh(v, self, "STAT::DAMAGE_BONUS", -WEAKNESS_ATTACK, WEAKNESS_TURNS);
        }
    }
}
