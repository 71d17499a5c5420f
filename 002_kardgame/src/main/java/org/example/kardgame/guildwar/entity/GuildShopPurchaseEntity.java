/*
 * JPA entity logging a single shop purchase. Nothing here constrains duplicates, so one user can
 * have several rows for the same card and day.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;

/** One card bought from the guild token shop, with the day it was bought and its price. */
@Entity
@Table(name = "gw_shop_purchase")
public class GuildShopPurchaseEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String username;

    /** Key identifying the bought card. */
    @Column(name = "card_key", nullable = false, length = 200)
    private String cardKey;

    /**
     * A calendar date with no time zone, supplied by the caller, so the day boundary that applies
     * is decided wherever the entity is built.
     */
    @Column(name = "purchased_on", nullable = false)
    private LocalDate purchasedOn;

    /**
     * The price paid is stored on the row, so it stays as charged even if shop prices later
     * differ.
     */
    @Column(nullable = false)
    private int price;

    protected GuildShopPurchaseEntity() {}

    public GuildShopPurchaseEntity(String username, String cardKey, LocalDate purchasedOn, int price) {
        this.username = username;
        this.cardKey = cardKey;
        this.purchasedOn = purchasedOn;
        this.price = price;
    }

    public Long getId() { return id; }
    public String getUsername() { return username; }
    public String getCardKey() { return cardKey; }
    public LocalDate getPurchasedOn() { return purchasedOn; }
    public int getPrice() { return price; }
}
