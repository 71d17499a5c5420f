package org.example.kardgame.gameplay.model.spell;

import java.util.Random;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Everything a spell needs to resolve, assembled at each cast by the caller.
 * Carries the caster's combat-relevant snapshot, the current target's health,
 * and an optional rng (defaults to the game's rng).
 *
 * <p>View-neutral.
 */
public final class SpellContext {

    private final String casterName;
    private final int casterAttack;
    private final int casterMaxHealth;
    private final int casterCurrentHealth;
    private final int targetCurrentHealth;
    private final int targetMaxHealth;
    private final int targetCount;
    private final Random rng;
    private final Board board;
    private final GameState gameState;
    /** Where the spell resolves (AoE center or the explicit target tile). */
    private final Tile anchorTile;
    /** The casting card itself, for card-state mutations. */
    private final CreatureCard caster;
    /** Which player is casting. */
    private final PlayerId casterPlayerId;

    /**
     * Defaults are filled here rather than in the builder, so a built context never has a null
     * name or rng.
     */
    private SpellContext(Builder b) {
        this.casterName = b.casterName == null ? "Caster" : b.casterName;
        this.casterAttack = b.casterAttack;
        this.casterMaxHealth = b.casterMaxHealth;
        this.casterCurrentHealth = b.casterCurrentHealth;
        this.targetCurrentHealth = b.targetCurrentHealth;
        this.targetMaxHealth = b.targetMaxHealth;
        // A negative count becomes 0; the builder starts it at 1.
        this.targetCount = Math.max(0, b.targetCount);
        // The game rng is fetched at build time; pass a seeded Random to control the rolls.
        this.rng = b.rng == null ? GameRng.get() : b.rng;
        // Board, game state, tile, caster and player id are stored as given and may stay null.
        this.board = b.board;
        this.gameState = b.gameState;
        this.anchorTile = b.anchorTile;
        this.caster = b.caster;
        this.casterPlayerId = b.casterPlayerId;
    }

    public String casterName() { return casterName; }
    public int casterAttack() { return casterAttack; }
    public int casterMaxHealth() { return casterMaxHealth; }
    public int casterCurrentHealth() { return casterCurrentHealth; }
    public int targetCurrentHealth() { return targetCurrentHealth; }
    public int targetMaxHealth() { return targetMaxHealth; }
    /** How many objects the active selects (defaults to 1, never negative).
     *  Other spells ignore it. */
    public int targetCount() { return targetCount; }
    public Random rng() { return rng; }
    /** Board for map-spells; null for simple casts. */
    public Board board() { return board; }
    /** Game state for avatar-targeted spells; may be null. */
    public GameState gameState() { return gameState; }
    /** Tile the spell resolves at (AoE center); null when not board-anchored. */
    public Tile anchorTile() { return anchorTile; }
    /** The casting creature card, for card-state mutations; may be null. */
    public CreatureCard caster() { return caster; }
    /** Caster's PlayerId; may be null. */
    public PlayerId casterPlayerId() { return casterPlayerId; }

    /** 0.0–1.0 current-health fraction of the caster. */
    public double casterHealthRatio() {
        // A zero or negative cap gives 0.0 instead of dividing by zero; 30 of 120 gives 0.25.
        return casterMaxHealth <= 0 ? 0.0 : (double) casterCurrentHealth / casterMaxHealth;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Unset ints default to 0 and unset references to null, except targetCount.
     */
    public static final class Builder {
        private String casterName;
        private int casterAttack;
        private int casterMaxHealth;
        private int casterCurrentHealth;
        private int targetCurrentHealth;
        private int targetMaxHealth;
        /**
         * Defaults to 1 so single-target actives work without setting it.
         */
        private int targetCount = 1;
        private Random rng;
        private Board board;
        private GameState gameState;
        private Tile anchorTile;
        private CreatureCard caster;
        private PlayerId casterPlayerId;

        public Builder casterName(String v) { casterName = v; return this; }
        public Builder casterAttack(int v) { casterAttack = v; return this; }
        public Builder casterMaxHealth(int v) { casterMaxHealth = v; return this; }
        public Builder casterCurrentHealth(int v) { casterCurrentHealth = v; return this; }
        public Builder targetCurrentHealth(int v) { targetCurrentHealth = v; return this; }
        public Builder targetMaxHealth(int v) { targetMaxHealth = v; return this; }
        public Builder targetCount(int v) { targetCount = v; return this; }
        public Builder rng(Random v) { rng = v; return this; }
        public Builder board(Board v) { board = v; return this; }
        public Builder gameState(GameState v) { gameState = v; return this; }
        public Builder anchorTile(Tile v) { anchorTile = v; return this; }
        public Builder caster(CreatureCard v) { caster = v; return this; }
        public Builder casterPlayerId(PlayerId v) { casterPlayerId = v; return this; }
        public SpellContext build() { return new SpellContext(this); }
    }
}
