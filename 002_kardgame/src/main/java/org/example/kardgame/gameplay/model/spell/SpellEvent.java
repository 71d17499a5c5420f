package org.example.kardgame.gameplay.model.spell;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * A structured, declarative description of one mechanical change a spell wants
 * to make to the live game state. Effects RETURN events in their
 * {@link SpellResult}, and a single pipeline ({@code SpellEffectApplier.apply})
 * executes them onto the real {@code Board} / {@code GameState}.
 *
 * <p>Owners are passed as the runtime objects so the applier needs no lookup:
 * creature targets are {@code CreatureCard}s, tile targets are {@code Tile}s.
 * View-neutral.
 */
public sealed interface SpellEvent permits SpellEvent.Damage, SpellEvent.Heal, SpellEvent.AvatarDamage,
        SpellEvent.AvatarHeal, SpellEvent.ApplyStatus, SpellEvent.GrantShield, SpellEvent.AddModifier,
        SpellEvent.AttachTile, SpellEvent.Push {

    /** Reduce a creature's health by {@code amount}. */
    record Damage(CreatureCard target, int amount) implements SpellEvent {}

    /** Restore a creature's health by {@code amount}. */
    record Heal(CreatureCard target, int amount) implements SpellEvent {}

    /** Damage a player's avatar. */
    record AvatarDamage(PlayerId player, int amount) implements SpellEvent {}

    /** Heal a player's avatar by {@code amount}. */
    record AvatarHeal(PlayerId player, int amount) implements SpellEvent {}

    /** Apply a status to a creature. */
    record ApplyStatus(CreatureCard target, Status status, int value, int turns) implements SpellEvent {}

    /** Grant a temporary shield to a creature. */
    record GrantShield(CreatureCard target, int hp, int turns) implements SpellEvent {}

    /** Add a generic stat/flag modifier to a creature. */
    record AddModifier(CreatureCard target, Modifier modifier) implements SpellEvent {}

    /** Write an attachment onto a tile. */
    record AttachTile(Tile tile, TileAttachment attachment) implements SpellEvent {}

    /** Push a creature in a direction over a distance. */
    record Push(CreatureCard target, int dirRow, int dirCol, int distance) implements SpellEvent {}
}
