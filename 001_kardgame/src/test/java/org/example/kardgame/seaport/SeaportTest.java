/*
 * Checks the seaport through the client proxy. Sailing records the expedition and its start time
 * in SeaportState, and haul works out the reward for any instant from that state. Collect pays the
 * haul into the mirrored wallet and clears the expedition. Seaport upgrades depend on City Hall's
 * level and on crystals, which the second test raises through CityHallService's levy and upgrade.
 */
package org.example.kardgame.seaport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.example.kardgame.StandIn;
import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.seaport.model.Expedition;
import org.example.kardgame.seaport.model.SeaportLevels;
import org.example.kardgame.seaport.model.SeaportState;
import org.example.kardgame.seaport.service.SeaportService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.junit.jupiter.api.Test;

/** Seaport expeditions: sailing, the haul by 002's rates, bringing the fleet home, and upgrades. */
class SeaportTest {
    private final SeaportService seaport = RemoteApis.proxy(SeaportService.class);
    private final CityHallService hall = RemoteApis.proxy(CityHallService.class);
    private final PlayerWallet wallet = ClientState.WALLET;

    @Test
    void anExpeditionSailsEarnsByTheHourAndIsBroughtHome() {
        String me = StandIn.signUp("captain").getUsername();
        Expedition isle = Expedition.FLAME_DRAGON_ISLAND;
        seaport.sail(me, isle);
        SeaportState s = seaport.state(me);
        assertEquals(isle, s.getExpedition());
        // After one hour the haul is the expedition's exp, gold and crystal multiplied by 15, 25
        // and 30.
        assertEquals(new SeaportService.Haul(isle.exp * 15, isle.gold * 25, isle.crystal * 30),
                seaport.haul(s, s.getSailedAt().plus(Duration.ofHours(1))));
        // Twenty hours pay the same as twelve, so the haul stops growing after twelve hours.
        assertEquals(12 * isle.exp * 15, seaport.haul(s, s.getSailedAt().plus(Duration.ofHours(20))).exp());
        // Only one expedition may be out at a time: sailing again before collecting is refused.
        assertThrows(IllegalStateException.class, () -> seaport.sail(me, isle));

        assertTrue(seaport.collect(me, wallet).startsWith("The fleet is home from " + isle.displayName));
        assertNull(seaport.state(me).getExpedition());
        // Collecting when no fleet is out is refused.
        assertThrows(IllegalStateException.class, () -> seaport.collect(me, wallet));
    }

    @Test
    void lockedMapsAndUpgradesPastCityHallOrWithoutCrystalsAreRefused() {
        String me = StandIn.signUp("shipwright").getUsername();
        // A fresh account has GHOST_SHIP locked.
        assertThrows(IllegalStateException.class, () -> seaport.sail(me, Expedition.GHOST_SHIP));
        assertEquals("Raise City Hall to level 2 first.",
                assertThrows(IllegalStateException.class, () -> seaport.upgrade(me, wallet)).getMessage());
        hall.levy(me, wallet);
        hall.upgrade(me, wallet);
        // With City Hall at level 2, the refusal moves on to the cost.
        assertTrue(assertThrows(IllegalStateException.class, () -> seaport.upgrade(me, wallet))
                .getMessage().startsWith("That costs"));
        // This second levy must bring the crystals up to the upgrade cost. The balance is read
        // after it, so the check below sees only what the upgrade spent.
        hall.levy(me, wallet);
        int crystals = wallet.balance(Currency.CRYSTAL);
        seaport.upgrade(me, wallet);
        assertEquals(2, seaport.state(me).getLevel());
        // The cost is looked up by the level being left: 1, for the step to 2.
        assertEquals(crystals - SeaportLevels.upgradeCost(1), wallet.balance(Currency.CRYSTAL));
    }
}
