package org.example.kardgame.api;

import java.util.function.Function;

/**
 * The single place the client looks up its API implementations.
 *
 * <p>The lookup is a {@code volatile Function} so it can be installed at
 * startup from outside this module.
 */
public final class Apis {

    private Apis() {}

    /** Resolves an API interface to its implementation; fails until one is installed. */
    public static volatile Function<Class<?>, Object> lookup = c -> {
        // Until an install replaces this, every get fails here, naming the interface asked for.
        throw new IllegalStateException("No API lookup installed for " + c.getSimpleName());
    };

    /**
     * Look up an API by its interface class. The result is cast to the
     * interface so callers keep their typed methods.
     */
    public static <T> T get(Class<T> api) {
        // A result not implementing the interface fails with ClassCastException; a null result
        // passes through as null.
        return api.cast(lookup.apply(api));
    }
}
