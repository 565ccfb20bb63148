/*
 * Turns stamina.yml in the plugin data folder into a RunestoneStaminaConfig. load first makes sure
 * the folder and file exist, copying the bundled resource on first run, then reads the YAML and
 * hands it to parse. parse calls one parser per top-level section, and each parser reads keys
 * through typed readers. When a key is absent those readers return a default; when a value is
 * malformed they return the default and also record a message in a shared issues list. Messages
 * from the validator are appended to that list, and a non-empty list aborts the load with one
 * exception that carries every message.
 */
package com.cyvivik.stamina.config;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and parses {@code stamina.yml} into {@link RunestoneStaminaConfig}.
 *
 * <p>Missing keys in the file fall back to source-defined defaults.
 * The loader throws an exception when validation fails.</p>
 */
public final class RunestoneStaminaConfigLoader {

    /**
     * Serves as both the on-disk file name and the bundled resource name passed to saveResource,
     * so the two must stay identical.
     */
    private static final String CONFIG_FILE_NAME = "stamina.yml";

    private final JavaPlugin plugin;
    /**
     * Resolved once in the constructor from the data folder; both the existence check and the YAML
     * load use this same path.
     */
    private final File configFile;

    /**
     * Creates a loader bound to the plugin data folder.
     *
     * @param plugin owning plugin instance
     */
    public RunestoneStaminaConfigLoader(JavaPlugin plugin) {
        // Fails fast with a message of "plugin" before getDataFolder is dereferenced on the next
        // line.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configFile = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
    }

    /**
     * Loads stamina config from disk, creates the default file when missing,
     * applies defaults, and validates the final configuration.
     *
     * @return parsed and validated stamina config
     */
    public RunestoneStaminaConfig load() {
        // Runs before the YAML is read, so a first start writes the bundled file and then parses
        // it like any other file.
        ensureConfigFileExists();

        FileConfiguration root = YamlConfiguration.loadConfiguration(configFile);
        // Collects parse problems instead of throwing, so one load reports every bad key at once
        // rather than stopping at the first.
        List<String> issues = new ArrayList<>();

        RunestoneStaminaConfig config = parse(root, issues);
        // The validator runs even when parsing already found problems, because parse always
        // returns a complete config with defaults filled in for bad values; its messages follow
        // the parse messages in the list.
        issues.addAll(RunestoneStaminaConfigValidator.validate(config));
        // Any single issue, from parsing or from validation, rejects the whole configuration;
        // nothing partial is returned.
        if (!issues.isEmpty()) {
            throw new RunestoneStaminaConfigException(
                    "Invalid stamina configuration in " + configFile.getAbsolutePath(),
                    issues
            );
        }

        return config;
    }

