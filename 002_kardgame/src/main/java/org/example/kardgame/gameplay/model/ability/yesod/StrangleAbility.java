package org.example.kardgame.gameplay.model.ability.yesod;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;

/**
 * At end of turn, <b>Strangle</b>: if a living enemy stands directly ahead, the
 * serpent wraps it. The prey gains the serpent's max health (permanently) and is
 * healed by that amount, is taken over to the serpent's side, and the serpent
 * leaves its own tile to become the prey's rider.
 */
public class StrangleAbility implements SpecialAbility {

  @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_END; }

  @Override public String getName() { return "Strangle"; }

  @Override public String getDescription() {
    return "Wraps around the enemy directly ahead: it gains the serpent's max health "
        + "and joins your side, but cannot move, attack or use abilities — a wall its "
        + "own side must cut through. When it dies, the serpent dies with it.";
  }

  @Override
  public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
    // A dead serpent does not strangle.
    if (self == null || !self.isAlive() || selfTile == null || gameState == null) return;
    Board board = gameState.getBoard();
    if (board == null) return;

    CreatureCard victim = enemyDirectlyAhead(self, selfTile, board);
    if (victim == null) return;   // nothing to strangle

    // Taken whole: gains and heals the serpent's max health, then changes sides.
    int added = self.effectiveMaxHealth();
    // Duration -1 makes the max-health gain permanent, and the max is raised before the heal.
    victim.addModifier(new Modifier("STAT::MAX_HEALTH_BONUS", added, Modifier.PERMANENT));
    victim.heal(added);
    victim.setOwnerId(self.getOwnerId());
    // The serpent leaves its tile and rides the prey.
    selfTile.removeCard();
    victim.setRider(self);
  }

  /** The living enemy creature directly ahead of {@code self} along its lane, if any. */
  private CreatureCard enemyDirectlyAhead(CreatureCard self, Tile from, Board board) {
    int dir = self.getMoveDirection(board);
    if (dir == 0) return null;   // no direction to look toward
    // Only the adjacent column is checked, with no scan past it.
    Tile ahead = board.getTile(from.getRow(), from.getCol() + dir);
    if (ahead == null || !ahead.hasCard() || !(ahead.getCard() instanceof CreatureCard cc)) return null;
    if (!cc.isAlive()) return null;
    PlayerId mine = self.getOwnerId();
    // A serpent with no owner never strangles, and only enemies of its owner qualify.
    return (mine != null && mine.isEnemyOf(cc.getOwnerId())) ? cc : null;
  }
}
