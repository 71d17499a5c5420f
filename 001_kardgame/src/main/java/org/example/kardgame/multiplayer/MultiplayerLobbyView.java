/*
 * Runs the matchmaking screen. show builds the scene and then connects; server frames arrive in
 * onMessage, which updates the online list, the search state and the challenge invites, and the
 * rebuild methods redraw the players and invites boxes. Queue, challenge and accept all send the
 * deck code from myDeckCode, which re-reads the saved selection each time. The invites and online
 * fields survive a re-show, while the UI nodes and the searching flag are replaced. Each connect
 * also hands OnlineBattles a callback that shows this lobby again when a battle ends.
 */
package org.example.kardgame.multiplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.friends.service.FriendService;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.net.DeckCode;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.ServerSession;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/** The matchmaking lobby: quick match, challenges and the players online. */
@Component
public class MultiplayerLobbyView {

    /**
     * Fewest main-deck cards allowed for queueing, challenging or accepting.
     */
    private static final int MIN_DECK = 5;

    private final DeckPersistence decks;
    private final GrimoireView grimoire;
    private final FriendService friends;
    private final OnlineBattles battles;

    private Stage stage;
    private Runnable onBack;
    /**
     * Null while not connected and after the connection closes, which turns every action into a
     * no-op.
     */
    private MatchClient client;
    /** Where we registered the handlers below. Re-showing the lobby must not add
     *  a second set. */
    private MatchClient listening;
    private Label status;
    private Button quick;
    /**
     * Set only when the server answers QUEUED, not when QUEUE is sent.
     */
    private boolean searching;
    private VBox playersBox;
    private VBox invitesBox;
    /**
     * Challengers in arrival order. A repeated challenge from the same player shows as one row.
     */
    private final Set<String> invites = new LinkedHashSet<>();
    /**
     * Holds the names from the last USERS frame, without the local player.
     */
    private List<String> online = List.of();

    public MultiplayerLobbyView(DeckPersistence decks,
                                GrimoireView grimoire,
                                FriendService friends,
                                OnlineBattles battles) {
        this.decks = decks;
        this.grimoire = grimoire;
        this.friends = friends;
        this.battles = battles;
    }

    public void show(Stage stage, Runnable onBack) {
        this.stage = stage;
        this.onBack = onBack;
        // A new lobby never starts in the searching state, even if a search was running when it
        // was left.
        this.searching = false;

        status = ForgeTheme.label("");
        status.setWrapText(true);

        quick = ForgeTheme.button("Quick Match");
        quick.setOnAction(e -> toggleQuickMatch());
        Button refresh = ForgeTheme.quietButton("Refresh");
        refresh.setOnAction(e -> {
            if (client != null) client.send("USERS");
        });

        Map<String, Integer> sel = decks.loadSelection(DeckSlot.PLAYER);
        // Counted once for the header and the Quick Match gate; later checks re-read through
        // myDeckCode.
        int count = DeckCode.mainCount(sel);
        Label deck = ForgeTheme.label("Your Grimoire deck: " + count + " cards, "
                + pretty(grimoire.resolvePlayerClass().name()), "forge-heading");
        Label rules = ForgeTheme.label("Duels play every card at its base level. "
                + "Ascension, gear and reputation stay out, and the result changes no rating.");
        rules.setWrapText(true);
        rules.getStyleClass().add("forge-caption");

        invitesBox = new VBox(8);
        // Filled at once so invites received before this show reappear.
        rebuildInvites();
        playersBox = new VBox(6);
        ScrollPane players = new ScrollPane(playersBox);
        players.setFitToWidth(true);
        players.setPrefHeight(320);

        HBox playersHead = ForgeTheme.row(10,
                ForgeTheme.label("Players online", "forge-heading"),
                ForgeTheme.spacer(), refresh);
        playersHead.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(14, deck, rules, ForgeTheme.row(10, quick),
                status, invitesBox, playersHead, players);
        body.setPadding(new Insets(16));
        body.setMaxWidth(760);
        VBox.setVgrow(players, Priority.ALWAYS);
        VBox window = ForgeTheme.window("Multiplayer", "Back", this::leave, null, body, null);
        window.setMaxWidth(820);

        Scene scene = new Scene(ForgeTheme.screen(UiSkin.Wallpaper.ARENA_GATE, window,
                new Insets(60, 40, 60, 40)));
        ScreenSwitcher.show(stage, scene);

        // Quick Match is disabled first, so connect sees the disabled button and does not
        // overwrite this warning with the connected message.
        if (count < MIN_DECK) {
            quick.setDisable(true);
            say("Build a deck of at least " + MIN_DECK + " cards in the Grimoire first.", true);
        }
        connect();
    }

