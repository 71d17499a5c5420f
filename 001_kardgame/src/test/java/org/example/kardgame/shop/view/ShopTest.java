/*
 * Checks buying and pack opening against the shared mirrored wallet and inventory. The daily
 * rotation is the same for every player, but what has been sold is tracked per player. A pack
 * takes its price and adds every card it draws. A purchase the wallet can't cover is refused with
 * a message naming the price and the balance, and it leaves cards and sold marks unchanged.
 */
package org.example.kardgame.shop.view;

import static org.example.kardgame.net.ClientState.INVENTORY;
import static org.example.kardgame.net.ClientState.WALLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.catalog.PackCatalog;
import org.example.kardgame.shop.model.CardOffer;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PackOpenResult;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.example.kardgame.shop.service.PackOpeningService;
import org.junit.jupiter.api.Test;

/**
 * The Shop's daily wares and packs, and the collection they fill, through the client's
 * {@link AlchemyShopService} and {@link PackOpeningService} with the mirrored wallet and cards, as
 * {@link AlchemyShopView} calls them.
 */
class ShopTest {
    private final AlchemyShopService shop = RemoteApis.proxy(AlchemyShopService.class);
    private final PackOpeningService packs = RemoteApis.proxy(PackOpeningService.class);

    /**
     * Today's offer keys, in order, so two players' rotations can be compared as lists.
     */
    private List<String> todaysKeys() {
        return shop.rotation(AlchemyShopService.today()).offers().stream().map(CardOffer::cardKey).toList();
    }

    @Test
    void boughtOfferLandsInTheCollectionOncePerDay() {
        StandIn.signUp("wares");
        List<CardOffer> offers = shop.rotation(AlchemyShopService.today()).offers();
        assertEquals(AlchemyShopService.OFFER_COUNT, offers.size());
        CardOffer offer = offers.get(0);
        // An offer's price is set by its card's rank alone.
        assertEquals(AlchemyShopService.priceFor(offer.card().getRank()), offer.price());
        int money = WALLET.balance(offer.currency()), copies = INVENTORY.count(offer.cardKey());

        shop.buy(WALLET, INVENTORY, offer.cardKey());
        assertEquals(money - offer.price(), WALLET.balance(offer.currency()));
        assertEquals(copies + 1, INVENTORY.count(offer.cardKey()));
        assertTrue(shop.isSold(offer.cardKey()));
        // Each offer can be bought once a day per player, so the second buy throws.
        assertThrows(IllegalStateException.class, () -> shop.buy(WALLET, INVENTORY, offer.cardKey()));

        // Another player sees the same wares, not yet sold to them.
        List<String> keys = todaysKeys();
        // Same name, new player. The keys were read before this call, so the comparison spans two
        // accounts.
        StandIn.signUp("wares");
        assertEquals(keys, todaysKeys());
        // The sold mark belongs to the first player only.
        assertFalse(shop.isSold(offer.cardKey()));
    }

    @Test
    void openedPackLandsInTheCollection() {
        StandIn.signUp("pack");
        int gold = WALLET.balance(Currency.GOLD);
        // Copied, so later changes to the inventory can't move the baseline.
        Map<String, Integer> before = new HashMap<>(INVENTORY.all());

        PackOpenResult r = packs.open(PackCatalog.CRATE, WALLET, INVENTORY);
        assertEquals(gold - PackCatalog.CRATE.price(), WALLET.balance(Currency.GOLD));
        assertEquals(PackCatalog.CRATE.cards(), r.cards().size());
        // At least one card is of the pack's guaranteed rank or better.
        assertTrue(r.cards().stream().anyMatch(c -> c.getRank().isAtLeast(PackCatalog.CRATE.guaranteed())));
        for (CreatureCard c : r.cards()) {
            String key = DeckPersistence.keyOf(c);
            // Only a rise is checked, which still holds when the same key is drawn twice.
            assertTrue(INVENTORY.count(key) > before.getOrDefault(key, 0), key);
            // newKeys holds a key exactly when the player had no copy of it before the pack.
            assertEquals(!before.containsKey(key), r.newKeys().contains(key), key);
        }
    }

    @Test
    void aBuyWithoutTheMoneyIsRefused() {
        StandIn.signUp("broke");
        // Four reliquary openings are expected to leave too few gems for the gem offer picked
        // below, and the refusal checks depend on that.
        for (int i = 0; i < 4; i++) packs.open(PackCatalog.RELIQUARY, WALLET, INVENTORY);
        int gems = WALLET.balance(Currency.GEMS);
        CardOffer offer = shop.rotation(AlchemyShopService.today()).offers().stream()
                .filter(o -> o.currency() == Currency.GEMS).findFirst().orElseThrow();
        int copies = INVENTORY.count(offer.cardKey());

        // The refusal is an IllegalStateException, and the checks after it show that nothing was
        // added or marked sold.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> shop.buy(WALLET, INVENTORY, offer.cardKey()));
        assertEquals("That costs " + Currency.GEMS.format(offer.price()) + " — you have "
                + Currency.GEMS.format(gems) + ".", refused.getMessage());
        assertEquals(copies, INVENTORY.count(offer.cardKey()));
        assertFalse(shop.isSold(offer.cardKey()));

        // Paying with rubies asks for rubies.
        WALLET.setPayWithRubies(true);
        refused = assertThrows(IllegalStateException.class, () -> packs.open(PackCatalog.RELIQUARY, WALLET, INVENTORY));
        // Reset before the assertion, so a failed check can't leave the shared wallet paying with
        // rubies for later tests.
        WALLET.setPayWithRubies(false);
        // With the flag set, the same pack's price is quoted in rubies against the ruby balance.
        assertEquals("That costs " + Currency.RUBY.format(PackCatalog.RELIQUARY.price()) + " — you have "
                + Currency.RUBY.format(WALLET.balance(Currency.RUBY)) + ".", refused.getMessage());
    }
}
