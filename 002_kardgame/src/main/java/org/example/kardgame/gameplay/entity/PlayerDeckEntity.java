/*
 * Maps one saved deck of a player to the player_decks table, keyed by owner id and slot, with an
 * optional name. Its card rows sit in a cascading, orphan-removing, eagerly loaded list. Changing
 * that list and saving the deck rewrites the stored cards.
 */
package org.example.kardgame.gameplay.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.service.DeckSlot;

/**
 * One of a player's saved deck slots. Holds the deck's cards as one
 * {@link PlayerDeckCardEntity} row per distinct card key, with the copy count.
 */
@Entity
@Table(name = "player_decks")
public class PlayerDeckEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    @Enumerated(EnumType.STRING)
    private DeckSlot slot;

    @Column(length = 100)
    private String name;

    @OneToMany(mappedBy = "deck", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<PlayerDeckCardEntity> cards = new ArrayList<>();

    protected PlayerDeckEntity() {
        // required by JPA
    }

    public PlayerDeckEntity(Long ownerId, DeckSlot slot, String name) {
        this.ownerId = ownerId;
        this.slot = slot;
        this.name = name;
    }

    /** Replace the deck contents with the given cardKey -> copies selection. */
    public void replaceCards(Map<String, Integer> selection) {
        // The list is cleared in place rather than replaced, which keeps the collection JPA
        // tracks, so dropped rows are deleted as orphans. Entries with a null key, a null count or
        // a count of zero or less are skipped. For example, {a=2, b=0} stores only a with 2
        // copies, and an empty map leaves the deck with no cards.
        cards.clear();
        selection.forEach((key, count) -> {
            if (key != null && count != null && count > 0) {
                cards.add(new PlayerDeckCardEntity(this, key, count));
            }
        });
    }

    public void rename(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public DeckSlot getSlot() {
        return slot;
    }

    public String getName() {
        return name;
    }

    /**
     * This returns the live managed list, not a copy, so edits made through it are persisted just
     * like those from replaceCards.
     */
    public List<PlayerDeckCardEntity> getCards() {
        return cards;
    }
}
