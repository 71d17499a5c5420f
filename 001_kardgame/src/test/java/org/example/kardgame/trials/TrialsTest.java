/*
 * Exercises Team Trials end to end through the client proxy: deck lending, led runs with borrowed
 * decks, help requests, the weekly board and milestone claims. The helpers sign up fresh players
 * through StandIn, which also makes each new player the signed-in client. That is why
 * ClientState.WALLET and INVENTORY follow whoever signed up or logged in last, and why the order
 * of sign-ups and logins inside each test matters.
 */
package org.example.kardgame.trials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.DeckStorage;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.trials.model.TrialsRules;
import org.example.kardgame.trials.service.TrialsService;
import org.example.standin.TrialsServiceHandler;
import org.junit.jupiter.api.Test;

/** Team Trials and the Ranking Board's Helper Board, through the client's TrialsService proxy. */
class TrialsTest {
    /**
     * The first ChallengeStage constant is the Stage 1 that lentTo clears before leading.
     */
    private static final ChallengeStage STAGE = ChallengeStage.values()[0];
    private final TrialsService trials = RemoteApis.proxy(TrialsService.class);

    /** A new player with a playable Grimoire deck saved from the starter cards. */
    private static String withDeck(String prefix) {
        String name = StandIn.signUp(prefix).getUsername();
        Map<String, Integer> deck = new LinkedHashMap<>();
        // Takes at most eight distinct inventory keys, with at most two copies each. For example,
        // ten starter cards of three copies each give an eight-entry deck of two copies apiece.
        ClientState.INVENTORY.all().forEach((key, n) -> { if (deck.size() < 8) deck.put(key, Math.min(n, 2)); });
        // This stores the deck on the account signed in by the signUp just above.
        RemoteApis.proxy(DeckStorage.class).store(DeckSlot.PLAYER, deck);
        return name;
    }

    /** A lender, and a new leader (signed in after) who cleared Stage 1 and led it {@code runs} times with the lent deck. */
    private String lentTo(int runs) {
        String lender = withDeck("lender");
        // Lending happens while the lender is still the signed-in client, before the leader's
        // sign-up switches accounts.
        trials.lendGrimoireDeck(lender);
        String leader = StandIn.signUp("leader").getUsername();
        AccountService accounts = RemoteApis.proxy(AccountService.class);
        // Starting and winning challenge 0 marks Stage 1 cleared for the leader, which startRun
        // and leadCleared require.
        accounts.startChallenge(0);
        accounts.challengeWon(0);
        for (int i = 0; i < runs; i++) {
            // A null help request means the leader runs their own stage, with the lender as the
            // only helper.
            trials.startRun(leader, STAGE, null, List.of(lender));
            trials.leadCleared(leader, STAGE, ClientState.WALLET);
        }
        return lender;
    }

    private static void login(String name) throws Exception {
        new AuthController().login(name, "secret");
    }

    @Test
    void aSavedGrimoireDeckIsLentAndWithdrawn() {
        String bare = StandIn.signUp("nodeck").getUsername();
        // A player with no saved deck cannot lend.
        assertThrows(IllegalStateException.class, () -> trials.lendGrimoireDeck(bare));
        String me = withDeck("lend");
        trials.lendGrimoireDeck(me);
        assertTrue(trials.state(me).isLending());
        assertFalse(trials.lentDeck(me).isEmpty());
        trials.stopLending(me);
        assertFalse(trials.state(me).isLending());
        assertTrue(trials.lentDeck(me).isEmpty());
    }

