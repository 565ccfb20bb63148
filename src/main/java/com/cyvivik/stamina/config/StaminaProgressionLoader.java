/*
 * Reads stamina-progression.yml from the plugin data folder into an immutable
 * StaminaProgressionConfig. If the file is missing, it is first created from the copy bundled with
 * the plugin. Problems are collected into a list while parsing and then thrown together as one
 * RunestoneStaminaConfigException, so a caller gets either a complete config or every issue at
 * once. Deprecated keys only cause logged warnings and do not change the result.
 */
package com.cyvivik.stamina.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaminaProgressionLoader {

    private static final String CONFIG_FILE_NAME = "stamina-progression.yml";

    private final JavaPlugin plugin;
    private final File configFile;

    public StaminaProgressionLoader(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // The file path is fixed at construction, so every later `load` call reads the same file
        // again.
        this.configFile = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
    }

    public StaminaProgressionConfig load() {
        // This must run before parsing so that a first start reads the bundled defaults instead of
        // an empty configuration.
        ensureConfigFileExists();
        FileConfiguration root = YamlConfiguration.loadConfiguration(configFile);
        List<String> issues = new ArrayList<>();
        warnDeprecatedKeys(root);

        boolean enabled = root.getBoolean("progression.enabled", true);
        String sourceSkill = root.getString("progression.source_skill", "exploration");
        // The fallback value is assigned, but because an issue was recorded the method still
        // throws below, so the fallback never reaches a returned config.
        if (sourceSkill == null || sourceSkill.isBlank()) {
            issues.add("progression.source_skill must be a non-empty string");
            sourceSkill = "exploration";
        }

        // A TreeMap orders thresholds numerically. For example, YAML keys "10" and "5" come out as
        // 5 then 10, whereas string order would put "10" first.
        Map<Integer, StaminaProgressionTier> tiers = new TreeMap<>();
        ConfigurationSection tiersSection = root.getConfigurationSection("tiers");
        if (tiersSection != null) {
            for (String key : tiersSection.getKeys(false)) {
                try {
                    int threshold = Integer.parseInt(key);
                    ConfigurationSection tierSection = tiersSection.getConfigurationSection(key);
                    // A numeric key whose value is not a nested section is skipped silently,
                    // without adding an issue.
                    if (tierSection != null) {
                        tiers.put(threshold, parseTier(threshold, tierSection));
                    }
                } catch (NumberFormatException e) {
                    // The loop continues after a bad key, so every non-integer threshold is
                    // reported in the same exception.
                    issues.add("Invalid tier threshold: " + key);
                }
            }
        }

        if (!issues.isEmpty()) {
            throw new RunestoneStaminaConfigException("Invalid stamina progression configuration in " + configFile.getAbsolutePath(), issues);
        }

        // Wrapping the map makes the returned tiers read-only for callers.
        return new StaminaProgressionConfig(
            enabled,
            sourceSkill,
            Collections.unmodifiableMap(tiers)
        );
    }

    /**
     * These checks only log, and they do not touch the parsed values.
     */
    private void warnDeprecatedKeys(FileConfiguration root) {
        if (root.contains("progression.use_raw_level_thresholds")) {
            plugin.getLogger().warning("Config authority: 'progression.use_raw_level_thresholds' is deprecated and ignored. RunestoneStamina progression thresholds are resolved from the core skill level contract.");
        }
        if (root.contains("progression.tier_mode")) {
            plugin.getLogger().warning("Config authority: 'progression.tier_mode' is deprecated and ignored. RunestoneStamina progression tier resolution is fixed to combined/latest-value-wins behavior.");
        }
    }

    /**
     * Each optional numeric field is null when its key is absent, so a tier can tell "not set"
     * apart from an explicit 0.
     */
    private StaminaProgressionTier parseTier(int threshold, ConfigurationSection section) {
        Double maxStaminaBonus = section.contains("max_stamina_bonus") ? section.getDouble("max_stamina_bonus") : null;
        Double sprintDrainMultiplier = section.contains("sprint_drain_multiplier") ? section.getDouble("sprint_drain_multiplier") : null;
        Double swimDrainMultiplier = section.contains("swim_drain_multiplier") ? section.getDouble("swim_drain_multiplier") : null;
        Double jumpCostMultiplier = section.contains("jump_cost_multiplier") ? section.getDouble("jump_cost_multiplier") : null;
        
        Map<String, Double> biomeResistanceMultipliers = null;
        // An absent `biome_resistance` key yields null, while a key present without a usable
        // section yields an empty map. Entry keys are stored exactly as written.
        if (section.contains("biome_resistance")) {
            biomeResistanceMultipliers = new HashMap<>();
            ConfigurationSection brSection = section.getConfigurationSection("biome_resistance");
            if (brSection != null) {
                for (String key : brSection.getKeys(false)) {
                    biomeResistanceMultipliers.put(key, brSection.getDouble(key));
                }
            }
        }
        
        return new StaminaProgressionTier(
            threshold,
            maxStaminaBonus,
            sprintDrainMultiplier,
            swimDrainMultiplier,
            jumpCostMultiplier,
            biomeResistanceMultipliers
        );
    }

    private void ensureConfigFileExists() {
        // The directory is created only when it is missing, and a failed creation stops loading
        // with an exception.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new RunestoneStaminaConfigException(
                "Failed to create data folder: " + plugin.getDataFolder().getAbsolutePath(),
                List.of("Unable to create plugin data folder")
            );
        }
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten, though here it is only
            // called when the file is absent anyway.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }
    }
}
