/*
 * Indexes a list of skill nodes by id and by depth, rejecting duplicate ids and any prerequisite
 * id that names no node in the list. All checks run in the constructor, after which both indexes
 * are wrapped read-only and serve lookups.
 */
package org.example.kardgame.skilltree.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The complete tree of {@link SkillNode}s by id.
 *
 * <p>Once constructed it is immutable. Validation runs at construction time.
 */
public final class SkillTree {

    private final Map<String, SkillNode> byId;
    private final Map<Integer, List<SkillNode>> byDepth;

    public SkillTree(List<SkillNode> nodes) {
        Objects.requireNonNull(nodes, "nodes");
        Map<String, SkillNode> idMap = new HashMap<>(nodes.size() * 2);
        Map<Integer, List<SkillNode>> depthMap = new HashMap<>();

        for (SkillNode n : nodes) {
            // put returns the previous mapping, so a non-null result means the id appeared earlier
            // in the list.
            if (idMap.put(n.id(), n) != null) {
                throw new IllegalArgumentException("Duplicate node id: " + n.id());
            }
            depthMap.computeIfAbsent(n.depth(), k -> new ArrayList<>()).add(n);
        }
        // Validate that every prerequisite id exists.
        for (SkillNode n : nodes) {
            // This runs as a second pass, so a prerequisite may appear later in the input list
            // than the node that needs it.
            for (String pre : n.prerequisiteIds()) {
                if (!idMap.containsKey(pre)) {
                    throw new IllegalArgumentException(
                            "Node " + n.id() + " requires unknown prerequisite " + pre);
                }
            }
        }
        // Freeze the depth-indexed map.
        for (Map.Entry<Integer, List<SkillNode>> e : depthMap.entrySet()) {
            // Within a depth, nodes keep their input-list order.
            e.setValue(Collections.unmodifiableList(e.getValue()));
        }
        this.byId   = Collections.unmodifiableMap(idMap);
        this.byDepth = Collections.unmodifiableMap(depthMap);
    }

    public SkillNode get(String id) {
        SkillNode n = byId.get(id);
        if (n == null) throw new IllegalArgumentException("Unknown node id: " + id);
        return n;
    }

    public boolean contains(String id)               { return byId.containsKey(id); }
    public Collection<SkillNode> all()               { return byId.values(); }
    /**
     * A depth with no nodes gives an empty immutable list, never null.
     */
    public List<SkillNode> atDepth(int depth)        { return byDepth.getOrDefault(depth, Collections.emptyList()); }
    public int size()                                { return byId.size(); }
}
