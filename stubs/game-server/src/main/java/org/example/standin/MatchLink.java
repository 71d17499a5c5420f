package org.example.standin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.example.kardgame.net.Wire;

/**
 * Stand-in for the game server: one signed-in player's match connection, and what the match
 * server knows of that player. Used only under the {@link MatchServer}'s lock.
 */
final class MatchLink {
    final Account account;
    private final Socket socket;
    private final Writer out;
    /** The deck code and portrait the player last brought; null until they bring one. */
    String deck, figure;
    MatchServer.Party party;
    /** Lower-case names of the players whose party invite or duel challenge is open to this one. */
    final Set<String> invitedBy = new HashSet<>(), challengedBy = new HashSet<>();

    MatchLink(Account account, Socket socket) throws IOException {
        this.account = account;
        this.socket = socket;
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    String name() { return account.name(); }

    /** Sends one line; a failed write closes the connection, whose reader then drops the player. */
    void send(String... fields) {
        try {
            out.write(Wire.line(fields) + "\n");
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
