/*
 * Gives a stamina regeneration multiplier to players near another eligible player in the same
 * world: the configured maximum if any such player is within the radius, otherwise 1.0. A timer
 * started by start() re-evaluates every online player every UPDATE_INTERVAL_TICKS into a cache,
 * which getRegenMultiplier reads, falling back to a live evaluation for players not yet cached. A
 * player is eligible only while both the plugin and the bonus are enabled and their world is
 * enabled; stop() cancels the timer and empties the cache.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaProximityBonusService {

    private static final long UPDATE_INTERVAL_TICKS = 10L;
    /**
     * Maximum multipliers within this margin of 1.0 count as no bonus.
     */
    private static final double EPSILON = 1.0E-9;

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    /**
     * Per-player result of the last timer pass; holds only online, eligible players.
     */
    private final Map<UUID, Double> cachedMultipliers = new HashMap<>();

    private BukkitTask updateTask;

    public StaminaProximityBonusService(JavaPlugin plugin, RunestoneStaminaConfig config) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
    }

    public void start() {
        // A running timer is kept, so repeated calls do not schedule a second one.
        if (updateTask != null) {
            return;
        }

        if (config.debug()) {
            plugin.getLogger().info(
                    "[RunestoneStamina][debug] Proximity bonus mode=binary_nearby"
                            + " radius=" + config.proximityBonus().radiusBlocks()
                            + " max_multiplier=" + config.proximityBonus().maxBonusMultiplier()
            );
        }

        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateCachedMultipliers, 1L, UPDATE_INTERVAL_TICKS);
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        cachedMultipliers.clear();
    }

    /**
     * Returns the neutral 1.0 for a null player, an ineligible player or a configured maximum that
     * gives no bonus.
     */
    public double getRegenMultiplier(Player player) {
        if (player == null) {
            return 1.0;
        }
        if (!isFeatureActiveFor(player)) {
            return 1.0;
        }

        double maxMultiplier = resolveMaxMultiplier();
        if (maxMultiplier <= 1.0 + EPSILON) {
            return 1.0;
        }

        // Uses the cached value when present, otherwise the live evaluation
        return cachedMultipliers.getOrDefault(player.getUniqueId(), evaluateMultiplier(player, maxMultiplier));
    }

    private void updateCachedMultipliers() {
        // With the feature off, the cache is emptied so no stale bonus outlives it.
        if (!config.enabled() || !config.proximityBonus().enabled()) {
            cachedMultipliers.clear();
            return;
        }

        double maxMultiplier = resolveMaxMultiplier();
        if (maxMultiplier <= 1.0 + EPSILON) {
            cachedMultipliers.clear();
            return;
        }

        Set<UUID> onlineIds = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlineIds.add(playerId);
            if (!isFeatureActiveFor(player)) {
                // A player in a disabled world loses any cached bonus immediately.
                cachedMultipliers.remove(playerId);
                continue;
            }
            cachedMultipliers.put(playerId, evaluateMultiplier(player, maxMultiplier));
        }

        // Removes players who went offline since the last pass.
        cachedMultipliers.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
    }

    private double evaluateMultiplier(Player player, double maxMultiplier) {
        double radius = config.proximityBonus().radiusBlocks();
        // A radius of zero or less disables the bonus even when a maximum is configured.
        if (radius <= 0.0) {
            return 1.0;
        }

        return evaluateBinaryNearbyRule(player, radius, maxMultiplier);
    }

    private double evaluateBinaryNearbyRule(Player player, double radius, double maxMultiplier) {
        Location origin = player.getLocation();
        // Compares squared distances to avoid a square root: radius 8 gives 64, and a player
        // offset by 6 and 6 blocks is at 72, so outside.
        double radiusSquared = radius * radius;

        // Full bonus as soon as any other eligible player is within the radius
        for (Player other : player.getWorld().getPlayers()) {
            if (other.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            if (!isFeatureActiveFor(other)) {
                continue;
            }
            if (origin.distanceSquared(other.getLocation()) <= radiusSquared) {
                return maxMultiplier;
            }
        }
        return 1.0;
    }

    private boolean isFeatureActiveFor(Player player) {
        if (!config.enabled() || !config.proximityBonus().enabled()) {
            return false;
        }
        return config.worlds().isEnabledForWorld(player.getWorld().getName());
    }

    private double resolveMaxMultiplier() {
        // Configured values below 1.0 are raised to 1.0, so proximity never lowers regeneration:
        // 0.8 becomes 1.0 and callers then treat it as no bonus.
        return Math.max(1.0, config.proximityBonus().maxBonusMultiplier());
    }
}
