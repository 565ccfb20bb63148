// Stand-in for the Paper API (not the real Paper code): whether a crossbow is loaded.
package org.bukkit.inventory.meta;

public final class CrossbowMeta extends ItemMeta {
    private final boolean charged;

    public CrossbowMeta(boolean charged) {
        this.charged = charged;
    }

    public boolean hasChargedProjectiles() {
        return charged;
    }
}
