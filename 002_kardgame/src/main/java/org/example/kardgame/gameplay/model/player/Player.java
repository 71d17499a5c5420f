package org.example.kardgame.gameplay.model.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.example.kardgame.dev.DevSettings;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * One side's cards, mana and health. The hand is capped at MAX_HAND_SIZE, and backup cards only
 * reach play through refillFromBackup.
 */
public class Player {
    public static final int MAX_HAND_SIZE = 8;

    private String name;
    private PlayerId playerId;
    private PlayerClass playerClass;
    private List<Card> hand; // Cards in hand
    /** shuffled play deck */
    private final Deck deck = new Deck();
    /** overflow stash: invisible during play, shuffled into the deck when it
     *  runs out. */
    private final List<Card> backup = new ArrayList<>();
    private List<Card> graveyard; // Discarded cards
    private int currentMana; // Current mana for playing cards
    private int maxMana;

    private int health;
    private int maxHealth = 100;
    /** derived combat stats from equipped gear + level (set via applyHeroStats) */
    private HeroStats heroStats = HeroStats.BASE;
    /** when set, a hit that drops health to zero restores it to full instead */
    private boolean undying;

    public Player(String name, PlayerId playerId, PlayerClass playerClass) {
        this.name = name;
        this.playerId = playerId;
        this.playerClass = playerClass;
        this.hand = new ArrayList<>();
        this.graveyard = new ArrayList<>();
        this.maxMana = 10; // Standard 10 mana per turn
        this.currentMana = maxMana;

        
        // Starts at 100 until applyHeroStats or setMaxHealth re-bases it.
        this.health = maxHealth;
    }

    /**
     * Add a card to the deck. Apep is never accepted, and class-locked spells
     * must match the player's class; otherwise the card is rejected with the
     * reason.
     */
    public boolean addCardToDeck(Card card) {
        if (EgyptianGodCard.isApep(card)) {
            return false; // Apep is a board fight, never put in a deck
        }
        if (card instanceof SpellCard spell) {
            if (spell.isClassLocked() && spell.getRequiredClass() != this.playerClass) {
                System.out.println("Cannot add " + spell.getName() + " to deck!");
                System.out.println(name + " (" + playerClass.getDisplayName()
                        + ") requires spells from class: " + spell.getRequiredClass().getDisplayName());
                return false;
            }
        }
        deck.add(card);
        return true;
    }

    /** Returns false if the card is not in the deck. */
    public boolean removeCardFromDeck(Card card) {
        return deck.remove(card);
    }

    public boolean drawCard() {
        // Checked before the hand cap, so a locked-out player is refused even with room in hand.
        if (lockedOut()) return false; // dead = no actions (when toggled on)
        if (isHandFull()) return false;        // no room: card stays in the deck
        // overflow sits in the backup until the deck runs dry, then it is
        // shuffled in as a whole
        if (deck.isEmpty()) refillFromBackup();
        // Still false when both the deck and the backup are empty.
        return deck.draw().map(c -> { hand.add(c); return true; }).orElse(false);
    }

    /** Add a card to the backup overflow stash. */
    public void addCardToBackup(Card card) { if (card != null) backup.add(card); }

    /** Cards waiting in the backup overflow (GUI pile display). */
    public int getBackupSize() { return backup.size(); }

    /**
     * Called when the deck is empty at draw time: shuffle the whole backup
     * into the deck. Returns how many it added.
     */
    public int refillFromBackup() {
        // Refills only when the deck is already empty and the backup has cards; otherwise returns
        // 0 and leaves both piles as they are.
        if (!deck.isEmpty() || backup.isEmpty()) return 0;
        int before = deck.size();
        // Goes through addCardToDeck, so Apep and off-class spells are refused; the returned count
        // covers only accepted cards, and the backup is cleared either way.
        for (Card c : backup) addCardToDeck(c);
        backup.clear();
        // Shuffled after every card is in, so backup order never carries over.
        deck.shuffle();
        int in = deck.size() - before;
        if (in > 0)
            System.out.println(name + "'s deck ran out: " + in + " backup cards shuffled in.");
        return in;
    }

    /** Force receive a card into the hand (trades, etc.). Full hand = no
     *  receive — callers should check isHandFull() first and refuse the trade. */
    public void drawCard(Card card) {
        // Unlike addToHand, this skips the locked-out check and reports nothing; with a full hand
        // the card is simply not added.
        if (card != null && !isHandFull()) hand.add(card);
    }

    /** 8 = the max hand size. An overflow draw is a no-op (the card stays in
     *  the deck). */
    public boolean isHandFull() {
        return hand.size() >= MAX_HAND_SIZE;
    }

    /** Cards that can be received until the cap is reached (0 when full). */
    public int handSpace() {
        return Math.max(0, MAX_HAND_SIZE - hand.size());
    }

    public void sendToGraveyard(Card card) { if (card != null) graveyard.add(card); }

    /** Remove one copy of a card from the graveyard (for graveyard selection). */
    public boolean takeFromGraveyard(Card card) {
        return graveyard.remove(card);
    }

    /**
     * Puts a card directly into the hand. Returns false for a null card, a
     * full hand, or a locked-out player.
     */
    public boolean addToHand(Card card) {
        // A null card, a full hand and a lockout all return false, so the result does not say
        // which one applied.
        if (card != null && !isHandFull() && !lockedOut()) {
            hand.add(card);
            return true;
        }
        return false;
    }

