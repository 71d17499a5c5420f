/*
 * At the end of the turn, Hathor goes through the allies within one tile. For each one, if
 * unlocked, Lady of the Sycamore heals it and Mirror of Hathor refreshes its reflect. After that,
 * her owning player is healed. The player heal starts from eliteValue of a base of 2 and is then
 * passed through AbilityScaling under the "heal" key.
 */
package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Hathor — Music of Joy (ON_TURN_END):</p>
 * Her end-of-turn song heals her player by 2, more at higher ranks.</p>
 * Third Eye: Lady of the Sycamore heals the allies next to her; Mirror of Hathor gives
 * them reflect.
 */
public class HathorAbility implements SpecialAbility {

    public static final String FX_JOY = "joy";
    /**
     * This is the unscaled base; the amount actually used comes from eliteValue and
     * AbilityScaling.value applied to it.
     */
    private static final int BASE_HEAL = 2;
    public static final String NAME = "Music of Joy";
    public static final String KEY_HEAL = "heal";
    public static final String KEY_SYCAMORE = "sycamore";
    public static final String LADY_OF_THE_SYCAMORE = "Lady of the Sycamore";
    public static final String MIRROR_OF_HATHOR = "Mirror of Hathor";
    public static final String FX_SYCAMORE = "lady_of_the_sycamore";
    public static final String FX_MIRROR = "mirror_of_hathor";
    public static final int SYCAMORE_HEAL = 1;
    public static final int MIRROR_REFLECT = 10;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_TURN_END;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "At the end of your turn, heal your player for 2 HP, rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The player heal amount is fixed here, before any ally is touched, so the ally steps
        // cannot change it.
        int heal = AbilityScaling.value(AbilityScaling.eliteValue(BASE_HEAL, self), self, NAME, KEY_HEAL);
        boolean sycamore = AbilityScaling.unlocked(self, NAME, LADY_OF_THE_SYCAMORE);
        boolean mirror = AbilityScaling.unlocked(self, NAME, MIRROR_OF_HATHOR);
        // Nearby allies get their extras first, then the player is healed.
        for (CreatureCard ally : Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1)) {
            if (sycamore) {
                gameState.recordCardFx(self, FX_SYCAMORE, ally);
                // The effect recorded is the Sycamore one, but the heal itself is tagged with
                // FX_JOY. The base of 1 can be raised under the "sycamore" key.
                gameState.healCreature(self, FX_JOY, ally,
                        AbilityScaling.value(SYCAMORE_HEAL, self, NAME, KEY_SYCAMORE));
            }
            // The Mirror effect is recorded only when the ally does not already hold reflect from
            // Hathor, so renewing an existing buff records no new effect.
            if (mirror && !Clauses.holds(ally, self, "STAT::REFLECT_PCT")) {
                gameState.recordCardFx(self, FX_MIRROR, ally);
            }
            // This runs every turn while Mirror is unlocked and renews 10 reflect for 2 turns.
            if (mirror) {
                // refreshed rather than stacked
                Clauses.refresh(ally, self, "STAT::REFLECT_PCT", MIRROR_REFLECT, 2);
            }
        }
        // The Joy effect is recorded on Hathor herself, because the player heal has no creature
        // target.
        gameState.recordCardFx(self, FX_JOY, self);
        // The heal goes to the player whose id is Hathor's owner id, not to any creature.
        gameState.healPlayer(self.getOwnerId(), heal);
        System.out.println("[Hathor] " + NAME + " — owner restored for " + heal + " HP.");
    }
}
