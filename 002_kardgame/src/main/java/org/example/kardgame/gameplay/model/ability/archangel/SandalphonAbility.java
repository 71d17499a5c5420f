/*
 * Responds to damage taken. It reads the last attacker and last damage amount stored on
 * Sandalphon, then deals back half of it (rounded up, then scaled) through
 * GameState.damageCreature. Afterwards, up to two elite effects follow: Weight of the Earth roots
 * the attacker if it survived the reflection, and Garland of Prayers shields the allies within one
 * tile returned by Clauses.alliesNear.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Sandalphon (ARCHANGEL) — ON_DAMAGE_TAKEN, self-reflection. Reflects half the
 * damage Sandalphon just absorbed back onto the attacker. Elite paths add
 * "Weight of the Earth" (the struck attacker is rooted 2 turns) and
 * "Garland of Prayers" (every friendly creature within 1 tile gains a shield
 * for 2 turns).
 */
public class SandalphonAbility implements SpecialAbility {

    public static final String NAME = "Earthly Retribution";

    public static final String KEY_RETALIATION = "retaliation";

    public static final String KEY_GARLAND = "garland";

    public static final String GARLAND_OF_PRAYERS = "Garland of Prayers";

    public static final String WEIGHT_OF_EARTH = "Weight of the Earth";

    public static final String FX_GARLAND = "garland_of_prayers";
    public static final String FX_WEIGHT = "weight_of_the_earth";

    public static final int GARLAND_SHIELD = 1;
    public static final int GARLAND_TURNS = 2;
    public static final int WEIGHT_TURNS = 2;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_DAMAGE_TAKEN;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "When struck, the attacking creature takes half the damage back.";
    }

    /** The reflected half is rounded up via (d + 1) / 2. */
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        CreatureCard attacker = self.getLastAttacker();
        // Without a living attacker, or with zero or negative damage, the method returns early, so
        // neither elite effect can fire on its own.
        if (attacker == null || !attacker.isAlive()) return;
        int damageTaken = self.getLastDamageTaken();
        if (damageTaken <= 0) return;
        // For example, 5 damage gives (5 + 1) / 2 = 3, 4 gives 2, and 1 gives 1. The result then
        // passes through value under KEY_RETALIATION.
        int retaliation = AbilityScaling.value((damageTaken + 1) / 2, self, NAME, KEY_RETALIATION);
        gameState.damageCreature(self, attacker, retaliation);
        // isAlive is checked after the reflected damage, so an attacker killed by it is not
        // rooted.
        if (AbilityScaling.unlocked(self, NAME, WEIGHT_OF_EARTH) && attacker.isAlive()) {
            gameState.recordCardFx(self, FX_WEIGHT, attacker);
            attacker.applyStatus(Status.ROOT, 1, WEIGHT_TURNS);
        }
        if (AbilityScaling.unlocked(self, NAME, GARLAND_OF_PRAYERS)) {
            int shield = AbilityScaling.value(GARLAND_SHIELD, self, NAME, KEY_GARLAND);
            // Uses a radius of 1 around selfTile. Every effect is recorded first, and only then
            // are the shields granted, each lasting GARLAND_TURNS.
            List<CreatureCard> allies = Clauses.alliesNear(self, gameState.getBoard(),
                    selfTile, 1);
            for (CreatureCard ally : allies)
                gameState.recordCardFx(self, FX_GARLAND, ally);
            for (CreatureCard ally : allies)
                ally.grantShield(shield, GARLAND_TURNS);
        }
        // The early return guarantees attacker is non-null here, so getName is called even when
        // the reflection killed it.
        System.out.println("[Sandalphon] " + NAME + " — took " + damageTaken
                + ", reflected " + retaliation + " onto " + attacker.getName() + ".");
    }
}
