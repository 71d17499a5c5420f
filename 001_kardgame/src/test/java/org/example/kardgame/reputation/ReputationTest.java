/*
 * Checks reputation on the human track through the client proxy. A fresh player can neither claim
 * a milestone nor buy from the race shelf. Reputation is then earned on the server side, after
 * which milestones are claimed once each and shelf items open by level. Publishing at the end
 * makes the rate for the player's level readable.
 */
package org.example.kardgame.reputation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.reputation.model.RepLevels;
import org.example.kardgame.reputation.model.RepMilestone;
import org.example.kardgame.reputation.model.RepTrack;
import org.example.kardgame.reputation.service.ReputationService;
import org.example.kardgame.shop.model.Currency;
import org.example.standin.Accounts;
import org.example.standin.ReputationServiceHandler;
import org.junit.jupiter.api.Test;

/** Reputation: standings, a milestone claimed once, the race shop, and the rates published at sign-in. */
class ReputationTest {
    private final ReputationService rep = RemoteApis.proxy(ReputationService.class);
    /**
     * The one track that every claim and standing lookup in this test uses.
     */
    private final RepTrack humans = RepTrack.of(CreatureRace.HUMAN);

    @Test
    void aReachedMilestoneIsClaimedOnceAndTheShopOpensByLevel() {
        String me = StandIn.signUp("renowned").getUsername();
        assertThrows(IllegalStateException.class, () -> claim(me, RepMilestone.L5));
        List<ReputationService.Offer> shelf = rep.shelf(CreatureRace.HUMAN);
        // The shelf runs from the common card first to the highest offer last, and the last one
        // stays out of reach below.
        ReputationService.Offer common = shelf.get(0), godlike = shelf.get(shelf.size() - 1);
        assertEquals(CardRank.COMMON, common.card().getRank());
        assertThrows(IllegalStateException.class, () -> buy(me, common));

        // No client call earns reputation: wins are settled by the game server, as here.
        var account = StandIn.server().bean(Accounts.class).byName(me);
        for (int i = 0; i < 15; i++)
            StandIn.server().bean(ReputationServiceHandler.class).earn(account, Map.of(godlike.key(), 60));
        ReputationService.Standing s = standing(me);
        assertEquals(RepLevels.level(15 * 60 * RepLevels.creaturePoints(CardRank.GODLIKE)), s.level());
        assertTrue(s.claimable(RepMilestone.L5));

        // Read before the claim so the next checks can reckon the wallet from it.
        int gold = ClientState.WALLET.balance(Currency.GOLD);
        assertEquals("Claimed: 500 gold.", claim(me, RepMilestone.L5));
        assertEquals(gold + RepMilestone.L5.gold, ClientState.WALLET.balance(Currency.GOLD));
        assertTrue(standing(me).claimed(RepMilestone.L5));
        assertThrows(IllegalStateException.class, () -> claim(me, RepMilestone.L5));

        int had = ClientState.INVENTORY.count(common.key());
        buy(me, common);
        assertEquals(had + 1, ClientState.INVENTORY.count(common.key()));
        // The balance now reflects both the milestone gold and the common card's price, counted
        // from the same starting gold.
        assertEquals(gold + RepMilestone.L5.gold - common.price(), ClientState.WALLET.balance(Currency.GOLD));
        assertThrows(IllegalStateException.class, () -> buy(me, godlike));

        // A claim's EXP that crosses levels names the level gold, as a quest claim does.
        assertEquals("Claimed: +300 EXP — Level 3! +200 gold.", claim(me, RepMilestone.L10));

        rep.publish(me);
        // s was read before the L10 claim. That claim pays EXP and gold, not reputation, so s's
        // level still sets the published rate.
        assertEquals(RepLevels.ratePct(s.level()), rep.rates(me).race().get(CreatureRace.HUMAN));
    }

    /**
     * Claims on the human track, paying into the shared mirrored wallet and inventory.
     */
    private String claim(String me, RepMilestone m) {
        return rep.claim(me, humans, m, ClientState.WALLET, ClientState.INVENTORY);
    }

    private String buy(String me, ReputationService.Offer o) {
        return rep.buy(me, o, ClientState.WALLET, ClientState.INVENTORY);
    }

    private ReputationService.Standing standing(String me) {
        return rep.standings(me).stream().filter(s -> s.track().equals(humans)).findFirst().orElseThrow();
    }
}
