// Stand-in for the Paper API (not the real Paper code): one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private BlockData data = new BlockData(Material.AIR);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data;
    }

    public void setBlockData(BlockData data) {
        this.data = data;
    }

    /**
     * One biome covers the whole world, whereas Bukkit reads the biome at this block's position.
     */
    public Biome getBiome() {
        return world.getBiome();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
