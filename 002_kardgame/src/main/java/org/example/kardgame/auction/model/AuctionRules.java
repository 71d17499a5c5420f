package org.example.kardgame.auction.model;

import java.time.Duration;

import org.example.kardgame.gameplay.model.enums.CardRank;

/** Shared auction house rules. */
public final class AuctionRules {

    /** Sellers may not have more active lots than this at once. */
    public static final int MAX_ACTIVE_PER_SELLER = 15;

    /** A raise must beat the current price by at least this much. */
    public static final int MIN_RAISE = 1;

    /** The auction house cut. */
    public static final double TAX_RATE = 0.05;

    /** Smallest cut taken from a sale priced above 1. */
    public static final int MIN_TAX = 1;

    private AuctionRules() {
    }

    /** Floor price by rarity. */
    public static int minPrice(CardRank rank) {
        // A switch expression over an enum must cover every constant, so adding a CardRank fails
        // to compile until all three price tables handle it.
        return switch (rank) {
            case COMMON -> 1;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 5;
            case LEGENDARY -> 20;
            case GODLIKE -> 300;
        };
    }

    /** Seller ceiling by rarity. */
    public static int maxPrice(CardRank rank) {
        return switch (rank) {
            case COMMON -> 1;
            case UNCOMMON -> 5;
            case RARE -> 20;
            case EPIC -> 100;
            case LEGENDARY -> 2000;
            case GODLIKE -> 20000;
        };
    }

    /**
     * What a card is fairly worth by rarity.
     */
    public static int fairPrice(CardRank rank) {
        return switch (rank) {
            case COMMON -> 1;
            case UNCOMMON -> 3;
            case RARE -> 12;
            case EPIC -> 60;
            case LEGENDARY -> 140;
            case GODLIKE -> 300;
        };
    }

    /** Auction-house cut of a price: none at 1 or below, otherwise at least MIN_TAX and never the whole amount. */
    public static int tax(int price) {
        // Prices of 1, 0 or below are untaxed.
        if (price <= 1) {
            return 0;
        }
        // Math.round rounds half up. Price 2 gives round(0.1) = 0, raised to MIN_TAX 1 and capped
        // at 1, so the payout is 1. Price 10 gives 1, price 30 gives 2 and price 100 gives 5. The
        // price - 1 cap leaves the seller at least 1.
        return Math.min(price - 1, Math.max(MIN_TAX, (int) Math.round(price * TAX_RATE)));
    }

    /** What the seller actually walks away with. */
    public static int payout(int price) {
        return price - tax(price);
    }

    /** Listing durations. Fees are charged per card. */
    public enum Length {
        /**
         * Constructor arguments are (hours, feePerCard).
         */
        SHORT(8, 3), DAY(24, 5), LONG(48, 8);

        public final int hours;
        public final int feePerCard;

        Length(int hours, int feePerCard) {
            this.hours = hours;
            this.feePerCard = feePerCard;
        }

        public Duration duration() {
            return Duration.ofHours(hours);
        }

        public String label() {
            return hours + " hours";
        }
    }

    public static int fee(Length length, int quantity) {
        // Plain int product: LONG with 3 cards costs 8 * 3 = 24.
        return length.feePerCard * quantity;
    }

    /** The smallest legal bid for a given current price (the opening price if none yet). */
    public static int minBid(int startPrice, int currentBid) {
        // With no bid yet, the opening price itself is legal; otherwise a current bid of 10 needs
        // 11.
        return currentBid <= 0 ? startPrice : currentBid + MIN_RAISE;
    }

    /** Human-readable time left, or "ended" once it has run out. */
    public static String timeLeft(Duration left) {
        if (left.isNegative() || left.isZero()) {
            return "ended";
        }
        // toHours is the whole-hour total and m only the leftover minutes. 90 minutes gives "1h
        // 30m". 30 seconds gives "1m", because max(1, m) avoids showing "0m" while time remains.
        long h = left.toHours();
        int m = left.toMinutesPart();
        return h > 0 ? h + "h " + String.format("%02dm", m) : Math.max(1, m) + "m";
    }
}
