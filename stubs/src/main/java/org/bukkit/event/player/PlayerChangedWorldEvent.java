// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
