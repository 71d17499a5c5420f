package org.example.kardgame.gameplay.model.ability.human;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Each bolt ignores {@link #PIERCE_ARMOUR} of its target's armour. The Crushing Bolt upgrade
 * adds crit chance against armoured targets.
 */
public class HeavyBoltAbility implements SpecialAbility {

    public static final String NAME = "Heavy Bolt";

    /** Base armour a bolt shrugs aside. */
    public static final int PIERCE_ARMOUR = 2;
    public static final String KEY_PIERCE = "pierce";
    public static final String KEY_CRUSH = "crush";
    public static final String CRUSHING_BOLT = "Crushing Bolt";
    /** Crushing Bolt's extra crit chance vs an armoured foe. */
    public static final int CRUSHING_CRIT = 20;

    /**
     * Passive: everything comes through armourIgnoredBy and critBonusAgainst, so execute is empty.
     */
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }

    @Override public String getName() { return NAME; }

    /**
     * The text covers only the base pierce, not Crushing Bolt.
     */
    @Override public String getDescription() { return NAME + ": each bolt ignores " + PIERCE_ARMOUR + " of the target's armour."; }

    @Override
    public int armourIgnoredBy(CreatureCard self, CreatureCard target) {
        // Always applies, with no unlock check and no dependence on the target; only the pierce
        // key scales it.
        return AbilityScaling.value(PIERCE_ARMOUR, self, NAME, KEY_PIERCE);
    }

    /**
     * Crushing Bolt: extra crit chance against a target that has armour.
     */
    @Override
    public int critBonusAgainst(CreatureCard self, CreatureCard target, Board board) {
        // Needs the upgrade, a non-null target and effective defense above 0; otherwise 0. The
        // crush key scales the bonus.
        return AbilityScaling.unlocked(self, NAME, CRUSHING_BOLT)
                && target != null && target.effectiveDefense() > 0
                ? AbilityScaling.value(CRUSHING_CRIT, self, NAME, KEY_CRUSH) : 0;
    }

    @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) { }
}
