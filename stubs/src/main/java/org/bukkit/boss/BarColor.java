// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.boss;

public enum BarColor {
    BLUE,
    GREEN,
    PINK,
    PURPLE,
    RED,
    WHITE,
    YELLOW
}
