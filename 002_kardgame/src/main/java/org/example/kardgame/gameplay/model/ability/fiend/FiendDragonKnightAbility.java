package org.example.kardgame.gameplay.model.ability.fiend;

/**
 * <b>Deprecated alias</b> of {@link ArchfiendDragonKnightAbility}; behavior is inherited unchanged.
 */
@Deprecated(forRemoval = true)
public class FiendDragonKnightAbility extends ArchfiendDragonKnightAbility {
}
