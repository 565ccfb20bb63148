// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
