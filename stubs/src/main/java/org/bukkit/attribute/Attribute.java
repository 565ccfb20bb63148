// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.attribute;

public enum Attribute {
    BLOCK_BREAK_SPEED
}
