/*
 * Turns a player's level in the configured source skill into a progression profile (max stamina
 * bonus, sprint and swim drain, jump cost and biome resistance multipliers) and asks
 * StaminaManager to recompute max stamina when that level changes. Levels come from a resolver
 * function, by default the Runestone core XP service, and any failure there reads as level 0.
 * Changes are noticed both through level-up events on the core event bus and through a timer that
 * polls online players and compares against the last level it observed. start() and stop() own the
 * subscription and the timer, and setStaminaManager must be called for refreshes to reach the
 * manager.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneEventBus;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.stamina.config.StaminaProgressionConfig;
import com.cyvivik.stamina.config.StaminaProgressionTier;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaProgressionService {

    private final JavaPlugin plugin;
    private final StaminaProgressionConfig config;
    /**
     * Maps a player and skill id to a level; the two-argument constructor uses
     * resolveLevelFromCore.
     */
    private final BiFunction<UUID, String, Integer> levelResolver;
    /**
     * Last level seen for each online player, from a poll or a level-up event; a missing entry
     * makes the next poll refresh that player.
     */
    private final Map<UUID, Integer> observedLevels = new HashMap<>();

    /**
     * May be null; until it is set, polls clear the observed levels and events skip the refresh.
     */
    private StaminaManager staminaManager;
    private RunestoneEventBus.Subscription levelUpSubscription;
    private BukkitTask liveRefreshTask;

    public StaminaProgressionService(JavaPlugin plugin, StaminaProgressionConfig config) {
        this(plugin, config, StaminaProgressionService::resolveLevelFromCore);
    }

    public StaminaProgressionService(JavaPlugin plugin,
                                     StaminaProgressionConfig config,
                                     BiFunction<UUID, String, Integer> levelResolver) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.levelResolver = Objects.requireNonNull(levelResolver, "levelResolver");
    }

    public void setStaminaManager(StaminaManager staminaManager) {
        this.staminaManager = staminaManager;
    }

    /**
     * Does nothing while progression is disabled; the event subscription is only made if the core
     * is available when this runs, so a later start() can still subscribe.
     */
    public void start() {
        if (!config.enabled()) {
            return;
        }

        // As with the timer below, a repeated start() keeps the one subscription that stop()
        // releases.
        if (levelUpSubscription == null && RunestoneCoreAPI.isAvailable()) {
            levelUpSubscription = RunestoneCoreAPI.get()
                    .getEventBus()
                    .register(RunestonePlayerLevelUpEvent.class, this::onPlayerLevelUp);
        }

        Server server = plugin.getServer();
        // Without a server or scheduler no timer is started; otherwise the first poll runs after
        // one tick and then every LIVE_REFRESH_INTERVAL_TICKS.
        if (liveRefreshTask == null && server != null && server.getScheduler() != null) {
            liveRefreshTask = server.getScheduler().runTaskTimer(
                    plugin,
                    this::refreshOnlinePlayerProgression,
                    1L,
                    LIVE_REFRESH_INTERVAL_TICKS
            );
        }
    }

    public void stop() {
        if (levelUpSubscription != null) {
            levelUpSubscription.unsubscribe();
            levelUpSubscription = null;
        }
        if (liveRefreshTask != null) {
            liveRefreshTask.cancel();
            liveRefreshTask = null;
        }
        // Emptying the observed levels means the first poll after a restart refreshes every online
        // player.
        observedLevels.clear();
    }

    private void onPlayerLevelUp(RunestonePlayerLevelUpEvent event, RunestoneEventBus.DispatchContext context) {
        // Skill ids are compared case-insensitively; level-ups in other skills are ignored.
        if (!event.skillId().equalsIgnoreCase(config.sourceSkill())) {
            return;
        }
        // Recording the new level lets the next poll skip a second refresh when the resolver
        // reports the same level.
        observedLevels.put(event.playerId(), event.newLevel());
        if (staminaManager != null) {
            staminaManager.refreshPlayerMaxStamina(event.playerId());
        }
    }

    void refreshOnlinePlayerProgression() {
        // Clearing here means every player is treated as new and refreshed once the feature and
        // manager are available again.
        if (!config.enabled() || staminaManager == null) {
            observedLevels.clear();
            return;
        }

        Server server = plugin.getServer();
        if (server == null || server.getOnlinePlayers() == null) {
            observedLevels.clear();
            return;
        }

        Set<UUID> onlinePlayerIds = new HashSet<>();
        for (Player player : server.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlinePlayerIds.add(playerId);

            int resolvedLevel = resolvePlayerLevel(playerId);
            // put returns the previous level, which is null the first time a player is seen, so
            // new players are always refreshed.
            Integer previousLevel = observedLevels.put(playerId, resolvedLevel);
            // Only refresh when the level is new or has changed since the last pass
            if (previousLevel != null && previousLevel.intValue() == resolvedLevel) {
                continue;
            }

            staminaManager.refreshPlayerMaxStamina(playerId);
        }

        // Drops players who went offline, so they are refreshed again after rejoining.
        observedLevels.keySet().removeIf(playerId -> !onlinePlayerIds.contains(playerId));
    }

    public double resolveMaxStaminaBonus(UUID playerId) {
        return resolvePlayerProfile(playerId).maxStaminaBonus();
    }

    public StaminaProgressionTier resolvePlayerProfile(UUID playerId) {
        // Disabled progression or a null id yields the neutral profile without calling the
        // resolver.
        if (!config.enabled() || playerId == null) {
            return defaultProfile();
        }
        int level = resolvePlayerLevel(playerId);
        return resolveTierProfile(level);
    }

    private StaminaProgressionTier defaultProfile() {
        // Level 0, no bonus, neutral 1.0 multipliers and no biome entries, the same starting
        // values resolveTierProfile uses.
        return new StaminaProgressionTier(0, 0.0, 1.0, 1.0, 1.0, Collections.emptyMap());
    }

    private int resolvePlayerLevel(UUID playerId) {
        try {
            // Catching Throwable also covers a resolver that returns null, since intValue() then
            // throws; every such case reads as level 0.
            return levelResolver.apply(playerId, config.sourceSkill()).intValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns 0 for null arguments, an unavailable core, a missing XP service or any error from
     * the lookup.
     */
    private static int resolveLevelFromCore(UUID playerId, String skillId) {
        if (playerId == null || skillId == null || !RunestoneCoreAPI.isAvailable()) {
            return 0;
        }
        try {
            RunestoneXPService xpService = RunestoneCoreAPI.get().getXpService();
            return xpService != null ? xpService.getLevel(playerId, skillId) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The loop stops at the first tier above the level, so tiers must iterate in ascending level
     * order for later ones to be reached. With tier 5 {bonus 10, sprint 0.9} and tier 10 {bonus
     * 20}, level 7 gives bonus 10 and sprint 0.9, and level 12 gives bonus 20 and keeps sprint 0.9
     * because tier 10 leaves it null. Biome maps merge, later tiers overwriting shared keys, and
     * the result carries the input level, not a tier key.
     */
    public StaminaProgressionTier resolveTierProfile(int level) {
        double maxStaminaBonus = 0.0;
        double sprintDrainMultiplier = 1.0;
        double swimDrainMultiplier = 1.0;
        double jumpCostMultiplier = 1.0;
        Map<String, Double> biomeResistanceMultipliers = new HashMap<>();
        // Tiers are applied in order up to the player's level; later tiers override earlier values
        for (Map.Entry<Integer, StaminaProgressionTier> entry : config.tiers().entrySet()) {
            if (entry.getKey() > level) {
                break;
            }
            StaminaProgressionTier tier = entry.getValue();
            if (tier.maxStaminaBonus() != null) {
                maxStaminaBonus = tier.maxStaminaBonus();
            }
            if (tier.sprintDrainMultiplier() != null) {
                sprintDrainMultiplier = tier.sprintDrainMultiplier();
            }
            if (tier.swimDrainMultiplier() != null) {
                swimDrainMultiplier = tier.swimDrainMultiplier();
            }
            if (tier.jumpCostMultiplier() != null) {
                jumpCostMultiplier = tier.jumpCostMultiplier();
            }
            if (tier.biomeResistanceMultipliers() != null) {
                biomeResistanceMultipliers.putAll(tier.biomeResistanceMultipliers());
            }
        }
        return new StaminaProgressionTier(
                level,
                maxStaminaBonus,
                sprintDrainMultiplier,
                swimDrainMultiplier,
                jumpCostMultiplier,
                Collections.unmodifiableMap(biomeResistanceMultipliers)
        );
    }

    /**
     * Ticks between polls of online players.
     */
    private static final long LIVE_REFRESH_INTERVAL_TICKS = 20L;
}