    private void connect() {
        try {
            // A new connect runs on each show. The identity check below keeps handlers from being
            // added twice when the same client comes back.
            client = MatchClient.connect();
        } catch (IOException e) {
            say("Can't reach the game server: " + e.getMessage(), true);
            quick.setDisable(true);
            return;
        }
        // One set of handlers per client, registered once.
        if (client != listening) {
            client.addListener(this::onMessage);
            client.addOnClosed(this::onClosed);
            listening = client;
        }
        // A finished battle returns to this lobby.
        battles.returnTo(() -> show(stage, onBack));
        // The answer arrives in onMessage and fills the players box.
        client.send("USERS");
        if (!quick.isDisabled())
            say("Connected to the game server as " + ServerSession.username() + ".", false);
    }

    private void leave() {
        // CANCEL is sent only for a running search.
        if (searching && client != null) client.send("CANCEL");
        // The connection itself stays open.
        searching = false;
        onBack.run();
    }

    private String myDeckCode() {
        Map<String, Integer> sel = decks.loadSelection(DeckSlot.PLAYER);
        // Null means the deck is too small; every caller turns that into a message and sends
        // nothing.
        if (DeckCode.mainCount(sel) < MIN_DECK) return null;
        return DeckCode.encode(grimoire.resolvePlayerClass(), sel);
    }

    // --- actions --------------------------------------------------------

    private void toggleQuickMatch() {
        if (client == null) return;
        if (searching) {
            client.send("CANCEL");
            searching = false;
            quick.setText("Quick Match");
            say("Search cancelled.", false);
            return;
        }
        String code = myDeckCode();
        if (code == null) {
            say("Your deck needs at least " + MIN_DECK + " cards.", true);
            return;
        }
        // The button text and the searching flag change only once QUEUED comes back.
        client.send("QUEUE", code);
    }

    private void challenge(String user) {
        if (client == null) return;
        String code = myDeckCode();
        if (code == null) {
            say("Your deck needs at least " + MIN_DECK + " cards.", true);
            return;
        }
        client.send("CHALLENGE", user, code);
        say("Challenge sent to " + user + ".", false);
    }

    private void answer(String from, boolean accept) {
        // The row goes first, whatever follows, even when disconnected or when the deck is too
        // small to accept.
        invites.remove(from);
        rebuildInvites();
        if (client == null) return;
        if (!accept) {
            client.send("DECLINE", from);
            return;
        }
        String code = myDeckCode();
        if (code == null) {
            say("Your deck needs at least " + MIN_DECK + " cards.", true);
            return;
        }
        client.send("ACCEPT", from, code);
    }

    // --- protocol -------------------------------------------------------

