package org.example.kardgame.gameplay.model.ability.voidfaction;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * "Void Cleave": whatever strikes this creature is struck back for this
 * creature's effective damage.
 *
 * <p><b>Ascension "Gravity Well":</b> the attacker, if it survives, gets −10%
 * dodge for 2 turns (a {@link Clauses#refresh} of the dodge stat).</p>
 */
public class VoidCleaveAbility implements SpecialAbility {

  public static final String NAME = "Void Cleave";
  /** Cleave-damage scaling key. */
  public static final String KEY_CLEAVE = "cleave";
  public static final String GRAVITY_WELL = "Gravity Well";

  /** Gravity Well: −10% dodge. */
  public static final int WELL_DODGE = 10;
  /** Gravity Well: lasts this many turns. */
  public static final int WELL_TURNS = 2;

  @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_DAMAGE_TAKEN; }

  @Override public String getName() { return NAME; }

  @Override public String getDescription() {
    return "Whatever strikes this creature is struck back for the same damage, "
        + "whether or not Void Cast negated the original hit.";
  }

  @Override public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
    CreatureCard attacker = self.getLastAttacker();
    // Retaliation needs a recorded, living attacker and a living self, so a creature killed by the
    // hit never strikes back.
    if (attacker == null || !attacker.isAlive() || !self.isAlive()) return;
    // Strikes back with this creature's own effective damage scaled by KEY_CLEAVE, not with the
    // damage it received.
    gameState.damageCreature(attacker, AbilityScaling.value(
        self.effectiveDamage(), self, NAME, KEY_CLEAVE));
    // The attacker is checked for life again because the cleave may have just killed it, and a
    // dead attacker gets no debuff.
    if (AbilityScaling.unlocked(self, NAME, GRAVITY_WELL) && attacker.isAlive()) {
      // The negative amount lowers dodge by 10 points for WELL_TURNS turns.
      Clauses.refresh(attacker, self, "STAT::DODGE_PCT", -WELL_DODGE, WELL_TURNS);
    }
  }
}
