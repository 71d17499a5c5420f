package org.example.kardgame.skilltree.model;

/** What a skill-tree node grants when unlocked. */
public enum NodeKind {
    /** Unlocks a class. */
    CLASS_PICK,
    /** Unlocks a specific spell. */
    SPELL,
    /** Increases a numeric stat. */
    STAT
}