    private void onMessage(List<String> f) {
        // Field 0 is the command and field 1, when present, its argument.
        switch (f.get(0)) {
            case "USERS" -> {
                online = new ArrayList<>();
                // The argument is comma-separated. For example, "ann,,bob,me" with local name "me"
                // gives [ann, bob].
                for (String u : f.size() > 1 ? f.get(1).split(",") : new String[0])
                    if (!u.isBlank() && !u.equals(ServerSession.username())) online.add(u);
                rebuildPlayers();
            }
            case "QUEUED" -> {
                searching = true;
                quick.setText("Cancel search");
                say("Looking for an opponent.", false);
            }
            case "CHALLENGED" -> {
                invites.add(f.get(1));
                rebuildInvites();
            }
            case "DECLINED" -> say(f.get(1) + " declined your challenge.", true);
            case "ERROR" -> {
                // An error is shown only while the status label sits in a scene.
                if (status != null && stage != null && status.getScene() != null) say(f.get(1), true);
            }
            default -> { /* other messages are not for the lobby */ }
        }
    }

    private void onClosed() {
        if (status != null) say("The connection to the game server was lost. "
                + "Leave and come back to reconnect.", true);
        // After this, Refresh and every action do nothing until the lobby is shown again.
        client = null;
    }

    // --- rendering ------------------------------------------------------

    private void rebuildPlayers() {
        if (playersBox == null) return;
        playersBox.getChildren().clear();
        // Friends first, then everyone else, each group alphabetically.
        Set<String> mine = new LinkedHashSet<>();
        try {
            for (FriendService.Entry e : friends.friends(ServerSession.username()))
                mine.add(e.username());
        } catch (RuntimeException e) {
            // Without the friends list nobody is marked as a friend.
        }
        List<String> sorted = new ArrayList<>(online);
        // Friends sort before everyone else, and within a group String.compareTo decides, which is
        // case-sensitive. For example, friends {zed} and online [bob, zed, amy] gives zed, amy,
        // bob.
        sorted.sort((a, b) -> mine.contains(a) == mine.contains(b)
                ? a.compareTo(b) : (mine.contains(a) ? -1 : 1));

        if (sorted.isEmpty())
            playersBox.getChildren().add(ForgeTheme.label(
                    "Nobody else is online right now. Quick Match waits for the next player.",
                    "forge-caption"));
        for (String u : sorted) {
            Button go = ForgeTheme.button("Challenge");
            go.setOnAction(e -> challenge(u));
            // Disabled only when Quick Match is off and the deck is also too small. When only the
            // connection failed, the button stays enabled but challenge sends nothing.
            go.setDisable(quick.isDisabled() && myDeckCode() == null);
            Label name = ForgeTheme.label(mine.contains(u) ? u + "   (friend)" : u);
            HBox row = ForgeTheme.row(10, name, ForgeTheme.spacer(), go);
            row.setAlignment(Pos.CENTER_LEFT);
            playersBox.getChildren().add(row);
        }
        ForgeTheme.fullText(playersBox);
    }

    private void rebuildInvites() {
        if (invitesBox == null) return;
        invitesBox.getChildren().clear();
        for (String from : invites) {
            Button yes = ForgeTheme.button("Accept");
            yes.setOnAction(e -> answer(from, true));
            Button no = ForgeTheme.quietButton("Decline");
            no.setOnAction(e -> answer(from, false));
            HBox row = ForgeTheme.row(10, ForgeTheme.label(from + " challenges you to a duel"),
                    ForgeTheme.spacer(), yes, no);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("forge-pill");
            row.setPadding(new Insets(6, 12, 6, 12));
            invitesBox.getChildren().add(row);
        }
        ForgeTheme.fullText(invitesBox);
    }

    private void say(String text, boolean bad) {
        // Nothing to paint before the lobby is built.
        if (status == null) return;
        status.setText(text);
        // Both classes are removed first, so exactly one is applied at a time.
        status.getStyleClass().removeAll("forge-status-bad", "forge-status-good");
        status.getStyleClass().add(bad ? "forge-status-bad" : "forge-status-good");
    }

    private static String pretty(String enumName) {
        // For example, "FIRE_MAGE" becomes "fire mage" and then "Fire mage".
        String s = enumName.toLowerCase().replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
