package org.example.kardgame.gameplay.model.ascension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * A card's ascension matrix: its ordered {@link #steps} per rank band, and the
 * {@link #bonds} it shares with other cards.
 */
public record AscensionProfile(String card, boolean handWritten, List<AscensionStep> steps, List<String> bonds) {

  /** The plus ceiling. */
  public static final int MAX_PLUS = 3;

  public AscensionProfile {
    // The lists are copied so later changes to the caller's lists can't alter the profile.
    // List.copyOf rejects null lists and null elements.
    steps = List.copyOf(steps);
    bonds = List.copyOf(bonds);
  }

  /** Whether this card has any bonds. */
  public boolean isMainCharacter() { return !bonds.isEmpty(); }

  /** The next step for a card at ({@code rank}, {@code plus}), if one exists. */
  public Optional<AscensionStep> next(CardRank rank, int plus) {
    // The next step is plus + 1 within the same rank. It is empty when the matrix has no such
    // step.
    return steps.stream().filter(s -> s.rank() == rank && s.plus() == plus + 1).findFirst();
  }

  /** All steps of one rank band, in matrix order. */
  public List<AscensionStep> band(CardRank rank) {
    return steps.stream().filter(s -> s.rank() == rank).toList();
  }

  /**
   * The resolved bonus of a card with this matrix at ({@code rank}, {@code plus}):
   * every grant of every step reached by that point.
   */
  public AscensionBonus bonusAt(CardRank rank, int plus) {
    List<Grant> reached = new ArrayList<>();
    // This is collected from every step, reached or not, so an ability opened only by an unreached
    // step stays locked.
    Set<String> lockable = new HashSet<>();   // every whole ability this matrix can open
    for (AscensionStep s : steps) {
      for (Grant g : s.grants()) if (g instanceof Grant.Unlock u && u.clause() == null) lockable.add(u.ability());
      if (s.reachedBy(rank, plus)) reached.addAll(s.grants());
    }
    return new AscensionBonus(reached, lockable);
  }
}
