// Stand-in for Oraxen's API (not Oraxen's code): remembers the Oraxen item id of each item it made.
package io.th0rgal.oraxen.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class OraxenItems {
    private static final Map<ItemStack, String> IDS = Collections.synchronizedMap(new WeakHashMap<>());

    private OraxenItems() {
    }

    public static ItemStack buildItem(String id, Material material) {
        ItemStack item = new ItemStack(material);
        IDS.put(item, id);
        return item;
    }

    public static String getIdByItem(ItemStack item) {
        return IDS.get(item);
    }
}
