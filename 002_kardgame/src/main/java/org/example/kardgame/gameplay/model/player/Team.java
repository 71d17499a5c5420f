/*
 * A named side in a team match, holding its players in the order they were added.
 */
package org.example.kardgame.gameplay.model.player;

import java.util.ArrayList;
import java.util.List;

/** One side of a team match: its players in seat order. */
public class Team {
    private final String name;
    private final List<Player> members = new ArrayList<>();

    public Team(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Returns the live list, so adding to it here has the same effect as calling addPlayer.
     */
    public List<Player> getMembers() { return members; }

    public void addPlayer(Player player) { members.add(player); }
}
