// Stand-in for the Paper API (not the real Paper code): a world of blocks with one biome.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<String, Block> blocks = new HashMap<>();
    private Biome biome = Biome.named("plains");

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).toList();
    }

    /**
     * The height range is fixed for every world here, while Bukkit gives each world its own range,
     * such as 0 to 256 in the nether.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + ":" + y + ":" + z, ignored -> new Block(this, x, y, z));
    }

    public Biome getBiome() {
        return biome;
    }

    public void setBiome(Biome biome) {
        this.biome = biome;
    }
}
