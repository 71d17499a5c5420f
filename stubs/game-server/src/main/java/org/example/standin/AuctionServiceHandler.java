package org.example.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.auction.entity.AuctionListing;
import org.example.kardgame.auction.entity.AuctionMail;
import org.example.kardgame.auction.model.AuctionRules;
import org.example.kardgame.auction.service.AuctionService;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link AuctionService}, the Auction House shared by every account.
 * Lots and parcels are 002's {@link AuctionListing} and {@link AuctionMail}; prices, fees, the tax,
 * the minimum bid and the per-seller cap are {@link AuctionRules}. Buyers pay gems, sellers are paid
 * in rubies with the listing fee back, and everything owed to a player — an outbid bid, a won or a
 * returned lot, a sale — waits in their mailbox until collected.
 */
@Component
public class AuctionServiceHandler {
    /** Name shown as the seller of the house's own lots (the stand-in's choice). */
    private static final String TRADER = "Trader";

    private final DeckPersistence deck;
    /** Every lot ever listed, live or closed, by id. */
    private final Map<Long, AuctionListing> lots = new LinkedHashMap<>();
    /** Every uncollected parcel, by id. */
    private final Map<Long, AuctionMail> mails = new LinkedHashMap<>();
    /** The cards the house stocks in turn, and how many lots it has stocked so far. */
    private final List<Card> houseCards;
    private int stocked;

    public AuctionServiceHandler(DeckPersistence deck, CardCatalog catalog) {
        this.deck = deck;
        this.houseCards = catalog.allCards();
    }

    public Card cardOf(String cardKey) {
        return deck.cardOf(cardKey);
    }

    /** The live lots, the house's restocked to {@link AuctionService#NPC_STOCK} first. */
    public List<AuctionListing> board() {
        long house = lots.values().stream().filter(l -> l.isNpcSeller() && live(l)).count();
        for (long i = house; i < AuctionService.NPC_STOCK; i++) stockOne();
        return lots.values().stream().filter(this::live).toList();
    }

    /** The caller's lots in every state, newest first (the stand-in's order). */
    public List<AuctionListing> mine(Long userId) {
        return lots.values().stream().filter(l -> userId.equals(l.getSellerId()))
                .sorted(Comparator.comparing(AuctionListing::getId).reversed()).toList();
    }

    public List<AuctionListing> leading(Long userId) {
        return lots.values().stream().filter(l -> live(l) && userId.equals(l.getBidderId())).toList();
    }

    public List<AuctionMail> mailbox(Long userId) {
        return mails.values().stream().filter(m -> userId.equals(m.getOwnerId())).toList();
    }

    public long mailCount(Long userId) {
        return mailbox(userId).size();
    }

    public long activeCount(Long userId) {
        return lots.values().stream().filter(l -> live(l) && userId.equals(l.getSellerId())).count();
    }

    /** Takes the cards and the gold fee; the prices are for the whole lot, within the rank's band. */
    public String list(UserAccount me, PlayerWallet wallet, CardInventory inventory,
                       String cardKey, int quantity, int startPrice, int buyoutPrice, AuctionRules.Length length) {
        Card card = quantity < 1 || inventory.count(cardKey) < quantity ? null : deck.cardOf(cardKey);
        if (card == null) throw new IllegalStateException("You don't have " + quantity + " of that card to sell.");
        if (activeCount(me.getId()) >= AuctionRules.MAX_ACTIVE_PER_SELLER)
            throw new IllegalStateException("You already have " + AuctionRules.MAX_ACTIVE_PER_SELLER
                    + " auctions running.");
        int lo = AuctionRules.minPrice(card.getRank()) * quantity;
        int hi = AuctionRules.maxPrice(card.getRank()) * quantity;
        if (startPrice < lo || startPrice > hi || buyoutPrice > hi)
            throw new IllegalStateException("Prices for this lot run from " + lo + " to " + hi + " gems.");
        if (buyoutPrice != 0 && buyoutPrice < startPrice)
            throw new IllegalStateException("The buyout can't be below the start price.");
        int fee = AuctionRules.fee(length, quantity);
        wallet.debit(Currency.GOLD, fee);
        inventory.remove(cardKey, quantity);
        Instant now = Instant.now();
        add(new AuctionListing(me.getId(), me.getUsername(), cardKey, quantity, startPrice, buyoutPrice, fee,
                now, now.plus(length.duration())));
        return "Your auction of " + card.getName() + " \u00D7" + quantity + " runs for " + length.label() + ".";
    }

