package org.example.kardgame.auth.service;

import org.example.kardgame.api.RemoteApi;

/**
 * Account levels.
 *
 * <p>EXP comes from play: campaign victories scale with the stage's stamina cost, challenge
 * trials scale with their stage number, and the first clear of anything doubles it.</p>
 */
@RemoteApi
public interface PlayerLevelService {

    /** EXP for a campaign victory over a stage. */
    static int campaignExp(int staminaCost, boolean firstClear) {
        // 10 EXP per stamina point, doubled on a first clear: a 6-stamina stage pays 60, or 120
        // the first time.
        return (10 * staminaCost) * (firstClear ? 2 : 1);
    }

    /** EXP for a challenge trial; pays more as the ladder climbs. */
    static int challengeExp(int stageNumber, boolean firstClear) {
        // Stage 3 pays 450, or 900 on its first clear.
        return (150 * stageNumber) * (firstClear ? 2 : 1);
    }

    /** What one EXP award bought: how many levels it crossed and the loot that came with them. */
    record Award(int exp, int fromLevel, int toLevel, int gold, int gems) {

        /**
         * A zero award whose line() is empty.
         */
        public static final Award NONE = new Award(0, 1, 1, 0, 0);

        /** One line for the result banner (empty when nothing happened). */
        public String line() {
            if (exp <= 0) return "";
            String s = "+" + exp + " EXP";
            // The level and loot text appears only when a level was crossed; gems are shown only
            // when nonzero.
            if (toLevel > fromLevel) {
                s += " — Level " + toLevel + "! +" + gold + " gold";
                if (gems > 0) s += ", +" + gems + " gems";
            }
            return s;
        }
    }
}
