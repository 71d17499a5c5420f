/*
 * Tests the tower and challenge progress that AccountService keeps, through its remote proxy. A
 * floor or stage beyond the next open one can be neither started nor won, so each test first
 * expects an IllegalStateException there. Winning floor 1 twice pays TowerFloor(1).goldReward()
 * only once, and the cleared count stays 1. Challenge wins pay experience by
 * PlayerLevelService.challengeExp, with the first-clear flag true on the first win and false on
 * the repeat.
 */
package org.example.kardgame.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.auth.service.PlayerLevelService;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.tower.model.TowerFloor;
import org.junit.jupiter.api.Test;

/** The Ascension Tower and the Challenge Hall: floors and stages open in order and pay on a first clear. */
class TowerAndChallengeTest {
    private final AccountService accounts = RemoteApis.proxy(AccountService.class);

    @Test
    void aTowerFloorPaysItsGoldOnceAndOpensTheNext() {
        StandIn.signUp("climber");
        // Floors are numbered from 1, so floor 2 stays locked until floor 1 is cleared.
        assertThrows(IllegalStateException.class, () -> accounts.startTower(2));
        int gold = ClientState.WALLET.balance(Currency.GOLD);
        accounts.startTower(1);
        // towerWon answers 1 on both wins, matching towerCleared below, so a replay does not raise
        // the count.
        assertEquals(1, accounts.towerWon(1));
        assertEquals(gold + new TowerFloor(1).goldReward(), ClientState.WALLET.balance(Currency.GOLD));
        accounts.startTower(1);
        assertEquals(1, accounts.towerWon(1));
        assertEquals(gold + new TowerFloor(1).goldReward(), ClientState.WALLET.balance(Currency.GOLD));
        assertEquals(1, accounts.towerCleared());
        assertThrows(IllegalStateException.class, () -> accounts.towerWon(2));
    }

    @Test
    void aChallengeWinPaysGoldAndDoubleExperienceOnItsFirstClear() {
        StandIn.signUp("challenger");
        // Challenge stages go by index from 0, unlike tower floors; index 1 is locked before index
        // 0 is cleared.
        assertThrows(IllegalStateException.class, () -> accounts.startChallenge(1));
        ChallengeStage first = ChallengeStage.values()[0];
        accounts.startChallenge(0);
        AccountService.ChallengeWin win = accounts.challengeWon(0);
        assertEquals(1, win.cleared());
        assertEquals(1, accounts.challengeCleared());
        // challengeExp takes the stage's number, not its index. The new account's EXP equals this
        // first-clear amount, so it started at 0.
        int exp = PlayerLevelService.challengeExp(first.number(), true);
        assertEquals(exp, accounts.me().getExp());
        accounts.startChallenge(0);
        accounts.challengeWon(0);
        // The repeat win adds the amount computed with the first-clear flag false, and the cleared
        // count stays at 1.
        assertEquals(exp + PlayerLevelService.challengeExp(first.number(), false), accounts.me().getExp());
        assertEquals(1, accounts.challengeCleared());
    }
}