    /** A lot without bids comes back by mail; the house keeps the fee. */
    public String cancel(UserAccount me, Long listingId) {
        AuctionListing lot = liveLot(listingId);
        if (!me.getId().equals(lot.getSellerId())) throw new IllegalStateException("That is not your auction.");
        if (lot.hasBid()) throw new IllegalStateException("That auction has a bid, so it runs to its end.");
        lot.close(AuctionListing.Status.CANCELLED);
        add(new AuctionMail(me.getId(), lot.getCardKey(), lot.getQuantity(), 0, 0, 0,
                "You cancelled your auction of " + name(lot) + "."));
        return "Auction cancelled. The cards are in your mailbox.";
    }

    /** Takes the gems now; the bidder it outbids gets theirs back by mail. A bid reaching the buyout buys out. */
    public String bid(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long listingId, int amount) {
        AuctionListing lot = liveLot(listingId);
        if (me.getId().equals(lot.getSellerId())) throw new IllegalStateException("You can't bid on your own auction.");
        if (lot.hasBuyout() && amount >= lot.getBuyoutPrice()) return buyout(me, wallet, inventory, listingId);
        int least = AuctionRules.minBid(lot.getStartPrice(), lot.getCurrentBid());
        if (amount < least) throw new IllegalStateException("Bid at least " + least + " gems.");
        wallet.debitExact(Currency.GEMS, amount);
        refundBidder(lot);
        lot.bid(me.getId(), me.getUsername(), amount);
        return "You lead the auction of " + name(lot) + " at " + amount + " gems.";
    }

    public String buyout(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long listingId) {
        AuctionListing lot = liveLot(listingId);
        if (me.getId().equals(lot.getSellerId())) throw new IllegalStateException("You can't buy your own auction.");
        if (!lot.hasBuyout()) throw new IllegalStateException("That auction has no buyout.");
        wallet.debitExact(Currency.GEMS, lot.getBuyoutPrice());
        refundBidder(lot);
        lot.bid(me.getId(), me.getUsername(), lot.getBuyoutPrice());
        sell(lot);
        return "You bought " + name(lot) + ". It is in your mailbox.";
    }

    public String collect(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long mailId) {
        AuctionMail m = mails.get(mailId);
        if (m == null || !me.getId().equals(m.getOwnerId()))
            throw new IllegalStateException("That parcel is not in your mailbox.");
        deliver(m, wallet, inventory);
        return "Collected " + contents(m) + ".";
    }

    public String collectAll(UserAccount me, PlayerWallet wallet, CardInventory inventory) {
        List<AuctionMail> all = new ArrayList<>(mailbox(me.getId()));
        for (AuctionMail m : all) deliver(m, wallet, inventory);
        return "Collected " + all.size() + " parcel(s).";
    }

    public String contents(AuctionMail mail) {
        List<String> parts = new ArrayList<>();
        if (mail.getCardKey() != null) {
            Card card = deck.cardOf(mail.getCardKey());
            parts.add((card == null ? mail.getCardKey() : card.getName()) + " \u00D7" + mail.getQuantity());
        }
        if (mail.getGold() > 0) parts.add(Currency.GOLD.format(mail.getGold()));
        if (mail.getGems() > 0) parts.add(Currency.GEMS.format(mail.getGems()));
        if (mail.getRubies() > 0) parts.add(Currency.RUBY.format(mail.getRubies()));
        return String.join(", ", parts);
    }

