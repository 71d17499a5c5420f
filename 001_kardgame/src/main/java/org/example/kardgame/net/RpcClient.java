package org.example.kardgame.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.application.Platform;

import org.example.kardgame.api.ApiJson;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * Invokes the game-server API for a remote service proxy and applies what comes back to the
 * client's own view of the world before handing the result to the caller. Any wallet balances
 * and card counts in the reply are mirrored into {@link ClientState} here, before a refusal is
 * thrown or a result is returned.
 */
public final class RpcClient {

    private static final ObjectMapper JSON = ApiJson.mapper();

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private RpcClient() {
    }

    public static ObjectMapper json() {
        return JSON;
    }

    /**
     * Performs one server call for {@code method} on the interface {@code api}, with {@code args}
     * laid out in the method's signature order. Wallet arguments send only their payWithRubies flag
     * and inventory arguments go up as null; everything else goes up as a value.
     */
    public static Object call(Class<?> api, Method m, Object[] args) {
        // Nothing goes out without a token, so every request below carries a bearer header.
        if (!ServerSession.signedIn())
            throw new IllegalStateException("Not signed in to the game server");

        ObjectNode req = JSON.createObjectNode();
        req.put("api", api.getName());
        req.put("method", m.getName());
        req.put("sig", ApiJson.signature(m));
        ArrayNode list = req.putArray("args");
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // A proxy passes null args for a method with no parameters, so a null array is read as
            // all nulls.
            Object a = args == null ? null : args[i];
            // Balances and card counts never go up. The server's reply carries the real values,
            // and mirror copies them back into these same objects.
            if (a instanceof PlayerWallet w)
                list.addObject().put("payWithRubies", w.payWithRubies());
            else if (a instanceof CardInventory)
                list.addNull();
            else
                list.add(JSON.valueToTree(a));
        }

        JsonNode reply;
        try {
            HttpResponse<String> r = HTTP.send(
                    HttpRequest.newBuilder(URI.create(ServerSession.serverUrl() + "/rpc"))
                            .timeout(Duration.ofSeconds(30))
                            .header("Authorization", "Bearer " + ServerSession.token())
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(req)))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            // An expired session gets its own message so the user knows to sign in again.
            if (r.statusCode() == 401)
                throw new IllegalStateException("Your session with the game server has ended. Sign in again.");
            if (r.statusCode() != 200)
                throw new IllegalStateException("The game server answered " + r.statusCode());
            reply = JSON.readTree(r.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted");
        } catch (IOException e) {
            throw new IllegalStateException("The game server can't be reached: " + e.getMessage());
        }

        // Mirroring comes before the ok check, so a refused call still updates balances and cards
        // to whatever the server reported.
        mirror(reply, args);

        if (!reply.path("ok").asBoolean())
            throw refusal(reply);

        if (m.getReturnType() == void.class)
            return null;
        JsonNode result = reply.get("result");
        // A proxy cannot return null for a primitive return type, so a missing result becomes that
        // type's zero, such as 0, 0.0 or false. An empty Optional travels as null and reads back
        // as empty.
        if (result == null || result.isNull())
            return m.getReturnType().isPrimitive() ? JSON.convertValue(0, m.getReturnType())
                    : m.getReturnType() == java.util.Optional.class ? java.util.Optional.empty() : null;
        try {
            // Uses the generic return type so that element types, as in List of some model, are
            // read as that model rather than as maps.
            return JSON.readerFor(JSON.getTypeFactory().constructType(m.getGenericReturnType())).readValue(result);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the server's answer to " + m.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies the wallet and inventory carried in the reply into {@link ClientState} and into any
     * other wallet or inventory passed as an argument, on the FX thread when it is running.
     */
    private static void mirror(JsonNode reply, Object[] args) {
        JsonNode w = reply.get("wallet");
        JsonNode inv = reply.get("inventory");
        if (w == null && inv == null)
            return;
        // The JSON is parsed on the calling thread. An unknown currency name throws here, before
        // any state is touched.
        Map<Currency, Integer> balances = new EnumMap<>(Currency.class);
        if (w != null)
            w.fields().forEachRemaining(e -> balances.put(Currency.valueOf(e.getKey()), e.getValue().asInt()));
        Map<String, Integer> cards = new LinkedHashMap<>();
        if (inv != null)
            inv.fields().forEachRemaining(e -> cards.put(e.getKey(), e.getValue().asInt()));
        Runnable apply = () -> {
            if (w != null) {
                ClientState.WALLET.mirror(balances);
                if (args != null)
                    for (Object a : args)
                        if (a instanceof PlayerWallet pw && pw != ClientState.WALLET)
                            pw.mirror(balances);
            }
            if (inv != null) {
                ClientState.INVENTORY.mirror(cards);
                if (args != null)
                    for (Object a : args)
                        if (a instanceof CardInventory ci && ci != ClientState.INVENTORY)
                            ci.mirror(cards);
            }
        };
        // When JavaFX is running, a call made off the FX thread queues the update, so it may land
        // after call has returned. Without JavaFX it applies at once.
        if (!Platform.isFxApplicationThread() && fxRunning())
            Platform.runLater(apply);
        else
            apply.run();
    }

    private static boolean fxRunning() {
        try {
            // runLater throws IllegalStateException until the toolkit has started. The probe posts
            // a no-op to find out which case applies.
            Platform.runLater(() -> {});
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private static RuntimeException refusal(JsonNode reply) {
        String msg = reply.path("error").asText("The server refused");
        String type = reply.path("type").asText("");
        // endsWith matches both simple and qualified class names. Any other or missing type
        // becomes an IllegalStateException.
        if (type.endsWith("IllegalArgumentException"))
            return new IllegalArgumentException(msg);
        if (type.endsWith("SecurityException"))
            return new SecurityException(msg);
        return new IllegalStateException(msg);
    }
}
