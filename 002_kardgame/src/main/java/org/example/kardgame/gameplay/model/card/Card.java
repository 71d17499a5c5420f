package org.example.kardgame.gameplay.model.card;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Card represents a playable card in the Kard game.
 * Each card has a cooldown, rank, and can be either a creature or spell card.
 */
public abstract class Card {
    
    protected final String name;
    protected final String description;
    protected int initialCooldown;
    protected final CardRank rank;
    protected final boolean isElite;
    protected int currentCooldown;
    /** Turns of cooldown added by {@link #delayCooldown(int)} that have not yet been
     *  handed over through {@link #takeUnseenDelays()}. */
    private int unseenDelays;

    protected Card(String name, String description, int initialCooldown, CardRank rank, boolean isElite) {
        this.name = name;
        this.description = description;
        this.initialCooldown = initialCooldown;
        this.rank = rank;
        this.isElite = isElite;
        this.currentCooldown = initialCooldown;
    }

    /**
     * Decrements the cooldown by 1 turn.
     */
    public void decrementCooldown() {
        // The cooldown never goes below 0.
        if (currentCooldown > 0) {
            currentCooldown--;
        }
    }

    /**
     * Applies the penalty for a card that sat in hand with its cooldown expired: its cooldown
     * is set to half the initial cooldown.
     */
    public void applyUnplayedPenalty() {
        if (currentCooldown == 0) {
            // This uses integer division, so an initial cooldown of 5 becomes 2. A card with an
            // initial cooldown of 1 gets 0 and stays ready.
            currentCooldown = initialCooldown / 2;
        }
    }

    /**
     * Checks if the card is ready to be played (cooldown is 0).
     */
    public boolean isReady() {
        return currentCooldown == 0;
    }

    /**
     * Permanently shortens the card's printed cooldown (never below 1) and resets the
     * current cooldown to the new value.
     */
    protected void shortenPrintedCooldown(int turns) {
        // Non-positive turns do nothing, and a printed cooldown of 1 or less is never shortened.
        if (turns <= 0 || initialCooldown <= 1) return;
        // For example, 4 shortened by 5 gives 1, not -1.
        this.initialCooldown = Math.max(1, initialCooldown - turns);
        // The current cooldown also restarts, so a ready card becomes unready again.
        this.currentCooldown = initialCooldown;
    }

    /**
     * Resets the cooldown to initial value.
     */
    public void resetCooldown() {
        this.currentCooldown = this.initialCooldown;
    }

    /** Sets the remaining cooldown to an exact value, not below 0. */
    public void setCooldown(int turns) {
        this.currentCooldown = Math.max(0, turns);
    }

    /**
     * Lowers the remaining cooldown by {@code turns}, down to 0. Negative values are ignored.
     */
    public void hastenCooldown(int turns) {
        this.currentCooldown = Math.max(0, this.currentCooldown - Math.max(0, turns));
    }

    /**
     * Adds {@code turns} of temporary cooldown, capped so the cooldown never
     * exceeds the printed initialCooldown.
     */
    public void delayCooldown(int turns) {
        // For example, initial 6, current 4 and a delay of 5 add only 2. Negative turns, or a
        // current value already at or above the initial one, add nothing.
        int add = Math.min(turns, initialCooldown - currentCooldown);
        if (add <= 0) return;
        currentCooldown += add;
        // Only the turns actually added are recorded, so takeUnseenDelays reports the capped
        // amount.
        unseenDelays += add;
    }

    /** Hands over (and clears) the delay turns accumulated since the last call. */
    public int takeUnseenDelays() {
        int delays = unseenDelays;
        unseenDelays = 0;
        return delays;
    }

    /**
     * Executes the card's ability when played.
     * @param targetTile The target tile for the ability.
     * @param gameState The current game state.
     */
    public abstract void executeAbility(Tile targetTile, GameState gameState);

    /**
     * Gets the card type as a string.
     */
    public abstract String getCardType();

    // Getters

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getInitialCooldown() {
        return initialCooldown;
    }

    public int getCurrentCooldown() {
        return currentCooldown;
    }

    public CardRank getRank() {
        return rank;
    }

    public boolean isElite() {
        return isElite;
    }
}
