package org.example.standin;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.ApiJson;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the game server: answers {@code POST /rpc}. The call names a {@link RemoteApi}
 * interface, a method and its {@link ApiJson#signature}; it is answered by the stand-in's handler
 * for that interface (a bean named after it, {@code <Interface>Handler}), through its public method
 * of the same name and parameter types. The caller takes the place of every {@link Me} argument
 * and of a {@link UserAccount} argument, and a wallet or inventory argument is the caller's own.
 */
final class RpcHandler {
    private static final ObjectMapper JSON = ApiJson.mapper();

    private final ApplicationContext context;

    RpcHandler(ApplicationContext context) {
        this.context = context;
    }

    /**
     * The whole reply: ok and result, or the refusal, with the caller's wallet and cards each
     * when it differs from what that account was last sent, and always for {@code AccountService.me()}.
     */
    synchronized ObjectNode call(Account caller, JsonNode req) {
        ObjectNode reply = JSON.createObjectNode();
        boolean me = AccountService.class.getName().equals(req.path("api").asText())
                && "me".equals(req.path("method").asText());
        Caller.set(caller);
        try {
            Class<?> api = Class.forName(req.path("api").asText());
            String name = req.path("method").asText(), sig = req.path("sig").asText();
            Method m = api.isAnnotationPresent(RemoteApi.class) ? Arrays.stream(api.getMethods())
                    .filter(x -> Modifier.isAbstract(x.getModifiers()) && x.getName().equals(name)
                            && ApiJson.signature(x).equals(sig))
                    .findFirst().orElse(null) : null;
            if (m == null) throw new IllegalArgumentException("There is no call " + name + " on " + api.getSimpleName() + ".");
            if (m.isAnnotationPresent(AdminOnly.class) && !caller.admin)
                throw new SecurityException("Only an administrator may do that.");
            Object handler;
            Method target;
            try {
                handler = context.getBean(Class.forName(getClass().getPackageName() + "." + api.getSimpleName() + "Handler"));
                target = handler.getClass().getMethod(name, m.getParameterTypes());
            } catch (ClassNotFoundException | BeansException | NoSuchMethodException e) {
                throw new IllegalStateException("The game server does not answer " + api.getSimpleName() + "." + name + ".");
            }
            Object result = target.invoke(handler, arguments(caller, m, req.path("args")));
            TutorialMark mark = TutorialMark.forCall(api.getSimpleName() + "." + name);
            if (mark != null) caller.marks.add(mark);
            reply.put("ok", true);
            if (m.getReturnType() != void.class) {
                JavaType type = JSON.getTypeFactory().constructType(m.getGenericReturnType());
                reply.set("result", JSON.readTree(JSON.writerFor(type).writeValueAsString(result)));
            }
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ite ? ite.getCause() : e;
            String type = t instanceof IllegalArgumentException || t instanceof SecurityException
                    ? t.getClass().getName() : IllegalStateException.class.getName();
            if (!(t instanceof IllegalArgumentException || t instanceof IllegalStateException || t instanceof SecurityException))
                t.printStackTrace();
            reply.removeAll();
            reply.put("ok", false).put("error", t.getMessage() == null ? t.toString() : t.getMessage()).put("type", type);
        } finally {
            Caller.set(null);
        }
        ObjectNode wallet = walletOf(caller);
        JsonNode cards = JSON.valueToTree(caller.inventory.all());
        if (me || !wallet.equals(caller.sentWallet)) reply.set("wallet", caller.sentWallet = wallet);
        if (me || !cards.equals(caller.sentCards)) reply.set("inventory", caller.sentCards = cards);
        return reply;
    }

    private static ObjectNode walletOf(Account caller) {
        ObjectNode wallet = JSON.createObjectNode();
        for (Currency c : Currency.values()) wallet.put(c.name(), caller.wallet.balance(c));
        return wallet;
    }

    private static Object[] arguments(Account caller, Method m, JsonNode args) throws Exception {
        Class<?>[] types = m.getParameterTypes();
        Annotation[][] notes = m.getParameterAnnotations();
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            JsonNode a = args.path(i);
            boolean me = Arrays.stream(notes[i]).anyMatch(n -> n instanceof Me);
            if (types[i] == PlayerWallet.class) {
                caller.wallet.setPayWithRubies(a.path("payWithRubies").asBoolean());
                out[i] = caller.wallet;
            } else if (types[i] == CardInventory.class) out[i] = caller.inventory;
            else if (types[i] == UserAccount.class) out[i] = caller.user;
            else if (me && types[i] == String.class) out[i] = caller.name();
            else if (me && (types[i] == Long.class || types[i] == long.class)) out[i] = caller.id();
            else out[i] = JSON.readerFor(JSON.getTypeFactory().constructType(m.getGenericParameterTypes()[i]))
                        .readValue(a.isMissingNode() ? JSON.nullNode() : a);
        }
        return out;
    }
}
