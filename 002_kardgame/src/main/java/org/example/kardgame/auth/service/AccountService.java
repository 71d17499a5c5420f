/*
 * Remote-facing account contract: it fetches the current profile and, for tower floors and
 * challenge indices, offers a cleared count, a start call and a win call.
 */
package org.example.kardgame.auth.service;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.auth.model.UserAccount;

@RemoteApi
public interface AccountService {

    /** Load the current user's profile. */
    UserAccount me();

    int towerCleared();

    void startTower(int floor);

    int towerWon(int floor);

    int challengeCleared();

    void startChallenge(int index);

    ChallengeWin challengeWon(int index);

    record ChallengeWin(int cleared, String exp, String rep) {}
}
