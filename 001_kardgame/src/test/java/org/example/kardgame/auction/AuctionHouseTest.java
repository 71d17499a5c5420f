/*
 * Exercises the AuctionService proxy as several players in turn. Each signUp or login switches the
 * client's WALLET and INVENTORY to that player, so balances are always those of whoever signed in
 * last. The helpers pick owned cards, price them at their rank's floor, and find a lot on the
 * public board. age ends a lot's time by writing the end time on the server's own listing through
 * reflection, which is the only way to make tick settle it. Cards and money come back through the
 * mailbox.
 */
package org.example.kardgame.auction;

import static org.example.kardgame.net.ClientState.INVENTORY;
import static org.example.kardgame.net.ClientState.WALLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.auction.entity.AuctionListing;
import org.example.kardgame.auction.entity.AuctionMail;
import org.example.kardgame.auction.model.AuctionRules;
import org.example.kardgame.auction.model.AuctionRules.Length;
import org.example.kardgame.auction.service.AuctionService;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.standin.AuctionServiceHandler;
import org.junit.jupiter.api.Test;

/** The Auction House screen's calls, between players signed in through the client. */
class AuctionHouseTest {
    private final AuctionService auctions = RemoteApis.proxy(AuctionService.class);

    @Test
    void listedCardsLeaveTheCollectionAndACancelledLotComesBackByMail() {
        UserAccount me = StandIn.signUp("seller");
        String key = pairKey();
        int copies = INVENTORY.count(key), gold = WALLET.balance(Currency.GOLD);
        // Two copies are listed at twice the floor, the lowest price allowed for two, with no
        // buyout and the LONG length.
        auctions.list(me, WALLET, INVENTORY, key, 2, 2 * floor(key), 0, Length.LONG);
        assertEquals(copies - 2, INVENTORY.count(key));
        // The 16 gold is the charge for this listing; the cancel below does not return it.
        assertEquals(gold - 16, WALLET.balance(Currency.GOLD));
        assertEquals(1, auctions.activeCount(me.getId()));
        long id = auctions.mine(me.getId()).get(0).getId();
        // onBoard throws when the lot is missing, so this confirms the lot is public.
        onBoard(id);

        auctions.cancel(me, id);
        assertEquals(AuctionListing.Status.CANCELLED, auctions.mine(me.getId()).get(0).getStatus());
        assertEquals(0, auctions.activeCount(me.getId()));
        // The cancel mails the cards back, and collecting that first mail restores the count.
        auctions.collect(me, WALLET, INVENTORY, auctions.mailbox(me.getId()).get(0).getId());
        assertEquals(copies, INVENTORY.count(key));
        assertEquals(gold - 16, WALLET.balance(Currency.GOLD));
    }

    @Test
    void listingRefusesPricesOutsideTheBandAndASixteenthLot() {
        UserAccount me = StandIn.signUp("seller");
        String key = pairKey();
        // A price of one floor for two copies falls below the band, which starts at twice the
        // floor.
        assertTrue(assertThrows(IllegalStateException.class,
                () -> auctions.list(me, WALLET, INVENTORY, key, 2, floor(key), 0, Length.DAY))
                .getMessage().startsWith("Prices for this lot run from " + 2 * floor(key) + " to "));
        for (int i = 0; i < 15; i++) listOne(me);
        assertEquals("You already have 15 auctions running.",
                assertThrows(IllegalStateException.class, () -> listOne(me)).getMessage());
    }

    @Test
    void bidsRaiseTheLeadAndTheOutbidBidderIsRefundedByMail() throws Exception {
        long lot = listOne(StandIn.signUp("seller"));
        UserAccount first = StandIn.signUp("bidder");
        int start = onBoard(lot).getStartPrice();
        auctions.bid(first, WALLET, INVENTORY, lot, start);
        // Bids are paid in gems and held at once; the 500 is the new account's gem balance, as the
        // refund at the end shows.
        assertEquals(500 - start, WALLET.balance(Currency.GEMS));
        assertEquals(lot, auctions.leading(first.getId()).get(0).getId());

        UserAccount second = StandIn.signUp("bidder");
        // A new bid must beat the lead by at least one gem, and 501 is more than the 500 gems the
        // bidder holds.
        assertEquals("Bid at least " + (start + 1) + " gems.", assertThrows(IllegalStateException.class,
                () -> auctions.bid(second, WALLET, INVENTORY, lot, start)).getMessage());
        assertTrue(assertThrows(IllegalStateException.class,
                () -> auctions.bid(second, WALLET, INVENTORY, lot, 501)).getMessage().startsWith("That costs"));
        auctions.bid(second, WALLET, INVENTORY, lot, start + 1);
        assertEquals(499 - start, WALLET.balance(Currency.GEMS));

        // Logging back in switches WALLET to the first bidder, whose refund waits in the mailbox
        // until collectAll.
        new AuthController().login(first.getUsername(), "secret");
        assertEquals(0, auctions.leading(first.getId()).size());
        auctions.collectAll(first, WALLET, INVENTORY);
        assertEquals(500, WALLET.balance(Currency.GEMS));
    }

