package org.example.kardgame.gameplay.model.enums;

/** Left or right side of the board. */
public enum BoardSide { LEFT, RIGHT }