    @Test
    void aRunLedWithABorrowedDeckPaysTwiceADayAndCreditsTheLender() {
        String leader = StandIn.signUp("early").getUsername();
        // A leader who has not yet cleared the stage cannot start a run.
        assertThrows(IllegalStateException.class, () -> trials.startRun(leader, STAGE, null, List.of()));
        assertThrows(IllegalStateException.class, () -> trials.leadCleared(leader, STAGE, ClientState.WALLET));

        // With zero runs, only the lending and the stage clear happen. The leader is signed in
        // afterwards, so me below is the leader.
        String lender = lentTo(0);
        String me = ClientState.account().getUsername();
        // The lender must appear among this leader's helpers as a real player, not an NPC, with
        // positive power.
        TrialsService.Helper h = trials.helpers(me).stream().filter(x -> x.name().equals(lender)).findFirst().orElseThrow();
        assertTrue(!h.npc() && h.power() > 0);
        assertFalse(trials.borrowDeck(lender).isEmpty());
        int gems = ClientState.WALLET.balance(Currency.GEMS);
        // Three runs are led, but the next assertion expects gems for only two of them, and
        // runsLeft is zero afterwards.
        for (int run = 0; run < 3; run++) {
            trials.startRun(me, STAGE, null, List.of(lender));
            trials.leadCleared(me, STAGE, ClientState.WALLET);
        }
        assertEquals(gems + 2 * TrialsRules.LEAD_GEMS_PER_STAGE * STAGE.number(), ClientState.WALLET.balance(Currency.GEMS));
        assertEquals(0, trials.runsLeft(me));
        // A newcomer leader pays half again; the same pair's later helps that day count half.
        TrialsService.BoardRow row = trials.board(TrialsService.thisWeek(), me).stream()
                .filter(r -> r.name().equals(lender)).findFirst().orElseThrow();
        // The lender's three helps score 15, 8 and 8: the newcomer rate first, then half of it
        // twice, with 7.5 showing as 8.
        assertEquals(15 + 8 + 8, row.points());
    }

    @Test
    void helpingALeaderEarnsHelpPointsOnce() {
        String me = StandIn.signUp("helper").getUsername();
        // Every fresh player is offered at least one help request; the test takes the first.
        TrialsService.HelpRequest r = trials.helpRequests(me).get(0);
        trials.startRun(me, r.stage(), r, List.of());
        trials.helpCleared(me, r);
        // A newcomer leader's request earns 15 help points, any other earns 10.
        assertEquals(r.newcomer() ? 15 : 10, trials.myPoints(me));
        assertEquals(1, trials.creditedToday(me));
        assertTrue(trials.helpRequests(me).get(0).done());
        // A request already cleared cannot be started again.
        assertThrows(IllegalStateException.class, () -> trials.startRun(me, r.stage(), r, List.of()));
    }

    @Test
    void theHelperBoardPaysMilestonesOnceAndCatchesUpBorrowing() throws Exception {
        // Two led runs leave the lender with 15 + 8 = 23 points, which the assertion on myPoints
        // below relies on.
        String lender = lentTo(2);
        // The login switches the client to the lender, so the wallet checks below read the
        // lender's balances.
        login(lender);
        // A brand new player has nothing from last week to settle.
        assertNull(trials.settleLastWeek(lender, ClientState.WALLET));
        assertTrue(trials.board(TrialsService.thisWeek(), lender).stream().anyMatch(TrialsService.BoardRow::mine));
        assertEquals(23, trials.myPoints(lender));
        // Milestone 0 cannot be claimed yet at this point.
        assertThrows(IllegalStateException.class, () -> trials.claimMilestone(lender, 0, ClientState.WALLET));

        // Borrowing caught up on the same day adds nothing.
        assertEquals(0, trials.catchUpBorrowing(lender));
        // Moving the server-side borrowed day back by one makes catch-up treat today as a new
        // borrowing day. After that, the points it adds are enough for milestone 0 to be claimed.
        StandIn.server().bean(TrialsServiceHandler.class).state(lender)
                .setBorrowedDay(org.example.kardgame.shop.service.AlchemyShopService.today().minusDays(1));
        assertTrue(trials.catchUpBorrowing(lender) >= TrialsRules.HELP_POINTS);

        int gold = ClientState.WALLET.balance(Currency.GOLD);
        trials.claimMilestone(lender, 0, ClientState.WALLET);
        assertEquals(gold + TrialsRules.MILESTONE_GOLD[0], ClientState.WALLET.balance(Currency.GOLD));
        assertTrue(trials.milestoneClaimed(lender, 0));
        // A second claim of the same milestone is refused, so the gold is paid only once.
        assertThrows(IllegalStateException.class, () -> trials.claimMilestone(lender, 0, ClientState.WALLET));
    }
}
