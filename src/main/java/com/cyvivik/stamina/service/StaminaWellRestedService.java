/*
 * Grants a timed "well rested" buff and reports it as a regen multiplier. Every 10 ticks each
 * eligible online player is sampled. A player who stays still, is not sprinting, swimming, flying,
 * gliding, climbing or riding, and is optionally near a lit campfire builds up qualification time.
 * Once the configured seconds pass, an expiry instant is stored and an action-bar message is sent.
 * The position, qualification-start and expiry maps are shared by the timer, the event handlers
 * and the public getters, and expired buffs are removed lazily whenever they are read. start
 * registers the listener, the timer and an optional resource-bar segment, and stop undoes all
 * three.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.ui.ActionBarChannel;
import com.cyvivik.core.ui.UiBarsAPI;
import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.time.StaminaTimeSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaWellRestedService implements Listener {

    /**
     * At 20 ticks per second, this samples twice a second, so movement and elapsed time are
     * measured across half-second gaps.
     */
    private static final long UPDATE_INTERVAL_TICKS = 10L;
    /**
     * Because samples are 10 ticks apart, a player may drift up to 0.05 blocks between samples and
     * still count as stationary.
     */
    private static final double STATIONARY_DISTANCE_THRESHOLD_SQUARED = 0.0025;
    /**
     * The campfire search covers a 9×9 horizontal square and 5 vertical layers around the player's
     * block, 405 blocks in all.
     */
    private static final int CAMPFIRE_RADIUS_HORIZONTAL_BLOCKS = 4;
    private static final int CAMPFIRE_RADIUS_VERTICAL_BLOCKS = 2;
    private static final String WELL_RESTED_RESOURCE_BAR_ID = "well_rested";
    /**
     * This class is loaded by name at runtime, and any failure to find or call it is caught and
     * logged once.
     */
    private static final String RESOURCE_BAR_API_CLASS_NAME = "com.cyvivik.core.ui.ResourceBarAPI";

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaTimeSource timeSource;

    /**
     * Position from the previous sample, used only to measure stillness between two samples.
     */
    private final Map<UUID, PositionSnapshot> lastPositions = new HashMap<>();
    /**
     * When the player's current unbroken run of qualifying samples began; it is removed whenever a
     * sample fails.
     */
    private final Map<UUID, Instant> qualificationStartedAt = new HashMap<>();
    /**
     * Buff expiry per player; an entry at or past now is treated as absent and removed when read.
     */
    private final Map<UUID, Instant> buffExpiresAt = new HashMap<>();

    private BukkitTask updateTask;
    /**
     * Set only after registerOrReplace succeeds; unregister is attempted only while it is true.
     */
    private boolean resourceBarContributorRegistered;
    private boolean resourceBarIntegrationWarningLogged;

    public StaminaWellRestedService(JavaPlugin plugin,
                                    RunestoneStaminaConfig config,
                                    StaminaTimeSource timeSource) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
    }

    public void start() {
        if (updateTask != null) {
            return;
        }
        // The quit and world-change handlers are registered together with the timer, so tracking
        // is cleaned up only while the service runs.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllPlayers, 1L, UPDATE_INTERVAL_TICKS);
        registerResourceBarContributorSafely();
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        HandlerList.unregisterAll(this);
        clearTracking();
        unregisterResourceBarContributorSafely();
    }

    public boolean isWellRestedActive(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return isWellRestedActive(playerId, timeSource.now());
    }

    /**
     * The activity check removes an entry that has already expired, so an expired buff yields an
     * empty result here rather than a past instant.
     */
    public Optional<Instant> getActiveBuffExpiry(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        Instant now = timeSource.now();
        if (!isWellRestedActive(playerId, now)) {
            return Optional.empty();
        }
        return Optional.ofNullable(buffExpiresAt.get(playerId));
    }

    /**
     * An expiry at or before now is discarded instead of stored. A future expiry also clears
     * qualification tracking, keeping the same lockout that grantWellRestedBuff leads to.
     */
    public void restoreActiveBuffExpiry(UUID playerId, Instant expiresAt) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(expiresAt, "expiresAt");
        if (!timeSource.now().isBefore(expiresAt)) {
            buffExpiresAt.remove(playerId);
            return;
        }
        buffExpiresAt.put(playerId, expiresAt);
        clearQualificationTracking(playerId);
    }

    public double getRegenMultiplier(Player player) {
        Objects.requireNonNull(player, "player");
        return getRegenMultiplier(player, timeSource.now());
    }

    /**
     * This overload also applies the creative exemption and the world filter; the UUID overload
     * below checks only the config switches and the expiry.
     */
    double getRegenMultiplier(Player player, Instant now) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(now, "now");

        if (!config.enabled() || !config.wellRested().enabled()) {
            return 1.0D;
        }
        if (isCreativeExempt(player)) {
            return 1.0D;
        }
        if (!isEligibleWorld(player)) {
            return 1.0D;
        }
        if (!isWellRestedActive(player.getUniqueId(), now)) {
            return 1.0D;
        }

        // A negative configured multiplier becomes 0, which StaminaRegenService treats as no regen
        // for that tick.
        return Math.max(0.0D, config.wellRested().buff().regenMultiplier());
    }

    public double getRegenMultiplier(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return getRegenMultiplier(playerId, timeSource.now());
    }

    double getRegenMultiplier(UUID playerId, Instant now) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(now, "now");

        if (!config.enabled() || !config.wellRested().enabled()) {
            return 1.0D;
        }
        if (!isWellRestedActive(playerId, now)) {
            return 1.0D;
        }

        return Math.max(0.0D, config.wellRested().buff().regenMultiplier());
    }

    /**
     * Turning the feature off clears every map, including active buffs, so re-enabling it starts
     * everyone from scratch.
     */
    private void updateAllPlayers() {
        if (!config.enabled() || !config.wellRested().enabled()) {
            clearTracking();
            return;
        }

        Instant now = timeSource.now();
        Set<UUID> onlineIds = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlineIds.add(playerId);
            updatePlayerQualification(player, now);
        }

        pruneOfflineEntries(onlineIds);
    }

    /**
     * Creative exemption, an ineligible world or an active buff reset progress, so time spent in
     * any of those states never counts toward qualification.
     */
    void updatePlayerQualification(Player player, Instant now) {
        UUID playerId = player.getUniqueId();

        if (isCreativeExempt(player)) {
            clearQualificationTracking(playerId);
            return;
        }

        if (!isEligibleWorld(player)) {
            clearQualificationTracking(playerId);
            return;
        }

        if (isWellRestedActive(playerId, now)) {
            // Hard lockout: no tracking or re-grants while a buff is active.
            clearQualificationTracking(playerId);
            return;
        }

        // Sampling always stores the current position, so the next sample has something to compare
        // against even when this one fails.
        QualificationSample sample = samplePlayer(player);
        if (!passesQualificationRule(player, sample)) {
            // The sampled position stays as the next comparison point; dropping it too would make
            // every first sample fail again, so no one could ever qualify.
            qualificationStartedAt.remove(playerId);
            return;
        }

        // computeIfAbsent keeps the original start through consecutive passing samples. For
        // example, with 30 qualification seconds, the buff is granted on the first sample at least
        // 30000 ms after the run began.
        Instant startedAt = qualificationStartedAt.computeIfAbsent(playerId, ignored -> now);
        if (qualificationComplete(startedAt, now)) {
            grantWellRestedBuff(playerId, now);
            qualificationStartedAt.remove(playerId);
        }
    }

    /**
     * Map.put returns the replaced snapshot, so previous is null on the first sample after
     * tracking was cleared.
     */
    private QualificationSample samplePlayer(Player player) {
        UUID playerId = player.getUniqueId();
        Location currentLocation = player.getLocation();
        PositionSnapshot current = new PositionSnapshot(
                currentLocation.getX(),
                currentLocation.getY(),
                currentLocation.getZ(),
                currentLocation.getBlockX(),
                currentLocation.getBlockY(),
                currentLocation.getBlockZ()
        );

        PositionSnapshot previous = lastPositions.put(playerId, current);

        return new QualificationSample(
                previous,
                current,
                player.isSprinting(),
                player.isSwimming(),
                player.isFlying(),
                player.isGliding(),
                player.isClimbing(),
                player.isInsideVehicle()
        );
    }

    private boolean passesQualificationRule(Player player, QualificationSample sample) {
        if (sample.sprinting() || sample.swimming() || sample.flying() || sample.gliding()
                || sample.climbing() || sample.insideVehicle()) {
            return false;
        }

        if (!isStationary(sample)) {
            return false;
        }

        if (config.wellRested().qualification().campfireProximityRequired()) {
            return isNearLitCampfire(player.getWorld(), sample.current());
        }

        return true;
    }

    /**
     * With no previous position, the sample is not stationary. A qualifying run therefore starts
     * at the earliest on the second sample after tracking resets.
     */
    private static boolean isStationary(QualificationSample sample) {
        PositionSnapshot previous = sample.previous();
        if (previous == null) {
            return false;
        }

        PositionSnapshot current = sample.current();
        double deltaX = current.x() - previous.x();
        double deltaY = current.y() - previous.y();
        double deltaZ = current.z() - previous.z();
        double displacementSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        return displacementSquared <= STATIONARY_DISTANCE_THRESHOLD_SQUARED;
    }

    /**
     * Layers outside the world's build height are skipped. getMaxHeight is exclusive, which is why
     * one is subtracted.
     */
    private boolean isNearLitCampfire(World world, PositionSnapshot current) {
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        int centerX = current.blockX();
        int centerY = current.blockY();
        int centerZ = current.blockZ();

        for (int xOffset = -CAMPFIRE_RADIUS_HORIZONTAL_BLOCKS; xOffset <= CAMPFIRE_RADIUS_HORIZONTAL_BLOCKS; xOffset++) {
            for (int zOffset = -CAMPFIRE_RADIUS_HORIZONTAL_BLOCKS; zOffset <= CAMPFIRE_RADIUS_HORIZONTAL_BLOCKS; zOffset++) {
                for (int yOffset = -CAMPFIRE_RADIUS_VERTICAL_BLOCKS; yOffset <= CAMPFIRE_RADIUS_VERTICAL_BLOCKS; yOffset++) {
                    int y = centerY + yOffset;
                    if (y < minY || y > maxY) {
                        continue;
                    }

                    Block block = world.getBlockAt(centerX + xOffset, y, centerZ + zOffset);
                    Material material = block.getType();
                    if (material != Material.CAMPFIRE && material != Material.SOUL_CAMPFIRE) {
                        continue;
                    }
                    // A block with a campfire type is still checked for Campfire data before
                    // reading its lit state; soul campfires count the same as normal ones.
                    if (!(block.getBlockData() instanceof Campfire campfire)) {
                        continue;
                    }
                    if (campfire.isLit()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A zero or negative qualification time completes on the very first passing sample.
     */
    private boolean qualificationComplete(Instant startedAt, Instant now) {
        long requiredMillis = Math.max(0L, config.wellRested().qualification().qualificationSeconds()) * 1000L;
        if (requiredMillis <= 0L) {
            return true;
        }

        long elapsed = now.toEpochMilli() - startedAt.toEpochMilli();
        return elapsed >= requiredMillis;
    }

    /**
     * A zero or negative duration removes any existing buff instead of granting one. The message
     * is sent only if the player is online.
     */
    private void grantWellRestedBuff(UUID playerId, Instant now) {
        long durationMillis = Math.max(0L, config.wellRested().buff().durationSeconds()) * 1000L;
        if (durationMillis <= 0L) {
            buffExpiresAt.remove(playerId);
            return;
        }

        buffExpiresAt.put(playerId, now.plusMillis(durationMillis));

        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            UiBarsAPI.sendActionBar(
                    player,
                    ActionBarChannel.INFO,
                    "<green>You feel Well Rested!</green>",
                    60
            );
        }
    }

    /**
     * This returns null to show no segment. The remaining time is truncated to whole seconds, so a
     * buff with 0.8 s left already returns null; expired entries are read but not removed here.
     */
    private String getResourceBarSegment(Player player) {
        if (isCreativeExempt(player)) {
            return null;
        }

        Instant expiry = buffExpiresAt.get(player.getUniqueId());
        if (expiry == null) {
            return null;
        }

        long remainingSeconds = Duration.between(timeSource.now(), expiry).toSeconds();
        if (remainingSeconds <= 0L) {
            return null;
        }

        return "<green>Well Rested:</green> " + remainingSeconds + "s";
    }

    /**
     * The flag is reset first so that a failed attempt never leaves it true. The class is loaded
     * through this plugin's class loader, and the segment function is passed as a Function from
     * Player to String.
     */
    private void registerResourceBarContributorSafely() {
        resourceBarContributorRegistered = false;
        if (!RunestoneCoreAPI.isAvailable()) {
            warnOptionalResourceBarUnavailable();
            return;
        }

        try {
            Class<?> apiClass = Class.forName(RESOURCE_BAR_API_CLASS_NAME, true, plugin.getClass().getClassLoader());
            Method registerOrReplace = apiClass.getMethod("registerOrReplace", String.class, Function.class);
            registerOrReplace.invoke(null, WELL_RESTED_RESOURCE_BAR_ID, (Function<Player, String>) this::getResourceBarSegment);
            resourceBarContributorRegistered = true;
        } catch (Throwable throwable) {
            warnOptionalResourceBarUnavailable();
        }
    }

    /**
     * The finally block clears the flag whether unregister succeeds or throws, so a later start
     * re-registers cleanly.
     */
    private void unregisterResourceBarContributorSafely() {
        if (!resourceBarContributorRegistered) {
            return;
        }
        if (!RunestoneCoreAPI.isAvailable()) {
            resourceBarContributorRegistered = false;
            return;
        }

        try {
            Class<?> apiClass = Class.forName(RESOURCE_BAR_API_CLASS_NAME, true, plugin.getClass().getClassLoader());
            Method unregister = apiClass.getMethod("unregister", String.class);
            unregister.invoke(null, WELL_RESTED_RESOURCE_BAR_ID);
        } catch (Throwable throwable) {
            warnOptionalResourceBarUnavailable();
        } finally {
            resourceBarContributorRegistered = false;
        }
    }

    /**
     * This logs at most once per service instance, no matter how many register or unregister
     * attempts fail.
     */
    private void warnOptionalResourceBarUnavailable() {
        if (resourceBarIntegrationWarningLogged) {
            return;
        }
        resourceBarIntegrationWarningLogged = true;
        plugin.getLogger().warning(
                "Optional Core resource bar integration unavailable; continuing without Well Rested shared bar segment."
        );
    }

    /**
     * A read here can remove an expired entry from the map. At exactly the expiry instant, the
     * buff is already inactive.
     */
    private boolean isWellRestedActive(UUID playerId, Instant now) {
        Instant expiresAt = buffExpiresAt.get(playerId);
        if (expiresAt == null) {
            return false;
        }
        if (!now.isBefore(expiresAt)) {
            buffExpiresAt.remove(playerId);
            return false;
        }
        return true;
    }

    private boolean isEligibleWorld(Player player) {
        return config.worlds().isEnabledForWorld(player.getWorld().getName());
    }

    private boolean isCreativeExempt(Player player) {
        if (!config.gamemodeExemptions().creative()) {
            return false;
        }
        return player.getGameMode() == GameMode.CREATIVE;
    }

    /**
     * Quitting drops the buff along with qualification progress.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearPlayerTracking(event.getPlayer().getUniqueId());
    }

    /**
     * Moving into an ineligible world resets qualification but keeps the buff.
     * getRegenMultiplier(Player) still returns 1.0 there because it checks the world itself.
     */
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        if (isEligibleWorld(event.getPlayer())) {
            return;
        }
        clearQualificationTracking(event.getPlayer().getUniqueId());
    }

    /**
     * Buff entries of players absent from this pass are also removed, so a buff does not survive
     * being offline through a pass.
     */
    private void pruneOfflineEntries(Set<UUID> onlineIds) {
        lastPositions.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        qualificationStartedAt.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        buffExpiresAt.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
    }

    private void clearPlayerTracking(UUID playerId) {
        clearQualificationTracking(playerId);
        buffExpiresAt.remove(playerId);
    }

    private void clearQualificationTracking(UUID playerId) {
        lastPositions.remove(playerId);
        qualificationStartedAt.remove(playerId);
    }

    /**
     * Helpers for tests: they set or read qualification progress and expose the completion check
     * without running the timer.
     */
    void setQualificationProgressForTest(UUID playerId, Instant startedAt) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(startedAt, "startedAt");
        qualificationStartedAt.put(playerId, startedAt);
    }

    boolean hasQualificationProgressForTest(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return qualificationStartedAt.containsKey(playerId);
    }

    boolean qualificationCompleteForTest(Instant startedAt, Instant now) {
        Objects.requireNonNull(startedAt, "startedAt");
        Objects.requireNonNull(now, "now");
        return qualificationComplete(startedAt, now);
    }

    private void clearTracking() {
        lastPositions.clear();
        qualificationStartedAt.clear();
        buffExpiresAt.clear();
    }

    /**
     * Keeps both exact coordinates, for stillness, and block coordinates, for the campfire search.
     */
    private record PositionSnapshot(double x,
                                    double y,
                                    double z,
                                    int blockX,
                                    int blockY,
                                    int blockZ) {
    }

    /**
     * The movement flags are captured in the same pass as the position, so the qualification rule
     * reads one consistent snapshot.
     */
    private record QualificationSample(PositionSnapshot previous,
                                       PositionSnapshot current,
                                       boolean sprinting,
                                       boolean swimming,
                                       boolean flying,
                                       boolean gliding,
                                       boolean climbing,
                                       boolean insideVehicle) {
    }
}
