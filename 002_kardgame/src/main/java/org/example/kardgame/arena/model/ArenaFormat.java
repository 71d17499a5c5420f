package org.example.kardgame.arena.model;

import org.example.kardgame.gameplay.model.enums.GameMode;

/**
 * The team formats offered in arena mode.
 * <p>
 * A format binds three things that must agree: who sits in a seat (the team
 * size), how a board holds them (the {@link GameMode}), and what stands on the
 * enemy side (the {@link EnemyDecks}).
 */
public enum ArenaFormat {
    /**
     * Team size must match what the game mode seats; getSlotCount() doubles it, so 2 players a
     * side gives 4 seats.
     */
    TWO_V_TWO     ("2v2",             2, GameMode.TWO_VS_TWO,       EnemyDecks.SEEDED),
    FOUR_V_FOUR   ("4v4",             4, GameMode.FOUR_VS_FOUR,     EnemyDecks.SEEDED),
    /**
     * Same team size and enemy decks as FOUR_V_FOUR; only the board layout differs.
     */
    FOUR_V_FOUR_WIDE("4v4 (8 rows)",  4, GameMode.FOUR_VS_FOUR_WIDE, EnemyDecks.SEEDED),
    /**
     * These two share FOUR_V_FOUR_WIDE's team size and board; only the enemy decks differ.
     */
    DEMON_HORDE   ("8v8 Demons",      4, GameMode.FOUR_VS_FOUR_WIDE, EnemyDecks.DEMONS),
    MIRROR        ("8v8 Mirror",      4, GameMode.FOUR_VS_FOUR_WIDE, EnemyDecks.MIRROR);

    /** What stands on the enemy side of the queue. */
    public enum EnemyDecks { SEEDED, DEMONS, MIRROR }

    private final String displayName;
    private final int teamSize;
    private final GameMode gameMode;
    private final EnemyDecks enemyDecks;

    ArenaFormat(String displayName, int teamSize, GameMode gameMode, EnemyDecks enemyDecks) {
        this.displayName = displayName;
        this.teamSize = teamSize;
        this.gameMode = gameMode;
        this.enemyDecks = enemyDecks;
    }

    public String getDisplayName() { return displayName; }
    /** Players per side. */
    public int getTeamSize() { return teamSize; }
    /** Seats on the board: both sides. */
    public int getSlotCount() { return teamSize * 2; }
    public GameMode getGameMode() { return gameMode; }
    public EnemyDecks getEnemyDecks() { return enemyDecks; }
}