    /** Closes every lot past its end: sold to the top bidder, or else back to its seller by mail. */
    public void tick() {
        Instant now = Instant.now();
        for (AuctionListing lot : lots.values()) {
            if (lot.getStatus() != AuctionListing.Status.ACTIVE || now.isBefore(lot.getEndsAt())) continue;
            if (lot.hasBid()) {
                sell(lot);
            } else {
                lot.close(AuctionListing.Status.EXPIRED);
                if (!lot.isNpcSeller())
                    add(new AuctionMail(lot.getSellerId(), lot.getCardKey(), lot.getQuantity(), 0, 0, 0,
                            "Your auction of " + name(lot) + " ended without a bid."));
            }
        }
    }

    /** The card to the top bidder; to a player seller the price less the house's cut, and the fee. */
    private void sell(AuctionListing lot) {
        lot.close(AuctionListing.Status.SOLD);
        add(new AuctionMail(lot.getBidderId(), lot.getCardKey(), lot.getQuantity(), 0, 0, 0,
                "You won the auction of " + name(lot) + "."));
        if (!lot.isNpcSeller())
            add(new AuctionMail(lot.getSellerId(), null, 0, lot.getListingFee(), 0,
                    AuctionRules.payout(lot.getCurrentBid()),
                    name(lot) + " sold for " + lot.getCurrentBid() + " gems, less the house's cut of "
                            + AuctionRules.tax(lot.getCurrentBid()) + ". Your listing fee is back."));
    }

    private void refundBidder(AuctionListing lot) {
        if (lot.hasBid() && !lot.isNpcBidder())
            add(new AuctionMail(lot.getBidderId(), null, 0, 0, lot.getCurrentBid(), 0,
                    "You were outbid on " + name(lot) + ". Your gems are back."));
    }

    /**
     * The stand-in's choice of house stock: the catalogue's cards in turn, one a lot, a day long,
     * at the prices the Sell form suggests — the rank's floor to start and its fair price as buyout.
     */
    private void stockOne() {
        Card card = houseCards.get(stocked++ % houseCards.size());
        CardRank rank = card.getRank();
        int lo = AuctionRules.minPrice(rank), hi = AuctionRules.maxPrice(rank);
        Instant now = Instant.now();
        add(new AuctionListing(null, TRADER, DeckPersistence.keyOf(card), 1, lo,
                lo == hi ? 0 : Math.min(hi, Math.max(lo, AuctionRules.fairPrice(rank))), 0,
                now, now.plus(AuctionRules.Length.DAY.duration())));
    }

    private void deliver(AuctionMail m, PlayerWallet wallet, CardInventory inventory) {
        mails.remove(m.getId());
        if (m.getCardKey() != null) inventory.add(m.getCardKey(), m.getQuantity());
        wallet.credit(Currency.GOLD, m.getGold());
        wallet.credit(Currency.GEMS, m.getGems());
        wallet.credit(Currency.RUBY, m.getRubies());
    }

    /** The live lot with that id, or the refusal that it has ended. */
    private AuctionListing liveLot(Long listingId) {
        AuctionListing lot = lots.get(listingId);
        if (lot == null || !live(lot)) throw new IllegalStateException("That auction has ended.");
        return lot;
    }

    private boolean live(AuctionListing lot) {
        return lot.getStatus() == AuctionListing.Status.ACTIVE && Instant.now().isBefore(lot.getEndsAt());
    }

    private String name(AuctionListing lot) {
        return deck.cardOf(lot.getCardKey()).getName();
    }

    private void add(AuctionListing lot) {
        lots.put(Ids.assign(lot).getId(), lot);
    }

    private void add(AuctionMail m) {
        mails.put(Ids.assign(m).getId(), m);
    }
}
