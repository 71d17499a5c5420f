package org.example.kardgame.gameplay.controller;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.PlayerZone;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Shared game knowledge for the bots: which ready cards to hold back, how to score a
 * placement square, and how threatening each enemy creature is.
 */
final class StrategyGuide {
    private StrategyGuide() {}

    // Creatures that want to sit at the back of their own half.
    private static final Set<String> BACKLINE = Set.of(
            "Raziel", "Thoth", "Raphael", "Tzadkiel", "Isis", "Hathor", "Michael",
            "Horus", "Belial", "Astaroth", "Stolas", "Ra",
            "Bael", "Serpent Tamer", "Necro Sorcerer");

    // Creatures that want to stand near the front column.
    private static final Set<String> FRONTLINE = Set.of(
            "Sandalphon", "Haniel", "Tzaphkiel", "Osiris", "Necro Warlord", "Asmodeus",
            "Ethereal Harvester",
            "Light Golem", "Light Warrior", "Tide Golem", "Frost Golem", "Storm Golem");

    // Auras that reward sharing a row with attacking allies.
    private static final Set<String> AURAS = Set.of("Michael", "Horus");
    // Row-smites score for every foe in their row.
    private static final Set<String> ROW_SMITES = Set.of("Uriel", "Tzaphkiel");
    // Heals that are only kept when nothing else is playable.
    private static final Set<String> LAST_HEALS = Set.of("Bastet", "Ptah");

    // Foes that hit more than one creature regardless of their attack pattern.
    private static final Set<String> AREA_NAMES = Set.of("Uriel", "Tzaphkiel", "Astaroth");
    // Attack patterns that hit more than one creature.
    private static final Set<AttackPattern> AREA_PATTERNS =
            Set.of(AttackPattern.BEAM, AttackPattern.CLEAVE, AttackPattern.SWATH,
                    AttackPattern.COLUMN, AttackPattern.DOUBLE, AttackPattern.FALLOFF);

    // Cards with a longer initial cooldown are never held back.
    private static final int CHEAP_HOLD_CD = 3;

    /**
     * The ready cards that may be played this turn. Cards that unlock others come first;
     * otherwise every card not worth holding back, with last heals dropped while anything
     * else remains. An open row under attack overrides holding.
     */
    static List<CreatureCard> candidates(GameState state, PlayerId me, List<CreatureCard> ready) {
        Player bot = state.getPlayer(me);
        List<CreatureCard> engines = new ArrayList<>();
        for (CreatureCard c : ready) if (unlocks(bot, c)) engines.add(c);
        // Unlocking cards are returned alone and bypass both holding and the open-row override.
        if (!engines.isEmpty()) return engines;

        boolean urgent = openRow(state, me);
        List<CreatureCard> out = new ArrayList<>();
        for (CreatureCard c : ready)
            if (urgent || !holds(state, me, c)) out.add(c);
        // Last heals are dropped only if something else survived; a list of nothing but heals is
        // returned as is, and an empty list stays empty.
        if (out.stream().anyMatch(c -> !LAST_HEALS.contains(c.getName())))
            out.removeIf(c -> LAST_HEALS.contains(c.getName()));
        return out;
    }

    private static boolean unlocks(Player bot, CreatureCard c) {
        if (c.getName().equals("Gabriel")) {
            // Rank two above EPIC gives cut = 3, so any unready hand card with cooldown 3 or less
            // makes Gabriel worth playing.
            int cut = 1 + ranksAboveEpic(c);
            for (Card other : bot.getHand())
                if (other != c && !other.isReady() && other.getCurrentCooldown() <= cut) return true;
            return false;
        }
        if (c.getName().equals("Metatron")) return waitingArchangel(bot, c);
        return false;
    }

    /** Another Archangel is in the hand and not yet ready. */
    private static boolean waitingArchangel(Player bot, Card metatron) {
        for (Card other : bot.getHand())
            if (other != metatron && other instanceof ArchangelCard && !other.isReady()) return true;
        return false;
    }

