/*
 * Runs once when Bastet is placed. It sweeps every board tile, and for each allied creature on a
 * non-extra cell it grants a scaled shield, refreshes the Nine Lives dodge if that is unlocked,
 * and heals the creature to full. After the sweep, Slayer of Apep, if unlocked, poisons the living
 * enemy with the highest effective damage. The log counts only the creatures that were actually
 * missing health.
 */
package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.Comparator;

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
 * Bastet — Cat's Pride (ON_PLACEMENT):</p>
 * Her entrance power is a blessing on the whole army: every friendly creature on the
 * board is healed to full.</p>
 * Third Eye: Nine Lives lifts their Dodge for 3 turns; Slayer of Apep poisons the enemy
 * with the highest effective damage.
 */
public class BastetAbility implements SpecialAbility {

    public static final String NAME = "Cat's Pride";
    /**
     * This is a scaling key with a base of 0, so allies get a shield only when scaling raises the
     * value above zero.
     */
    public static final String KEY_SHIELD = "shield";
    public static final String KEY_DODGE = "dodge";
    public static final String NINE_LIVES = "Nine Lives of the Cat";
    public static final String SLAYER_OF_APEP = "Slayer of Apep";
    public static final String FX_NINE = "nine_lives_of_the_cat";
    public static final String FX_APEP = "slayer_of_apep";
    public static final int NINE_DODGE = 10;
    public static final int NINE_TURNS = 3;
    public static final int APEP_POISON = 2;
    public static final int APEP_TURNS = 3;
    public static final int SHIELD_TURNS = 3;
    public static final String FX_HEAL = "heal";

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_PLACEMENT;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "On placement, fully heal every friendly creature on the board.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        int healed = 0;
        // Scaled shield for each ally; zero means no shield.
        int shield = AbilityScaling.value(0, self, NAME, KEY_SHIELD);
        // The unlock flag and the dodge value are worked out once, before the board sweep, so
        // every ally gets the same values.
        boolean nine = AbilityScaling.unlocked(self, NAME, NINE_LIVES);
        int dodge = AbilityScaling.value(NINE_DODGE, self, NAME, KEY_DODGE);
        for (Tile[] row : board.getAllTiles()) {
            for (Tile t : row) {
                // Extra cells are skipped, and so are cards that are not creatures, along with
                // creatures that isAllyOf rejects.
                if (t.hasCard() && !t.isExtraCell() && t.getCard() instanceof CreatureCard cc && self.isAllyOf(cc)) {
                    // The shield is granted for SHIELD_TURNS, which is 3 turns.
                    if (shield > 0) {
                        cc.grantShield(shield, SHIELD_TURNS);
                    }
                    if (nine) {
                        gameState.recordCardFx(self, FX_NINE, cc);
                        // refreshed rather than stacked
                        Clauses.refresh(cc, self, "STAT::DODGE_PCT", dodge, NINE_TURNS);
                    }
                    // The heal amount is the missing health. For example, max 10 and health 6
                    // gives a heal of 4. A creature already at full health is not healed and not
                    // counted.
                    int deficit = cc.getMaxHealth() - cc.getHealth();
                    if (deficit > 0) {
                        // FX_HEAL is passed to healCreature as the effect key.
                        gameState.healCreature(self, FX_HEAL, cc, deficit);
                        healed++;
                    }
                }
            }
        }
        // This runs after all allies have been handled, on the enemy list the board returns for
        // Bastet's owner.
        if (AbilityScaling.unlocked(self, NAME, SLAYER_OF_APEP)) {
            // Poison lands on the living enemy with the highest effective damage.
            board.getEnemyCreatures(self.getOwnerId()).stream()
                    .filter(CreatureCard::isAlive)
                    .max(Comparator.comparingInt(CreatureCard::effectiveDamage))
                    .ifPresent(e -> {
                        gameState.recordCardFx(self, FX_APEP, e);
                        // Poison of strength 2 lasting 3 turns. When several enemies tie on
                        // damage, Stream.max keeps the first one in list order.
                        e.applyStatus(Status.POISONED, APEP_POISON, APEP_TURNS);
                    });
        }
        // healed counts only the creatures that had a health deficit; shields and dodge refreshes
        // are not counted.
        System.out.println("[Bastet] " + NAME + " — " + healed + " friendly creature(s) restored.");
    }
}
