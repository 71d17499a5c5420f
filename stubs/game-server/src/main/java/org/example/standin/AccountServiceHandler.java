package org.example.standin;

import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.auth.model.PlayerLevel;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.auth.service.PlayerLevelService;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.tower.model.TowerFloor;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link AccountService} for the calling account — its profile, the
 * Ascension Tower and the Challenge Hall, with 002's {@link TowerFloor}, {@link ChallengeStage} and
 * {@link PlayerLevelService} rewards.
 */
@Component
public class AccountServiceHandler {
    /** The tower floor or challenge stage each account last started, until it is won. */
    private final Map<Long, Integer> towerFights = new HashMap<>(), challengeFights = new HashMap<>();
    private final ReputationServiceHandler reputation;

    public AccountServiceHandler(ReputationServiceHandler reputation) {
        this.reputation = reputation;
    }

    public UserAccount me() {
        return Caller.get().user;
    }

    public int towerCleared() {
        return Caller.get().user.getTowerCleared();
    }

    public void startTower(int floor) {
        Account a = Caller.get();
        if (floor > a.user.getTowerCleared() + 1)
            throw new IllegalStateException("Clear floor " + (floor - 1) + " first.");
        towerFights.put(a.id(), floor);
    }

    /** Pays the floor's gold on its first clear; returns the floors cleared. */
    public int towerWon(int floor) {
        Account a = Caller.get();
        if (!Integer.valueOf(floor).equals(towerFights.remove(a.id())))
            throw new IllegalStateException("that climb was never started.");
        if (floor == a.user.getTowerCleared() + 1) {
            a.user.setTowerCleared(floor);
            a.wallet.credit(Currency.GOLD, new TowerFloor(floor).goldReward());
        }
        return a.user.getTowerCleared();
    }

    public int challengeCleared() {
        return Caller.get().user.getChallengeCleared();
    }

    public void startChallenge(int index) {
        Account a = Caller.get();
        if (index > a.user.getChallengeCleared())
            throw new IllegalStateException("Clear " + ChallengeStage.values()[index - 1].title() + " first.");
        challengeFights.put(a.id(), index);
    }

    public AccountService.ChallengeWin challengeWon(int index) {
        Account a = Caller.get();
        if (!Integer.valueOf(index).equals(challengeFights.remove(a.id())))
            throw new IllegalStateException("that challenge was never started.");
        return cleared(a, index);
    }

    /**
     * A won challenge, played locally or online as a party: pays the stage's gold and experience,
     * doubled on a first clear, and the deck's reputation.
     */
    AccountService.ChallengeWin cleared(Account a, int index) {
        ChallengeStage stage = ChallengeStage.values()[index];
        boolean firstClear = index == a.user.getChallengeCleared();
        if (firstClear) a.user.setChallengeCleared(index + 1);
        a.wallet.credit(Currency.GOLD, stage.goldReward());
        long rep = reputation.earn(a, a.decks.getOrDefault(DeckSlot.PLAYER, Map.of()));
        return new AccountService.ChallengeWin(a.user.getChallengeCleared(),
                gainExp(a, PlayerLevelService.challengeExp(stage.number(), firstClear)),
                rep > 0 ? "+" + rep + " reputation" : null);
    }

    /**
     * Adds experience to the account and returns the result banner's line for it. The code base
     * has no loot for a level reached, so the stand-in's choice is 100 gold a level crossed, paid
     * into the account's wallet.
     */
    static String gainExp(Account a, int exp) {
        int from = PlayerLevel.of(a.user);
        a.user.setExp(a.user.getExp() + exp);
        int to = PlayerLevel.of(a.user), gold = 100 * (to - from);
        a.wallet.credit(Currency.GOLD, gold);
        return new PlayerLevelService.Award(exp, from, to, gold, 0).line();
    }
}
