/*
 * Persists one auction lot through JPA: who sells it, which card and how many, the price terms,
 * the current top bid and who holds it, the fee paid, the time window and a lifecycle status. A
 * new lot has no bid, because currentBid starts at 0 and the bidder fields start as null. bid()
 * then replaces the top bid, and close() moves the lot to another status. The version field gives
 * optimistic locking, so two concurrent updates to the same row cannot both commit. Zero means
 * "none" for both buyoutPrice and currentBid, and hasBuyout, hasBid and isNpcBidder depend on
 * that.
 */
package org.example.kardgame.auction.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;

/** A lot on the auction board; sellerId is null for NPC lots. */
@Entity
@Table(name = "auction_listings", indexes = {
        @Index(name = "ix_auction_listings_status_ends", columnList = "status, ends_at"),
        @Index(name = "ix_auction_listings_seller", columnList = "seller_id")})
public class AuctionListing {

    // Lots start as ACTIVE; close() writes whichever of these values it is given.
    public enum Status { ACTIVE, SOLD, EXPIRED, CANCELLED }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Optimistic-lock version. */
    @Version
    private long version;

    /** Null for NPC lots. */
    @Column(name = "seller_id")
    private Long sellerId;

    // Not nullable, so NPC lots, which have no sellerId, still need a display name here.
    @Column(name = "seller_name", nullable = false, length = 40)
    private String sellerName;

    @Column(name = "card_key", nullable = false, length = 120)
    private String cardKey;

    @Column(nullable = false)
    private int quantity;

    /** Minimum opening bid. */
    @Column(name = "start_price", nullable = false)
    private int startPrice;

    /** Buyout price; 0 when the seller set none (pure bidding). */
    @Column(name = "buyout_price", nullable = false)
    private int buyoutPrice;

    /** Current top bid; 0 when there is none. */
    @Column(name = "current_bid", nullable = false)
    private int currentBid;

    /** Who holds currentBid; null when it's the NPC bidder, or no one yet. */
    @Column(name = "bidder_id")
    private Long bidderId;

    @Column(name = "bidder_name", length = 40)
    private String bidderName;

    /** Listing fee paid by the seller. */
    @Column(name = "listing_fee", nullable = false)
    private int listingFee;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    // Together with status, this column forms the composite index, which serves lookups by status
    // that range over end time.
    @Column(name = "ends_at", nullable = false)
    private Instant endsAt;

    // Stored by name rather than ordinal, so reordering the constants leaves existing rows
    // readable. Length 12 fits the longest name, CANCELLED.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 12)
    private Status status = Status.ACTIVE;

    // Required by JPA to build instances when loading rows.
    protected AuctionListing() {
    }

    // Leaves id, version, currentBid and both bidder fields at their defaults, so a fresh lot has
    // no bid. None of the arguments are checked here.
    public AuctionListing(Long sellerId, String sellerName, String cardKey, int quantity,
                          int startPrice, int buyoutPrice, int listingFee,
                          Instant createdAt, Instant endsAt) {
        this.sellerId = sellerId;
        this.sellerName = sellerName;
        this.cardKey = cardKey;
        this.quantity = quantity;
        this.startPrice = startPrice;
        this.buyoutPrice = buyoutPrice;
        this.listingFee = listingFee;
        this.createdAt = createdAt;
        this.endsAt = endsAt;
    }

    public Long getId() {
        return id;
    }

    public Long getSellerId() {
        return sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getCardKey() {
        return cardKey;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getStartPrice() {
        return startPrice;
    }

    public int getBuyoutPrice() {
        return buyoutPrice;
    }

    public int getCurrentBid() {
        return currentBid;
    }

    public Long getBidderId() {
        return bidderId;
    }

    public String getBidderName() {
        return bidderName;
    }

    public int getListingFee() {
        return listingFee;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getEndsAt() {
        return endsAt;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isNpcSeller() {
        return sellerId == null;
    }

    public boolean hasBid() {
        return currentBid > 0;
    }

    public boolean hasBuyout() {
        return buyoutPrice > 0;
    }

    /** True when the current top bid belongs to the NPC bidder (no real player). */
    public boolean isNpcBidder() {
        // hasBid() is tested first because a lot with no bid also has a null bidderId. For
        // example, currentBid 7 with a null bidderId is an NPC bid, while currentBid 0 with a null
        // bidderId is no bid at all.
        return hasBid() && bidderId == null;
    }

    // Overwrites the holder and the amount together, so the previous bidder is no longer recorded
    // on this row. A null bidderId with a positive amount marks the NPC bidder.
    public void bid(Long bidderId, String bidderName, int amount) {
        this.bidderId = bidderId;
        this.bidderName = bidderName;
        this.currentBid = amount;
    }

    // Changes only status; bid, fee and end time stay as they were for later reads.
    public void close(Status status) {
        this.status = status;
    }
}
