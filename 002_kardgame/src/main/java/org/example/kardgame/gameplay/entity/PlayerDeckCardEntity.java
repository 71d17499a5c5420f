/*
 * Maps one row of the player_deck_cards table: a single card key in a deck, with how many copies
 * it holds, linked to its PlayerDeckEntity through the deck_id foreign key. Rows are created by
 * PlayerDeckEntity.replaceCards and saved through that deck's cascade. Only the key and count can
 * be read back.
 */
package org.example.kardgame.gameplay.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * One line of a player's deck: the card {@code card_key} held {@code count}
 * copies.
 */
@Entity
@Table(name = "player_deck_cards")
public class PlayerDeckCardEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the owning side of the relation, because the deck's cards list is mapped by this
     * field. This column alone ties the row to its deck.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "deck_id", nullable = false)
    private PlayerDeckEntity deck;

    @Column(name = "card_key", nullable = false, length = 200)
    private String cardKey;

    @Column(name = "card_count", nullable = false)
    private int count;

    protected PlayerDeckCardEntity() {
        // required by JPA
    }

    public PlayerDeckCardEntity(PlayerDeckEntity deck, String cardKey, int count) {
        this.deck = deck;
        this.cardKey = cardKey;
        this.count = count;
    }

    public String getCardKey() {
        return cardKey;
    }

    public int getCount() {
        return count;
    }
}
