// Stand-in for the Paper API (not the real Paper code): a player starting a jump.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerJumpEvent extends PlayerEvent {
    /**
     * Paper's event also carries from and to locations.
     */
    public PlayerJumpEvent(Player player) {
        super(player);
    }
}
