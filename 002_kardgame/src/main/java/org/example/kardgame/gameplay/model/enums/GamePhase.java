/*
 * Names the planning, execution and game-over phases of a game.
 */
package org.example.kardgame.gameplay.model.enums;

public enum GamePhase { PLANNING, EXECUTION, GAME_OVER }
