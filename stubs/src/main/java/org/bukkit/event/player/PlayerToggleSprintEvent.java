// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerToggleSprintEvent extends PlayerEvent {
    private final boolean sprinting;

    public PlayerToggleSprintEvent(Player player, boolean sprinting) {
        super(player);
        this.sprinting = sprinting;
    }

    public boolean isSprinting() {
        return sprinting;
    }
}
