package org.example.kardgame.gameplay.model.game;

import java.util.Random;

/** java.util.Random, whose seeded sequence is fixed by its specification and so the same on every JVM. */
public class JdkRandom extends Random {
    public JdkRandom() { }

    public JdkRandom(long seed) { super(seed); }
}
