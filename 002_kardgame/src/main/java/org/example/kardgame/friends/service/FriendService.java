/*
 * Remote contract for friendships between players, keyed by usernames, with @Me naming the viewer.
 * Reads return Entry records that pair an account with the viewer's Relation. request and accept
 * report their result through Outcome, which also covers the CAP limit on either side.
 */
package org.example.kardgame.friends.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.auth.model.UserAccount;

/**
 * Friend lists: requests, acceptance and removal, limited to {@link #CAP} friends.
 */
@RemoteApi
public interface FriendService {

    /** The most friends a player can have. */
    int CAP = 100;

    /** The viewer's relationship to another player. */
    enum Relation { NONE, FRIEND, SENT, RECEIVED }

    /**
     * YOU_ARE_FULL and THEY_ARE_FULL tell which side is at CAP; SENT means a request is pending,
     * and BECAME_FRIENDS means the two are now friends.
     */
    enum Outcome { SENT, BECAME_FRIENDS, ALREADY, SELF, YOU_ARE_FULL, THEY_ARE_FULL, NO_SUCH_PLAYER }

    /** Confirmed friends. */
    List<org.example.kardgame.friends.service.FriendService.Entry> friends(@Me String username);

    /** Pending requests waiting on {@code username}'s answer. */
    List<org.example.kardgame.friends.service.FriendService.Entry> incoming(@Me String username);

    /** Pending requests {@code username} sent and is waiting on. */
    List<org.example.kardgame.friends.service.FriendService.Entry> outgoing(@Me String username);

    /** Number of confirmed friends. */
    int friendCount(@Me String username);

    /** Players matching {@code query}, each with the viewer's relationship to them. */
    List<org.example.kardgame.friends.service.FriendService.Entry> search(@Me String username, String query);

    /** Sends a friend request to {@code other}. */
    Outcome request(@Me String username, String other);

    /** Accepts {@code from}'s pending request. */
    Outcome accept(@Me String username, String from);

    /** Removes the friendship or pending request with {@code other}. */
    void drop(@Me String username, String other);

    /** An account decorated with the viewer's relationship to it. */
    record Entry(
            UserAccount account,
            org.example.kardgame.friends.service.FriendService.Relation relation) {
        /**
         * Delegates to the account, so an Entry with a null account throws here.
         */
        public String username() { return account.getUsername(); }
    }
}
