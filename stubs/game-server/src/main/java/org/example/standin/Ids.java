package org.example.standin;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game server: its database's ids, handing out the generated {@code id} that a
 * JPA provider would write into an entity's field.
 */
public final class Ids {
    /**
     * Unlike a database sequence, this in-memory count restarts at 1 each run.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    private Ids() {}

    /** Gives the entity the next id and returns it. */
    public static <T> T assign(T entity) {
        try {
            Field f = entity.getClass().getDeclaredField("id");
            f.setAccessible(true);
            f.set(entity, NEXT.getAndIncrement());
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
