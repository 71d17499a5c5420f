/*
 * Counts kills on each ON_KILL trigger and turns the count into bonus attack damage through
 * getPassiveDamageModifier. The count lives in the ability instance, which the factory creates
 * fresh for each card. The upgrades heal a fixed amount per kill and keep a pierce modifier that
 * grows by EDGE_PIERCE_PER_KILL per kill, up to EDGE_PIERCE_MAX.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Mounting Wrath: counts kills and adds bonus damage per kill to every
 * attack. Upgrades heal on each kill and grant a growing, capped pierce.
 */
public class KhamaelAbility implements SpecialAbility {

    public static final String FX_WRATH = "wrath";

    public KhamaelAbility() {
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_KILL;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Permanently gains +" + BASE_PER_KILL + " damage each time he kills an enemy creature, rising by 1 per rank above Epic.";
    }

    /**
     * The kill count is per ability instance and is never reset here; both execute and
     * getPassiveDamageModifier read it.
     */
    private int kills = 0;

    private static final int BASE_PER_KILL = 1;
    public static final String NAME = "Mounting Wrath";
    public static final String KEY_PER_KILL = "perKill";
    public static final String KEY_START = "start";

    public static final String BURNING_ONE = "The Burning One";
    public static final String SEVERITYS_EDGE = "Severity's Edge";
    public static final String FX_BURNING = "the_burning_one";
    public static final String FX_EDGE = "severitys_edge";

    /** Heal on each kill with The Burning One. */
    public static final int BURNING_HEAL = 2;
    /** Pierce gained per kill with Severity's Edge, up to the maximum. */
    public static final int EDGE_PIERCE_PER_KILL = 10;
    public static final int EDGE_PIERCE_MAX = 30;
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The count goes up before the upgrades run, so the pierce value below already includes
        // this kill.
        kills++;
        gameState.recordCardFx(self, FX_WRATH, self);
        if (AbilityScaling.unlocked(self, NAME, BURNING_ONE)) {
            gameState.recordCardFx(self, FX_BURNING, self);
            // Each kill heals BURNING_HEAL directly on the creature.
            self.heal(BURNING_HEAL);
        }
        if (AbilityScaling.unlocked(self, NAME, SEVERITYS_EDGE)) {
            // The effect plays only while pierce is still growing. Kills 1 to 3 give 10, 20 and 30
            // and play it; at kill 4, 40 is over 30, so it stays silent.
            if (EDGE_PIERCE_PER_KILL * kills <= EDGE_PIERCE_MAX)
                gameState.recordCardFx(self, FX_EDGE, self);
            // The pierce modifier is refreshed on every kill, held at EDGE_PIERCE_MAX once the cap
            // is reached.
            Clauses.refresh(
                    self, self,
                    "STAT::PIERCE_PCT",
                    Math.min(EDGE_PIERCE_MAX, EDGE_PIERCE_PER_KILL * kills), -1);
        }
        System.out.println("[Khamael] Mounting Wrath — kill count: "
                + kills + " (+ " + kills + " bonus damage on next attacks).");
    }

    /**
     * Bonus damage from the kill count, added to each attack.
     */
    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Adds nothing unless the creature's name is Khamael, ignoring case, so this ability gives
        // no damage to any other creature it is attached to.
        if (!self.getName().equalsIgnoreCase("Khamael")) return 0;
        int perKill = AbilityScaling.value(AbilityScaling.eliteValue(BASE_PER_KILL, self), self, NAME, KEY_PER_KILL);
        // With 3 kills, perKill 1 and a start bonus of 0, each attack gets +3. The start bonus
        // applies even before the first kill.
        return kills * perKill + AbilityScaling.value(0, self, NAME, KEY_START);
    }
}
