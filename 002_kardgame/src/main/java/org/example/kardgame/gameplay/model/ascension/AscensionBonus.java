package org.example.kardgame.gameplay.model.ascension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The resolved bonus for one card at one rank/+N: summed {@link #base base stats},
 * {@link #passive passives} and {@link #abilityStat ability parameters}, plus the
 * {@link #unlocked clauses/abilities} switched on.
 */
public final class AscensionBonus {

  /** The empty bonus. */
  public static final AscensionBonus NONE = new AscensionBonus(List.of(), Set.of());

  /** Bonus over {@code grants}. */
  public static AscensionBonus of(List<Grant> grants) {
    // An empty list returns the shared NONE. Either way, nothing is locked, because no lockable
    // set is passed.
    return grants.isEmpty() ? NONE : new AscensionBonus(grants, Set.of());
  }

  private final Map<BaseStat, Integer> base = new EnumMap<>(BaseStat.class);
  private final Map<PassiveStat, Integer> passives = new EnumMap<>(PassiveStat.class);
  private final Map<String, Integer> ability = new HashMap<>();
  private final Set<String> unlocked = new HashSet<>();
  /** Lockable abilities that no reached whole-ability unlock has opened yet. */
  private final Set<String> locked;
  private final List<Grant.Unlock> unlocks = new ArrayList<>();

  /**
   * Grants are summed per stat or key. Two AbilityStat grants for the same ability and key of 1
   * each read back as 2.
   */
  AscensionBonus(List<Grant> reached, Set<String> lockedAbilities) {
    Set<String> stillLocked = new HashSet<>(lockedAbilities);
    for (Grant g : reached) {
      if (g instanceof Grant.Base b) {
        base.merge(b.stat(), b.amount(), Integer::sum);
      } else if (g instanceof Grant.Passive p) {
        passives.merge(p.stat(), p.pct(), Integer::sum);
      } else if (g instanceof Grant.AbilityStat a) {
        // Ability parameters are keyed as ability + "/" + key, and abilityStat looks them up the
        // same way.
        ability.merge(a.ability() + "/" + a.key(), a.amount(), Integer::sum);
      } else if (g instanceof Grant.Unlock u) {
        // A whole-ability unlock is stored with an empty clause, so unlocked(ability, "") asks
        // whether the ability itself is open.
        unlocked.add(u.ability() + "/" + (u.clause() == null ? "" : u.clause()));
        unlocks.add(u);
        // Only whole-ability unlocks clear a lock, while clause unlocks leave the ability locked.
        if (u.clause() == null) stillLocked.remove(u.ability());  // a whole ability appearing
      }
    }
    this.locked = Collections.unmodifiableSet(stillLocked);
  }

  /**
   * Absent stats read as 0.
   */
  public int base(BaseStat s) { return base.getOrDefault(s, 0); }
  public int passive(PassiveStat s) { return passives.getOrDefault(s, 0); }
  public int abilityStat(String ability, String key) { return this.ability.getOrDefault(ability + "/" + key, 0); }
  public boolean unlocked(String ability, String clause) { return unlocked.contains(ability + "/" + clause); }
  /** Whether {@code ability} is locked away at this rank/+N. */
  public boolean isLocked(String ability) { return locked.contains(ability); }
  /** Whether this card has any locked ability. */
  public boolean hasLockedAbilities() { return !locked.isEmpty(); }
  /**
   * This is a read-only view that keeps the order in which the grants were reached.
   */
  public List<Grant.Unlock> unlocks() { return Collections.unmodifiableList(unlocks); }
}
