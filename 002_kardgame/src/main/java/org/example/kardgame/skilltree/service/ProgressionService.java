package org.example.kardgame.skilltree.service;

import java.util.Map;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.skilltree.model.NodeRank;
import org.example.kardgame.skilltree.persistence.PlayerProfile;

/**
 * The progression API exposed to the client.
 *
 * @Me marks the parameter carrying the target user; @AdminOnly marks
 * admin-privileged operations. Invalid actions throw ProgressionException.
 */
@RemoteApi
public interface ProgressionService {

    /** Current profile, created on first access. */
    PlayerProfile getOrCreate(@Me long userId);

    /**
     * Admin-only, like addSkillPoints and setRank; all three return the updated state.
     */
    @AdminOnly
    PlayerProfile setDevMode(@Me long userId, boolean devMode);

    /**
     * The signature puts no bound on amount; any range rule is left to the implementation.
     */
    @AdminOnly
    PlayerProfile addSkillPoints(@Me long userId, int amount);

    /** Equip a class to the player's active tree. */
    PlayerProfile equipClass(@Me long userId, String classId);

    PlayerProfile unequipClass(@Me long userId);

    /**
     * Null here matches the profile's convention of no class equipped.
     */
    String equippedClassId(@Me long userId);

    /** nodeId -> current rank for this user's tree. */
    Map<String, Integer> currentRanks(@Me long userId);

    /** Rank of a single node. */
    int rankOf(@Me long userId, String nodeId);

    /** Whether a node is currently unlocked for the user. */
    boolean isUnlocked(@Me long userId, String nodeId);

    NodeRank rankEnumOf(@Me long userId, String nodeId);

    /** Spend a point into a node. Returns new rank. */
    int spend(@Me long userId, String nodeId);

    /** Admin grant: set an exact rank. */
    @AdminOnly
    int setRank(@Me long userId, String nodeId, int rank);

    void respec(@Me long userId);

    /** Thrown when an action violates the rules. */
    class ProgressionException extends RuntimeException {
        /**
         * Unchecked, so callers are not forced to catch it; it carries only a message.
         */
        public ProgressionException(String message) { super(message); }
    }
}
