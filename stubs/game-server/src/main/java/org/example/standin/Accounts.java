package org.example.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.StarterDecks;
import org.example.kardgame.shop.model.Currency;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: the accounts and their session tokens, in memory. Who is a
 * developer, an admin or a playtester, and the purse a new account starts with, are settings.
 */
@Component
public class Accounts {
    private final Map<String, Account> byName = new ConcurrentHashMap<>();
    private final Map<String, Account> byToken = new ConcurrentHashMap<>();
    private final CardCatalog catalog;
    private final List<String> devs, admins, playtesters;
    private final String purse;

    public Accounts(CardCatalog catalog,
                    @Value("${standin.devs:}") String devs,
                    @Value("${standin.admins:warden,admin}") String admins,
                    @Value("${standin.playtesters:}") String playtesters,
                    @Value("${standin.purse:GOLD=5000,GEMS=500,RUBY=100}") String purse) {
        this.catalog = catalog;
        this.devs = List.of(devs.split(","));
        this.admins = List.of(admins.split(","));
        this.playtesters = List.of(playtesters.split(","));
        this.purse = purse;
    }

    /** Creates the account with the starting purse and the cards of a starter deck; returns a token. */
    public synchronized String register(String username, String password) {
        checkFilled(username, password);
        if (byName.containsKey(username.toLowerCase()))
            throw new IllegalArgumentException("That username is already taken.");
        UserAccount user = Ids.assign(new UserAccount(username, hash(password)));
        Account a = new Account(user, devs.contains(username), admins.contains(username),
                playtesters.contains(username));
        for (String coin : purse.split(",")) {
            String[] kv = coin.split("=");
            a.wallet.set(Currency.valueOf(kv[0].trim()), Integer.parseInt(kv[1].trim()));
        }
        a.inventory.replaceAll(StarterDecks.build(StarterDecks.Starter.values()[0], CardRank.COMMON, catalog));
        byName.put(username.toLowerCase(), a);
        return session(a);
    }

    public String login(String username, String password) {
        checkFilled(username, password);
        Account a = byName.get(username.toLowerCase());
        if (a == null) throw new IllegalArgumentException("There is no account called " + username + ".");
        if (!a.user.getPasswordHash().equals(hash(password)))
            throw new IllegalArgumentException("That password is wrong.");
        return session(a);
    }

    /** The account a session token belongs to, or null for an unknown token. */
    public Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** The account with that name, or null. */
    public Account byName(String username) {
        return username == null ? null : byName.get(username.toLowerCase());
    }

    public Collection<Account> all() {
        return byName.values();
    }

    private String session(Account a) {
        String token = UUID.randomUUID().toString();
        byToken.put(token, a);
        return token;
    }

    private static void checkFilled(String username, String password) {
        if (username == null || username.isBlank() || password == null || password.isBlank())
            throw new IllegalArgumentException("Enter a username and a password.");
    }

    private static String hash(String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
