package org.example.kardgame.gameplay.model.ability.yesod;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.service.YesodSeed;

/**
 * Calls an Astral Serpent onto the first free tile ahead once
 * {@link #SUMMON_COOLDOWN_TURNS} turns have passed without a living serpent of
 * her own. While a serpent lives, the wait is reset. Never two at once.
 *
 * <p><b>Ascension "Moon-Scaled":</b> the serpent arrives with a shield lasting
 * its first three turns.</p>
 *
 * <p><b>Ascension "Tamer's Bond":</b> the serpent arrives with permanent bonus
 * damage and dodge.</p>
 */
public class SerpentSummonAbility implements SpecialAbility {

  /** Turns without a living serpent before a new one may be called. */
  public static final int SUMMON_COOLDOWN_TURNS = 3;
  /** The summoned creature's name. */
  public static final String SERPENT_NAME = "Astral Serpent";

  public static final String NAME = "Call the Astral Serpent";
  /** Cooldown reduction in turns scaling key. */
  public static final String KEY_FASTER = "faster";
  /** Moon-Scaled shield scaling key. */
  public static final String KEY_SHIELD = "shield";

  public static final String MOON_SCALED = "Moon-Scaled";
  /** Moon-Scaled: base shield amount. */
  public static final int SCALE_SHIELD = 3;
  public static final int SCALE_TURNS = 3;

  public static final String TAMERS_BOND = "Tamer's Bond";
  /** Granted onto the serpent on arrival. */
  public static final int BOND_ATTACK = 1;
  public static final int BOND_DODGE = 10;

  // absent at match start, so the first spawn is immediate
  private int turnsWithoutSerpent = SUMMON_COOLDOWN_TURNS;

  /** Turns she must wait between serpents, reduced by {@link #KEY_FASTER} (at least 1). */
  private static int cooldown(CreatureCard self) {
    // With faster 1 the wait is 2 turns. With faster 3 or more it clamps to 1, so at least one
    // turn start without a serpent always passes before a new call.
    return Math.max(1, SUMMON_COOLDOWN_TURNS
        - AbilityScaling.value(0, self, NAME, KEY_FASTER));
  }

  @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }

  @Override public String getName() { return NAME; }

  @Override public String getDescription() {
    return "Summons an Astral Serpent on the first free tile ahead. "
        + "Only one at a time — if it dies, another can be called after "
        + SUMMON_COOLDOWN_TURNS + " turns.";
  }

  @Override
  public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
    if (self == null || selfTile == null || gameState == null) return;
    Board board = gameState.getBoard();
    if (board == null) return;

    if (serpentAlive(self, board)) {
      // Any living serpent resets the wait, so the cooldown only counts consecutive serpent-free
      // turn starts.
      turnsWithoutSerpent = 0;   // a serpent still lives — the wait starts over
      return;
    }
    // The counter is incremented before the comparison. Starting at 3 it reaches 4 on the first
    // turn start, so the first summon is immediate. After a death with cooldown 3, turns 1 and 2
    // return here and turn 3 summons.
    if (++turnsWithoutSerpent < cooldown(self)) return;

    // The serpent is built before a tile is known so canHold can test it. If no tile is found it
    // is dropped and the counter stays at or past the cooldown, so the next turn retries.
    CreatureCard serpent = YesodSeed.astralSerpent(self.getRank());
    Tile target = firstFreeTileAhead(self, selfTile, board, serpent);
    if (target == null) return;   // no free tile ahead — try again next turn

    // Owner and turn state are set before placement, so the serpent joins her side already marked
    // as placed this turn.
    serpent.setOwnerId(self.getOwnerId());
    serpent.resetTurnState();
    serpent.markPlacedThisTurn();
    // The summon is recorded only when placeCard reports success.
    if (target.placeCard(serpent)) {
      gameState.recordSummon(serpent);
    }
    turnsWithoutSerpent = 0;

    // Moon-Scaled: a scaled shield for the serpent's first turns
    if (AbilityScaling.unlocked(self, NAME, MOON_SCALED)) {
      // The shield amount scales from a base of 3 via KEY_SHIELD, while its duration stays fixed
      // at SCALE_TURNS.
      serpent.grantShield(AbilityScaling.value(SCALE_SHIELD, self, NAME, KEY_SHIELD), SCALE_TURNS);
    }
    // Tamer's Bond: permanent bonuses from the first moment
    if (AbilityScaling.unlocked(self, NAME, TAMERS_BOND)) {
      // Duration -1 is what makes these Tamer's Bond bonuses permanent.
      serpent.addModifier(new Modifier("STAT::DAMAGE_BONUS", BOND_ATTACK, Modifier.PERMANENT));
      serpent.addModifier(new Modifier("STAT::DODGE_PCT", BOND_DODGE, Modifier.PERMANENT));
    }
  }

  @Override public int turnsUntilReady(CreatureCard self, Board board) {
    // -1 means no countdown, either because a serpent is alive or because an input is missing.
    if (self == null || board == null || serpentAlive(self, board)) return -1;
    // With cooldown 3 and one serpent-free turn, this gives 2. The clamp shows 1 at match start,
    // where the counter starts at 3.
    return Math.max(1, cooldown(self) - turnsWithoutSerpent);
  }

  /** Whether one of {@code self}'s serpents is still alive on the board. */
  private boolean serpentAlive(CreatureCard self, Board board) {
    for (CreatureCard c : board.getPlayerCreatures(self.getOwnerId())) {
      // Matching is by name, so any living Astral Serpent of this owner blocks a new call, not
      // just one this ability summoned.
      if (c != null && c.isAlive() && SERPENT_NAME.equals(c.getName())) return true;
      // a serpent riding another creature counts as well
      CreatureCard r = c == null ? null : c.getRider();
      // A serpent that has strangled something has left its tile and lives on as the prey's rider,
      // so it is only reachable here.
      if (r != null && r.isAlive() && SERPENT_NAME.equals(r.getName())) return true;
    }
    return false;
  }

  /**
   * The first free tile ahead of {@code self} along its move direction, in the
   * first row from its own onward that can hold the serpent.
   */
  private Tile firstFreeTileAhead(CreatureCard self, Tile from, Board board, CreatureCard serpent) {
    // The direction is a column step, so 0 gives nothing to walk along.
    int dir = self.getMoveDirection(board);
    if (dir == 0) return null;   // no direction to walk toward

    int row = from.getRow();
    // She keeps her row if it can hold the serpent, otherwise the next one down
    while (row < board.getRows() && !board.canHold(row, serpent)) row++;
    if (row >= board.getRows()) return null;   // no row can hold the serpent

    // Occupied tiles are skipped rather than blocking, and the first empty one wins. A missing
    // tile or the board edge ends the search.
    for (int step = 1; step < board.getCols(); step++) {
      int col = from.getCol() + dir * step;
      if (col < 0 || col >= board.getCols()) return null;   // ran off the board
      Tile t = board.getTile(row, col);
      if (t == null) return null;
      if (!t.hasCard()) return t;
    }
    return null;
  }
}
