package org.example.kardgame.auction.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.auction.entity.AuctionListing;
import org.example.kardgame.auction.entity.AuctionMail;
import org.example.kardgame.auction.model.AuctionRules;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * Player-to-player card auctions.
 */
@RemoteApi
public interface AuctionService {

    /** Number of NPC stock lots. */
    int NPC_STOCK = 12;

    /** Resolve a card-key back to a card. */
    Card cardOf(String cardKey);

    /** The public board of lots. */
    List<AuctionListing> board();

    /** The caller's own lots. */
    List<AuctionListing> mine(@Me Long userId);

    /** Lots this caller is the top bidder on. */
    List<AuctionListing> leading(@Me Long userId);

    /** The caller's mailbox. */
    List<AuctionMail> mailbox(@Me Long userId);

    /**
     * Number of mails in the caller's mailbox.
     */
    long mailCount(@Me Long userId);

    /** How many live lots this caller has listed. */
    long activeCount(@Me Long userId);

    /** List cards from your inventory. Returns the player-facing line. */
    String list(UserAccount me, PlayerWallet wallet, CardInventory inventory,
                String cardKey, int quantity, int startPrice, int buyoutPrice, AuctionRules.Length length);

    /**
     * Takes a listing id rather than an entity, like bid and buyout.
     */
    String cancel(UserAccount me, Long listingId);

    /**
     * AuctionRules.minBid gives the smallest legal amount for a lot's startPrice and currentBid.
     */
    String bid(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long listingId, int amount);

    /**
     * A lot whose buyoutPrice is 0 has no buyout; see AuctionListing.hasBuyout.
     */
    String buyout(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long listingId);

    /** Opens one mail. Returns the player-facing line. */
    String collect(UserAccount me, PlayerWallet wallet, CardInventory inventory, Long mailId);

    /** Collect everything in the mailbox. */
    String collectAll(UserAccount me, PlayerWallet wallet, CardInventory inventory);

    /** What a mail contains. */
    String contents(AuctionMail mail);

    /** Periodic auction house update. */
    void tick();
}
