package org.example.kardgame.gameplay.view;

/** Receives battle log lines. */
@FunctionalInterface
public interface BattleLogSink {
    /**
     * Called once per line of battle log text.
     */
    void log(String text);
}
