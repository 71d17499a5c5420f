/*
 * Builds, from nothing on each call, a JavaFX column showing the party, pending party invites,
 * online friends, incoming friend requests and other online players. Each button acts on the
 * PartyClient or FriendService and then usually calls redraw, so the caller can rebuild the column
 * from fresh state; the panel keeps nothing between builds. The three friend lists are read once
 * per build, and a failure there only adds a warning line. Party members are taken out of the
 * online list, so nobody shows up both as a member and as someone to invite.
 */
package org.example.kardgame.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.ui.ForgeTheme;

/**
 * The party column of the multiplayer lobby: who is with you, and your friends.
 */
public final class FriendsPartyPanel {
    private FriendsPartyPanel() {}

    /**
     * A null from deckCode means the player has no usable deck yet, and Join refuses in that case.
     * maxParty is the seat count that the "of" heading and the bot-seat sum are measured against.
     */
    public static Node build(PartyClient party, FriendService friends, String me, int maxParty,
                             Supplier<String> deckCode, Consumer<String> notice,
                             Runnable redraw) {
        VBox panel = ForgeTheme.styled(new VBox(8), "forge-panel");
        panel.setPadding(new Insets(12));

        List<String> members = party.members();
        // With no leader reported, the local player counts as leader, so a lone player sees
        // themself marked as leader.
        String leader = party.leader() == null ? me : party.leader();
        // lead enables the Invite buttons and picks the wording of who starts the battle.
        boolean lead = party.iLead();
        int n = members.size();

        Button refresh = ForgeTheme.quietButton("Refresh");
        refresh.setTooltip(new Tooltip("Who is online now"));
        refresh.setOnAction(e -> { party.refreshOnline(); redraw.run(); });
        panel.getChildren().add(ArenaTheme.row(8,
                ForgeTheme.label("Your party  \u00b7  " + n + " of " + maxParty, "forge-heading"),
                ArenaTheme.spacer(),
                refresh));
        // A solo player gets the invite hint. Otherwise the free seats are counted, for example
        // maxParty 4 and n 3 gives "1 seat left for bots." and n 2 gives "2 seats".
        panel.getChildren().add(wrap(ArenaTheme.text(n == 1
                ? "Invite friends to fight beside you. Every seat they don't take is a bot."
                : (maxParty - n) + " seat" + (maxParty - n == 1 ? "" : "s") + " left for bots. "
                + (lead ? "You start the battle." : leader + " starts the battle."),
                12, "#e2d3b4", false)));

        for (String m : members) {
            // The tags stack, so the local leader reads "name  (you)  ·  leader". A member without
            // a deck also has their line drawn in red.
            String tag = (m.equals(me) ? "  (you)" : "")
                    + (m.equals(leader) ? "  \u00b7  leader" : "")
                    + (party.hasDeck(m) ? "" : "  \u00b7  no deck yet");
            panel.getChildren().add(ArenaTheme.text(
                    m + tag, 13, party.hasDeck(m) ? "#f5ead2" : "#ff5a36", m.equals(leader)));
        }
        // Leave is offered only when someone else is in the party.
        if (n > 1) {
            Button leave = ForgeTheme.quietButton("Leave party");
            leave.setOnAction(e -> { party.leave(); redraw.run(); });
            panel.getChildren().add(leave);
        }

        for (String from : party.invites()) {
            Button join = ForgeTheme.button("Join");
            join.setOnAction(e -> {
                String code = deckCode.get();
                // Without a deck code the invite stays pending and the player is told why.
                if (code == null) { notice.accept("Build a deck of at least 5 cards in the Grimoire first."); redraw.run(); return; }
                party.accept(from, code, null);
            });
            Button no = ForgeTheme.quietButton("Decline");
            no.setOnAction(e -> party.decline(from));
            panel.getChildren().add(line(from + " invites you to their party", true, join, no));
        }

        // Players worth listing: your friends first, then anyone else online.
        Set<String> mine = new LinkedHashSet<>();
        // LinkedHashSet keeps the service's order and drops repeated names.
        Set<String> asking = new LinkedHashSet<>();
        Set<String> sent = new LinkedHashSet<>();
        // If a later call throws, the sets keep what was added before it. For example, a failing
        // outgoing() still leaves mine and asking filled.
        try {
            for (FriendService.Entry e : friends.friends(me)) mine.add(e.username());
            for (FriendService.Entry e : friends.incoming(me)) asking.add(e.username());
            for (FriendService.Entry e : friends.outgoing(me)) sent.add(e.username());
        } catch (RuntimeException ex) {
            // The panel still works without the friends list.
            panel.getChildren().add(wrap(ArenaTheme.text(
                    "Can't read your friends list right now.", 12, "#ff5a36", false)));
        }
        List<String> online = new ArrayList<>(party.online());
        // Members are removed so they are never offered an invite or a friend button.
        online.removeAll(members);

        panel.getChildren().add(ForgeTheme.label("Friends online", "forge-caption"));
        // Keeps the order that party.online() returned.
        List<String> friendsOnline = online.stream().filter(mine::contains).toList();
        if (friendsOnline.isEmpty()) {
            panel.getChildren().add(wrap(ArenaTheme.text(mine.isEmpty()
                    ? "No friends yet. Add a player below, or play with bots."
                    : "None of your friends are online right now.", 12, "#b9a58a", false)));
        }
        for (String u : friendsOnline) {
            Button inv = ForgeTheme.quietButton("Invite");
            inv.setTooltip(new Tooltip("Ask " + u + " to fight beside you"));
            // Disabled unless this player leads and a seat is free. For example, n 4 with maxParty
            // 4 disables every Invite button.
            inv.setDisable(!lead || n >= maxParty);
            inv.setOnAction(e -> {
                party.invite(u);
                notice.accept("Invited " + u + ".");
                redraw.run();
            });
            panel.getChildren().add(line(u, false, inv));
        }

        // Incoming friend requests.
        for (String u : asking) {
            // Requests are listed whether or not the requester is online.
            Button accept = ForgeTheme.quietButton("Accept");
            accept.setOnAction(e -> { friends.accept(me, u); redraw.run(); });
            panel.getChildren().add(line(u + " wants to be friends", false, accept));
        }

        // Requesters are left out here because they already have an Accept row above.
        List<String> others = online.stream().filter(u -> !mine.contains(u) && !asking.contains(u)).toList();
        if (!others.isEmpty()) {
            panel.getChildren().add(ForgeTheme.label("Other players online", "forge-caption"));
            for (String u : others) {
                // A player with a pending outgoing request gets a plain row and no button, so the
                // request is not sent twice.
                if (sent.contains(u)) {
                    panel.getChildren().add(line(u + "  \u00b7  request sent", false));
                    continue;
                }
                Button add = ForgeTheme.quietButton("Add friend");
                add.setOnAction(e -> {
                    FriendService.Outcome o = friends.request(me, u);
                    // Any other outcome passes null to notice.
                    notice.accept(switch (o) {
                        case SENT -> "Friend request sent to " + u + ".";
                        case BECAME_FRIENDS -> "You and " + u + " are friends now.";
                        case YOU_ARE_FULL -> "Your friends list is full.";
                        case THEY_ARE_FULL -> u + "'s friends list is full.";
                        default -> null;
                    });
                    redraw.run();
                });
                panel.getChildren().add(line(u, false, add));
            }
        }
        return panel;
    }

    /**
     * The label grows to fill the row and pushes the action buttons to the right edge. With no
     * actions the row is only text.
     */
    private static HBox line(String text, boolean bold, Node... actions) {
        Label who = wrap(ArenaTheme.text(text, 13, "#f5ead2", bold));
        HBox.setHgrow(who, Priority.ALWAYS);
        HBox row = ArenaTheme.row(8, who);
        row.getChildren().addAll(actions);
        return row;
    }

    /**
     * A zero minimum width and an unbounded maximum let the label shrink and wrap inside its box
     * instead of forcing the box wider.
     */
    private static Label wrap(Label l) {
        l.setWrapText(true);
        l.setMinWidth(0);
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }
}
