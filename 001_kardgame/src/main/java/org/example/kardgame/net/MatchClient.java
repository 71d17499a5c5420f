package org.example.kardgame.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * The client end of the long-lived connection to the game backend's match endpoint.
 *
 * <p>Over one connection it sends commands (starting with {@code HELLO <token>}) and receives pushed
 * events. When the server URL is https it talks to {@code wss://<host>/match}; otherwise it uses a
 * plain TCP socket to the game host and port. The connection is authenticated by the {@code HELLO}
 * token; {@link ServerSession} supplies the token and host.
 *
 * <p>A listener registers with {@link #addListener}; each received line arrives as the parsed field
 * list on the JavaFX thread.
 */
public final class MatchClient {

    /**
     * How a client line reaches the server: a WebSocket or a plain socket. Both carry the same lines.
     */
    private interface Link {
        void write(String line) throws IOException;
        boolean isOpen();
        void close();
    }

    /** The shared open connection. */
    private static MatchClient instance;

    private volatile Link link;

    private final List<Consumer<List<String>>> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> onClosed = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closedTold = new AtomicBoolean();

    private MatchClient() {}

    /**
     * Opens a connection to the game backend's match endpoint and authenticates it. Returns the shared,
     * already-open client if one is connected; opens a new one if not.
     *
     * @throws IOException if not signed in to the server, or if the connection can't be made
     */
    public static synchronized MatchClient connect() throws IOException {
        if (instance != null && instance.isOpen()) return instance;
        if (!ServerSession.signedIn()) throw new IOException("Not signed in to the game server");

        MatchClient c = new MatchClient();
        URI server = URI.create(ServerSession.serverUrl());
        // The scheme alone picks the transport; the server URL's host and port are kept and its
        // path becomes /match.
        if ("https".equalsIgnoreCase(server.getScheme())) {
            c.link = c.webSocket(URI.create("wss://" + server.getAuthority() + "/match"));
        } else {
            c.link = c.plainSocket(ServerSession.gameHost(), ServerSession.gamePort());
        }
        // HELLO is always the first line. If that write fails the link is closed, and the returned
        // client reports not open.
        c.send("HELLO", ServerSession.token());
        instance = c;
        return c;
    }

    /** Registers a listener for every line received from the server, as its parsed fields.
     *  Listeners are invoked on the JavaFX thread. */
    public void addListener(Consumer<List<String>> l) {
        if (l != null) listeners.add(l);
    }

    public void removeListener(Consumer<List<String>> l) { listeners.remove(l); }

    /** Registers a callback run (on the JavaFX thread) when the connection closes. */
    public void addOnClosed(Runnable r) { if (r != null) onClosed.add(r); }
    public void removeOnClosed(Runnable r) { onClosed.remove(r); }

    public boolean isOpen() {
        Link l = link;
        return l != null && l.isOpen();
    }

    /** Sends one line to the server; a failed write closes the connection. */
    public synchronized void send(String... fields) {
        try {
            link.write(Wire.line(fields));
        } catch (IOException | RuntimeException e) {
            close();
        }
    }

    /** Closes the connection; {@link #onClosed} listeners are told once it has ended. */
    public void close() {
        Link l = link;
        if (l != null) l.close();
    }

    /** Called by {@link Link} implementations when a line comes in; hands it to the listeners on the JavaFX thread. */
    private void arrived(String line) {
        // Blank lines, for example between two newlines, carry nothing and are dropped.
        if (line.isEmpty()) return;
        List<String> f = Wire.fields(line);
        // Parsed on the transport's thread, delivered on the JavaFX thread. The copy-on-write list
        // lets listeners be added or removed while this runs.
        Platform.runLater(() -> { for (Consumer<List<String>> l : listeners) l.accept(f); });
    }

    /** Called by a {@link Link} when the conversation is over; tells {@link #onClosed} listeners only once. */
    private void ended() {
        // onClose, onError, Link.close and the socket reader can all end up here; the flag makes
        // onClosed callbacks run only once.
        if (!closedTold.compareAndSet(false, true)) return;
        Platform.runLater(() -> { for (Runnable r : onClosed) r.run(); });
    }

    /** A line transport to {@code wss://…/match}. */
    private Link webSocket(URI address) throws IOException {
        WebSocket.Listener listener = new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                // A message can arrive in several fragments; text collects them until last is
                // true.
                text.append(data);
                if (last) {
                    // A message may hold several lines — split and hand them on in order.
                    for (String line : text.toString().split("\n")) arrived(line);
                    text.setLength(0);
                }
                // Without this request no further onText calls arrive.
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                ended();
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) { ended(); }
        };

        WebSocket ws;
        try {
            // Five seconds for the TCP connect, five for the WebSocket handshake, and at most
            // eight waiting for both.
            ws = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build()
                    .newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .buildAsync(address, listener)
                    .get(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException("The match server is not answering");
        }

        return new Link() {
            public void write(String line) throws IOException {
                try {
                    // Each line is one complete WebSocket message, and the write blocks for up to
                    // ten seconds.
                    ws.sendText(line + "\n", true).get(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted");
                } catch (ExecutionException | TimeoutException e) {
                    throw new IOException(e);
                }
            }

            // Open only while both directions are open.
            public boolean isOpen() { return !ws.isOutputClosed() && !ws.isInputClosed(); }

            public void close() {
                // A failed close frame is ignored; abort then tears the link down regardless.
                if (!ws.isOutputClosed()) ws.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(x -> null);
                ws.abort();
                ended();
            }
        };
    }

    /** A line transport straight to the game backend's TCP port. */
    private Link plainSocket(String host, int port) throws IOException {
        Socket s = new Socket();
        // Connect timeout in milliseconds; a host that does not answer fails with an IOException.
        s.connect(new InetSocketAddress(host, port), 5000);
        s.setTcpNoDelay(true);       // every line is a complete message — nothing should wait to be coalesced
        s.setKeepAlive(true);        // let the OS notice a connection that died without saying so
        OutputStream out = s.getOutputStream();

        // One reader thread per connection; readLine returns null when the server closes the
        // stream.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    s.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) arrived(line);
            } catch (IOException ignored) {
                // the connection dropped; ended() below tells the listeners
            } finally {
                try { s.close(); } catch (IOException ignored) {}
                ended();
            }
        }, "kard-match-client");
        // Daemon, so an open connection does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();

        return new Link() {
            public void write(String line) throws IOException {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }

            // Reflects only a local close; after the peer goes away this stays true until the
            // reader's finally closes the socket.
            public boolean isOpen() { return !s.isClosed(); }

            // Closing the socket makes the reader's readLine fail, and its finally calls ended().
            public void close() { try { s.close(); } catch (IOException ignored) {} }
        };
    }
}
