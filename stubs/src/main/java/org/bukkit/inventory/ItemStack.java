// Stand-in for the Paper API (not the real Paper code): an item of one material.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack {
    private final Material type;
    private final ItemMeta meta;

    public ItemStack(Material type) {
        this(type, type == Material.CROSSBOW ? new CrossbowMeta(false) : new ItemMeta());
    }

    public ItemStack(Material type, ItemMeta meta) {
        this.type = type;
        this.meta = meta;
    }

    public Material getType() {
        return type;
    }

    /**
     * Air has meta here, while Paper gives null meta for air.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }
}
