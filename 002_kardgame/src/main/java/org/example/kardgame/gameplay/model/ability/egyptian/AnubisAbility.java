/*
 * On each kill, heals Anubis himself by a scaled amount with a base of 3. If the Third Eye options
 * are unlocked, it then marks the nearest enemy (The Scales) and heals the allies within one tile
 * (Guide of the Dead). Every amount except the ally heal goes through AbilityScaling, keyed by
 * this ability's name and a key string. The steps run in a fixed order: self heal, then mark, then
 * ally heals.
 */
package org.example.kardgame.gameplay.model.ability.egyptian;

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
 * Anubis — Weighing of the Heart (ON_KILL):</p>
 * After he finishes someone off, he heals for 3 from the soul he just took.</p>
 * Third Eye: The Scales mark the nearest enemy (Marked) — Guide of the Dead heals
 * the allies next to him.
 */
public class AnubisAbility implements SpecialAbility {

    public static final String NAME = "Weighing of the Heart";
    /**
     * This one string serves two roles: it is the AbilityScaling key for the self heal and the
     * effect key passed to healCreature for both heals.
     */
    public static final String KEY_HEAL = "heal";
    public static final String KEY_MARK = "mark";
    public static final String THE_SCALES = "The Scales";
    public static final String GUIDE_OF_THE_DEAD = "Guide of the Dead";
    public static final String FX_SCALES = "the_scales";
    public static final String FX_GUIDE = "guide_of_the_dead";
    public static final int BASE_HEAL = 3;
    public static final int SCALES_MARK = 20;
    public static final int SCALES_TURNS = 2;
    public static final int GUIDE_HEAL = 2;
    public static final String FX_HEAL = "heal";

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
        return "After killing an enemy creature, heal yourself for 3.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Anubis is both the source and the target of this heal; the base of 3 can be raised by
        // scaling under the "heal" key.
        gameState.healCreature(self, KEY_HEAL, self,
                AbilityScaling.value(BASE_HEAL, self, NAME, KEY_HEAL));
        if (AbilityScaling.unlocked(self, NAME, THE_SCALES)) {
            CreatureCard next = Clauses.nearestEnemy(self, gameState.getBoard(), selfTile);
            // nearestEnemy can return null when no enemy qualifies, and in that case the mark is
            // skipped.
            if (next != null) {
                gameState.recordCardFx(self, FX_SCALES, next);
                // Marked is applied with magnitude 1. Its length is SCALES_TURNS plus a scaled
                // extra from a base of 0, so with no extra from scaling it lasts 2 turns.
                next.applyStatus(Status.MARKED, 1,
                        SCALES_TURNS + AbilityScaling.value(0, self, NAME, KEY_MARK));
            }
        }
        if (AbilityScaling.unlocked(self, NAME, GUIDE_OF_THE_DEAD)) {
            // The radius of 1 is measured from selfTile, the tile handed in by the trigger.
            List<CreatureCard> led = Clauses.alliesNear(
                    self, gameState.getBoard(), selfTile, 1);
            // All effect records are made in this first loop, so every Guide effect is recorded
            // before any of the heals below happens.
            for (CreatureCard ally : led) {
                gameState.recordCardFx(self, FX_GUIDE, ally);
            }
            for (CreatureCard ally : led) {
                // The ally heal is a fixed GUIDE_HEAL of 2 and does not pass through
                // AbilityScaling.
                gameState.healCreature(self, KEY_HEAL, ally, GUIDE_HEAL);
            }
        }
        System.out.println("[Anubis] " + NAME + " — restored " + BASE_HEAL + " HP from a defeated soul.");
    }
}
