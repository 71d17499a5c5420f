package org.example.kardgame.net;

/**
 * The version of this client build.
 */
public final class ClientVersion {
    private ClientVersion() { }

    /**
     * A compile-time constant, so classes that reference it copy the value in when they are
     * compiled.
     */
    public static final String CURRENT = "1.0.5";
}
