/*
 * Bukkit plugin entry point that wires the stamina module together. It loads the stamina and
 * progression configs, points the persistence service at the loaded settings, builds the runtime
 * services around one shared StaminaManager and time source, starts them, and registers the player
 * lifecycle listener. Enable, reload and disable all go through the same private steps. Reload and
 * disable both save online players before stopping services, because stopping nulls the manager
 * and well-rested service that saving reads. A generation counter tracks how many bootstraps have
 * run, for debug logging.
 */
package com.cyvivik.stamina;

import com.cyvivik.stamina.commands.StaminaCommandRegistrar;
import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.config.RunestoneStaminaConfigException;
import com.cyvivik.stamina.config.RunestoneStaminaConfigLoader;
import com.cyvivik.stamina.config.StaminaProgressionConfig;
import com.cyvivik.stamina.config.StaminaProgressionLoader;
import com.cyvivik.stamina.listener.StaminaPlayerLifecycleListener;
import com.cyvivik.stamina.service.StaminaBiomeOverrideService;
import com.cyvivik.stamina.service.StaminaBossBarService;
import com.cyvivik.stamina.service.StaminaDrainService;
import com.cyvivik.stamina.service.StaminaFoodRestoreService;
import com.cyvivik.stamina.service.StaminaManager;
import com.cyvivik.stamina.service.StaminaPenaltyService;
import com.cyvivik.stamina.service.StaminaPersistenceException;
import com.cyvivik.stamina.service.StaminaPersistenceService;
import com.cyvivik.stamina.service.StaminaProgressionService;
import com.cyvivik.stamina.service.StaminaProximityBonusService;
import com.cyvivik.stamina.service.StaminaRegenService;
import com.cyvivik.stamina.service.StaminaWellRestedService;
import com.cyvivik.stamina.time.StaminaTimeSource;
import com.cyvivik.stamina.time.SystemStaminaTimeSource;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class RunestoneStamina extends JavaPlugin {
    /**
     * Static handle set in onEnable and cleared in onDisable, so getInstance returns null outside
     * the enabled window.
     */
    private static RunestoneStamina instance;
    private StaminaTimeSource timeSource;
    private StaminaCommandRegistrar commandRegistrar;
    private StaminaPersistenceService persistenceService;
    private RunestoneStaminaConfig staminaConfig;
    private StaminaProgressionConfig progressionConfig;
    private StaminaManager staminaManager;
    private StaminaPlayerLifecycleListener lifecycleListener;
    private StaminaBossBarService bossBarService;
    private StaminaRegenService regenService;
    private StaminaDrainService drainService;
    private StaminaBiomeOverrideService biomeOverrideService;
    private StaminaProximityBonusService proximityBonusService;
    private StaminaWellRestedService wellRestedService;
    private StaminaPenaltyService penaltyService;
    private StaminaFoodRestoreService foodRestoreService;
    private StaminaProgressionService progressionService;
    /**
     * Incremented at the start of every bootstrap, before any config loads, so a failed load still
     * uses up a number; the first enable makes it 1 and each later reload adds one.
     */
    private long configGeneration;

    @Override
    public void onEnable() {
        instance = this;
        this.timeSource = new SystemStaminaTimeSource();
        this.commandRegistrar = new StaminaCommandRegistrar(this);
        this.persistenceService = new StaminaPersistenceService(this, this.timeSource);
        // Commands are registered only after a successful bootstrap, so a config or persistence
        // failure leaves /rstamina unbound before the plugin disables itself.
        try {
            bootstrapFoundation();
            this.commandRegistrar.register();
        } catch (RunestoneStaminaConfigException | StaminaPersistenceException ex) {
            logBootstrapFailure(ex);
            getServer().getPluginManager().disablePlugin(this);
            return;
        } catch (Exception ex) {
            // Any other exception also disables the plugin, so a partly built set of services
            // never keeps running.
            getLogger().severe("RunestoneStamina failed to load due to an unexpected error: " + ex.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        getLogger().info("RunestoneStamina module enabled.");
    }

    @Override
    public void onDisable() {
        try {
            // Saving must come before stopRuntimeServices, which nulls the manager and well-rested
            // service that the snapshot reads. A persistence failure is logged, and shutdown
            // continues.
            saveOnlinePlayerSnapshots();
        } catch (StaminaPersistenceException ex) {
            getLogger().severe("Failed to persist stamina data during disable: " + ex.getMessage());
        }
        stopRuntimeServices(true);
        clearRuntimeReferences();
        instance = null;
        getLogger().info("RunestoneStamina module disabled.");
    }

    /**
     * Synchronized so two overlapping reloads cannot interleave save, stop and rebuild. Exceptions
     * from bootstrapFoundation are not caught here; the command handler catches them, and by then
     * the old services are already stopped.
     */
    public synchronized void reloadStaminaModule() {
        // Captured before the rebuild because the reload may switch debug on or off; the
        // completion line is logged if either the old or the new config has debug set.
        boolean debugBeforeReload = isDebugEnabled();
        long previousGeneration = this.configGeneration;

        if (debugBeforeReload) {
            getLogger().info("[RunestoneStamina][debug] Reload requested for config generation " + previousGeneration + ".");
        }

        saveOnlinePlayerSnapshots();
        stopRuntimeServices(true);
        bootstrapFoundation();

        if (debugBeforeReload || isDebugEnabled()) {
            getLogger().info("[RunestoneStamina][debug] Reload completed. Config generation " + previousGeneration + " -> " + this.configGeneration + ".");
        }
        getLogger().info("RunestoneStamina module reloaded.");
    }

    private void bootstrapFoundation() {
        this.configGeneration++;
        long generation = this.configGeneration;

        RunestoneStaminaConfigLoader configLoader = new RunestoneStaminaConfigLoader(this);
        this.staminaConfig = configLoader.load();
        StaminaProgressionLoader progressionLoader = new StaminaProgressionLoader(this);
        this.progressionConfig = progressionLoader.load();

        // Persistence mode follows the freshly loaded config. Load runs before any service exists,
        // so stored data is in place when online players are hydrated below.
        this.persistenceService.setPersistenceEnabled(this.staminaConfig.stamina().persistentCapable());
        this.persistenceService.load();

        // Services are built and started even when the config has enabled=false; only the log line
        // below reports that gameplay stays inactive.
        buildRuntimeServices();
        startRuntimeServices();
        // Players already online at enable or reload get sessions here, since the listener only
        // sees joins that happen after it is registered.
        hydrateOnlinePlayers();

        if (!this.staminaConfig.enabled()) {
            getLogger().info("Stamina system is disabled in stamina.yml (enabled=false). Runtime gameplay systems remain inactive.");
        }
        logDebugBootstrapSummary(generation);
    }

    private void buildRuntimeServices() {
        // Progression and manager depend on each other. The progression service is created first,
        // the manager takes it in its constructor, and the manager is then handed back through
        // setStaminaManager. Biome override, well-rested and proximity services are built before
        // regen because regen takes them as constructor arguments.
        this.progressionService = new StaminaProgressionService(this, this.progressionConfig);
        this.staminaManager = new StaminaManager(this.staminaConfig, this.progressionService, this.timeSource);
        this.progressionService.setStaminaManager(this.staminaManager);
        this.biomeOverrideService = new StaminaBiomeOverrideService(this, this.staminaConfig);
        this.bossBarService = new StaminaBossBarService(this, this.staminaConfig, this.staminaManager);
        this.proximityBonusService = new StaminaProximityBonusService(this, this.staminaConfig);
        this.wellRestedService = new StaminaWellRestedService(this, this.staminaConfig, this.timeSource);
        this.regenService = new StaminaRegenService(this, this.staminaConfig, this.staminaManager, this.timeSource, this.biomeOverrideService, this.wellRestedService, this.proximityBonusService);
        this.drainService = new StaminaDrainService(this, this.staminaConfig, this.staminaManager, this.timeSource, this.biomeOverrideService, this.progressionService);
        this.penaltyService = new StaminaPenaltyService(this, this.staminaConfig, this.staminaManager, this.timeSource);
        this.foodRestoreService = new StaminaFoodRestoreService(this, this.staminaConfig, this.staminaManager);
        this.lifecycleListener = new StaminaPlayerLifecycleListener(this, this.staminaManager, this.bossBarService, this.wellRestedService, this.persistenceService);
    }

    private void startRuntimeServices() {
        this.progressionService.start();
        this.bossBarService.start();
        this.proximityBonusService.start();
        this.wellRestedService.start();
        this.regenService.start();
        this.drainService.start();
        this.penaltyService.start();
        this.foodRestoreService.start();
        // The listener is registered last, after every service it may call has started.
        getServer().getPluginManager().registerEvents(this.lifecycleListener, this);
    }

    private void hydrateOnlinePlayers() {
        if (this.lifecycleListener == null) return;
        for (Player player : getServer().getOnlinePlayers()) this.lifecycleListener.initializePlayerSession(player);
    }

    private void saveOnlinePlayerSnapshots() {
        // Returns quietly before the first bootstrap has built services or after they are stopped,
        // since either case leaves one of these references null.
        if (this.persistenceService == null || this.staminaManager == null || this.wellRestedService == null) return;
        this.persistenceService.saveOnlineSnapshots(getServer().getOnlinePlayers(), this.staminaManager, this.wellRestedService);
    }

    /**
     * Unregisters the listener first so no player event reaches a service mid-shutdown. It then
     * stops services in roughly reverse start order and nulls each one, so a repeated call skips
     * what is already gone. With clearStates false the manager and its states would survive; every
     * call shown passes true.
     */
    private void stopRuntimeServices(boolean clearStates) {
        if (this.lifecycleListener != null) {
            HandlerList.unregisterAll(this.lifecycleListener);
            this.lifecycleListener = null;
        }
        if (this.foodRestoreService != null) {
            this.foodRestoreService.stop();
            this.foodRestoreService = null;
        }
        if (this.penaltyService != null) {
            this.penaltyService.stop();
            this.penaltyService = null;
        }
        if (this.drainService != null) {
            this.drainService.stop();
            this.drainService = null;
        }
        if (this.regenService != null) {
            this.regenService.stop();
            this.regenService = null;
        }
        if (this.proximityBonusService != null) {
            this.proximityBonusService.stop();
            this.proximityBonusService = null;
        }
        if (this.wellRestedService != null) {
            this.wellRestedService.stop();
            this.wellRestedService = null;
        }
        if (this.bossBarService != null) {
            this.bossBarService.stop();
            this.bossBarService = null;
        }
        if (this.progressionService != null) {
            this.progressionService.stop();
            this.progressionService = null;
        }
        if (this.staminaManager != null && clearStates) this.staminaManager.clearAllStates();
        if (clearStates) this.staminaManager = null;
        // The biome override service gets no stop call; its reference is only dropped so the next
        // build creates a fresh one.
        this.biomeOverrideService = null;
    }

    /**
     * Only disable calls this; reload keeps the time source, persistence service and command
     * registrar across rebuilds.
     */
    private void clearRuntimeReferences() {
        this.staminaConfig = null;
        this.progressionConfig = null;
        this.persistenceService = null;
        this.timeSource = null;
        this.commandRegistrar = null;
    }

    private void logDebugBootstrapSummary(long generation) {
        // The summary reads nested config sections, so it relies on bootstrapFoundation having
        // assigned both configs first.
        if (!isDebugEnabled()) return;

        RunestoneStaminaConfig.LowStaminaPenaltiesConfig penalties = this.staminaConfig.thresholds().penalties();
        getLogger().info("[RunestoneStamina][debug] Config generation " + generation + " active.");
        getLogger().info("[RunestoneStamina][debug] Progression resolution mode=fixed_combined_latest_value_wins (source_skill=" + this.progressionConfig.sourceSkill() + ").");
        getLogger().info("[RunestoneStamina][debug] Proximity mode=binary_nearby (radius=" + this.staminaConfig.proximityBonus().radiusBlocks()
                + ", max_multiplier=" + this.staminaConfig.proximityBonus().maxBonusMultiplier() + ").");
        getLogger().info("[RunestoneStamina][debug] Exhausted behavior (threshold_percent=" + this.staminaConfig.thresholds().exhaustedStaminaPercent()
                + ", movement_multiplier=" + penalties.exhaustedMovementMultiplier()
                + ", sprint_suppression=" + penalties.exhaustedSprintSuppression()
                + ", jump_restriction=" + penalties.exhaustedJumpRestriction() + ").");
    }

    private boolean isDebugEnabled() {
        // Returns false before the first config loads, so it can be called at any point in the
        // lifecycle.
        return this.staminaConfig != null && this.staminaConfig.debug();
    }

    private void logBootstrapFailure(Exception ex) {
        // Config failures list every validation error on its own line; any other exception passed
        // in is reported as a persistence failure with just its message.
        if (ex instanceof RunestoneStaminaConfigException configException) {
            getLogger().severe("RunestoneStamina failed to load due to invalid stamina.yml:");
            for (String error : configException.getValidationErrors()) getLogger().severe(" - " + error);
            return;
        }
        getLogger().severe("RunestoneStamina failed to initialize persistence: " + ex.getMessage());
    }

    public static RunestoneStamina getInstance() { return instance; }

    public RunestoneStaminaConfig getStaminaConfig() {
        // Throws rather than returning null, so callers fail fast before enable or after disable.
        if (this.staminaConfig == null) throw new IllegalStateException("RunestoneStaminaConfig is not initialized");
        return this.staminaConfig;
    }

    public StaminaManager getStaminaManager() {
        // Null before bootstrap, after disable, and during a reload between stopping the old
        // services and building new ones.
        if (this.staminaManager == null) throw new IllegalStateException("StaminaManager is not initialized");
        return this.staminaManager;
    }
}
