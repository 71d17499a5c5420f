/*
 * Tests CampaignService through its remote proxy, settling results into the shared ClientState
 * wallet and inventory. The fight helper starts a node and then settles it, so each call spends
 * stamina and records the given win, rounds and remaining life. The tests walk Malkuth's Light
 * route. They cover stamina at 10 per fight out of 150, and stars, trophies, loot and EXP on a
 * win. They also cover gear loot landing in the bag, sweeps of three-star nodes, chest tiers that
 * can be claimed once, a Skill Test that must be started first, and a stamina refill only a
 * developer may use.
 */
package org.example.kardgame.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.auth.service.PlayerLevelService;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.junit.jupiter.api.Test;

/** The campaign's jobs (the bag, map and fights, sweeps and chests, Skill Test, the dev refill). */
class CampaignTest {
    static {
        // Set in a static block, so campdev is listed as a developer before any test in the class
        // registers it.
        System.setProperty("standin.devs", "campdev");
    }

    private final CampaignService campaign = RemoteApis.proxy(CampaignService.class);
    /**
     * This rail is built locally; the first test also reads the server's rail and uses both, so
     * they must agree node for node.
     */
    private final List<CampaignNode> rail = CampaignNode.rail(Campaign.MALKUTH, Campaign.Route.LIGHT);

    /**
     * Starts and then settles, the order a real fight takes. Passing false with 0 rounds and 0
     * life records a loss.
     */
    private CampaignService.Result fight(CampaignNode n, boolean won, int rounds, double life) {
        campaign.startFight(n);
        return campaign.settle(n, won, rounds, life, ClientState.WALLET, ClientState.INVENTORY);
    }

    @Test
    void aFightSpendsStaminaAndAWinSettlesStarsTrophiesLootAndExp() {
        StandIn.signUp("camp");
        CampaignNode first = campaign.rail(Campaign.MALKUTH, Campaign.Route.LIGHT).get(0);
        // The second node is locked until the first is won.
        assertThrows(IllegalStateException.class, () -> campaign.startFight(rail.get(1)));
        // startFight returns the cost, 10, taking stamina from 150 to 140; abortFight gives the 10
        // back.
        assertEquals(10, campaign.startFight(first));
        assertEquals(140, campaign.progress().stamina().current());
        campaign.abortFight(first);
        assertEquals(150, campaign.progress().stamina().current());

        int gold = ClientState.WALLET.balance(Currency.GOLD), gems = ClientState.WALLET.balance(Currency.GEMS);
        CampaignService.Result r = fight(first, true, 10, 1.0);
        // Ten rounds with full life earns the full three stars.
        assertEquals(3, r.stars());
        assertEquals(3, campaign.progress().stars(first));
        // Compared as lists, so the loot keys must come in the same order as dropPreview lists
        // them.
        assertEquals(campaign.dropPreview(first), List.copyOf(r.loot().keySet()));
        // The win's 200 EXP reach level 2, for which the stand-in pays 100 gold more.
        assertEquals(gold + r.loot().get(CampaignService.GOLD) + 100, ClientState.WALLET.balance(Currency.GOLD));
        // Each newly earned trophy pays TROPHY_GEMS gems, so for example two trophies add twice
        // that.
        assertEquals(gems + CampaignService.TROPHY_GEMS * r.newTrophies().size(), ClientState.WALLET.balance(Currency.GEMS));
        assertFalse(r.newTrophies().isEmpty());
        int exp = PlayerLevelService.campaignExp(10, true);
        // campaignExp is given the same 10 rounds and the win, and the result text begins with "+"
        // and that EXP.
        assertTrue(r.exp().startsWith("+" + exp + " EXP"), r.exp());
        assertEquals(exp, RemoteApis.proxy(AccountService.class).me().getExp());
        // A lost fight still settles, but reports won as false.
        assertFalse(fight(first, false, 0, 0).won());
    }