    private void ensureConfigFileExists() {
        // Because of short-circuiting, mkdirs is only attempted when the folder is missing, and
        // the exception is thrown only if that attempt fails.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new RunestoneStaminaConfigException(
                    "Failed to create data folder: " + plugin.getDataFolder().getAbsolutePath(),
                    List.of("Unable to create plugin data folder")
            );
        }

        if (!configFile.exists()) {
            // The replace flag is false and the call only happens when the file is absent, so an
            // existing user-edited file is never overwritten.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }
    }

    private RunestoneStaminaConfig parse(FileConfiguration root, List<String> issues) {
        // Only logs; it adds nothing to issues, so a deprecated key never fails the load.
        warnDeprecatedKeys(root);

        boolean enabled = readBoolean(root, "enabled", true, issues);
        boolean debug = readBoolean(root, "debug", false, issues);

        RunestoneStaminaConfig.WorldsConfig worlds = parseWorlds(root, issues);
        RunestoneStaminaConfig.GamemodeExemptionsConfig gamemodeExemptions = parseGamemodeExemptions(root, issues);
        RunestoneStaminaConfig.BossBarConfig bossBar = parseBossBar(root, issues);
        RunestoneStaminaConfig.StaminaSettingsConfig stamina = parseStamina(root, issues);
        RunestoneStaminaConfig.RegenConfig regen = parseRegen(root, issues);
        RunestoneStaminaConfig.ConsumptionConfig consumption = parseConsumption(root, issues);
        Map<String, Double> foodRestore = parseFoodRestore(root, issues);
        RunestoneStaminaConfig.ThresholdsConfig thresholds = parseThresholds(root, issues);
        RunestoneStaminaConfig.ShieldConfig shield = parseShield(root, issues);
        RunestoneStaminaConfig.WellRestedConfig wellRested = parseWellRested(root, issues);
        RunestoneStaminaConfig.ProximityBonusConfig proximityBonus = parseProximityBonus(root, issues);
        Map<String, RunestoneStaminaConfig.BiomeOverrideConfig> biomeOverrides = parseBiomeOverrides(root, issues);

        // Argument order must match the RunestoneStaminaConfig constructor exactly, and several
        // neighbours share the same type, so a swap would compile silently.
        return new RunestoneStaminaConfig(
                enabled,
                debug,
                worlds,
                gamemodeExemptions,
                bossBar,
                stamina,
                regen,
                consumption,
                foodRestore,
                thresholds,
                shield,
                wellRested,
                proximityBonus,
                biomeOverrides
        );
    }

    private RunestoneStaminaConfig.WorldsConfig parseWorlds(FileConfiguration root, List<String> issues) {
        // Read first because it is also the fallback for each per-world entry below.
        boolean defaultEnabled = readBoolean(root, "worlds.default_enabled", true, issues);

        Map<String, Boolean> perWorld = new LinkedHashMap<>();
        ConfigurationSection perWorldSection = root.getConfigurationSection("worlds.per_world");
        if (perWorldSection != null) {
            // getKeys(false) returns only the direct children, and the LinkedHashMap keeps them in
            // file order. Example: per_world {world_nether: false, world: "yes"} gives
            // world_nether=false, while world gets default_enabled with the issue
            // "worlds.per_world.world must be a boolean".
            for (String worldName : perWorldSection.getKeys(false)) {
                String fullPath = "worlds.per_world." + worldName;
                // The full dotted path is passed separately so that issue messages name the key as
                // written in the file, not relative to the section.
                perWorld.put(worldName, readBoolean(perWorldSection, worldName, defaultEnabled, fullPath, issues));
            }
        }

        return new RunestoneStaminaConfig.WorldsConfig(defaultEnabled, perWorld);
    }

    private RunestoneStaminaConfig.BossBarConfig parseBossBar(FileConfiguration root, List<String> issues) {
        boolean enabled = readBoolean(root, "boss_bar.enabled", true, issues);
        String color = readString(root, "boss_bar.color", "GREEN", issues);
        // Parsed through readInt, so 1.5 is rejected with an issue, while 2.0 written as a YAML
        // number is accepted as 2.
        int updateIntervalTicks = readInt(root, "boss_bar.update_interval_ticks", 1, issues);
        String titleFormat = readString(root, "boss_bar.title_format", "Stamina <current>/<max>", issues);

        return new RunestoneStaminaConfig.BossBarConfig(enabled, color, updateIntervalTicks, titleFormat);
    }

    private RunestoneStaminaConfig.GamemodeExemptionsConfig parseGamemodeExemptions(FileConfiguration root, List<String> issues) {
        boolean creative = readBoolean(root, "gamemode_exemptions.creative", true, issues);
        return new RunestoneStaminaConfig.GamemodeExemptionsConfig(creative);
    }

    private RunestoneStaminaConfig.StaminaSettingsConfig parseStamina(FileConfiguration root, List<String> issues) {
        double defaultStamina = readDouble(root, "stamina.default", 100.0, issues);
        double minStamina = readDouble(root, "stamina.min", 0.0, issues);
        double maxStamina = readDouble(root, "stamina.max", 100.0, issues);
        boolean persistentCapable = readBoolean(root, "stamina.persistent_capable", true, issues);

        return new RunestoneStaminaConfig.StaminaSettingsConfig(defaultStamina, minStamina, maxStamina, persistentCapable);
    }

    private RunestoneStaminaConfig.RegenConfig parseRegen(FileConfiguration root, List<String> issues) {
        boolean enabled = readBoolean(root, "regen.enabled", true, issues);
        double delaySeconds = readDouble(root, "regen.delay_seconds_after_consumption", 2.0, issues);
        // Defaults to 0.0 when the key is absent, unlike the other regen values, which have
        // non-zero defaults.
        double baseRegenPerSecond = readDouble(root, "regen.base_regen_per_second", 0.0, issues);
        double crouchingMultiplier = readDouble(root, "regen.crouching_multiplier", 1.1, issues);

        // The arguments are positional in the order standing_still, crouching, sprinting, jumping,
        // swimming. Only the first two default to true.
        RunestoneStaminaConfig.RegenRulesConfig rules = new RunestoneStaminaConfig.RegenRulesConfig(
                readBoolean(root, "regen.rules.standing_still", true, issues),
                readBoolean(root, "regen.rules.crouching", true, issues),
                readBoolean(root, "regen.rules.sprinting", false, issues),
                readBoolean(root, "regen.rules.jumping", false, issues),
                readBoolean(root, "regen.rules.swimming", false, issues)
        );

        return new RunestoneStaminaConfig.RegenConfig(enabled, delaySeconds, baseRegenPerSecond, crouchingMultiplier, rules);
    }

    private RunestoneStaminaConfig.ConsumptionConfig parseConsumption(FileConfiguration root, List<String> issues) {
        // Each movement state put here always gets an entry, even when its YAML section is
        // missing, because parseMovementDrain falls back to defaults rather than returning null.
        EnumMap<RunestoneStaminaConfig.MovementState, RunestoneStaminaConfig.MovementDrainConfig> movementStates =
                new EnumMap<>(RunestoneStaminaConfig.MovementState.class);
        movementStates.put(RunestoneStaminaConfig.MovementState.WALKING, parseMovementDrain(root, "walking", issues));
        movementStates.put(RunestoneStaminaConfig.MovementState.SPRINTING, parseMovementDrain(root, "sprinting", issues));
        movementStates.put(RunestoneStaminaConfig.MovementState.SWIMMING, parseMovementDrain(root, "swimming", issues));

        EnumMap<RunestoneStaminaConfig.ActionType, RunestoneStaminaConfig.ActionCostConfig> actions =
                new EnumMap<>(RunestoneStaminaConfig.ActionType.class);
        // As with movement states, each of these five action types always gets a cost entry,
        // defaulting to 0.0 when absent.
        actions.put(RunestoneStaminaConfig.ActionType.JUMPING, parseActionCost(root, "jumping", issues));
        actions.put(RunestoneStaminaConfig.ActionType.MINING, parseActionCost(root, "mining", issues));
        actions.put(RunestoneStaminaConfig.ActionType.DRAWING_BOW, parseActionCost(root, "drawing_bow", issues));
        actions.put(RunestoneStaminaConfig.ActionType.DRAWING_CROSSBOW, parseActionCost(root, "drawing_crossbow", issues));
        actions.put(RunestoneStaminaConfig.ActionType.ATTACKING, parseActionCost(root, "attacking", issues));

        return new RunestoneStaminaConfig.ConsumptionConfig(movementStates, actions);
    }

    private RunestoneStaminaConfig.MovementDrainConfig parseMovementDrain(FileConfiguration root, String key, List<String> issues) {
        // The key becomes part of the path; for example, "sprinting" reads
        // consumption.movement_states.sprinting.drain_amount (default 0.0) and .interval_seconds
        // (default 1.0).
        String basePath = "consumption.movement_states." + key;
        double drainAmount = readDouble(root, basePath + ".drain_amount", 0.0, issues);
        double intervalSeconds = readDouble(root, basePath + ".interval_seconds", 1.0, issues);
        return new RunestoneStaminaConfig.MovementDrainConfig(drainAmount, intervalSeconds);
    }

    /**
     * Reads consumption.actions.<key>.cost and falls back to 0.0 when it is absent or invalid.
     */
    private RunestoneStaminaConfig.ActionCostConfig parseActionCost(FileConfiguration root, String key, List<String> issues) {
        String basePath = "consumption.actions." + key;
        double cost = readDouble(root, basePath + ".cost", 0.0, issues);
        return new RunestoneStaminaConfig.ActionCostConfig(cost);
    }

    private Map<String, Double> parseFoodRestore(FileConfiguration root, List<String> issues) {
        Map<String, Double> foodRestore = new LinkedHashMap<>();
        ConfigurationSection section = root.getConfigurationSection("food_restore");
        // A missing food_restore section yields an empty map, not an issue.
        if (section == null) {
            return foodRestore;
        }

        // Keys are kept exactly as written, with no case change. Example: "apple: abc" stores
        // apple=0.0 and records "food_restore.apple must be a number".
        for (String foodKey : section.getKeys(false)) {
            String fullPath = "food_restore." + foodKey;
            foodRestore.put(foodKey, readDouble(section, foodKey, 0.0, fullPath, issues));
        }

        return foodRestore;
    }

    private RunestoneStaminaConfig.ThresholdsConfig parseThresholds(FileConfiguration root, List<String> issues) {
        // Both percentage thresholds are read as plain numbers here; any range or ordering checks
        // happen outside this loader.
        double lowStaminaPercent = readDouble(root, "thresholds.low_stamina_percent", 15.0, issues);
        double exhaustedStaminaPercent = readDouble(root, "thresholds.exhausted_stamina_percent", 0.0, issues);

        double reducedAttackDamageMultiplier = readDouble(root, "thresholds.penalties.reduced_attack_damage_multiplier", 1.0, issues);
        double heavyMovementMultiplier = readDouble(root, "thresholds.penalties.heavy_movement_multiplier", 0.5, issues);
        double exhaustedMovementMultiplier = readDouble(root, "thresholds.penalties.exhausted_movement_multiplier", 0.25, issues);
        boolean exhaustedSprintSuppression = readBoolean(root, "thresholds.penalties.exhausted_sprint_suppression", false, issues);
        boolean exhaustedJumpRestriction = readBoolean(root, "thresholds.penalties.exhausted_jump_restriction", true, issues);

        RunestoneStaminaConfig.LowStaminaPenaltiesConfig penalties = new RunestoneStaminaConfig.LowStaminaPenaltiesConfig(
                reducedAttackDamageMultiplier,
                heavyMovementMultiplier,
                exhaustedMovementMultiplier,
                exhaustedSprintSuppression,
                exhaustedJumpRestriction
        );

        return new RunestoneStaminaConfig.ThresholdsConfig(lowStaminaPercent, exhaustedStaminaPercent, penalties);
    }

    private RunestoneStaminaConfig.ShieldConfig parseShield(FileConfiguration root, List<String> issues) {
        double multiplier = readDouble(root, "shield.block_damage_to_stamina_multiplier", 0.0, issues);
        return new RunestoneStaminaConfig.ShieldConfig(multiplier);
    }

    private RunestoneStaminaConfig.WellRestedConfig parseWellRested(FileConfiguration root, List<String> issues) {
        boolean enabled = readBoolean(root, "well_rested.enabled", true, issues);
        boolean proximityRequired = readBoolean(root, "well_rested.qualification.campfire_proximity_required", true, issues);
        // Seconds are read as longs, so 60.0 is accepted as 60 while 60.5 or "60.5" records an
        // integer issue and keeps 60.
        long qualificationSeconds = readLong(root, "well_rested.qualification.qualification_seconds", 60L, issues);
        long durationSeconds = readLong(root, "well_rested.buff.duration_seconds", 300L, issues);
        double regenMultiplier = readDouble(root, "well_rested.buff.regen_multiplier", 1.2, issues);

        RunestoneStaminaConfig.WellRestedQualificationConfig qualification =
                new RunestoneStaminaConfig.WellRestedQualificationConfig(proximityRequired, qualificationSeconds);

        RunestoneStaminaConfig.WellRestedBuffConfig buff =
                new RunestoneStaminaConfig.WellRestedBuffConfig(durationSeconds, regenMultiplier);

        return new RunestoneStaminaConfig.WellRestedConfig(enabled, qualification, buff);
    }

    private RunestoneStaminaConfig.ProximityBonusConfig parseProximityBonus(FileConfiguration root, List<String> issues) {
        boolean enabled = readBoolean(root, "proximity_bonus.enabled", false, issues);
        double radiusBlocks = readDouble(root, "proximity_bonus.radius_blocks", 0.0, issues);
        double maxBonusMultiplier = readDouble(root, "proximity_bonus.max_bonus_multiplier", 1.0, issues);

        return new RunestoneStaminaConfig.ProximityBonusConfig(enabled, radiusBlocks, maxBonusMultiplier);
    }

    private void warnDeprecatedKeys(FileConfiguration root) {
        // Checks only whether the key is present; its value is never read.
        if (root.contains("proximity_bonus.formula_mode")) {
            plugin.getLogger().warning(
                    "Config authority: 'proximity_bonus.formula_mode' is deprecated and ignored. "
                            + "RunestoneStamina now uses one deterministic binary nearby-player proximity bonus formula."
            );
        }
    }

    /**
     * Accepts two shapes for each biome entry: a nested YAML section or a raw Map value. Any other
     * value is reported, and that biome is left out of the result.
     */
    private Map<String, RunestoneStaminaConfig.BiomeOverrideConfig> parseBiomeOverrides(FileConfiguration root, List<String> issues) {
        Map<String, RunestoneStaminaConfig.BiomeOverrideConfig> overrides = new LinkedHashMap<>();
        ConfigurationSection section = root.getConfigurationSection("biome_overrides");
        if (section == null) {
            return overrides;
        }

        for (String biomeKey : section.getKeys(false)) {
            String fullPath = "biome_overrides." + biomeKey;
            ConfigurationSection biomeSection = section.getConfigurationSection(biomeKey);
            if (biomeSection != null) {
                // getValues(true) is deep, so nested keys are included under their dotted paths.
                // The values are copied into a new LinkedHashMap that keeps key order.
                overrides.put(biomeKey, new RunestoneStaminaConfig.BiomeOverrideConfig(biomeKey, new LinkedHashMap<>(biomeSection.getValues(true))));
                continue;
            }

            // Fallback for a value that is a Map object but not exposed as a section; its keys are
            // converted to strings with String.valueOf.
            Object raw = section.get(biomeKey);
            if (raw instanceof Map<?, ?> rawMap) {
                Map<String, Object> copied = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    copied.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                overrides.put(biomeKey, new RunestoneStaminaConfig.BiomeOverrideConfig(biomeKey, copied));
                continue;
            }

            // Scalars and lists end up here. The biome gets no entry, and the load fails because
            // an issue is recorded.
            issues.add(fullPath + " must be a configuration section/map");
        }

        return overrides;
    }

    /**
     * Shorthand for top-level keys, where the lookup key and the reported path are the same
     * string.
     */
    private boolean readBoolean(FileConfiguration config, String path, boolean defaultValue, List<String> issues) {
        return readBoolean(config, path, defaultValue, path, issues);
    }

    private boolean readBoolean(ConfigurationSection section, String key, boolean defaultValue, String fullPath, List<String> issues) {
        Object raw = section.get(key);
        // An absent key is not an error; it silently takes the default.
        if (raw == null) {
            return defaultValue;
        }

        if (raw instanceof Boolean value) {
            return value;
        }

        // Strings are trimmed and lower-cased before matching, so " TRUE " is accepted, while
        // "yes", "1" or a numeric 1 fall through to the issue.
        if (raw instanceof String value) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            if ("true".equals(normalized) || "false".equals(normalized)) {
                return Boolean.parseBoolean(normalized);
            }
        }

        issues.add(fullPath + " must be a boolean");
        return defaultValue;
    }

    /**
     * Only a real string is accepted and it is returned untrimmed; a YAML number such as color: 5
     * records an issue and yields the default.
     */
    private String readString(FileConfiguration config, String path, String defaultValue, List<String> issues) {
        Object raw = config.get(path);
        if (raw == null) {
            return defaultValue;
        }

        if (raw instanceof String value) {
            return value;
        }

        issues.add(path + " must be a string");
        return defaultValue;
    }

    private int readInt(FileConfiguration config, String path, int defaultValue, List<String> issues) {
        Object raw = config.get(path);
        if (raw == null) {
            return defaultValue;
        }

        // A numeric value must be finite and whole: 3.0 returns 3, while 2.5 records an issue and
        // returns the default.
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            if (Double.isFinite(value) && Math.floor(value) == value) {
                return (int) value;
            }
            issues.add(path + " must be an integer");
            return defaultValue;
        }

        // Text goes through Integer.parseInt, so "3" is accepted but "3.0" is not, even though the
        // number 3.0 is.
        if (raw instanceof String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                issues.add(path + " must be an integer");
                return defaultValue;
            }
        }

        issues.add(path + " must be an integer");
        return defaultValue;
    }

    private long readLong(FileConfiguration config, String path, long defaultValue, List<String> issues) {
        Object raw = config.get(path);
        if (raw == null) {
            return defaultValue;
        }

        // Same whole-number rule as readInt, with the cast going to long instead of int.
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            if (Double.isFinite(value) && Math.floor(value) == value) {
                return (long) value;
            }
            issues.add(path + " must be an integer");
            return defaultValue;
        }

        if (raw instanceof String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ignored) {
                issues.add(path + " must be an integer");
                return defaultValue;
            }
        }

        issues.add(path + " must be an integer");
        return defaultValue;
    }

    /**
     * Top-level lookup; the path doubles as the name used in issue messages.
     */
    private double readDouble(FileConfiguration config, String path, double defaultValue, List<String> issues) {
        Object raw = config.get(path);
        return toDouble(raw, defaultValue, path, issues);
    }

    /**
     * Section-relative lookup; fullPath is only used for issue messages.
     */
    private double readDouble(ConfigurationSection section, String key, double defaultValue, String fullPath, List<String> issues) {
        Object raw = section.get(key);
        return toDouble(raw, defaultValue, fullPath, issues);
    }

    /**
     * Shared by both readDouble overloads so numbers and numeric strings are handled the same way;
     * YAML integers arrive as Number and widen through doubleValue.
     */
    private double toDouble(Object raw, double defaultValue, String fullPath, List<String> issues) {
        if (raw == null) {
            return defaultValue;
        }

        if (raw instanceof Number number) {
            double value = number.doubleValue();
            // NaN and infinities are rejected, so a later calculation never starts from a
            // non-finite setting.
            if (Double.isFinite(value)) {
                return value;
            }
            issues.add(fullPath + " must be a finite number");
            return defaultValue;
        }

        if (raw instanceof String text) {
            try {
                // A string such as "NaN" or "Infinity" parses without error but then fails the
                // finite check, giving the "finite number" message rather than "number".
                double value = Double.parseDouble(text.trim());
                if (Double.isFinite(value)) {
                    return value;
                }
                issues.add(fullPath + " must be a finite number");
                return defaultValue;
            } catch (NumberFormatException ignored) {
                issues.add(fullPath + " must be a number");
                return defaultValue;
            }
        }

        // Reached for booleans, lists and maps, which are neither Number nor String.
        issues.add(fullPath + " must be a number");
        return defaultValue;
    }
}
