/*
 * Checks arena profiles through a RemoteApis proxy of ArenaProfileService, against the server that
 * StandIn starts: the avatar default and changes, and how the leaderboard orders seeded bots and
 * players. Each test signs up its own account, which also becomes the client's signed-in player.
 */
package org.example.kardgame.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.arena.service.ArenaProfileService;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.Test;

/** The portrait asked for at sign-in and changed from the map, and the arena ladders. */
class ArenaProfileTest {
    private final ArenaProfileService profiles = RemoteApis.proxy(ArenaProfileService.class);

    @Test
    void aNewPlayerWearsThePlainPortraitUntilPickingAnotherThatOthersSee() {
        String me = StandIn.signUp("face").getUsername();
        assertEquals(ArenaAvatar.DEFAULT, profiles.avatarOf(me));
        profiles.setAvatar(me, ArenaAvatar.SERAPH);
        assertEquals(ArenaAvatar.SERAPH, profiles.profileFor(me, ArenaFormat.TWO_V_TWO).getAvatar());
        // Signing up another account switches the client's player, so the read that follows shows
        // the avatar was stored under the name and did not live only in the session.
        StandIn.signUp("friend"); // as the friends tab and chat read another player's portrait
        assertEquals(ArenaAvatar.SERAPH, profiles.avatarOf(me));
    }

    @Test
    void theLadderRanksTheSeededOpponentsAndThePlayersByRating() {
        String me = StandIn.signUp("climber").getUsername();
        ArenaProfile mine = profiles.profileFor(me, ArenaFormat.FOUR_V_FOUR);
        assertEquals(RankTier.STARTING_RATING, mine.getRating());
        List<ArenaProfile> board = profiles.leaderboard(ArenaFormat.FOUR_V_FOUR);
        assertEquals(new ArenaOpponentSeed().poolSize(), board.stream().filter(ArenaProfile::isBot).count());
        // The order is checked as non-increasing, so accounts with equal ratings may sit in either
        // order.
        for (int i = 1; i < board.size(); i++) assertTrue(board.get(i - 1).getRating() >= board.get(i).getRating());
        // rankOf is 1-based, hence the minus one when indexing the board.
        assertEquals(me, board.get(profiles.rankOf(mine) - 1).getUsername());
    }
}
