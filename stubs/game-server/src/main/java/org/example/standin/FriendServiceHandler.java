package org.example.standin;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.friends.service.FriendService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link FriendService} — friendships and pending requests between
 * accounts, by username, up to the interface's {@link FriendService#CAP}. Entries show the public
 * view of each account.
 */
@Component
public class FriendServiceHandler {
    /** Each account's friends, and the names each has asked and is waiting on. */
    private final Map<String, Set<String>> friends = new HashMap<>(), asked = new HashMap<>();
    private final Accounts accounts;

    public FriendServiceHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public List<FriendService.Entry> friends(String username) {
        return entries(friendsOf(Caller.get().name()), FriendService.Relation.FRIEND);
    }

    public List<FriendService.Entry> incoming(String username) {
        String me = Caller.get().name();
        return entries(asked.keySet().stream().filter(n -> asked.get(n).contains(me)).sorted().toList(),
                FriendService.Relation.RECEIVED);
    }

    public List<FriendService.Entry> outgoing(String username) {
        return entries(askedBy(Caller.get().name()), FriendService.Relation.SENT);
    }

    public int friendCount(String username) {
        return friendsOf(Caller.get().name()).size();
    }

    /** Every other player whose name contains the query, ignoring case, by name. */
    public List<FriendService.Entry> search(String username, String query) {
        Account me = Caller.get();
        return accounts.all().stream()
                .filter(a -> a != me && a.name().toLowerCase().contains(query.toLowerCase()))
                .sorted(Comparator.comparing(Account::name))
                .map(a -> new FriendService.Entry(a.user.publicView(), relation(me.name(), a.name())))
                .toList();
    }

    /** Asks the other player; a request to someone who already asked makes them friends. */
    public FriendService.Outcome request(String username, String other) {
        Account me = Caller.get(), them = accounts.byName(other);
        if (them == null) return FriendService.Outcome.NO_SUCH_PLAYER;
        if (them == me) return FriendService.Outcome.SELF;
        if (friendsOf(me.name()).contains(them.name()) || askedBy(me.name()).contains(them.name()))
            return FriendService.Outcome.ALREADY;
        if (askedBy(them.name()).contains(me.name())) return accept(username, other);
        if (full(me)) return FriendService.Outcome.YOU_ARE_FULL;
        if (full(them)) return FriendService.Outcome.THEY_ARE_FULL;
        askedBy(me.name()).add(them.name());
        return FriendService.Outcome.SENT;
    }

    /** Accepting with no request pending (it was withdrawn) asks them instead: the stand-in's choice. */
    public FriendService.Outcome accept(String username, String from) {
        Account me = Caller.get(), them = accounts.byName(from);
        if (them == null) return FriendService.Outcome.NO_SUCH_PLAYER;
        if (!askedBy(them.name()).contains(me.name())) return request(username, from);
        if (full(me)) return FriendService.Outcome.YOU_ARE_FULL;
        if (full(them)) return FriendService.Outcome.THEY_ARE_FULL;
        askedBy(them.name()).remove(me.name());
        askedBy(me.name()).remove(them.name());
        friendsOf(me.name()).add(them.name());
        friendsOf(them.name()).add(me.name());
        return FriendService.Outcome.BECAME_FRIENDS;
    }

    /** Ends a friendship, or withdraws or declines a request, either way round. */
    public void drop(String username, String other) {
        Account me = Caller.get(), them = accounts.byName(other);
        if (them == null) return;
        friendsOf(me.name()).remove(them.name());
        friendsOf(them.name()).remove(me.name());
        askedBy(me.name()).remove(them.name());
        askedBy(them.name()).remove(me.name());
    }

    private FriendService.Relation relation(String me, String other) {
        return friendsOf(me).contains(other) ? FriendService.Relation.FRIEND
                : askedBy(me).contains(other) ? FriendService.Relation.SENT
                : askedBy(other).contains(me) ? FriendService.Relation.RECEIVED
                : FriendService.Relation.NONE;
    }

    private boolean full(Account a) {
        return friendsOf(a.name()).size() >= FriendService.CAP;
    }

    private Set<String> friendsOf(String name) {
        return friends.computeIfAbsent(name, n -> new LinkedHashSet<>());
    }

    private Set<String> askedBy(String name) {
        return asked.computeIfAbsent(name, n -> new LinkedHashSet<>());
    }

    private List<FriendService.Entry> entries(Collection<String> names, FriendService.Relation relation) {
        return names.stream().map(n -> new FriendService.Entry(accounts.byName(n).user.publicView(), relation)).toList();
    }
}
