/*
 * Holds the game's single shared Random behind static accessors, so it can be swapped for a seeded
 * instance to replay the same sequence and later swapped back to an unseeded one.
 */
package org.example.kardgame.gameplay.model.game;

import java.util.Random;

public final class GameRng {

    /**
     * The field is volatile so that a Random replaced by reseed or unseed is seen by threads that
     * call get() afterwards.
     */
    private static volatile Random rng = new Random();

    private GameRng() {
    }

    public static Random get() {
        return rng;
    }

    /**
     * Callers that kept an instance from an earlier get() still use the old one. Only calls to
     * get() made after this draw from the new seed.
     */
    public static void reseed(long seed) {
        rng = new Random(seed);
    }

    public static void unseed() {
        rng = new Random();
    }
}
