/*
 * Shares one GameServer across a test JVM. server starts it lazily and points ServerSession at its
 * ports exactly once; signUp makes sure the server is running, then registers numbered accounts
 * through the client.
 */
package org.example.kardgame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.net.ServerSession;
import org.example.standin.GameServer;

/**
 * Test helper: the game-server stand-in started in-process on free loopback ports (once a JVM),
 * with the client pointed at it, and new players signed up through the client's own
 * {@link AuthController}.
 */
public final class StandIn {
    private static GameServer server;
    /**
     * One counter serves every prefix, so names stay unique: signUp("seller") followed by
     * signUp("bidder") gives seller1 and then bidder2.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private StandIn() {}

    public static synchronized GameServer server() {
        if (server == null) {
            try {
                server = GameServer.start(0, 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ServerSession.configure("http://127.0.0.1:" + server.port(), server.gamePort());
        }
        return server;
    }

    /** A fresh account whose name starts with {@code prefix}, signed in as the client's player. */
    public static UserAccount signUp(String prefix) {
        // This is called for its effect alone: the client must be aimed at a running server before
        // registering.
        server();
        try {
            return new AuthController().register(prefix + SERIAL.incrementAndGet(), "secret");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
