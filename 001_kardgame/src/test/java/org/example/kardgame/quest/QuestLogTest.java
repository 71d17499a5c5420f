/*
 * Checks quests through the client proxy. Tutorial marks and real service calls raise a quest's
 * progress, and the log shows each entry as claimable or claimed. A claim pays gold into the
 * mirrored wallet and EXP into the account, and only once. Every test signs up a fresh player, so
 * progress and EXP start from nothing.
 */
package org.example.kardgame.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.quest.model.Quest;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.quest.service.QuestService;
import org.example.kardgame.shop.model.Currency;
import org.junit.jupiter.api.Test;

/** The town tour and the quest log: goals counted from what the player did, each reward paid once. */
class QuestLogTest {
    private final QuestService quests = RemoteApis.proxy(QuestService.class);

    @Test
    void theFinishedTourIsClaimedOnce() {
        String me = StandIn.signUp("tourist").getUsername();
        assertFalse(quests.tourDone(me));
        assertFalse(entry(me, Quest.WELCOME).claimable());
        // Visiting the tour mark alone finishes the tour and makes WELCOME claimable.
        quests.visit(me, TutorialMark.TOUR);
        assertTrue(quests.tourDone(me));
        assertTrue(entry(me, Quest.WELCOME).claimable());

        int gold = ClientState.WALLET.balance(Currency.GOLD);
        quests.claim(me, Quest.WELCOME, ClientState.WALLET);
        assertEquals(gold + Quest.WELCOME.gold, ClientState.WALLET.balance(Currency.GOLD));
        // The account's EXP equals the reward exactly, because a fresh account starts at zero and
        // me() reads the player just signed up.
        assertEquals(Quest.WELCOME.exp, RemoteApis.proxy(AccountService.class).me().getExp());
        assertTrue(entry(me, Quest.WELCOME).claimed());
        // A second claim is refused with IllegalStateException, not ignored.
        assertThrows(IllegalStateException.class, () -> quests.claim(me, Quest.WELCOME, ClientState.WALLET));
    }

    @Test
    void anUnfinishedQuestIsRefusedAndACallRaisesItsMark() {
        String me = StandIn.signUp("taxpayer").getUsername();
        assertThrows(IllegalStateException.class, () -> quests.claim(me, Quest.TAXES_OF_THE_REALM, ClientState.WALLET));
        // LEVY can't be set by visit. The IllegalArgumentException shows it is raised only by the
        // real levy call below.
        assertThrows(IllegalArgumentException.class, () -> quests.visit(me, TutorialMark.LEVY));
        RemoteApis.proxy(CityHallService.class).levy(me, ClientState.WALLET);
        assertEquals(1, entry(me, Quest.TAXES_OF_THE_REALM).have());
        // There is no assertion here: the claim passing without an exception shows that one levy
        // meets the goal.
        quests.claim(me, Quest.TAXES_OF_THE_REALM, ClientState.WALLET);
    }

    @Test
    void aClaimThatReachesALevelPaysAndNamesItsGold() {
        String me = StandIn.signUp("leveller").getUsername();
        quests.visit(me, TutorialMark.TOUR);
        quests.visit(me, TutorialMark.AUCTION_HOUSE);
        quests.claim(me, Quest.WELCOME, ClientState.WALLET);
        int gold = ClientState.WALLET.balance(Currency.GOLD);
        // 50 EXP more makes 100, level 2; the stand-in pays 100 gold a level.
        String line = quests.claim(me, Quest.MARKET_DAY, ClientState.WALLET);
        assertTrue(line.endsWith("Level 2! +100 gold."), line);
        assertEquals(gold + Quest.MARKET_DAY.gold + 100, ClientState.WALLET.balance(Currency.GOLD));
    }

    /**
     * Finds q's entry in the player's log. orElseThrow fails the test if the log leaves the quest
     * out.
     */
    private QuestService.Entry entry(String me, Quest q) {
        return quests.log(me).stream().filter(e -> e.quest() == q).findFirst().orElseThrow();
    }
}
