/*
 * Maps one row of table skill_node_rank: the rank a user holds in one skill-tree node, identified
 * by the embedded pair of user_id and node_id. The constructor builds the key, the two id getters
 * read through it, and only the rank can be changed after creation.
 */
package org.example.kardgame.skilltree.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A player's rank in one skill-tree node. Composite key (user,node) via @EmbeddedId.
 */
@Entity
@Table(name = "skill_node_rank")
public class NodeRankEntry {

    /**
     * Both key columns come from the embedded Key, so the table holds at most one row per user and
     * node.
     */
    @EmbeddedId
    private Key id;

    @Column(name = "current_rank", nullable = false)
    private int currentRank;

    protected NodeRankEntry() { /* JPA */ }

    public NodeRankEntry(long userId, String nodeId, int currentRank) {
        this.id = new Key(userId, nodeId);
        this.currentRank = currentRank;
    }

    public Long getUserId() { return id.userId; }
    public String getNodeId() { return id.nodeId; }
    public int getCurrentRank() { return currentRank; }
    public void setCurrentRank(int currentRank) { this.currentRank = currentRank; }

    /**
     * JPA compares composite ids by value, so equals and hashCode both use user and node; two keys
     * with the same pair stand for the same row.
     */
    @Embeddable
    public static class Key implements Serializable {
        @Column(name = "user_id", nullable = false) private Long userId;
        @Column(name = "node_id", nullable = false, length = 96) private String nodeId;

        protected Key() {}
        public Key(long userId, String nodeId) { this.userId = userId; this.nodeId = nodeId; }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return Objects.equals(userId, k.userId) && Objects.equals(nodeId, k.nodeId);
        }
        @Override public int hashCode() { return Objects.hash(userId, nodeId); }
    }
}
