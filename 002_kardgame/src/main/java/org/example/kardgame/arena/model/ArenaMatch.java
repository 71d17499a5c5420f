package org.example.kardgame.arena.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * One arena fixture: the team formed around the player and the team they meet.
 * <p>
 * The player's side takes the even seats (the player first, then the allies in
 * order) and the enemies take the odd seats between them.
 */
public class ArenaMatch {

    private final ArenaFormat format;
    private final ArenaProfile player;
    private final List<ArenaProfile> allies;
    private final List<ArenaProfile> enemies;
    private final Map<PlayerId, ArenaProfile> seating = new LinkedHashMap<>();

    public ArenaMatch(ArenaFormat format, ArenaProfile player,
                      List<ArenaProfile> allies, List<ArenaProfile> enemies) {
        this.format = format;
        this.player = player;
        // Copies are taken here, so later changes to the caller's lists don't reach the match;
        // List.copyOf rejects null lists and null entries.
        this.allies = List.copyOf(allies);
        this.enemies = List.copyOf(enemies);
        // Seating is filled once, from the copies, and never changes afterwards.
        seat();
    }

    private void seat() {
        // [0] the player; the rest of [0..teamSize) are the allies, in order.
        List<ArenaProfile> left = new ArrayList<>();
        left.add(player);
        left.addAll(allies);
        // Needs at least teamSize − 1 allies and teamSize enemies, or get throws; extras are never
        // seated. For team size 2: seat 0 player, 1 first enemy, 2 first ally, 3 second enemy.
        for (int i = 0; i < format.getTeamSize(); i++) {
            seating.put(PlayerId.forSeat(i * 2), left.get(i));
            seating.put(PlayerId.forSeat(i * 2 + 1), enemies.get(i));
        }
    }

    public ArenaFormat getFormat() { return format; }
    public ArenaProfile getPlayer() { return player; }
    public List<ArenaProfile> getAllies() { return allies; }
    public List<ArenaProfile> getEnemies() { return enemies; }
    /**
     * A copy, so callers cannot reseat the match; insertion order keeps the seats in seat order.
     */
    public Map<PlayerId, ArenaProfile> seating() { return new LinkedHashMap<>(seating); }

    /** The seat the human controls. */
    public PlayerId playerSlot() {
        // Returns the first non-bot seat in seat order, which need not be the player's; if every
        // seat is a bot it falls back to PLAYER_1.
        for (Map.Entry<PlayerId, ArenaProfile> e : seating.entrySet()) {
            if (!e.getValue().isBot()) return e.getKey();
        }
        return PlayerId.PLAYER_1;
    }

    /** The seats the engine must drive. */
    public List<PlayerId> botSlots() {
        List<PlayerId> out = new ArrayList<>();
        for (Map.Entry<PlayerId, ArenaProfile> e : seating.entrySet()) {
            if (e.getValue().isBot()) out.add(e.getKey());
        }
        return out;
    }

    /**
     * The player counts as one more member of the friendly side.
     */
    public int friendlyRating() { return average(allies, player); }
    public int enemyRating() { return average(enemies, null); }

    private int average(List<ArenaProfile> group, ArenaProfile extra) {
        int sum = 0, n = 0;
        for (ArenaProfile p : group) { sum += p.getRating(); n++; }
        if (extra != null) { sum += extra.getRating(); n++; }
        // Only an empty group with no extra gets the starting rating. Rounds half up: ratings 1000
        // and 1001 average 1000.5, giving 1001.
        return n == 0 ? RankTier.STARTING_RATING : Math.round((float) sum / n);
    }

    public String summary() {
        return format.getDisplayName() + " — your side " + friendlyRating()
                + " vs " + enemyRating();
    }
}
