package org.example.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.example.kardgame.api.ApiJson;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Stand-in for the game server: the server itself, which is not part of this code base. It keeps
 * everything in memory and answers the client's own protocol on loopback: sign-in, the asset
 * manifest and assets, and {@code /rpc} over HTTP ({@code standin.port}, default 7777), and the
 * match connection on {@code standin.game-port} (default 7778). The rules it applies are 002's,
 * read from 002's own Spring components, created in a small context of its own.
 */
public final class GameServer implements AutoCloseable {
    private static final ObjectMapper JSON = ApiJson.mapper();

    private final AnnotationConfigApplicationContext context;
    private final HttpServer http;
    private final MatchServer match;
    private final Accounts accounts;
    private final Path assets;

    public static void main(String[] args) throws IOException {
        GameServer s = start(Integer.getInteger("standin.port", 7777), Integer.getInteger("standin.game-port", 7778));
        System.out.println("[stand-in] game server on http://localhost:" + s.port() + ", match port " + s.gamePort());
    }

    /** Starts both listeners; a port of 0 picks a free one. */
    public static GameServer start(int port, int gamePort) throws IOException {
        return new GameServer(port, gamePort);
    }

    private GameServer(int port, int gamePort) throws IOException {
        context = new AnnotationConfigApplicationContext();
        // 002's components and this stand-in's own, and nothing else that shares their packages.
        String api = CardCatalog.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String own = GameServer.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        ClassPathBeanDefinitionScanner scan = new ClassPathBeanDefinitionScanner(context);
        scan.addExcludeFilter((reader, factory) -> {
            String at = reader.getResource().getURL().getPath();
            return !at.contains(api) && !at.contains(own);
        });
        scan.scan("org.example.kardgame", "org.example.standin");
        context.refresh();
        accounts = context.getBean(Accounts.class);
        String dir = System.getProperty("standin.assets");
        assets = dir == null || dir.isBlank() ? null : Path.of(dir).toAbsolutePath().normalize();

        RpcHandler rpc = new RpcHandler(context);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/login", ex -> signIn(ex, false));
        http.createContext("/api/register", ex -> signIn(ex, true));
        http.createContext("/api/manifest", this::manifest);
        http.createContext("/assets/", this::asset);
        http.createContext("/rpc", ex -> {
            Account caller = accounts.byToken(bearer(ex));
            if (caller == null) { send(ex, 401, "Sign in first."); return; }
            send(ex, 200, rpc.call(caller, JSON.readTree(ex.getRequestBody())).toString());
        });
        http.start();
        match = new MatchServer(gamePort, context, rpc);
    }

    public int port() { return http.getAddress().getPort(); }

    public int gamePort() { return match.port(); }

    public <T> T bean(Class<T> type) { return context.getBean(type); }

    @Override
    public void close() {
        http.stop(0);
        match.close();
        context.close();
    }

    private void signIn(HttpExchange ex, boolean register) throws IOException {
        JsonNode body = JSON.readTree(ex.getRequestBody());
        String user = body.path("username").asText(), password = body.path("password").asText();
        String token;
        try {
            token = register ? accounts.register(user, password) : accounts.login(user, password);
        } catch (IllegalArgumentException refused) {
            send(ex, register ? 409 : 401, refused.getMessage());
            return;
        }
        Account a = accounts.byToken(token);
        ObjectNode reply = JSON.createObjectNode().put("token", token);
        reply.set("account", JSON.valueToTree(a.user));
        reply.put("dev", a.dev).put("admin", a.admin).put("playtest", a.playtest);
        send(ex, 200, reply.toString());
    }

    /** One path a line, relative to the assets folder; none when no folder is set. */
    private void manifest(HttpExchange ex) throws IOException {
        if (accounts.byToken(bearer(ex)) == null) { send(ex, 401, "Sign in first."); return; }
        if (assets == null || !Files.isDirectory(assets)) { send(ex, 200, ""); return; }
        try (Stream<Path> files = Files.walk(assets)) {
            send(ex, 200, files.filter(Files::isRegularFile)
                    .map(p -> assets.relativize(p).toString().replace('\\', '/'))
                    .collect(Collectors.joining("\n")));
        }
    }

    private void asset(HttpExchange ex) throws IOException {
        if (accounts.byToken(bearer(ex)) == null) { send(ex, 401, "Sign in first."); return; }
        String rel = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/assets/".length()),
                StandardCharsets.UTF_8);
        Path file = assets == null ? null : assets.resolve(rel).normalize();
        if (file == null || !file.startsWith(assets) || !Files.isRegularFile(file)) { send(ex, 404, ""); return; }
        byte[] data = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    /** The session token from the bearer header, or else from the {@code kard_session} cookie. */
    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) return auth.substring(7).trim();
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";"))
                if (c.trim().startsWith("kard_session=")) return c.trim().substring("kard_session=".length());
        return null;
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
