package org.example.kardgame.gameplay.model.ability.voidfaction;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * "Void Cast": an {@link AbilityTrigger#ON_DAMAGE_TAKEN} interception. Each
 * incoming hit has a 50% chance of being negated entirely, consulted through
 * {@link SpecialAbility#rollDamageNegation}.
 *
 * <p><b>Ascension "Star-Swallow":</b> a negated hit also heals the creature by 1.</p>
 */
public class VoidCastAbility implements SpecialAbility {

  public static final String NAME = "Void Cast";
  /** Negate-chance % scaling key. */
  public static final String KEY_NEGATE = "negate";
  public static final String STAR_SWALLOW = "Star-Swallow";

  /** Star-Swallow: +1 heal on a negated hit. */
  public static final int SWALLOW_HEAL = 1;
  /** Default chance % to negate a hit. */
  public static final int NEGATE_CHANCE_PCT = 50;

  @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_DAMAGE_TAKEN; }

  @Override public String getName() { return NAME; }

  @Override public String getDescription() {
    return "50% chance to negate all incoming damage from a hit entirely.";
  }

  /**
   * Intentionally empty, because all the work happens per hit in rollDamageNegation.
   */
  @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
    // Reactive only — the interception below does the work, per hit.
  }

  @Override public boolean rollDamageNegation(CreatureCard self) {
    // nextInt(100) yields 0..99, so a scaled chance of 50 negates 50 of 100 rolls. A value of 100
    // or more always negates, and 0 or less never does.
    boolean negated = GameRng.get().nextInt(100)
        < AbilityScaling.value(NEGATE_CHANCE_PCT, self, NAME, KEY_NEGATE);
    // Star-Swallow heals only on a successful negation, once per negated hit, and only when that
    // clause is unlocked.
    if (negated && AbilityScaling.unlocked(self, NAME, STAR_SWALLOW)) {
      self.heal(SWALLOW_HEAL);
    }
    return negated;
  }
}
