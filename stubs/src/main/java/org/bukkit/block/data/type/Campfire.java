// Stand-in for the Paper API (not the real Paper code): a campfire's block data.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class Campfire extends BlockData {
    private final boolean lit;

    public Campfire(Material material, boolean lit) {
        super(material);
        this.lit = lit;
    }

    public boolean isLit() {
        return lit;
    }
}
