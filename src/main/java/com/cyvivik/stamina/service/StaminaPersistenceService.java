/*
 * Keeps each player's stamina level, last consumption time and well-rested expiry in a YAML file
 * in the plugin data folder, with an in-memory map between the file and the runtime services.
 * load() rebuilds the map from disk, skipping or clamping malformed entries with a warning.
 * hydratePlayer() then either restores a cached entry into StaminaManager and
 * StaminaWellRestedService or initializes fresh state. The save methods copy runtime state into
 * the map and rewrite the whole file from it, so entries of players not currently online stay on
 * disk. With persistence disabled, load empties the map, hydration always initializes fresh state,
 * and saves do nothing.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.time.StaminaTimeSource;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaminaPersistenceService {

    /**
     * Also the name of the bundled resource that ensureDataFileExists copies when no data file
     * exists yet.
     */
    private static final String DATA_FILE_NAME = "stamina-data.yml";
    /**
     * Written at the top of every file this class creates or saves.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String PLAYERS_SECTION = "players";

    private final JavaPlugin plugin;
    private final StaminaTimeSource timeSource;
    private final File dataFile;
    /**
     * Holds every entry read by load plus every entry saved since, keyed by player; save writes
     * the whole map, so an entry is never dropped until the next load clears it.
     */
    private final Map<UUID, PersistedPlayerSnapshot> persistedPlayers = new LinkedHashMap<>();

    /**
     * Checked on every call rather than only at load, so switching it affects the next load,
     * hydrate or save; volatile makes a write from one thread visible to readers on others.
     */
    private volatile boolean persistenceEnabled = true;

    public StaminaPersistenceService(JavaPlugin plugin, StaminaTimeSource timeSource) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.dataFile = new File(plugin.getDataFolder(), DATA_FILE_NAME);
    }

    public void setPersistenceEnabled(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    public void load() {
        if (!persistenceEnabled) {
            persistedPlayers.clear();
            return;
        }
        // Runs before the map is cleared, so if the data folder or file cannot be created the
        // exception leaves the previous cache intact.
        ensureDataFileExists();
        persistedPlayers.clear();

        YamlConfiguration root = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection playersSection = root.getConfigurationSection(PLAYERS_SECTION);
        // A file without a players section leaves the map empty, so every player is initialized
        // fresh on hydration.
        if (playersSection == null) {
            return;
        }

        // Captured once so every well-rested expiry in this load is compared against the same
        // instant.
        Instant now = timeSource.now();
        for (String playerKey : playersSection.getKeys(false)) {
            UUID playerId;
            try {
                playerId = UUID.fromString(playerKey);
            } catch (IllegalArgumentException ex) {
                warn("Skipping malformed player UUID key in stamina-data.yml: " + playerKey);
                continue;
            }

            String playerPath = PLAYERS_SECTION + "." + playerKey;
            ConfigurationSection playerSection = playersSection.getConfigurationSection(playerKey);
            if (playerSection == null) {
                warn("Skipping malformed player entry (expected section): " + playerPath);
                continue;
            }

            // Stamina is the only required value; an entry without a usable one is dropped whole,
            // so that player falls back to initializePlayer on hydration.
            Double currentStamina = readRequiredStamina(playerSection, playerPath + ".current_stamina");
            if (currentStamina == null) {
                continue;
            }

            // Past consumption times are kept (requireFuture false), whereas a well-rested expiry
            // already reached at load time is discarded.
            Instant lastConsumption = readOptionalEpochMillis(
                    playerSection,
                    "last_consumption_epoch_millis",
                    playerPath + ".last_consumption_epoch_millis",
                    false,
                    now
            );
            Instant wellRestedExpiresAt = readOptionalEpochMillis(
                    playerSection,
                    "well_rested_expires_at_epoch_millis",
                    playerPath + ".well_rested_expires_at_epoch_millis",
                    true,
                    now
            );

            persistedPlayers.put(playerId, new PersistedPlayerSnapshot(currentStamina, lastConsumption, wellRestedExpiresAt));
        }
    }

    /**
     * Always ends in exactly one of initializePlayer or restorePersistentState, so callers can use
     * it as the single entry point when a player's state is first needed; load must have run first
     * for cached entries to exist.
     */
    public void hydratePlayer(UUID playerId,
                              StaminaManager staminaManager,
                              StaminaWellRestedService wellRestedService) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(staminaManager, "staminaManager");
        Objects.requireNonNull(wellRestedService, "wellRestedService");

        if (!persistenceEnabled) {
            staminaManager.initializePlayer(playerId);
            return;
        }

        PersistedPlayerSnapshot snapshot = persistedPlayers.get(playerId);
        if (snapshot == null) {
            staminaManager.initializePlayer(playerId);
            return;
        }

        staminaManager.restorePersistentState(
                playerId,
                new StaminaManager.PersistentStateSnapshot(snapshot.currentStamina(), snapshot.lastConsumptionTime())
        );

        Instant expiresAt = snapshot.wellRestedExpiresAt();
        // Checked again against the current time because time has passed since load; a buff whose
        // expiry equals now counts as expired and is not restored.
        if (expiresAt != null && timeSource.now().isBefore(expiresAt)) {
            wellRestedService.restoreActiveBuffExpiry(playerId, expiresAt);
        }
    }

    /**
     * If the manager has no state for the player, the cached entry is left as it was rather than
     * removed, and the file is still rewritten.
     */
    public void savePlayerSnapshot(UUID playerId,
                                   StaminaManager staminaManager,
                                   StaminaWellRestedService wellRestedService) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(staminaManager, "staminaManager");
        Objects.requireNonNull(wellRestedService, "wellRestedService");
        if (!persistenceEnabled) {
            return;
        }

        Optional<PersistedPlayerSnapshot> snapshot = snapshotFromRuntime(playerId, staminaManager, wellRestedService);
        snapshot.ifPresent(value -> persistedPlayers.put(playerId, value));
        // Rewrites the entire file, not only this player's entry.
        save();
    }

    /**
     * Collects every online player into the map first and writes the file once at the end, instead
     * of once per player.
     */
    public void saveOnlineSnapshots(Iterable<? extends Player> players,
                                    StaminaManager staminaManager,
                                    StaminaWellRestedService wellRestedService) {
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(staminaManager, "staminaManager");
        Objects.requireNonNull(wellRestedService, "wellRestedService");
        if (!persistenceEnabled) {
            return;
        }

        for (Player player : players) {
            if (player == null) {
                continue;
            }
            UUID playerId = player.getUniqueId();
            Optional<PersistedPlayerSnapshot> snapshot = snapshotFromRuntime(playerId, staminaManager, wellRestedService);
            snapshot.ifPresent(value -> persistedPlayers.put(playerId, value));
        }
        save();
    }

    /**
     * Stamina that is NaN, infinite or negative becomes 0.0 and a consumption time before the
     * epoch or beyond long milliseconds becomes null, so the stored values can be written and read
     * back by load; the well-rested expiry is taken as reported, null when no buff is active.
     */
    private Optional<PersistedPlayerSnapshot> snapshotFromRuntime(UUID playerId,
                                                                   StaminaManager staminaManager,
                                                                   StaminaWellRestedService wellRestedService) {
        Optional<StaminaManager.PersistentStateSnapshot> staminaSnapshot = staminaManager.snapshotForPersistence(playerId);
        if (staminaSnapshot.isEmpty()) {
            return Optional.empty();
        }

        StaminaManager.PersistentStateSnapshot staminaState = staminaSnapshot.get();
        double currentStamina = sanitizeCurrentStamina(staminaState.currentStamina());
        Instant lastConsumption = sanitizeOptionalInstant(staminaState.lastConsumptionTime());
        Instant wellRestedExpiresAt = wellRestedService.getActiveBuffExpiry(playerId).orElse(null);

        return Optional.of(new PersistedPlayerSnapshot(currentStamina, lastConsumption, wellRestedExpiresAt));
    }

    private void save() {
        // Makes sure the data folder exists before writing; an existing file is simply overwritten
        // below.
        ensureDataFileExists();

        // Built from scratch, so any key in the old file that the map does not hold is gone after
        // the save.
        YamlConfiguration output = new YamlConfiguration();
        output.set("schema_version", SCHEMA_VERSION);

        List<Map.Entry<UUID, PersistedPlayerSnapshot>> sortedEntries = new ArrayList<>(persistedPlayers.entrySet());
        // Sorting by the UUID string gives the same key order on every save, whatever order
        // entries were added to the map.
        sortedEntries.sort(Comparator.comparing(entry -> entry.getKey().toString()));

        for (Map.Entry<UUID, PersistedPlayerSnapshot> entry : sortedEntries) {
            UUID playerId = entry.getKey();
            PersistedPlayerSnapshot snapshot = entry.getValue();
            String basePath = PLAYERS_SECTION + "." + playerId;

            output.set(basePath + ".current_stamina", snapshot.currentStamina());
            Instant lastConsumption = snapshot.lastConsumptionTime();
            // Absent timestamps are left out rather than written as null; load reads a missing key
            // as null, so the value round-trips.
            if (lastConsumption != null) {
                output.set(basePath + ".last_consumption_epoch_millis", lastConsumption.toEpochMilli());
            }
            Instant wellRestedExpiresAt = snapshot.wellRestedExpiresAt();
            if (wellRestedExpiresAt != null) {
                output.set(basePath + ".well_rested_expires_at_epoch_millis", wellRestedExpiresAt.toEpochMilli());
            }
        }

        try {
            output.save(dataFile);
        } catch (IOException ex) {
            // The IOException is wrapped together with the absolute file path.
            throw new StaminaPersistenceException("Failed to save stamina data to " + dataFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Tries in order: keep an existing file, copy the bundled resource if the plugin jar has one,
     * otherwise write a minimal file with the schema version and an empty players section.
     */
    private void ensureDataFileExists() {
        // mkdirs is only attempted when the folder is missing; a failed attempt throws instead of
        // letting the later save fail.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new StaminaPersistenceException("Failed to create data folder: " + plugin.getDataFolder().getAbsolutePath());
        }
        if (dataFile.exists()) {
            return;
        }

        if (plugin.getResource(DATA_FILE_NAME) != null) {
            // The false argument means an existing file would not be replaced; here none exists
            // yet.
            plugin.saveResource(DATA_FILE_NAME, false);
            return;
        }

        YamlConfiguration initialData = new YamlConfiguration();
        initialData.set("schema_version", SCHEMA_VERSION);
        initialData.createSection(PLAYERS_SECTION);

        try {
            initialData.save(dataFile);
        } catch (IOException ex) {
            throw new StaminaPersistenceException("Failed to initialize stamina data file at " + dataFile.getAbsolutePath(), ex);
        }
    }

    /**
     * Reads the fixed key current_stamina from the player's section; fullPath is only used in
     * warnings. A string " 12.5 " gives 12.5, -3 gives 0.0 with a warning, and "abc", NaN or a
     * missing key give null so the caller skips the entry.
     */
    private Double readRequiredStamina(ConfigurationSection section, String fullPath) {
        Object raw = section.get("current_stamina");
        if (raw == null) {
            warn("Skipping malformed player entry (missing current stamina): " + fullPath);
            return null;
        }
        Double parsed = parseFiniteDouble(raw);
        if (parsed == null) {
            warn("Skipping malformed player entry (invalid current stamina): " + fullPath);
            return null;
        }
        if (parsed < 0) {
            warn("Persisted current stamina was negative; clamping to 0 for " + fullPath);
            return 0.0;
        }
        return parsed;
    }

    /**
     * A missing key returns null silently; malformed or negative values return null with a
     * warning. With requireFuture, an instant at or before now also returns null: now = 1000 ms
     * and a stored 1000 gives !now.isBefore(1000) = true, so null.
     */
    private Instant readOptionalEpochMillis(ConfigurationSection section,
                                            String key,
                                            String fullPath,
                                            boolean requireFuture,
                                            Instant now) {
        Object raw = section.get(key);
        if (raw == null) {
            return null;
        }

        Long millis = parseEpochMillis(raw);
        if (millis == null) {
            warn("Ignoring malformed timestamp at " + fullPath);
            return null;
        }
        if (millis < 0L) {
            warn("Ignoring negative timestamp at " + fullPath);
            return null;
        }

        Instant parsed;
        try {
            parsed = Instant.ofEpochMilli(millis);
        } catch (DateTimeException ex) {
            warn("Ignoring out-of-range timestamp at " + fullPath);
            return null;
        }

        // Already-elapsed timestamps are dropped silently when a future time is required
        if (requireFuture && !now.isBefore(parsed)) {
            return null;
        }
        return parsed;
    }

    /**
     * Accepts numbers and numeric strings with surrounding whitespace trimmed; every other type
     * gives null. Strings such as "NaN" or "Infinity" parse but fail the finite check, so " 7 "
     * gives 7.0 while "Infinity" gives null.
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

    /**
     * A number must be a whole value: 2000.0 gives 2000, while 1.5 gives null. Strings go through
     * Long.parseLong, so "2000" parses but "2000.0" as text is rejected even though the equivalent
     * number is accepted.
     */
    private static Long parseEpochMillis(Object raw) {
        if (raw instanceof Number number) {
            double value = number.doubleValue();
            if (!Double.isFinite(value) || Math.floor(value) != value) {
                return null;
            }
            if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
                return null;
            }
            return (long) value;
        }

        if (raw instanceof String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static double sanitizeCurrentStamina(double currentStamina) {
        if (!Double.isFinite(currentStamina) || currentStamina < 0) {
            return 0.0;
        }
        return currentStamina;
    }

    /**
     * toEpochMilli throws ArithmeticException for instants too far from the epoch to fit in long
     * milliseconds; those and any instant before the epoch become null.
     */
    private static Instant sanitizeOptionalInstant(Instant instant) {
        if (instant == null) {
            return null;
        }
        try {
            return instant.toEpochMilli() < 0L ? null : instant;
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    /**
     * All skip and clamp notices go to the plugin logger at warning level.
     */
    private void warn(String message) {
        plugin.getLogger().warning(message);
    }

    /**
     * Null timestamps mean absent; save leaves their keys out of the file.
     */
    private record PersistedPlayerSnapshot(double currentStamina,
                                           Instant lastConsumptionTime,
                                           Instant wellRestedExpiresAt) {
    }
}