    @Test
    void gearLootLandsInTheBagAndTheSigilsAreListed() {
        StandIn.signUp("bag");
        // The second node opens only after the first is won, so the first is fought beforehand.
        fight(rail.get(0), true, 10, 1.0);
        CampaignService.Result r = fight(rail.get(1), true, 10, 1.0);
        r.loot().forEach((key, n) -> assertEquals(n, campaign.progress().bag().count(key)));
        assertTrue(campaign.sigilCards(Campaign.MALKUTH).contains(Campaign.MALKUTH.rewardCard()));
    }

    @Test
    void aThreeStarNodeSweepsAndAChestIsClaimedOnce() {
        StandIn.signUp("sweep");
        // Nodes 0, 3 and 6 are won at ten rounds and full life, while node 1 is won slowly with a
        // tenth of its life left, short of three stars.
        for (int i : new int[]{0, 3, 6}) fight(rail.get(i), true, 10, 1.0);
        fight(rail.get(1), true, 30, 0.1);
        // Node 1 lacks three stars, so a sweep of it is refused.
        assertThrows(IllegalStateException.class,
                () -> campaign.sweep(rail.get(1), ClientState.WALLET, ClientState.INVENTORY));
        int stamina = campaign.progress().stamina().current();
        assertFalse(campaign.sweep(rail.get(0), ClientState.WALLET, ClientState.INVENTORY).isEmpty());
        // A sweep of a three-star node costs the same 10 stamina as a fight.
        assertEquals(stamina - 10, campaign.progress().stamina().current());

        int gold = ClientState.WALLET.balance(Currency.GOLD);
        Map<String, Integer> chest = campaign.claimChest(Campaign.MALKUTH, Campaign.Route.LIGHT, 7,
                ClientState.WALLET, ClientState.INVENTORY);
        // chestContents gives exactly what claimChest pays for that tier.
        assertEquals(campaign.chestContents(Campaign.MALKUTH, Campaign.Route.LIGHT, 7), chest);
        assertEquals(gold + chest.get(CampaignService.GOLD), ClientState.WALLET.balance(Currency.GOLD));
        // Tier 7 was just claimed and tier 14 is refused too; both throw IllegalStateException.
        for (int tier : new int[]{7, 14})
            assertThrows(IllegalStateException.class, () -> campaign.claimChest(Campaign.MALKUTH,
                    Campaign.Route.LIGHT, tier, ClientState.WALLET, ClientState.INVENTORY));
    }

    @Test
    void aFightWithoutStaminaIsRefusedAndADeveloperRefills() throws Exception {
        StandIn.signUp("tired");
        // Fifteen lost fights at 10 stamina each spend all 150, so the sixteenth start is refused.
        for (int i = 0; i < 15; i++) fight(rail.get(0), false, 0, 0);
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> campaign.startFight(rail.get(0)));
        assertTrue(refused.getMessage().startsWith("That costs 10 stamina"), refused.getMessage());
        // This account is not a developer, so the refill raises SecurityException.
        assertThrows(SecurityException.class, campaign::devRefillStamina);

        // Registering campdev makes it the signed-in account, so the calls below run as the
        // developer.
        new AuthController().register("campdev", "secret");
        // A fight is started first so there is spent stamina for the refill to bring back to 150.
        campaign.startFight(rail.get(0));
        campaign.devRefillStamina();
        assertEquals(150, campaign.progress().stamina().current());
    }

    @Test
    void aWonSkillTestPaysWhatItSaysAndMustBeStarted() {
        StandIn.signUp("skill");
        // Asking for Skill Test loot before startSkillTest throws.
        assertThrows(IllegalStateException.class, () -> campaign.skillTestLoot(ClientState.WALLET, ClientState.INVENTORY));
        campaign.startSkillTest();
        int gold = ClientState.WALLET.balance(Currency.GOLD);
        Map<String, Integer> loot = campaign.skillTestLoot(ClientState.WALLET, ClientState.INVENTORY);
        // The two entries are gold, paid into the wallet, and one other item. Removing the gold
        // leaves just that item, which is checked against the bag.
        assertEquals(2, loot.size());
        assertEquals(gold + loot.remove(CampaignService.GOLD), ClientState.WALLET.balance(Currency.GOLD));
        loot.forEach((key, n) -> assertEquals(n, campaign.progress().bag().count(key)));
    }
}
