/*
 * Persists one mailbox parcel as a JPA entity: an owning player, an optional card with a quantity,
 * amounts of three currencies, and a note. Parcels are filled in once through the public
 * constructor, which also stamps the creation time, and afterwards only expose getters.
 */
package org.example.kardgame.auction.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A parcel of cards and currency waiting in a player's auction mailbox.
 */
@Entity
@Table(name = "auction_mail", indexes = @Index(name = "ix_auction_mail_owner", columnList = "owner_id"))
public class AuctionMail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "owner_id", nullable = false)
    private Long ownerId;

    /**
     * Nullable, so a parcel can carry currency alone; quantity still needs a value.
     */
    @Column(name = "card_key", length = 120)
    private String cardKey;

    @Column(nullable = false)
    private int quantity;

    @Column(nullable = false)
    private int gold;

    /**
     * The database default of 0 covers rows inserted without this column; the constructor always
     * sets the field.
     */
    @Column(nullable = false, columnDefinition = "integer default 0")
    private int gems;

    @Column(nullable = false)
    private int rubies;

    @Column(nullable = false, length = 200)
    private String note;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * Required by JPA to build instances when loading rows.
     */
    protected AuctionMail() {
    }

    public AuctionMail(Long ownerId, String cardKey, int quantity, int gold, int gems, int rubies, String note) {
        this.ownerId = ownerId;
        this.cardKey = cardKey;
        this.quantity = quantity;
        this.gold = gold;
        this.gems = gems;
        this.rubies = rubies;
        this.note = note;
        // Taken from the clock at construction rather than passed in, so callers cannot backdate a
        // parcel.
        this.createdAt = Instant.now();
    }

    public Long getId() {
        return id;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public String getCardKey() {
        return cardKey;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getGold() {
        return gold;
    }

    public int getGems() {
        return gems;
    }

    public int getRubies() {
        return rubies;
    }

    public String getNote() {
        return note;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
