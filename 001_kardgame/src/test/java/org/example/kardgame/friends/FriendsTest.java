/*
 * Tests FriendService through its proxy; every call passes the acting player's name first. The
 * first test follows one request from bob to ann. It covers a repeat request, ann's incoming list,
 * a search that ignores case, acceptance on both lists, and a drop that clears both sides. The
 * second test covers the refusals: asking oneself, asking an unknown name, and either side of a
 * request once a player holds CAP friends. signIn switches between the players.
 */
package org.example.kardgame.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.friends.service.FriendService.Outcome;
import org.example.kardgame.friends.service.FriendService.Relation;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.Test;

/** The friends tab: a request sent by one player and accepted by the other, and the refusals. */
class FriendsTest {
    private final FriendService friends = RemoteApis.proxy(FriendService.class);

    @Test
    void anAcceptedRequestShowsOnBothLists() throws IOException {
        String ann = StandIn.signUp("ann").getUsername();
        String bob = StandIn.signUp("bob").getUsername();
        assertEquals(Outcome.SENT, friends.request(bob, ann));
        // A second identical request is not added again and answers ALREADY.
        assertEquals(Outcome.ALREADY, friends.request(bob, ann));
        assertEquals(List.of(ann), names(friends.outgoing(bob)));

        signIn(ann);
        assertEquals(List.of(bob), names(friends.incoming(ann)));
        // bob's name is searched in upper case and still found; RECEIVED is how ann sees bob's
        // pending request.
        assertEquals(Relation.RECEIVED, friends.search(ann, bob.toUpperCase()).get(0).relation());
        assertEquals(Outcome.BECAME_FRIENDS, friends.accept(ann, bob));
        assertEquals(List.of(bob), names(friends.friends(ann)));

        signIn(bob);
        assertEquals(List.of(ann), names(friends.friends(bob)));
        assertEquals(1, friends.friendCount(bob));
        friends.drop(bob, ann);
        // After the drop, bob's list is empty and a search shows ann as NONE to him.
        assertEquals(List.of(), friends.friends(bob));
        assertEquals(Relation.NONE, friends.search(bob, ann).get(0).relation());
    }

    @Test
    void requestsToNobodyToYourselfAndAroundAFullListAreRefused() throws IOException {
        String star = StandIn.signUp("star").getUsername();
        assertEquals(Outcome.SELF, friends.request(star, star));
        assertEquals(Outcome.NO_SUCH_PLAYER, friends.request(star, "nobody at all"));
        // Each signUp must yield a new username, or the accepted count below would fall short of
        // CAP.
        for (int i = 0; i < FriendService.CAP; i++)
            friends.request(StandIn.signUp("fan").getUsername(), star);
        // star signs back in so the accepts below run as her.
        signIn(star);
        for (String fan : names(friends.incoming(star))) friends.accept(star, fan);
        assertEquals(FriendService.CAP, friends.friendCount(star));

        String late = StandIn.signUp("late").getUsername();
        // A request to a player already at CAP answers THEY_ARE_FULL.
        assertEquals(Outcome.THEY_ARE_FULL, friends.request(late, star));
        signIn(star);
        // The same pair the other way round, from the full side, answers YOU_ARE_FULL.
        assertEquals(Outcome.YOU_ARE_FULL, friends.request(star, late));
    }

    /**
     * Every account here uses the password "secret".
     */
    private static void signIn(String name) throws IOException {
        new AuthController().login(name, "secret");
    }

    private static List<String> names(List<FriendService.Entry> entries) {
        return entries.stream().map(FriendService.Entry::username).toList();
    }
}
