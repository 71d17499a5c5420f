package org.example.kardgame.quest.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.quest.model.Quest;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * Quest log. Lists where each of the player's quests stands and marks the done-but-unclaimed ones,
 * which {@link #claim} hands out.
 */
@RemoteApi
public interface QuestService {

    record Entry(Quest quest, int have, boolean claimed) {
        /**
         * Progress at or past the quest's need counts as done, so overshooting never hides a
         * finished quest.
         */
        public boolean done() { return have >= quest.need; }
        /**
         * Only finished quests not yet claimed are claimable; a claimed entry stays done but is
         * never claimable again.
         */
        public boolean claimable() { return done() && !claimed; }
    }

    /** The player's quests and their progress. */
    List<Entry> log(@Me String username);

    /** How many quests are ready to claim. */
    int readyCount(@Me String username);

    /** Hand out one finished quest. */
    String claim(@Me String username, Quest quest, PlayerWallet wallet);

    /** Records that a tutorial mark has been visited. */
    void visit(@Me String username, TutorialMark mark);

    /** Whether the tutorial tour is done. */
    boolean tourDone(@Me String username);
}
