package org.example.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.example.kardgame.skilltree.persistence.NodeRankEntry;
import org.example.kardgame.skilltree.persistence.PlayerProfile;
import org.example.kardgame.skilltree.service.ProgressionService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: the {@link ProgressionService} reads the Grimoire makes — the
 * calling account's {@link PlayerProfile}, made on first access, and its skill-tree ranks. The
 * client calls nothing that equips a class or buys a rank, so a profile keeps no class and the
 * rank entries stay as they are.
 */
@Component
public class ProgressionServiceHandler {
    private final Map<Long, PlayerProfile> profiles = new HashMap<>();
    /** Each account's bought node ranks. */
    private final Map<Long, List<NodeRankEntry>> ranks = new HashMap<>();

    public String equippedClassId(long userId) {
        return profiles.computeIfAbsent(userId, id -> new PlayerProfile(id, 0, Caller.get().dev))
                .getEquippedClassId();
    }

    /** Node id to rank, for the nodes the account holds a rank in. */
    public Map<String, Integer> currentRanks(long userId) {
        return ranks.getOrDefault(userId, List.of()).stream()
                .collect(Collectors.toMap(NodeRankEntry::getNodeId, NodeRankEntry::getCurrentRank));
    }
}
