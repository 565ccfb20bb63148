// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockBreakEvent extends BlockEvent {
    public BlockBreakEvent(Player player, Block block) {
        super(player, block);
    }
}
