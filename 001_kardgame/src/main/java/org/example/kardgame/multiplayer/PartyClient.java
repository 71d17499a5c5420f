package org.example.kardgame.multiplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.ServerSession;
import org.springframework.stereotype.Component;

/**
 * Keeps party state on the client and talks to the server over the shared {@link MatchClient} connection.
 * It mirrors the {@code PARTY}, {@code TQUEUED}, {@code USERS} and {@code PINVITED} messages the server
 * sends and tells the UI to repaint.
 *
 * <p>{@link #refreshOnline()} asks the server who's currently online.</p>
 */
@Component
public class PartyClient {
    /**
     * Only used to post party invites to the world chat channel.
     */
    private final ChatService chat;
    private MatchClient client;

    private String leader;
    private final List<String> members = new ArrayList<>();
    /** Party members with no deck chosen (the server lists them with a trailing {@code ?}). */
    private final Set<String> noDeck = new LinkedHashSet<>();
    /** Who has invited me (I haven't accepted or declined yet) — set when the server says {@code PINVITED}. */
    private final Set<String> invites = new LinkedHashSet<>();
    private List<String> online = List.of();
    private Runnable onChange = () -> {};
    /** The last failure reported (by the server or a failed connect), until the UI reads it once. */
    private String lastError;

    /** Team queue I'm in right now, or null. */
    private String teamQueueMode;
    private String teamQueueLeader;
    private int teamQueueHave;
    private int teamQueueNeed;

    public PartyClient(ChatService chat) {
        this.chat = chat;
    }

    /** Listen on the given connection (ignored if it's the one already listened to). */
    public void listen(MatchClient client) {
        // Same connection means onMessage is already registered; adding it again would handle
        // every message twice. A new connection gets its own registration.
        if (this.client == client) return;
        this.client = client;
        client.addListener(this::onMessage);
    }

    public void setOnChange(Runnable r) { onChange = r == null ? () -> {} : r; }

    public String leader()              { return leader; }
    /**
     * Outside a party this still returns one name, me, so callers never see an empty list.
     */
    public List<String> members()       { return members.isEmpty() ? List.of(ServerSession.username()) : List.copyOf(members); }
    /** Whether {@code member} has chosen a deck, as last reported by the server. */
    public boolean hasDeck(String member) { return !noDeck.contains(member); }
    public Set<String> invites()        { return Set.copyOf(invites); }
    public List<String> online()        { return online; }

    /** Whether I lead the party (also true when I'm not in one). */
    public boolean iLead() { return leader == null || leader.equals(ServerSession.username()); }

    /** The last failure reported (read once — the caller shows it), or {@code null} if there's none pending. */
    public String takeError() {
        String e = lastError;
        lastError = null;
        return e;
    }

    /**
     * Being in a queue is judged by need alone; BATTLE and cancelQueue zero it and leave mode and
     * leader as they were.
     */
    public boolean inTeamQueue()  { return teamQueueNeed > 0; }
    public String teamQueueMode() { return teamQueueMode; }
    public int teamQueueHave()    { return teamQueueHave; }
    public int teamQueueNeed()    { return teamQueueNeed; }

    /** Whether I'm in a team queue and the server named me as its leader. */
    public boolean iLeadTeamQueue() { return inTeamQueue() && ServerSession.username().equals(teamQueueLeader); }

    public String teamQueueLeader() { return teamQueueLeader; }

    // -- actions: invite / answer / leave / start ---------------------------

    public void refreshOnline()       { send("USERS"); }
    public void invite(String user)   { send("PINVITE", user); }
    /** The deck I offer for the next battle; a null figure is sent as an empty string. */
    public void deck(String code, String figure) { send("PDECK", code, figure == null ? "" : figure); }
    public void leave()               {
        send("PLEAVE");
        // Local party state is cleared straight away, without waiting for the server's PARTY
        // reply, and even if the send could not connect.
        leader = null;
        members.clear();
        noDeck.clear();
    }

    /** Accept an invite, joining that party. */
    public void accept(String from, String code, String figure) {
        invites.remove(from);
        send("PACCEPT", from, code, figure == null ? "" : figure);
    }

    public void decline(String from) {
        // Nothing is sent to the server; the invite is only dropped here.
        invites.remove(from);
        onChange.run();
    }

    // -- actions: queues and starts -----------------------------------------

    public void arenaQueue(String format)  { send("PAQUEUE", format); }

