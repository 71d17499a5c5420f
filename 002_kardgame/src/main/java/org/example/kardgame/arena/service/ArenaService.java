package org.example.kardgame.arena.service;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.RatingChange;

/**
 * Match resolution: {@link #queue} finds a match, {@link #stakes} tells what is at stake before
 * it starts, {@link #report} books the winner.
 */
@RemoteApi
public interface ArenaService {

    /** Finds an opponent for this player in this format. */
    ArenaMatch queue(@Me String username, ArenaFormat format);

    /** What each side can win or lose in this match. */
    RatingChange[] stakes(@Me String username, ArenaFormat format, ArenaMatch match);

    /** Books the result. */
    RatingChange report(ArenaMatch match, boolean challengerWon);
}
