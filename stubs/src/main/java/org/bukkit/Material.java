// Stand-in for the Paper API (not the real Paper code): the handful of materials the plugin,
// its config and the console use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    STONE,
    BOW,
    CROSSBOW,
    SHIELD,
    CAMPFIRE,
    SOUL_CAMPFIRE,
    POTION,
    BREAD,
    APPLE,
    COOKED_BEEF,
    GOLDEN_CARROT;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
