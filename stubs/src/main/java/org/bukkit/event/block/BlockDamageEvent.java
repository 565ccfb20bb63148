// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockDamageEvent extends BlockEvent {
    public BlockDamageEvent(Player player, Block block) {
        super(player, block);
    }
}
