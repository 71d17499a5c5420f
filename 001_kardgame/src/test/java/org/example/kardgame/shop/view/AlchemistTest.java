/*
 * Copies and materials go straight into the server's account, and the client's INVENTORY then
 * reports them, so option and transmute see what the server holds. option finds an offer by key
 * among the transmutation options for the current cards. transmute spends three copies, the needed
 * material and gold, and returns the card of the next rank.
 */
package org.example.kardgame.shop.view;

import static org.example.kardgame.net.ClientState.INVENTORY;
import static org.example.kardgame.net.ClientState.WALLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.service.TransmutationService;
import org.example.standin.Account;
import org.example.standin.Accounts;
import org.junit.jupiter.api.Test;

/**
 * The Alchemist's transmutation through the client's {@link TransmutationService} with the mirrored
 * wallet and cards, as {@link AlchemyShopView} calls it. The copies and materials are put in the
 * account first: packs are random and materials drop only in the campaign.
 */
class AlchemistTest {
    private static final String SQUIRE = "CARD_HUMAN_squire_cross_bowman_COMMON";
    private static final String SQUIRE_UP = "CARD_HUMAN_squire_cross_bowman_UNCOMMON";
    private static final String GABRIEL = "GABRIEL_EPIC";
    private final TransmutationService alchemy = RemoteApis.proxy(TransmutationService.class);

    /**
     * orElseThrow fails the test when no option carries the key.
     */
    private TransmutationService.Option option(String key) {
        return alchemy.options(INVENTORY).stream().filter(o -> o.key().equals(key)).findFirst().orElseThrow();
    }

    @Test
    void transmuteSpendsCopiesItemsAndGold() {
        UserAccount me = StandIn.signUp("alch");
        Account account = StandIn.server().bean(Accounts.class).byName(me.getUsername());
        // Counted before adding, so the end check can show that all three added copies were used.
        int had = account.inventory.count(SQUIRE);
        account.inventory.add(SQUIRE, 3);
        TransmutationService.Option o = option(SQUIRE);
        // Three copies alone aren't enough: the recipe also wants material.
        assertFalse(o.ready());
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> alchemy.transmute(WALLET, INVENTORY, SQUIRE));
        assertEquals("That needs 5 Ashen Dust \u2014 you have 0.", refused.getMessage());

        // The material goes into the campaign bag, the same bag that alchemy.bag() reads at the
        // end.
        account.campaign.bag().add(Material.ASHEN_DUST.key(), 5);
        assertTrue(option(SQUIRE).ready());
        int gold = WALLET.balance(Currency.GOLD), up = INVENTORY.count(SQUIRE_UP);
        CreatureCard made = alchemy.transmute(WALLET, INVENTORY, SQUIRE);
        assertEquals(SQUIRE_UP, DeckPersistence.keyOf(made));
        assertEquals(had, INVENTORY.count(SQUIRE));
        assertEquals(up + 1, INVENTORY.count(SQUIRE_UP));
        // o was read before the dust arrived, yet its recipe's gold cost is still what gets
        // charged.
        assertEquals(gold - o.recipe().goldCost(), WALLET.balance(Currency.GOLD));
        // Empty afterwards: all five Ashen Dust were used, and the fresh account had nothing else
        // in the bag.
        assertTrue(alchemy.bag().all().isEmpty());
    }

    @Test
    void anEliteNeedsPlusThreeFirst() {
        // A second signUp with the same name gives another fresh player, so nothing carries over
        // from the first test.
        UserAccount me = StandIn.signUp("alch");
        StandIn.server().bean(Accounts.class).byName(me.getUsername()).inventory.add(GABRIEL, 3);
        // Holding copies isn't enough for an elite card. ascended stays false until the card
        // reaches +3.
        assertFalse(option(GABRIEL).ascended());
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> alchemy.transmute(WALLET, INVENTORY, GABRIEL));
        assertEquals("Gabriel needs +3 first: ascend it in the Grimoire.", refused.getMessage());
    }
}
