/*
 * JPA entity for a member's war deck, whose cards sit in a separate table that is loaded eagerly
 * with the deck.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/** A member's war deck, stored as a card key → count map keyed by username. */
@Entity
@Table(name = "gw_war_deck")
public class WarDeckEntity {

    @Id
    @Column(length = 100)
    private String username;

    /**
     * Each map entry is one row of gw_war_deck_card joined on username, with the key in card_key
     * and the count in card_count.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "gw_war_deck_card", joinColumns = @JoinColumn(name = "username"))
    @MapKeyColumn(name = "card_key", length = 200)
    @Column(name = "card_count", nullable = false)
    private Map<String, Integer> cards = new HashMap<>();

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    protected WarDeckEntity() {}

    public WarDeckEntity(String username) {
        this.username = username;
        this.updatedAt = Instant.now();
    }

    /** Replaces all cards with the given deck, keeping only positive counts. */
    public void replaceCards(Map<String, Integer> deck) {
        // Clearing first means cards absent from the new deck are removed, not kept.
        cards.clear();
        deck.forEach((key, count) -> {
            // Null, zero and negative counts are dropped, so an entry mapping a key to 0 removes
            // that card; a null deck map throws.
            if (count != null && count > 0) cards.put(key, count);
        });
        updatedAt = Instant.now();
    }

    public String getUsername() { return username; }
    /**
     * Returns the live map, so edits made through it skip the count filter and leave updatedAt
     * unchanged.
     */
    public Map<String, Integer> getCards() { return cards; }
    public Instant getUpdatedAt() { return updatedAt; }
}
