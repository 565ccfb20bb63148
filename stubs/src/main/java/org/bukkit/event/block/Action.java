// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR;

    public boolean isRightClick() {
        return this == RIGHT_CLICK_AIR;
    }
}
