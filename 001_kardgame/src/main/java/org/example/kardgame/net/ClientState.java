package org.example.kardgame.net;

import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * Per-client runtime state — the wallet, the collection, and who's signed in.
 *
 * <p>The sign-in fields are {@code volatile} so a write from a background thread is
 * visible to the UI thread.</p>
 */
public final class ClientState {
    private ClientState() { }

    /**
     * One wallet and one inventory for the whole process, never replaced.
     */
    public static final PlayerWallet WALLET = new PlayerWallet();

    /** Owned cards. */
    public static final CardInventory INVENTORY = new CardInventory();

    /**
     * The four sign-in fields are separate volatiles, so a reader may see a new account with old
     * flags while signedIn is still running.
     */
    private static volatile UserAccount account;

    /** Whether the signed-in account is a dev account. */
    private static volatile boolean dev;

    /** Whether the signed-in account is an admin. */
    private static volatile boolean admin;

    /** Whether the signed-in account has access to the playtesting tools. */
    private static volatile boolean playtest;

    /** The currently signed-in account. */
    public static UserAccount account() { return account; }

    /** True when the signed-in account is a dev account. */
    public static boolean dev() { return dev; }

    /** True when the signed-in account is an admin. */
    public static boolean admin() { return admin; }

    /** True when the signed-in account may use the playtesting tools. */
    public static boolean playtest() { return playtest; }

    /** Records who signed in. Package-private, so screens only ever read it. */
    static void signedIn(UserAccount a, boolean isDev, boolean isAdmin, boolean isPlaytest) {
        // Each write is visible on its own; there is no lock making the four change together.
        account = a;
        dev = isDev;
        admin = isAdmin;
        playtest = isPlaytest;
    }
}