    /** The party leader starts the arena in {@code format}. */
    public void arenaStart(String format) { send("PSTART", "ARENA", format); }

    /** The party leader starts a battle of {@code kind} at {@code stage} against {@code enemyFigures}. */
    public void start(String kind, int stage, String level, List<String> enemyFigures) {
        // An empty enemyFigures list sends an empty field.
        send("PSTART", kind, Integer.toString(stage), level, String.join(",", enemyFigures));
    }

    /** The party leader starts a configured battle: {@code mode}, the ally and enemy levels, and the {@code fill}. */
    public void setupStart(String mode, String allyLevel, String enemyLevel, String fill) {
        send("PSTART", "SETUP", mode, allyLevel, enemyLevel, fill);
    }

    public void teamQueue(String mode, String deckCode) { send("TQUEUE", mode, deckCode); }

    /** The team queue's leader starts the team battle with {@code allyLevel} against {@code enemyLevel}. */
    public void teamStart(String allyLevel, String enemyLevel) { send("TQSTART", allyLevel, enemyLevel); }
    public void cancelQueue()               {
        send("CANCEL");
        teamQueueNeed = 0;
        onChange.run();
    }

    private void send(String... f) {
        // With no open connection, a new one is opened and listened to, so the first action after
        // a drop reconnects.
        if (client == null || !client.isOpen()) {
            try { listen(MatchClient.connect()); } catch (IOException e) {
                // Can't reach the server — say so rather than swallowing the click.
                lastError = "Can't reach the game server: " + e.getMessage();
                onChange.run();
                // The command is dropped, not retried; the UI learns of it through takeError.
                return;
            }
        }
        // A failed write closes the connection inside MatchClient and raises nothing here.
        client.send(f);
    }

    private void onMessage(List<String> f) {
        switch (f.get(0)) {
            case "PINVITED" -> {
                invites.add(f.get(1));
                chat.system(ChatChannel.WORLD, f.get(1) + " invited you to their party. Open the Battle Room, Challenge Hall or Arena to join.");
                onChange.run();
            }
            case "PARTY" -> {
                // A PARTY message replaces the whole member list and deck flags; nothing is
                // merged.
                leader = f.get(1);
                members.clear();
                noDeck.clear();
                // A trailing "?" marks a member with no deck chosen; track it separately from the name.
                for (String m : f.get(2).split(",")) {
                    // An empty list arrives as "", which splits into one blank entry.
                    if (m.isBlank()) continue;
                    // For example "bob?" becomes member "bob" listed in noDeck, while "ann" is a
                    // member with a deck.
                    String name = m.endsWith("?") ? m.substring(0, m.length() - 1) : m;
                    if (m.endsWith("?")) noDeck.add(name);
                    members.add(name);
                }
                onChange.run();
            }
            case "TQUEUED" -> {
                teamQueueMode = f.get(1);
                // Non-numeric counts throw out of this listener and leave the earlier fields
                // already updated.
                teamQueueHave = Integer.parseInt(f.get(2));
                teamQueueNeed = Integer.parseInt(f.get(3));
                // The leader field is optional; without it iLeadTeamQueue is false for everyone.
                teamQueueLeader = f.size() > 4 ? f.get(4) : null;
                onChange.run();
            }
            // No repaint here; the UI is not told the queue ended.
            case "BATTLE"  -> teamQueueNeed = 0;        // a match formed, so the queue is over
            case "USERS" -> {
                List<String> out = new ArrayList<>();
                // A USERS message with no list field means nobody else is online; my own name is
                // always left out.
                for (String u : f.size() > 1 ? f.get(1).split(",") : new String[0]) {
                    if (!u.isBlank() && !u.equals(ServerSession.username())) out.add(u);
                }
                online = out;
                onChange.run();
            }
            case "ERROR" -> {
                // Only queue/party failures are kept here for the UI to show; others are ignored.
                String msg = f.size() > 1 ? f.get(1) : "";
                // Matching is on the server's wording, so a reworded message stops reaching the
                // UI.
                if (msg.contains("party") || msg.contains("invite") || msg.contains("A party of")
                        || msg.contains("deck chosen") || msg.contains("still in a battle") || msg.contains("party leader")
                        || msg.contains("too big") || msg.contains("queue") || msg.contains("board")
                        || msg.contains("Finish your battle") || msg.contains("deck can't")) {
                    lastError = msg;
                    onChange.run();
                }
            }
            default -> {}
        }
    }
}
