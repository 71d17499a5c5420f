/*
 * Exercises the guild shop's remote calls for one new account. The day's six offers are read, and
 * a buy at zero tokens is refused. Tokens are then granted under the warden account, and the
 * player logs back in to buy. The buy is checked in the balance, the client's inventory, the
 * shop's owned count and the offer's boughtToday flag. A second buy of the same card and a buy of
 * a key not on the shelf are both refused and leave the balance as it was.
 */
package org.example.kardgame.guildwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.guildwar.model.ShopOffer;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.guildwar.service.GuildWarTestDataService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.Test;

/** The Guild Shop's calls against the stand-in: a day's shelf bought with guild tokens. */
class GuildShopTest {
    private final GuildShopService shop = RemoteApis.proxy(GuildShopService.class);

    @Test
    void aShelfCardIsBoughtOnceADayWithTokens() throws IOException {
        String player = StandIn.signUp("buyer").getUsername();
        List<ShopOffer> offers = shop.offers(player);
        assertEquals(6, offers.size());
        // The cheapest offer is picked, and the 2000 tokens granted below must cover its price for
        // the buy to pass.
        ShopOffer offer = offers.stream().min(Comparator.comparingInt(ShopOffer::price)).orElseThrow();
        assertEquals(0, shop.balance(player));
        // At zero tokens the buy throws, and only the message prefix is checked.
        assertTrue(assertThrows(IllegalStateException.class, () -> shop.buy(player, offer.cardKey()))
                .getMessage().startsWith("Not enough guild tokens"));

        // Registering warden signs in as that account for the grant, and logging in as the player
        // again makes the buy and the inventory read run as the player.
        new AuthController().register("warden", "secret");
        RemoteApis.proxy(GuildWarTestDataService.class).grantTokens(player, 2000);
        new AuthController().login(player, "secret");
        // The count is read from the client's ClientState after login, so before holds whatever
        // copies the account already had.
        int before = ClientState.INVENTORY.count(offer.cardKey());
        shop.buy(player, offer.cardKey());
        assertEquals(2000 - offer.price(), shop.balance(player));
        // One buy raises the client's own inventory and the server's owned count to the same
        // before + 1.
        assertEquals(before + 1, ClientState.INVENTORY.count(offer.cardKey()));
        assertEquals(before + 1, shop.owned(player, offer.cardKey()));
        ShopOffer bought = shop.offers(player).stream().filter(o -> o.cardKey().equals(offer.cardKey())).findFirst().orElseThrow();
        assertTrue(bought.boughtToday());
        assertEquals(before + 1, bought.owned());

        // Once bought today, the card is refused; a key not offered is refused too; the unchanged
        // balance shows neither refusal charged anything.
        assertThrows(IllegalStateException.class, () -> shop.buy(player, offer.cardKey()));
        assertThrows(IllegalStateException.class, () -> shop.buy(player, "CARD_NOT_ON_THE_SHELF"));
        assertEquals(2000 - offer.price(), shop.balance(player));
    }
}
