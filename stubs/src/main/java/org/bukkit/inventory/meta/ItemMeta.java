// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.inventory.meta;

public class ItemMeta {
}
