// Stand-in for RunestoneCore's API (not RunestoneCore's code): skill levels per player, as the
// console sets them.
package com.cyvivik.core.api;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RunestoneXPService {
    private final Map<String, Integer> levels = new ConcurrentHashMap<>();

    public int getLevel(UUID playerId, String skillId) {
        return levels.getOrDefault(playerId + "/" + skillId.toLowerCase(Locale.ROOT), 0);
    }

    /** Returns the level held before. */
    public int setLevel(UUID playerId, String skillId, int level) {
        Integer previous = levels.put(playerId + "/" + skillId.toLowerCase(Locale.ROOT), level);
        return previous == null ? 0 : previous;
    }
}
