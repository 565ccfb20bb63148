// Stand-in for the Paper API (not the real Paper code): the two hands of a player.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        this.mainHand = item;
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        this.offHand = item;
    }
}
