package org.example.kardgame.gameplay.view.grimoire;

/** One row of the stat sheet: its label, its value, and the gain painted beside it. */
record StatRow(String name, String value, String gain) {
}
