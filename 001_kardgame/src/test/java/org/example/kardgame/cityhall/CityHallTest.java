/*
 * Checks City Hall's levies and upgrades through the CityHallService proxy against CityHallLevels,
 * with the shared ClientState wallet paying and receiving. Each levy costs gems by its place in
 * the day and pays the level's taxes. Once the day's levies are used up, the next cost reads -1
 * and another levy throws. An upgrade needs crystals that only a levy has supplied here, and
 * raises later levies to level-2 taxes.
 */
package org.example.kardgame.cityhall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.kardgame.StandIn;
import org.example.kardgame.cityhall.model.CityHallLevels;
import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.junit.jupiter.api.Test;

/** City Hall: levies and upgrades spend and pay by 002's tables. */
class CityHallTest {
    private final CityHallService hall = RemoteApis.proxy(CityHallService.class);
    private final PlayerWallet wallet = ClientState.WALLET;

    @Test
    void theDaysLeviesPayTheTaxesForTheirGemsUntilNoneIsLeft() {
        String me = StandIn.signUp("levier").getUsername();
        int gold = wallet.balance(Currency.GOLD), gems = wallet.balance(Currency.GEMS);
        for (int i = 0; i < CityHallLevels.leviesPerDay(); i++) {
            int cost = hall.nextLevyCost(me);
            // The first levy of the day is free; after that, levy i costs LEVY_GEMS[i - 1], so the
            // second levy costs LEVY_GEMS[0].
            assertEquals(i == 0 ? 0 : CityHallLevels.LEVY_GEMS[i - 1], cost);
            hall.levy(me, wallet);
            gems -= cost;
            // A new account is at level 1, so every levy pays taxGold(1).
            gold += CityHallLevels.taxGold(1);
            assertEquals(gems, wallet.balance(Currency.GEMS));
            assertEquals(gold, wallet.balance(Currency.GOLD));
        }
        assertEquals(CityHallLevels.leviesPerDay(), hall.leviesToday(me));
        // -1 stands for no levy left today.
        assertEquals(-1, hall.nextLevyCost(me));
        assertThrows(IllegalStateException.class, () -> hall.levy(me, wallet));
    }

    @Test
    void anUpgradeWithoutTheCrystalsIsRefusedAndWithThemRaisesTheTaxes() {
        String me = StandIn.signUp("builder").getUsername();
        // The account starts with no crystals, as the check after the first levy shows, so the
        // upgrade is refused.
        IllegalStateException poor = assertThrows(IllegalStateException.class, () -> hall.upgrade(me, wallet));
        assertTrue(poor.getMessage().startsWith("That costs"));
        hall.levy(me, wallet);
        assertEquals(CityHallLevels.taxCrystals(1), wallet.balance(Currency.CRYSTAL));
        hall.upgrade(me, wallet);
        assertEquals(2, hall.level(me));
        // upgradeCost(1) is spent going from level 1 to 2, out of the crystals the one levy paid.
        assertEquals(CityHallLevels.taxCrystals(1) - CityHallLevels.upgradeCost(1), wallet.balance(Currency.CRYSTAL));
        int crystals = wallet.balance(Currency.CRYSTAL);
        hall.levy(me, wallet);
        // At level 2 a levy pays taxCrystals(2) instead of taxCrystals(1).
        assertEquals(crystals + CityHallLevels.taxCrystals(2), wallet.balance(Currency.CRYSTAL));
    }
}
