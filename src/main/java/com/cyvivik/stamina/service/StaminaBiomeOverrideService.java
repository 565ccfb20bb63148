/*
 * Looks up per-biome stamina numbers (base regeneration, movement drain and action costs) in the
 * configured biome overrides, and falls back to a default the caller passes in. The constructor
 * indexes the overrides by a trimmed, lower-cased key. Each lookup builds three candidate keys for
 * the biome (namespaced, plain and enum-like) and then calls resolveNonNegativeDouble. That method
 * checks that the config and the world are enabled, takes the first candidate that matches, reads
 * the value at a dotted path and accepts it only if it is finite and non-negative. A bad value
 * logs one warning per biome and path and yields the default.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaminaBiomeOverrideService {
    private static final String REGEN_BASE_PATH = "regen.base_regen_per_second";
    private static final String MOVEMENT_WALKING_DRAIN_PATH = "consumption.movement_states.walking.drain_amount";
    private static final String MOVEMENT_SPRINTING_DRAIN_PATH = "consumption.movement_states.sprinting.drain_amount";
    private static final String MOVEMENT_SWIMMING_DRAIN_PATH = "consumption.movement_states.swimming.drain_amount";
    private static final String ACTION_JUMPING_COST_PATH = "consumption.actions.jumping.cost";
    private static final String ACTION_MINING_COST_PATH = "consumption.actions.mining.cost";
    private static final String ACTION_DRAWING_BOW_COST_PATH = "consumption.actions.drawing_bow.cost";
    private static final String ACTION_DRAWING_CROSSBOW_COST_PATH = "consumption.actions.drawing_crossbow.cost";
    private static final String ACTION_ATTACKING_COST_PATH = "consumption.actions.attacking.cost";

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    /**
     * Override configs indexed by normalized biome key; the constructor fills this map once and
     * nothing in this class changes it afterwards.
     */
    private final Map<String, RunestoneStaminaConfig.BiomeOverrideConfig> overridesByKey;
    /**
     * Holds "biome|path" strings that have already been warned about, so each bad value is logged
     * once per service instance rather than on every lookup.
     */
    private final Set<String> invalidOverrideWarnings;

    public StaminaBiomeOverrideService(JavaPlugin plugin, RunestoneStaminaConfig config) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.overridesByKey = new HashMap<>();
        this.invalidOverrideWarnings = new HashSet<>();

        for (Map.Entry<String, RunestoneStaminaConfig.BiomeOverrideConfig> entry : config.biomeOverrides().entrySet()) {
            String normalized = normalizeKey(entry.getKey());
            // Null or blank config keys normalize to the empty string and are skipped, so the
            // empty string is never a key in the map.
            if (normalized.isEmpty()) {
                continue;
            }
            // When two config keys normalize to the same text, such as "Swamp" and "swamp ", the
            // one met first in the config map's iteration order wins.
            overridesByKey.putIfAbsent(normalized, entry.getValue());
        }
    }

    /**
     * With no player there is no location to read, so the default comes back unchanged; otherwise
     * the lookup uses the biome of the player's block and the player's world name.
     */
    public double resolveRegenBasePerSecond(Player player, double defaultValue) {
        if (player == null) {
            return defaultValue;
        }

        BiomeKeyCandidates keys = resolveBiomeKeyCandidates(player);
        return resolveRegenBasePerSecond(player.getWorld().getName(), keys, defaultValue);
    }

    public double resolveRegenBasePerSecond(String worldName, BiomeKeyCandidates keys, double defaultValue) {
        return resolveNonNegativeDouble(worldName, keys, REGEN_BASE_PATH, defaultValue);
    }

    /**
     * Takes the three candidate keys as raw strings and normalizes them here, so " Minecraft:Swamp
     * " matches an override stored as "minecraft:swamp".
     */
    double resolveRegenBasePerSecond(
            String worldName,
            String namespacedBiomeKey,
            String plainBiomeKey,
            String enumLikeBiomeKey,
            double defaultValue
    ) {
        BiomeKeyCandidates keys = new BiomeKeyCandidates(
                normalizeKey(namespacedBiomeKey),
                normalizeKey(plainBiomeKey),
                normalizeKey(enumLikeBiomeKey)
        );
        return resolveRegenBasePerSecond(worldName, keys, defaultValue);
    }

    public double resolveMovementDrainAmount(
            Player player,
            RunestoneStaminaConfig.MovementState movementState,
            double defaultValue
    ) {
        // The state is checked before the null-player shortcut, so a null state throws even in the
        // case where the default would otherwise be returned.
        Objects.requireNonNull(movementState, "movementState");
        if (player == null) {
            return defaultValue;
        }

        BiomeKeyCandidates keys = resolveBiomeKeyCandidates(player);
        return resolveMovementDrainAmount(player.getWorld().getName(), keys, movementState, defaultValue);
    }

    public double resolveMovementDrainAmount(
            String worldName,
            BiomeKeyCandidates keys,
            RunestoneStaminaConfig.MovementState movementState,
            double defaultValue
    ) {
        // As a switch expression with no default, this must name every MovementState constant, so
        // adding a constant means adding its config path here or the code will not compile.
        String path = switch (movementState) {
            case WALKING -> MOVEMENT_WALKING_DRAIN_PATH;
            case SPRINTING -> MOVEMENT_SPRINTING_DRAIN_PATH;
            case SWIMMING -> MOVEMENT_SWIMMING_DRAIN_PATH;
        };
        return resolveNonNegativeDouble(worldName, keys, path, defaultValue);
    }

    double resolveMovementDrainAmount(
            String worldName,
            String namespacedBiomeKey,
            String plainBiomeKey,
            String enumLikeBiomeKey,
            RunestoneStaminaConfig.MovementState movementState,
            double defaultValue
    ) {
        // Unlike the other overloads, this one throws on a null state before it looks at any key
        // or world.
        Objects.requireNonNull(movementState, "movementState");
        BiomeKeyCandidates keys = new BiomeKeyCandidates(
                normalizeKey(namespacedBiomeKey),
                normalizeKey(plainBiomeKey),
                normalizeKey(enumLikeBiomeKey)
        );
        return resolveMovementDrainAmount(worldName, keys, movementState, defaultValue);
    }

    public double resolveActionCost(
            Player player,
            RunestoneStaminaConfig.ActionType actionType,
            double defaultValue
    ) {
        Objects.requireNonNull(actionType, "actionType");
        if (player == null) {
            return defaultValue;
        }

        BiomeKeyCandidates keys = resolveBiomeKeyCandidates(player);
        return resolveActionCost(player.getWorld().getName(), keys, actionType, defaultValue);
    }

    public double resolveActionCost(
            String worldName,
            BiomeKeyCandidates keys,
            RunestoneStaminaConfig.ActionType actionType,
            double defaultValue
    ) {
        // Each action type maps to its own "consumption.actions.<action>.cost" path; the switch
        // must stay exhaustive over ActionType.
        String path = switch (actionType) {
            case JUMPING -> ACTION_JUMPING_COST_PATH;
            case MINING -> ACTION_MINING_COST_PATH;
            case DRAWING_BOW -> ACTION_DRAWING_BOW_COST_PATH;
            case DRAWING_CROSSBOW -> ACTION_DRAWING_CROSSBOW_COST_PATH;
            case ATTACKING -> ACTION_ATTACKING_COST_PATH;
        };
        return resolveNonNegativeDouble(worldName, keys, path, defaultValue);
    }

    double resolveActionCost(
            String worldName,
            String namespacedBiomeKey,
            String plainBiomeKey,
            String enumLikeBiomeKey,
            RunestoneStaminaConfig.ActionType actionType,
            double defaultValue
    ) {
        Objects.requireNonNull(actionType, "actionType");
        BiomeKeyCandidates keys = new BiomeKeyCandidates(
                normalizeKey(namespacedBiomeKey),
                normalizeKey(plainBiomeKey),
                normalizeKey(enumLikeBiomeKey)
        );
        return resolveActionCost(worldName, keys, actionType, defaultValue);
    }

    /**
     * Every early exit returns defaultValue untouched. They cover a null world or null keys, a
     * disabled config, a disabled world, no matching override, and no value at the path.
     */
    private double resolveNonNegativeDouble(String worldName, BiomeKeyCandidates keys, String path, double defaultValue) {
        if (worldName == null || keys == null) {
            return defaultValue;
        }
        if (!config.enabled()) {
            return defaultValue;
        }
        if (!config.worlds().isEnabledForWorld(worldName)) {
            return defaultValue;
        }

        RunestoneStaminaConfig.BiomeOverrideConfig exactMatch = resolveBiomeOverride(keys);
        if (exactMatch == null) {
            return defaultValue;
        }

        Object raw = resolveRawValue(exactMatch.values(), path);
        if (raw == null) {
            return defaultValue;
        }

        // Both the text "1.5" and the number 1.5 parse to 1.5, while "abc", NaN or infinity log a
        // warning and fall back to the default.
        Double parsed = parseFiniteDouble(raw);
        if (parsed == null) {
            warnInvalid(exactMatch.biomeKey(), path, raw, "expected a numeric value");
            return defaultValue;
        }
        // Zero is accepted; only strictly negative values such as -0.5 are rejected.
        if (parsed < 0.0D) {
            warnInvalid(exactMatch.biomeKey(), path, raw, "expected a non-negative numeric value");
            return defaultValue;
        }
        return parsed;
    }

    /**
     * Returns only the key part without its namespace, e.g. "desert", and "plains" for a null
     * player. It does not check whether the config or the world is enabled.
     */
    public String resolveBiomeKey(Player player) {
        if (player == null) {
            return "plains";
        }
        return player.getLocation().getBlock().getBiome().getKey().getKey();
    }

    /**
     * Reads the biome of the block the player stands in; the biome's toString text becomes the
     * third, enum-like candidate.
     */
    private static BiomeKeyCandidates resolveBiomeKeyCandidates(Player player) {
        Objects.requireNonNull(player, "player");
        Biome biome = player.getLocation().getBlock().getBiome();
        return resolveBiomeKeyCandidates(biome.getKey(), biome.toString());
    }

    /**
     * For the key "minecraft:swamp" the candidates are "minecraft:swamp", "swamp" and the
     * lower-cased toString text.
     */
    static BiomeKeyCandidates resolveBiomeKeyCandidates(NamespacedKey key, String toString) {
        Objects.requireNonNull(key, "key");
        return new BiomeKeyCandidates(
                normalizeKey(key.toString()),
                normalizeKey(key.getKey()),
                normalizeKey(toString)
        );
    }

    /**
     * Tries the candidates in a fixed order, namespaced then plain then enum-like, and returns the
     * first hit, so a namespaced override beats a plain one for the same biome. It returns null
     * when all three miss.
     */
    private RunestoneStaminaConfig.BiomeOverrideConfig resolveBiomeOverride(BiomeKeyCandidates keys) {
        RunestoneStaminaConfig.BiomeOverrideConfig namespacedMatch = overridesByKey.get(keys.namespaced());
        if (namespacedMatch != null) {
            return namespacedMatch;
        }

        RunestoneStaminaConfig.BiomeOverrideConfig plainMatch = overridesByKey.get(keys.plain());
        if (plainMatch != null) {
            return plainMatch;
        }

        return overridesByKey.get(keys.enumLike());
    }

    // Tries the flat dotted key first, then walks nested maps segment by segment.
    private static Object resolveRawValue(Map<String, Object> values, String dottedPath) {
        Object direct = values.get(dottedPath);
        if (direct != null) {
            return direct;
        }

        Object current = values;
        // The walk returns null as soon as a segment is missing or a middle value is not a map,
        // for example when "regen" holds a number instead of a section.
        for (String segment : dottedPath.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(segment);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Returns null instead of throwing for anything it cannot use. Strings are trimmed first, so "
     * 2 " parses to 2.0, while booleans, lists and other types fall through to null.
     */
    private static Double parseFiniteDouble(Object raw) {
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            return Double.isFinite(value) ? value : null;
        }
        if (raw instanceof String text) {
            try {
                double value = Double.parseDouble(text.trim());
                return Double.isFinite(value) ? value : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private void warnInvalid(String biomeKey, String path, Object raw, String reason) {
        // Warnings are keyed by normalized biome key plus path, so the "numeric" and
        // "non-negative" warnings for one entry share a slot and only the first one is logged.
        String warnKey = normalizeKey(biomeKey) + "|" + path;
        if (!invalidOverrideWarnings.add(warnKey)) {
            return;
        }

        String rawType = raw == null ? "null" : raw.getClass().getSimpleName();
        String rawValue = String.valueOf(raw);
        plugin.getLogger().warning(
                "Ignoring biome override '" + biomeKey + "' -> '" + path + "'"
                        + " (" + reason + ", got " + rawType + ": " + rawValue + ")"
        );
    }

    /**
     * Null becomes the empty string, which never matches a stored override key because the
     * constructor skips empty keys.
     */
    private static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Callers that pass this record straight to the public overloads must hand it keys that are
     * already normalized, because those overloads use the fields as given.
     */
    public record BiomeKeyCandidates(String namespaced, String plain, String enumLike) {
    }
}