    /**
     * With the FALLEN_LOCKED_OUT dev toggle on, a dead player can take no
     * actions (e.g. no drawing). Pure queries (board, hand) stay allowed so
     * the GUI can render the lock.
     */
    private boolean lockedOut() {
        return !isAlive() && DevSettings.on(DevSettings.Toggle.FALLEN_LOCKED_OUT);
    }

    public int getGraveyardSize() { return graveyard.size(); }

    public void removeCardFromHand(Card card) {
        hand.remove(card);
    }

    public boolean canAfford(int manaCost) {
        return currentMana >= manaCost;
    }

    /**
     * A card can only be put on the table if it is in hand, not on cooldown,
     * and summonable given the graveyard.
     */
    public boolean canPlayCard(Card card) {
        // Hand membership uses the card's equals. Mana is not checked here; use canAfford for
        // that.
        return card != null
                && hand.contains(card)
                && card.isReady()
                && EgyptianGodCard.summonable(card, graveyard);
    }

    /**
     * Every ready card still sitting unused in hand receives its unplayed
     * penalty.
     */
    public void applyUnplayedPenalties() {
        for (Card c : hand) {
            // Cards still cooling down are skipped and take no penalty this turn.
            if (c.isReady()) {
                c.applyUnplayedPenalty();
            }
        }
    }

    /**
     * Count every card in hand one turn closer to ready.
     */
    public void tickHandCooldowns() {
        for (Card c : hand) {
            c.decrementCooldown();
        }
    }

    public void spendMana(int amount) {
        currentMana -= amount;
        // Overspending floors at 0 instead of going negative.
        if (currentMana < 0) currentMana = 0;

    }

    public void refillMana() { currentMana = maxMana; }

    // Raises max mana and refills current mana to it.
    public void increaseMaxMana(int amount) {
        this.maxMana += amount;
        // Raising the cap also refills, so a mid-turn increase grants full mana.
        this.currentMana = this.maxMana;
    }

    public void takeDamage(int damage) {
        health -= damage;
        // Floored at 0 so isAlive() and the undying check below see exactly zero.
        if (health < 0) health = 0;
        // undying: dropping to zero restores full health right away
        if (undying && health == 0) health = maxHealth;
    }

    /** Undying: restored to full health whenever a hit drops it to zero. */
    public void setUndying(boolean on) { this.undying = on; }
    public void heal(int amount) { health = Math.min(health + amount, maxHealth); }
    /**
     * The cap is at least 1 and health resets to the full cap, so this also revives a dead player.
     */
    public void setMaxHealth(int maxHealth) { this.maxHealth = Math.max(1, maxHealth); this.health = this.maxHealth; }
    public int getMaxHealth() { return maxHealth; }

    /** Applies the derived hero stats (gear + level) and refills health
     *  to the new Life cap. Call on equip changes / level-up. */
    public void applyHeroStats(HeroStats stats) {
        // A null falls back to BASE, so the Life cap always comes from real values.
        this.heroStats = stats == null
                ? HeroStats.BASE : stats;
        // Equipping or levelling up heals to full through setMaxHealth.
        setMaxHealth(this.heroStats.maxHealth());
    }

    public HeroStats getHeroStats() { return heroStats; }

    /**
     * Scale BOTH the cap and the current health by the same factor (dev
     * setting). Preserves the damage-taken ratio (a half-dead hero stays
     * half-dead) instead of being re-based to a full cap like setMaxHealth.
     * A dead player stays dead.
     */
    public void devScaleHealth(double factor) {
        // Cap 100, health 50, factor 1.5 gives cap 150 and health 75; both values round to
        // nearest.
        this.maxHealth = Math.max(1, (int) Math.round(maxHealth * factor));
        // Living health stays between 1 and the new cap, so scaling down never kills; 0 stays 0.
        if (health > 0) this.health = Math.max(1, Math.min(maxHealth, (int) Math.round(health * factor)));
    }

    public boolean isAlive() { return health > 0; }

    public void shuffleDeck() { deck.shuffle(); }

    /** name -> count breakdown of the draw deck, for the deck viewer */
    public Map<String, Integer> getDeckComposition() { return deck.composition(); }

    // Getters and Setters
    public String getName() { return name; }
    public PlayerId getPlayerId() { return playerId; }
    
    public void setName(String name) {
        // Null or blank names are ignored and the old name is kept.
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }
    
    public PlayerClass getPlayerClass() { return playerClass; }
    public void setPlayerClass(PlayerClass playerClass) { this.playerClass = playerClass; }
    
   
    /**
     * A copy: changing the returned list does not touch the hand.
     */
    public List<Card> getHand() { return new ArrayList<>(hand); }
    /** snapshot for viewing/iteration only; use draw/add/remove to change it */
    public List<Card> getDeck() { return deck.snapshot(); }
    public Deck getDeckObject() { return deck; }
    /**
     * A copy: changing the returned list does not touch the graveyard.
     */
    public List<Card> getGraveyard() { return new ArrayList<>(graveyard); }
    public int getCurrentMana() { return currentMana; }
    public int getMaxMana() { return maxMana; }
    public int getHealth() { return health; }

    public int getHandSize() { return hand.size(); }
    public int getDeckSize() { return deck.size(); }
    /**
     * Also counts the backup, so this can be false while getDeckSize() is 0.
     */
    public boolean isDeckEmpty() { return deck.isEmpty() && backup.isEmpty(); }

    public String getPlayerInfo() {
        return name + " (" + playerClass.getDisplayName() + ") - HP: " + health +
                " | Mana: " + currentMana + "/" + maxMana +
                " | Hand: " + hand.size();
    }
}
