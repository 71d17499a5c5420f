/*
 * Each turn lowers the max health of every living enemy within this card's effective range,
 * through a STAT::MAX_HEALTH_BONUS modifier that lasts DRAIN_TURNS turns. After each drain, any
 * health above the new max is dealt as DRAIN damage. An enemy that survives at or below a quarter
 * of its new max then takes the drain amount again. Confession of Blood adds bleeding to each
 * drained enemy, and Inquisitor's Thirst heals this card by the number drained, up to a scaled
 * cap.
 */
package org.example.kardgame.gameplay.model.ability.geburah;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * {@code PASSIVE}; each turn, drain max health from every enemy in range.
 */
public class BloodDrainAbility implements SpecialAbility {

    public static final String NAME      = "Blood Drain";
    public static final String KEY_DRAIN = "drain";
    public static final String KEY_THIRST = "thirst";

    public static final String INQUISITORS_THIRST = "Inquisitor's Thirst";
    public static final String CONFESSION_OF_BLOOD = "Confession of Blood";
    public static final int THIRST_MAX = 3;
    public static final int CONFESSION_BLEED = 1;
    public static final int CONFESSION_TURNS = 2;
    public static final int BASE_DRAIN = 4;
    public static final int DRAIN_TURNS = 10;
    public static final double LOW_HP_THRESHOLD_PCT = 0.25;

    @Override public AbilityTrigger getTrigger()     { return AbilityTrigger.PASSIVE; }
    @Override public String         getName()        { return NAME; }
    @Override public String         getDescription() { return "Every turn, enemies within range lose " + BASE_DRAIN + " max health for " + DRAIN_TURNS + " turns, rising by 1 per rank above Epic. Anything already critically low on health when drained takes that much damage outright."; }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Without its own tile the card has no centre for the radius search, so the ability does
        // nothing.
        if (selfTile == null) return;
        Board board = gameState.getBoard();
        // The drain amount is BASE_DRAIN adjusted for rank by eliteValue first, and that result is
        // then adjusted by the drain aspect through AbilityScaling.value.
        int drain = org.example.kardgame.gameplay.model.ability.AbilityScaling.value(org.example.kardgame.gameplay.model.ability.AbilityScaling.eliteValue(BASE_DRAIN, self), self, NAME, KEY_DRAIN);
        boolean confess = org.example.kardgame.gameplay.model.ability.AbilityScaling.unlocked(self, NAME, CONFESSION_OF_BLOOD);
        int drained = 0;
        for (Tile t : board.tilesInRadius(selfTile, self.effectiveRange())) {
            // The radius search can return the card's own tile, and skipping it keeps the card
            // from draining itself.
            if (t == selfTile) continue;
            if (!(t.getCard() instanceof CreatureCard)) continue;
            CreatureCard victim = (CreatureCard) t.getCard();
            if (!self.isEnemyOf(victim)) continue;
            if (!victim.isAlive()) continue;
            // Lower the victim's max health by the drain for DRAIN_TURNS turns.
            victim.modifiers().refreshOrAdd("STAT::MAX_HEALTH_BONUS", -drain, DRAIN_TURNS);
            // Every drained enemy is counted, even one that the damage below kills, and this count
            // sets the Thirst heal.
            drained++;
            // Confession of Blood — the drained also bleed.
            if (confess) victim.applyStatus(Status.BLEEDING, CONFESSION_BLEED, CONFESSION_TURNS);
            // A drain that drops max below current health deals the excess as damage.
            int newMax = victim.effectiveMaxHealth();
            // Example: with health 20 and a new max of 16, the enemy takes 4 damage. No attacking
            // card is passed as the source.
            if (victim.getHealth() > newMax) {
                gameState.damageCreature(null, victim, victim.getHealth() - newMax, org.example.kardgame.gameplay.model.combat.HitKind.DRAIN);
            }
            // A survivor at or below a quarter of its new max takes the drain again as damage.
            if (!victim.isAlive()) continue;
            // Example: a new max of 16 gives a threshold of 4.0, so health 4 takes the drain again
            // and health 5 does not. The comparison is done in double, so odd maxima give
            // fractional thresholds that are not rounded.
            if (victim.getHealth() <= newMax * LOW_HP_THRESHOLD_PCT) {
                gameState.damageCreature(null, victim, drain, org.example.kardgame.gameplay.model.combat.HitKind.DRAIN);
            }
        }
        if (drained > 0 && org.example.kardgame.gameplay.model.ability.AbilityScaling.unlocked(self, NAME, INQUISITORS_THIRST)) {
            // If the scaled cap stays at THIRST_MAX (3), draining two enemies heals 2 and draining
            // five heals 3.
            self.heal(Math.min(org.example.kardgame.gameplay.model.ability.AbilityScaling.value(THIRST_MAX, self, NAME, KEY_THIRST), drained));
        }
    }
}
