package org.example.kardgame.gameplay.model.ability;

import java.util.List;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * The special-ability contract. An ability declares when it fires through
 * {@link #getTrigger()}, runs its effect in
 * {@link #execute(CreatureCard, Tile, GameState)}, and exposes hooks with
 * neutral defaults that the combat and turn systems consult.
 */
public interface SpecialAbility {

    /** When this ability's effect fires. */
    AbilityTrigger getTrigger();

    /** Identifier of this ability. */
    String getName();

    /** Human-readable summary. */
    String getDescription();

    /** Run this ability's effect for {@code self} standing on {@code selfTile}. */
    void execute(CreatureCard self, Tile selfTile, GameState gameState);

    /** Passive damage delta for {@code self} against {@code target}. Default 0. */
    default int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Every default returns a neutral value (0, false or no-op), so an ability overrides only
        // the hooks it changes.
        return 0;
    }

    /** Whether {@code self} negates the current incoming hit. Default false. */
    default boolean rollDamageNegation(CreatureCard self) {
        return false;
    }

    /** Whether this ability intercepts hits aimed at the avatar. Default false. */
    default boolean interceptsAvatarHits() {
        return false;
    }

    /** Whether using this ability shows the cast pose. Default true. */
    default boolean showsCastPose() {
        // The only hook that defaults to true. An ability must override it to hide the cast pose.
        return true;
    }

    /** Whether {@code self} is vigilant. Default false. */
    default boolean vigilant(CreatureCard self) {
        return false;
    }

    /** Flat tiles added to {@code self}'s attack range. Default 0. */
    default int rangeBonus(CreatureCard self) {
        // Bonuses from these numeric hooks are flat. The default 0 leaves range, dodge, crit and
        // armour unchanged.
        return 0;
    }

    /** Whether a kill lets the creature strike again. Default false. */
    default boolean strikesAgainOnKill() {
        return false;
    }

    /** Whether {@code self} supercharges stuns involving {@code ally}. Default false. */
    default boolean superchargesStun(CreatureCard self, CreatureCard ally, Board board) {
        return false;
    }

    /** Dodge aura {@code self} grants to {@code ally}. Default 0. */
    default int dodgeAuraFor(CreatureCard self, CreatureCard ally) {
        return 0;
    }

    /** Whether {@code self} screens incoming shots. Default false. */
    default boolean screensShots(CreatureCard self) {
        return false;
    }

    /** Extra crit chance for {@code self} against {@code target}. Default 0. */
    default int critBonusAgainst(CreatureCard self, CreatureCard target, Board board) {
        return 0;
    }

    /** Armour points {@code self} ignores when striking {@code target}. Default 0. */
    default int armourIgnoredBy(CreatureCard self, CreatureCard target) {
        return 0;
    }

    /** Whether {@code self} reflects abilities back to their caster. Default false. */
    default boolean reflectsAbilities(CreatureCard self) {
        return false;
    }

    /**
     * Called when a fatal hit is about to fell {@code self} on {@code selfTile}.
     * Returns true only when the ability kept it alive. Default false.
     */
    default boolean surviveFatal(CreatureCard self, Tile selfTile, GameState gameState,
                                 List<CombatEvent> events) {
        // With the default false, the fatal hit fells the creature as normal. The events list is
        // shared with the caller rather than copied here.
        return false;
    }

    /** Reaction hook after {@code dead} died on {@code deadTile}. Default no-op. */
    default void onCreatureDied(CreatureCard self, CreatureCard dead, Tile deadTile, GameState gameState) {
    }

    /** Reaction hook after a hit on the avatar. Default no-op. */
    default void onHitAvatar(CreatureCard self, int damage, GameState gameState) {
    }

    /** Reaction hook after {@code ally} was struck. Default no-op. */
    default void onAllyStruck(CreatureCard self, CreatureCard ally, GameState gameState) {
    }

    /** Turns until this ability is ready for {@code self}, or {@code -1}. Default -1. */
    default int turnsUntilReady(CreatureCard self, Board board) {
        // The default -1 for every creature is kept apart from real turn counts, which start at 0.
        return -1;
    }
}
