package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;

/**
 * "Bloodlust" - kills give +1 attack for good, and the creature attacks again straight away.
 * Clauses: Arena's Roar heals on kill; Crowd's Favour grows block per kill.
 * Instance-stateful: it counts kills to stack the favour block.
 */
public class BloodlustAbility implements SpecialAbility {

    public static final String NAME = "Bloodlust";

    // Clause keys, also the names AbilityScaling looks up.
    public static final String KEY_ATTACK = "attack";

    // Arena's Roar.
    public static final String KEY_ROAR = "roar";
    public static final String ARENAS_ROAR = "Arena's Roar";
    /** Health healed on each kill. */
    public static final int ROAR_HEAL = 3;
    // Crowd's Favour.
    public static final String CROWDS_FAVOUR = "Crowd's Favour";
    /** Block gained per kill by Crowd's Favour. */
    public static final int FAVOUR_BLOCK = 10;
    /**
     * Cap on the Crowd's Favour block, reached at the third kill.
     */
    public static final int FAVOUR_MAX = 30;

    /** Effect key recorded on each kill. */
    public static final String FX_BLOODLUST = "bloodlust";

    /** Kills so far, for the favour's stacking block. */
    private int kills;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_KILL;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean strikesAgainOnKill() {
        // A kill gives this creature another attack straight away.
        return true;
    }

    @Override
    public String getDescription() {
        return "Each kill gives it +1 attack for good, and it attacks again straight away.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        gameState.recordCardFx(self, FX_BLOODLUST, self);
        // +1 attack for good (a permanent, untimed damage bonus), scaled by the "attack" clause.
        self.addModifier(new Modifier("STAT::DAMAGE_BONUS",
            AbilityScaling.value(1, self, NAME, KEY_ATTACK), Modifier.PERMANENT));

        // Counting comes before the favour sum, so the first kill already gives 10. Kills 1, 2, 3
        // and 4 give 10, 20, 30 and 30.
        kills++;
        // "Arena's Roar" - each kill heals.
        if (AbilityScaling.unlocked(self, NAME, ARENAS_ROAR)) {
            self.heal(AbilityScaling.value(ROAR_HEAL, self, NAME, KEY_ROAR));
        }
        // "Crowd's Favour" - block that grows with each kill, up to a cap.
        if (AbilityScaling.unlocked(self, NAME, CROWDS_FAVOUR)) {
            int shield = Math.min(FAVOUR_MAX, FAVOUR_BLOCK * kills);
            // This passes the running total rather than the step, with duration -1 so it does not
            // time out.
            Clauses.refresh(self, self, "STAT::BLOCK_PCT", shield, Modifier.PERMANENT);
        }
    }
}
