// Stand-in for the Paper API (not the real Paper code): an attribute with its modifiers.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AttributeInstance {
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public Collection<AttributeModifier> getModifiers() {
        return List.copyOf(modifiers);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.stream().anyMatch(existing -> existing.getKey().equals(modifier.getKey()))) {
            throw new IllegalArgumentException("Modifier is already applied: " + modifier.getKey());
        }
        modifiers.add(modifier);
    }

    public void removeModifier(AttributeModifier modifier) {
        // Removes only the same object, whereas Bukkit matches modifiers by their key.
        modifiers.remove(modifier);
    }
}