    @Test
    void aBuyoutMailsTheCardToTheBuyerAndThePriceLessTheCutToTheSeller() throws Exception {
        UserAccount seller = StandIn.signUp("seller");
        String key = pairKey();
        int gold = WALLET.balance(Currency.GOLD), price = 2 * floor(key);
        // The buyout is set equal to the start price.
        auctions.list(seller, WALLET, INVENTORY, key, 2, price, price, Length.DAY);
        long lot = auctions.mine(seller.getId()).get(0).getId();

        UserAccount buyer = StandIn.signUp("buyer");
        int had = INVENTORY.count(key);
        auctions.buyout(buyer, WALLET, INVENTORY, lot);
        assertEquals(500 - price, WALLET.balance(Currency.GEMS));
        assertEquals(key, auctions.mailbox(buyer.getId()).get(0).getCardKey());
        auctions.collectAll(buyer, WALLET, INVENTORY);
        // The two copies only reach the inventory once the mail is collected.
        assertEquals(had + 2, INVENTORY.count(key));
        assertEquals(0, auctions.mailCount(buyer.getId()));

        new AuthController().login(seller.getUsername(), "secret");
        AuctionMail sale = auctions.mailbox(seller.getId()).get(0);
        int payout = AuctionRules.payout(price);
        // Collecting restores the starting gold, so the 10 Gold in this mail equals what the DAY
        // listing took, while the price less the cut arrives in Rubies.
        assertEquals("\u25CF 10 Gold, \u2666 " + payout + " Rubies", auctions.contents(sale));
        auctions.collect(seller, WALLET, INVENTORY, sale.getId());
        assertEquals(gold, WALLET.balance(Currency.GOLD));
        assertEquals(100 + payout, WALLET.balance(Currency.RUBY));
    }

    @Test
    void anEndedLotGoesToItsTopBidderOrElseBackToItsSeller() throws Exception {
        UserAccount seller = StandIn.signUp("seller");
        // Two one-copy lots are listed, and only the first one gets a bid.
        long bidOn = listOne(seller), unbid = listOne(seller);
        UserAccount bidder = StandIn.signUp("bidder");
        auctions.bid(bidder, WALLET, INVENTORY, bidOn, onBoard(bidOn).getStartPrice());
        age(bidOn);
        age(unbid);

        // tick settles lots whose end has passed: the lot with a bid goes to its bidder, and the
        // other expires.
        auctions.tick();
        assertEquals(1, auctions.mailCount(bidder.getId()));
        new AuthController().login(seller.getUsername(), "secret");
        List<AuctionListing> mine = auctions.mine(seller.getId());
        // mine lists the newest lot first, so the unbid lot, listed second, comes first.
        assertEquals(List.of(AuctionListing.Status.EXPIRED, AuctionListing.Status.SOLD),
                mine.stream().map(AuctionListing::getStatus).toList());
        // The seller gets two mails: the unsold card and the proceeds of the sale.
        assertEquals(2, auctions.mailCount(seller.getId()));
    }

    /** Lists one copy of an owned card at its floor price, with no buyout; returns the lot's id. */
    private long listOne(UserAccount seller) {
        // This takes the first key of the inventory map, whatever its rank.
        String key = INVENTORY.all().keySet().iterator().next();
        auctions.list(seller, WALLET, INVENTORY, key, 1, floor(key), 0, Length.DAY);
        // This relies on mine listing the newest lot first.
        return auctions.mine(seller.getId()).get(0).getId();
    }

    private AuctionListing onBoard(long lot) {
        return auctions.board().stream().filter(l -> l.getId() == lot).findFirst().orElseThrow();
    }

    /** The lowest price a copy of that card may be listed at. */
    private int floor(String key) {
        return AuctionRules.minPrice(auctions.cardOf(key).getRank());
    }

    /** A card the signed-in player owns two copies of or more. */
    private static String pairKey() {
        // orElseThrow fails the test when no card has two copies.
        return INVENTORY.all().entrySet().stream().filter(e -> e.getValue() >= 2).findFirst().orElseThrow().getKey();
    }

    /** Moves a lot's end into the past, as if its time had run out; no client call can. */
    private static void age(long lot) throws ReflectiveOperationException {
        // The server's own listing object is changed, not a copy the client sees.
        AuctionListing live = StandIn.server().bean(AuctionServiceHandler.class).board().stream()
                .filter(l -> l.getId() == lot).findFirst().orElseThrow();
        Field endsAt = AuctionListing.class.getDeclaredField("endsAt");
        endsAt.setAccessible(true);
        // One second in the past is enough for the next tick to treat the lot as ended.
        endsAt.set(live, Instant.now().minusSeconds(1));
    }
}
