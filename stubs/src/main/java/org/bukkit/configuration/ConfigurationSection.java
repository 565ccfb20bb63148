// Stand-in for the Paper API (not the real Paper code): nested string-keyed values reached by
// dotted paths.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class holding its own map here, where Paper has an interface; no default values are kept to
 * fall back on.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        // An empty path looks up the key "" here, while Paper returns the section itself.
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(deep ? getValues(true).keySet() : values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Every entry under this section; with deep, nested entries too under their dotted paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection child) {
                child.getValues(true).forEach((childKey, childValue) -> result.put(key + "." + childKey, childValue));
            }
        });
        return result;
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return get(path) instanceof Boolean value ? value : defaultValue;
    }

    public String getString(String path, String defaultValue) {
        Object value = get(path);
        return value == null ? defaultValue : value.toString();
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0;
    }

    /** Sets a value, creating the sections on the way; a Map value becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = getConfigurationSection(head);
            if (child == null) child = createSection(head);
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = createSection(path);
            map.forEach((key, childValue) -> child.set(String.valueOf(key), childValue));
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            set(path, new LinkedHashMap<>());
            return getConfigurationSection(path);
        }
        ConfigurationSection child = new ConfigurationSection();
        values.put(path, child);
        return child;
    }

    /** The values as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return result;
    }
}
