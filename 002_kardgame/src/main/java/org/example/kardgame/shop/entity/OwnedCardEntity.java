/*
 * JPA entity mapping the owned_cards table, one row per owner and card key with a copy count.
 */
package org.example.kardgame.shop.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/** One row per owner and card key, holding the number of copies owned. */
@Entity
@Table(name = "owned_cards", uniqueConstraints =
        @UniqueConstraint(name = "uk_owned_cards_owner_card",
                columnNames = {"owner_id", "card_key"}))
public class OwnedCardEntity {

    // Left null until the database assigns it on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Together with cardKey this pair is unique, so a second row for the same owner and card fails
    // on insert.
    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    @Column(name = "card_key", nullable = false, length = 120)
    private String cardKey;

    @Column(name = "count", nullable = false)
    private int count;

    // No-arg constructor for JPA to instantiate rows.
    protected OwnedCardEntity() {}

    // The id stays unset here; the database fills it.
    public OwnedCardEntity(Long ownerId, String cardKey, int count) {
        this.ownerId = ownerId;
        this.cardKey = cardKey;
        this.count = count;
    }

    public String getCardKey() { return cardKey; }
    public int getCount() { return count; }
}
