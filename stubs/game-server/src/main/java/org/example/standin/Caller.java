package org.example.standin;

/** Stand-in for the game server: the account whose request is being answered on this thread. */
public final class Caller {
    private static final ThreadLocal<Account> CURRENT = new ThreadLocal<>();

    private Caller() {}

    public static Account get() {
        Account a = CURRENT.get();
        if (a == null) throw new SecurityException("Not signed in.");
        return a;
    }

    static void set(Account a) {
        if (a == null) CURRENT.remove(); else CURRENT.set(a);
    }
}
