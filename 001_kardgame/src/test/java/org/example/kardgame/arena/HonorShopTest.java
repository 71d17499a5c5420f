/*
 * Checks HonorShopService's rules for a new account: it sits at Silver, which opens Rare cards but
 * not Epic ones, and buying needs enough Honor. The test then edits the server's own account
 * record to add medals and rating, and sees the purchase go through and the Gold tier follow.
 */
package org.example.kardgame.arena;

import static org.example.kardgame.net.ClientState.INVENTORY;
import static org.example.kardgame.net.ClientState.WALLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.kardgame.StandIn;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.standin.Account;
import org.example.standin.Accounts;
import org.junit.jupiter.api.Test;

/** The Honor Shop's calls for a player signed in through the client. */
class HonorShopTest {
    private final HonorShopService shop = RemoteApis.proxy(HonorShopService.class);

    @Test
    void medalsBuyCardsOfTheRanksTheBestTierOpens() {
        String me = StandIn.signUp("honor").getUsername();
        assertEquals(RankTier.SILVER, shop.bestTier(me));
        assertTrue(shop.unlocked(me, CardRank.RARE));
        assertFalse(shop.unlocked(me, CardRank.EPIC));
        HonorShopService.Offer rare = shop.shelf(CardRank.RARE).get(0);
        // Rare is open to this player, so the refusal here comes from the cost and not the tier.
        assertTrue(assertThrows(IllegalStateException.class, () -> shop.buy(me, rare, WALLET, INVENTORY))
                .getMessage().startsWith("That costs"));
        HonorShopService.Offer epic = shop.shelf(CardRank.EPIC).get(0);
        assertEquals("Epic cards open at Gold.", assertThrows(IllegalStateException.class,
                () -> shop.buy(me, epic, WALLET, INVENTORY)).getMessage());

        // Medals and rating come from arena matches, which no call of this shop plays.
        Account account = StandIn.server().bean(Accounts.class).byName(me);
        account.wallet.credit(Currency.HONOR, 200);
        shop.buy(me, rare, WALLET, INVENTORY);
        // The 200 Honor credited pays for the Rare offer and leaves 80.
        assertEquals(80, WALLET.balance(Currency.HONOR));
        assertEquals(1, INVENTORY.count(rare.key()));
        // Restoring a TWO_V_TWO record rated 1250 lifts the best tier to Gold, so a rise in one
        // format's ladder is enough.
        account.arena(ArenaFormat.TWO_V_TWO).restore(1250, 3, 0, 3, 1250);
        assertEquals(RankTier.GOLD, shop.bestTier(me));
        assertTrue(shop.unlocked(me, CardRank.EPIC));
    }
}
