// Stand-in for the Paper API (not the real Paper code): a biome named by its minecraft key.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public final class Biome {
    private final NamespacedKey key;

    private Biome(NamespacedKey key) {
        this.key = key;
    }

    public static Biome named(String name) {
        String plain = name.toLowerCase(Locale.ROOT);
        return new Biome(NamespacedKey.minecraft(plain.substring(plain.indexOf(':') + 1)));
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The enum-like name, e.g. MANGROVE_SWAMP. */
    @Override
    public String toString() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }
}