    private static boolean holds(GameState state, PlayerId me, CreatureCard c) {
        // Only cards with an initial cooldown of 3 or less are ever held.
        if (c.getInitialCooldown() > CHEAP_HOLD_CD) return false;
        Board board = state.getBoard();
        PlayerZone zone = board.getPlayerZone(me);
        // Without a zone nothing is held.
        if (zone == null) return false;
        switch (c.getName()) {
            case "Uriel":
                // Played once a row in our zone has two foes or a foe it can finish
                for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
                    List<CreatureCard> foes = enemiesInRow(board, me, row);
                    if (foes.size() >= 2) return false;
                    for (CreatureCard f : foes) if (f.getHealth() <= c.effectiveDamage()) return false;
                }
                return true;
            case "Bastet":
                // Held until two allies are wounded or six health is missing in total
                int wounded = 0, missing = 0;
                for (CreatureCard f : board.getPlayerCreatures(me)) {
                    int lost = f.effectiveMaxHealth() - f.getHealth();
                    if (lost > 0) { wounded++; missing += lost; }
                }
                // Held only while fewer than two allies are wounded and fewer than six health is
                // missing in total; one ally missing 6 releases it.
                return wounded < 2 && missing < 6;
            case "Ptah":
                // Held until a row in our zone is missing at least three health
                for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++)
                    if (missingInRow(board, me, row) >= 3) return false;
                return true;
            case "Metatron":
                // Held unless an Archangel is waiting in the hand
                return !waitingArchangel(state.getPlayer(me), c);
            default:
                return false;
        }
    }

    /**
     * Scores placing the card at row/col. `frontCol` is the column distance to the front
     * is measured from; `focus` maps enemies to their normalized threat.
     */
    static double score(GameState state, PlayerId me, CreatureCard card, int row, int col, int frontCol,
                        Map<CreatureCard, Double> focus) {
        Board board = state.getBoard();
        PlayerZone zone = board.getPlayerZone(me);
        String name = card.getName();
        List<CreatureCard> foes = enemiesInRow(board, me, row);
        List<CreatureCard> friends = friendsInRow(board, me, row);
        double s = 0;

        // Reward covering an undefended row the avatar covers, more so if foes are in it
        PlayerAvatar avatar = board.getPlayerAvatar(me);
        // With no avatar every row counts as covered.
        boolean myRow = avatar == null || avatar.coversRow(row);
        // An empty covered row earns 1.0, or 6.0 when foes are already in it.
        if (friends.isEmpty() && myRow) s += foes.isEmpty() ? 1.0 : 6.0;

        // Spread out against area attacks, otherwise stack strong attackers
        boolean area = enemyHasArea(board, me);
        // Each ally in the row costs 2.0 against area attackers. Otherwise a strong attacker gains
        // one per ally, capped at 3.
        if (area) s -= 2.0 * friends.size();
        else if (!friends.isEmpty() && card.effectiveDamage() >= 3) s += Math.min(3, friends.size());

        // Auras pay for attacking allies in the row; strong attackers pay for auras in the row
        if (AURAS.contains(name)) {
            for (CreatureCard f : friends) if (f.effectiveDamage() > 0) s += 1.5;
        } else if (card.effectiveDamage() >= 3) {
            for (CreatureCard f : friends) if (AURAS.contains(f.getName())) s += 2.0;
        }
        if (ROW_SMITES.contains(name)) {
            for (CreatureCard f : foes) {
                s += 3.0;
                if (name.equals("Uriel") && f.getHealth() <= card.effectiveDamage()) s += 2.0; // can finish it
            }
        }
        // Capped at 6 so a badly hurt row does not drown out the other terms.
        if (name.equals("Ptah")) s += Math.min(6, missingInRow(board, me, row));

        s += hunt(board, me, card, row, col, focus);

        // Frontline cards want to be near frontCol, backline cards far from it
        int fromFront = Math.abs(col - frontCol);
        // Width falls back to 3 when there is no zone.
        int width = zone == null ? 3 : zone.getEndCol() - zone.getStartCol() + 1;
        // Each column away from frontCol costs 1.5.
        if (FRONTLINE.contains(name)) s -= 1.5 * fromFront;
        else if (BACKLINE.contains(name)) s -= 1.5 * (width - 1 - fromFront);

        // Avoid taking a row's last free tile unless it is an undefended row under attack
        if (zone != null && freeTilesInRow(board, zone, row) <= 1
                && (!friends.isEmpty() || foes.isEmpty())) s -= 2.0;

        // Avasir is a poor pick while the enemy fields Bael
        if (name.equals("Avasir") && enemyBael(board, me)) s -= 4.0;

        return s;
    }

    /** Enemies whose value goes beyond their own attacks. */
    private static final Set<String> SUPPORT = Set.of(
            "Raziel", "Thoth", "Raphael", "Tzadkiel", "Isis", "Bastet", "Ptah", "Hathor",
            "Michael", "Horus", "Belial", "Astaroth", "Stolas", "Bael", "Ra", "Serpent Tamer",
            "Necro Warlord", "Barkiel", "Gabriel");

    static Map<CreatureCard, Double> focus(GameState state, PlayerId me) {
        Board board = state.getBoard();
        // Keyed by identity so two distinct cards that compare equal stay separate, and hunt must
        // look up the same instances that enemiesInRow returned.
        Map<CreatureCard, Double> out = new IdentityHashMap<>();
        double top = 0;
        for (int row = 0; row < board.getRows(); row++)
            for (CreatureCard foe : enemiesInRow(board, me, row)) {
                double t = threat(state, me, foe);
                out.put(foe, t);
                top = Math.max(top, t);
            }
        // Scales so the strongest foe is 1.0 (threats 12 and 3 become 1.0 and 0.25). When every
        // threat is zero the values are left at zero rather than divided by zero.
        if (top > 0) for (Map.Entry<CreatureCard, Double> e : out.entrySet())
            e.setValue(e.getValue() / top);
        return out;
    }

    /** The enemy with the highest focus value, or null if there is none. */
    static CreatureCard topThreat(Map<CreatureCard, Double> focus) {
        CreatureCard best = null;
        // Starting below zero lets a map whose values are all 0.0 still return a foe. Ties keep
        // whichever entry is met first, and IdentityHashMap order is unspecified.
        double v = -1;
        for (Map.Entry<CreatureCard, Double> e : focus.entrySet())
            if (e.getValue() > v) { v = e.getValue(); best = e.getKey(); }
        return best;
    }

    private static final java.util.Map<CreatureCard, Integer> firstSeen = new IdentityHashMap<>();
    private static BattleStats seenFor;

    /**
     * What the foe has done so far plus what it can do next turn, weighted by how close
     * it stands to our side.
     */
    private static double threat(GameState state, PlayerId me, CreatureCard foe) {
        double done = 0, perRound = 0;
        BattleStats stats = BattleStats.current();
        if (stats != null) {
            Set<PlayerId> owner = Set.of(foe.getOwnerId());
            int damage = recorded(stats, BattleStats.Stat.DAMAGE, owner, foe)
                    + stats.indirect(foe);
            done = damage
                    + 1.5 * recorded(stats, BattleStats.Stat.HERO_DAMAGE, owner, foe)
                    + 5 * recorded(stats, BattleStats.Stat.KILLS, owner, foe)
                    + recorded(stats, BattleStats.Stat.HEALING, owner, foe)
                    + 2 * recorded(stats, BattleStats.Stat.STATUSES, owner, foe);
            // roundsSeen never returns less than 1, so this division cannot be by zero.
            perRound = (double) damage / roundsSeen(state, stats, foe);
        }
        // Area patterns count double and FLURRY six times its damage.
        double next = foe.effectiveDamage()
                * (AREA_PATTERNS.contains(foe.getAttackPattern()) ? 2 :
                   foe.getAttackPattern() == AttackPattern.FLURRY ? CombatEngine.FLURRY_STRIKES : 1);
        next += abilityThreat(state, me, foe);
        // A foe that has averaged more per round than its current profile predicts is scored by
        // that average.
        next = Math.max(next, perRound);
        // Auras grow with the allies they stand beside
        if (AURAS.contains(foe.getName())) {
            Tile at = state.getBoard().getCreatureTile(foe);
            // Subtracts one for the aura's own place in the row, so a lone aura adds nothing.
            if (at != null) next += 2.0 * (friendsInRow(state.getBoard(), foe.getOwnerId(), at.getRow()).size() - 1);
        }
        if (SUPPORT.contains(foe.getName())) next += 4.0;
        // Foes closer to our side count for more
        Board board = state.getBoard();
        Tile at = board.getCreatureTile(foe);
        double near = 1.0;
        if (at != null) {
            int cols = board.getCols();
            // Depth is the foe's column counted from our own back edge. With 6 columns, a foe in
            // our back column gets near = 2.0 and one in the far column gets 1 + 1/6.
            int depth = board.getPlayerSide(me) == BoardSide.LEFT ? at.getCol() : cols - 1 - at.getCol();
            near += (double) (cols - depth) / cols;
        }
        // For example, done = 10, next = 4 and near = 1.5 give 5 + 18 = 23. Next-turn potential
        // weighs far more than history.
        return 0.5 * done + 3.0 * next * near;
    }

    /** Rounds since the foe was first seen in the current battle, at least one. */
    private static int roundsSeen(GameState state, BattleStats stats, CreatureCard foe) {
        // The first-seen turns belong to one BattleStats instance; a new instance (compared by
        // identity) means a new battle, so the cache is cleared before use. The state is static
        // and shared by every caller.
        if (seenFor != stats) { firstSeen.clear(); seenFor = stats; }
        // A foe is stamped with the turn it was first scored, not the turn it arrived. First
        // scored on turn 4 and asked again on turn 6 gives 3 rounds.
        int first = firstSeen.computeIfAbsent(foe, k -> state.getTurnNumber());
        return Math.max(1, state.getTurnNumber() - first + 1);
    }

    /** Extra threat from specific foes' abilities. */
    private static double abilityThreat(GameState state, PlayerId me, CreatureCard foe) {
        Board board = state.getBoard();
        double t = 0;
        // Belial counts our enraged creatures
        if (foe.getName().equals("Belial"))
            for (CreatureCard ours : board.getTeamCreatures(me))
                if (ours.isAlive() && ours.isEnraged()) t += 2.0 * ours.effectiveDamage();
        // Solar Radiance hits every creature of ours; Sunstroke adds one damage
        if (foe.getName().equals("Ra")) {
            int sun = AbilityScaling.value(AbilityScaling.eliteValue(1, foe), foe,
                    "Solar Radiance", "damage");
            if (AbilityScaling.unlocked(foe, "Solar Radiance", "Sunstroke")) sun++;
            for (CreatureCard ours : board.getTeamCreatures(me)) {
                if (!ours.isAlive()) continue;
                // Damage beyond the creature's remaining health is not counted.
                t += Math.min(sun, ours.getHealth()); // health it takes
                // Killing a zero-damage creature still counts as 2.0.
                if (ours.getHealth() <= sun) t += 2.0 * Math.max(1, ours.effectiveDamage()); // creature it kills
            }
        }
        // Belial's banner boosts sturdy attacking allies
        if (foe.getName().equals("Belial")) {
            int banner = AbilityScaling.value(3, foe, "Warlord's Banner", "attack");
            for (CreatureCard ally : board.getTeamCreatures(foe.getOwnerId()))
                if (ally != foe && ally.isAlive() && ally.getMaxHealth() >= 10
                        && ally.effectiveDamage() > 0)
                    t += banner;
        }
        // An Avasir ability ready within a turn counts heavily
        if (foe.getName().equals("Avasir"))
            for (SpecialAbility a : foe.getSpecialAbilities()) {
                int wait = a.turnsUntilReady(foe, board);
                // Each ability ready now or next turn adds twelve times the damage; a negative
                // wait adds nothing.
                if (wait >= 0 && wait <= 1) t += 2.0 * foe.effectiveDamage() * 6;
            }
        return t;
    }

    private static boolean enemyBael(Board board, PlayerId me) {
        for (int row = 0; row < board.getRows(); row++)
            for (CreatureCard f : enemiesInRow(board, me, row))
                if (f.getName().equals("Bael")) return true;
        return false;
    }

    private static int recorded(BattleStats stats, BattleStats.Stat stat,
                                Set<PlayerId> owner, CreatureCard foe) {
        // Linear scan of the owner's ranking. A foe absent from the ranking has recorded 0.
        for (BattleStats.Entry e : stats.ranking(stat, owner))
            if (e.creature() == foe) return e.value();
        return 0;
    }

    /**
     * The best focus-weighted target the card could hit from this square, worth double
     * if the card can kill it.
     */
    private static double hunt(Board board, PlayerId me, CreatureCard card, int row, int col,
                               Map<CreatureCard, Double> focus) {
        boolean wide = card.getAttackPattern() == AttackPattern.CLEAVE
                || card.getAttackPattern() == AttackPattern.SWATH;
        double best = 0;
        // Wide attacks also check the rows directly above and below.
        for (int r = wide ? row - 1 : row; r <= (wide ? row + 1 : row); r++) {
            // Rows off the board are skipped.
            if (r < 0 || r >= board.getRows()) continue;
            // Flyers and wide attacks reach the whole row; others only the first foe ahead
            List<CreatureCard> prey = card.isFlying() || wide
                    ? enemiesInRow(board, me, r) : firstAhead(board, me, r, col);
            for (CreatureCard foe : prey) {
                // Foes missing from focus count as zero.
                double f = focus.getOrDefault(foe, 0.0);
                // A hit that kills scores 6 times the focus value instead of 3, so a killable top
                // threat gives 6.0.
                best = Math.max(best, f * (card.effectiveDamage() >= foe.getHealth() ? 6.0 : 3.0));
            }
        }
        return best;
    }

    /** The first living enemy ahead of the square, toward the enemy's side. */
    private static List<CreatureCard> firstAhead(Board board, PlayerId me, int row, int col) {
        int dir = board.getPlayerSide(me) == BoardSide.LEFT ? 1 : -1;
        // Steps away from our side. Allies are passed over rather than blocking, and the walk
        // stops at the board edge.
        for (int c = col + dir; c >= 0 && c < board.getCols(); c += dir) {
            Tile t = board.getTile(row, c);
            if (t != null && t.getCard() instanceof CreatureCard foe
                    && foe.isAlive() && !me.isAlliedWith(foe.getOwnerId())) return List.of(foe);
        }
        return List.of();
    }

    /** Whether a row of our zone covered by the avatar has foes but no allies. */
    private static boolean openRow(GameState state, PlayerId me) {
        Board board = state.getBoard();
        PlayerZone zone = board.getPlayerZone(me);
        PlayerAvatar avatar = board.getPlayerAvatar(me);
        if (zone == null) return false;
        for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
            if ((avatar == null || avatar.coversRow(row))
                    && !enemiesInRow(board, me, row).isEmpty()
                    && friendsInRow(board, me, row).isEmpty()) return true;
        }
        return false;
    }

    private static boolean enemyHasArea(Board board, PlayerId me) {
        for (int row = 0; row < board.getRows(); row++)
            for (CreatureCard f : enemiesInRow(board, me, row))
                if (AREA_PATTERNS.contains(f.getAttackPattern()) || AREA_NAMES.contains(f.getName()))
                    return true;
        return false;
    }

    private static List<CreatureCard> enemiesInRow(Board board, PlayerId me, int row) {
        List<CreatureCard> out = new ArrayList<>();
        for (int col = 0; col < board.getCols(); col++) {
            Tile t = board.getTile(row, col);
            if (t != null && t.getCard() instanceof CreatureCard c
                    && c.isAlive() && !me.isAlliedWith(c.getOwnerId()) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /** The living allies in the row, wherever they stand in it. */
    private static List<CreatureCard> friendsInRow(Board board, PlayerId me, int row) {
        List<CreatureCard> out = new ArrayList<>();
        for (int col = 0; col < board.getCols(); col++) {
            Tile t = board.getTile(row, col);
            if (t != null && t.getCard() instanceof CreatureCard c
                    && c.isAlive() && me.isAlliedWith(c.getOwnerId()) && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /** Total health missing among the allies in the row. */
    private static int missingInRow(Board board, PlayerId me, int row) {
        int missing = 0;
        for (CreatureCard f : friendsInRow(board, me, row))
            missing += Math.max(0, f.effectiveMaxHealth() - f.getHealth());
        return missing;
    }

    private static int freeTilesInRow(Board board, PlayerZone zone, int row) {
        int free = 0;
        for (int col = zone.getStartCol(); col <= zone.getEndCol(); col++) {
            Tile t = board.getTile(row, col);
            // Tiles the board returns as null are not counted as free.
            if (t != null && !t.hasCard()) free++;
        }
        return free;
    }

    private static int ranksAboveEpic(Card c) {
        CardRank rank = c.getRank();
        // A null rank, or any rank at or below EPIC, gives 0.
        return rank == null ? 0 : Math.max(0, rank.ordinal() - CardRank.EPIC.ordinal());
    }
}
