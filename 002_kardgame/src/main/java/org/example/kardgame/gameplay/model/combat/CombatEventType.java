package org.example.kardgame.gameplay.model.combat;

/** The kind of thing a {@link CombatEvent} records. */
public enum CombatEventType { MOVE, ATTACK_CREATURE, ATTACK_PLAYER, DEATH, ABILITY_DAMAGE,
                              /**
                               * MOVE also covers teleports and jumps, told apart by flags.
                               * STATUS_APPLIED also carries Legion Soul, siphon and form beats
                               * through fx.
                               */
                              ABILITY_CAST, THROW, DODGE, SPELL_CAST, HEAL, PUSH, STATUS_APPLIED,
                              SHIELD_GRANTED, TILE_ATTACHED,
                              /** A spell visual; the spell id rides as fx. */
                              SPELL_FX,
                              /** Direct hero damage attributed to a spell. */
                              PLAYER_DAMAGE,
                              /** A stat change on a creature; fx names the stat. */
                              STAT_CHANGE,
                              /** A voice line: fx = the cue, creature = the speaker. */
                              VOICE_CUE,
                              /** A creature was summoned onto its tile. */
                              SUMMON }
