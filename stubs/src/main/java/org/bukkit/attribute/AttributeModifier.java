// Stand-in for the Paper API (not the real Paper code).
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Lacks equals, so modifiers compare by identity, unlike Bukkit's, which compare by value.
 */
public final class AttributeModifier {
    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slotGroup = slotGroup;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return key + " " + operation + " " + amount + " (" + slotGroup + ")";
    }

    public enum Operation {
        MULTIPLY_SCALAR_1
    }
}
