// Stand-in for RunestoneCore's UI API (not RunestoneCore's code): named segments of a player's
// shared resource bar.
package com.cyvivik.core.ui;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import org.bukkit.entity.Player;

public final class ResourceBarAPI {
    private static final Map<String, Function<Player, String>> SEGMENTS = new ConcurrentSkipListMap<>();

    private ResourceBarAPI() {
    }

    public static void registerOrReplace(String id, Function<Player, String> segment) {
        SEGMENTS.put(id, segment);
    }

    public static void unregister(String id) {
        SEGMENTS.remove(id);
    }

    /** The segments shown to the player now; a null segment is not shown. */
    public static List<String> segmentsFor(Player player) {
        return SEGMENTS.values().stream().map(segment -> segment.apply(player)).filter(Objects::nonNull).toList();
    }
}
