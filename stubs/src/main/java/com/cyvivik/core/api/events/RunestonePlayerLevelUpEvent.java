// Stand-in for RunestoneCore's API (not RunestoneCore's code): a player reached a higher level.
package com.cyvivik.core.api.events;

import java.util.UUID;

public record RunestonePlayerLevelUpEvent(UUID playerId, String skillId, int oldLevel, int newLevel) {
}
