/*
 * Restores stamina on every server tick for each online player who passes a chain of gates: plugin
 * and regen enabled, no creative exemption, an enabled world, stamina below max, the
 * post-consumption delay elapsed, and the motion rules. Each tick, sampleMotion compares the
 * player's position with the previous tick's snapshot to decide whether they are standing still or
 * jumping. The per-second rate is the biome-resolved base times the crouching, well-rested and
 * proximity multipliers, and a twentieth of it is restored per tick. start schedules the repeating
 * task; stop cancels it and drops all snapshots.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.time.StaminaTimeSource;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class StaminaRegenService {

    /**
     * Per-second rates are divided by this to get the amount restored per tick; for example, 5.0
     * per second becomes 0.25 per tick.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * A player within this distance of max counts as full, so floating-point rounding cannot leave
     * regen running on a bar that is effectively full.
     */
    private static final double MAX_STAMINA_EPSILON = 1.0E-9;
    /**
     * Compared against the squared displacement between consecutive ticks, so a move of up to 0.02
     * blocks in one tick still counts as standing still.
     */
    private static final double STATIONARY_DISTANCE_THRESHOLD_SQUARED = 0.0004;
    /**
     * A tick counts as jump-like when either the Y velocity or the Y gain since the previous tick
     * exceeds 0.08.
     */
    private static final double JUMP_Y_VELOCITY_THRESHOLD = 0.08;
    private static final double JUMP_VERTICAL_DELTA_THRESHOLD = 0.08;
    /**
     * Jumping stays true for this long after the last jump-like tick, which covers the top and
     * fall of a jump when upward motion has stopped.
     */
    private static final long JUMP_GRACE_MILLIS = 300L;

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaManager staminaManager;
    private final StaminaTimeSource timeSource;
    private final StaminaBiomeOverrideService biomeOverrideService;
    private final StaminaWellRestedService wellRestedService;
    private final StaminaProximityBonusService proximityBonusService;

    /**
     * Holds each player's last sampled position and last jump-like time. It is rewritten every
     * tick, removed for creative-exempt players, and pruned of offline players at the end of each
     * pass.
     */
    private final Map<UUID, MotionSnapshot> motionSnapshots = new HashMap<>();

    /**
     * Null while stopped, and start does nothing while it is set, so the timer cannot be scheduled
     * twice.
     */
    private BukkitTask updateTask;

    public StaminaRegenService(JavaPlugin plugin,
                               RunestoneStaminaConfig config,
                               StaminaManager staminaManager,
                               StaminaTimeSource timeSource,
                               StaminaBiomeOverrideService biomeOverrideService,
                               StaminaWellRestedService wellRestedService,
                               StaminaProximityBonusService proximityBonusService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.biomeOverrideService = Objects.requireNonNull(biomeOverrideService, "biomeOverrideService");
        this.wellRestedService = Objects.requireNonNull(wellRestedService, "wellRestedService");
        this.proximityBonusService = Objects.requireNonNull(proximityBonusService, "proximityBonusService");
    }

    public void start() {
        if (updateTask != null) {
            return;
        }
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllPlayers, 1L, 1L);
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        // After a restart no previous sample exists, so on the first tick every player is neither
        // standing still nor jumping, and regen is blocked whenever the rules depend on those
        // states.
        motionSnapshots.clear();
    }

    /**
     * A stamina-full check comes before the cheaper time and rule checks. A zero or negative
     * result from the biome, well-rested, proximity or crouch stage skips the player for this tick
     * only.
     */
    private void updateAllPlayers() {
        if (!config.enabled() || !config.regen().enabled()) {
            return;
        }

        Instant now = timeSource.now();
        Set<UUID> onlineIds = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlineIds.add(playerId);

            // Dropping the snapshot means that once the exemption ends, motion is compared against
            // a fresh position rather than one from before the exemption.
            if (isCreativeExempt(player)) {
                motionSnapshots.remove(playerId);
                continue;
            }

            // Sampling runs before the world check, so snapshots and jump times keep updating in
            // worlds where regen is off and are current on return.
            MotionState motionState = sampleMotion(player, now);
            if (!config.worlds().isEnabledForWorld(player.getWorld().getName())) {
                continue;
            }

            double current = staminaManager.getCurrentStamina(playerId);
            double max = staminaManager.getMaxStamina(playerId);
            if (current >= max - MAX_STAMINA_EPSILON) {
                continue;
            }

            if (!isRegenDelayElapsed(playerId, now)) {
                continue;
            }
            if (!passesRegenRules(player, motionState)) {
                continue;
            }

            double regenPerSecond = biomeOverrideService.resolveRegenBasePerSecond(
                    player,
                    config.regen().baseRegenPerSecond()
            );
            if (regenPerSecond <= 0.0D) {
                continue;
            }

            double wellRestedMultiplier = wellRestedService.getRegenMultiplier(player, now);
            if (wellRestedMultiplier <= 0.0D) {
                continue;
            }
            double proximityMultiplier = proximityBonusService.getRegenMultiplier(player);
            if (proximityMultiplier <= 0.0D) {
                continue;
            }
            double crouchingMultiplier = resolveCrouchingMultiplier(player, motionState);
            if (crouchingMultiplier <= 0.0D) {
                continue;
            }

            // Example: base 2.0, crouch 1.5, well-rested 2.0 and proximity 1.0 give 6.0 per
            // second, which is 0.3 per tick.
            double effectiveRegenPerSecond = regenPerSecond * crouchingMultiplier * wellRestedMultiplier * proximityMultiplier;
            double amountThisTick = effectiveRegenPerSecond / TICKS_PER_SECOND;
            if (amountThisTick <= 0.0D) {
                continue;
            }

            staminaManager.restoreStamina(playerId, amountThisTick);
        }

        // Only players seen in this pass keep a snapshot, so players who left have their entries
        // removed.
        motionSnapshots.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
    }

    /**
     * With no previous snapshot, both flags stay false. The last jump time is carried forward from
     * the old snapshot into the new one, so the grace window keeps running across ticks.
     */
    private MotionState sampleMotion(Player player, Instant now) {
        UUID playerId = player.getUniqueId();
        Location currentLocation = player.getLocation();

        MotionSnapshot previous = motionSnapshots.get(playerId);
        boolean standingStill = false;
        boolean jumping = false;
        Instant latestJumpTime = previous == null ? null : previous.lastJumpLikeTime();

        if (previous != null) {
            double deltaX = currentLocation.getX() - previous.x();
            double deltaY = currentLocation.getY() - previous.y();
            double deltaZ = currentLocation.getZ() - previous.z();
            double displacementSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            standingStill = displacementSquared <= STATIONARY_DISTANCE_THRESHOLD_SQUARED;

            Vector velocity = player.getVelocity();
            boolean upwardVelocity = velocity.getY() > JUMP_Y_VELOCITY_THRESHOLD;
            boolean upwardDisplacement = deltaY > JUMP_VERTICAL_DELTA_THRESHOLD;
            boolean jumpLikeNow = (upwardVelocity || upwardDisplacement)
                    && !player.isSwimming()
                    && !player.isFlying()
                    && !player.isGliding();

            if (jumpLikeNow) {
                latestJumpTime = now;
            }

            // Example: with a jump-like tick at 1000 ms, a sample at 1250 ms is still jumping (250
            // ≤ 300), but one at 1301 ms is not.
            boolean recentJump = latestJumpTime != null
                    && (now.toEpochMilli() - latestJumpTime.toEpochMilli()) <= JUMP_GRACE_MILLIS;
            jumping = jumpLikeNow || recentJump;
        }

        motionSnapshots.put(playerId, new MotionSnapshot(
                currentLocation.getX(),
                currentLocation.getY(),
                currentLocation.getZ(),
                latestJumpTime
        ));

        return new MotionState(standingStill, jumping);
    }

    /**
     * A zero or negative configured delay, or no recorded consumption, allows regen right away.
     * Otherwise the delay is rounded to milliseconds; for example, 1.5 s needs at least 1500 ms
     * since the last consumption.
     */
    boolean isRegenDelayElapsed(UUID playerId, Instant now) {
        double delaySeconds = config.regen().delaySecondsAfterConsumption();
        if (delaySeconds <= 0.0D) {
            return true;
        }

        Optional<Instant> lastConsumptionOpt = staminaManager.getLastConsumptionTime(playerId);
        if (lastConsumptionOpt.isEmpty()) {
            return true;
        }

        long elapsedMillis = now.toEpochMilli() - lastConsumptionOpt.get().toEpochMilli();
        long requiredDelayMillis = Math.round(delaySeconds * 1000.0D);
        return elapsedMillis >= requiredDelayMillis;
    }

    /**
     * The checks run in priority order, and the first matching state decides. A sprinting player
     * gets the sprint rule even while jumping, and a moving player who matches none of these gets
     * no regen.
     */
    private boolean passesRegenRules(Player player, MotionState motionState) {
        RunestoneStaminaConfig.RegenRulesConfig rules = config.regen().rules();

        if (player.isSprinting()) {
            return rules.sprinting();
        }
        if (player.isSwimming()) {
            return rules.swimming();
        }
        if (motionState.jumping()) {
            return rules.jumping();
        }
        if (player.isSneaking() && rules.crouching()) {
            // Crouch qualifies regen only if the player is standing still.
            return motionState.standingStill();
        }
        if (motionState.standingStill()) {
            return rules.standingStill();
        }

        return false;
    }

    /**
     * This applies the boost under the same conditions that let crouching qualify in
     * passesRegenRules. A negative configured value is clamped to 0, which makes the caller skip
     * regen.
     */
    private double resolveCrouchingMultiplier(Player player, MotionState motionState) {
        if (!player.isSneaking()) {
            return 1.0D;
        }
        if (!config.regen().rules().crouching()) {
            return 1.0D;
        }
        if (!motionState.standingStill()) {
            return 1.0D;
        }
        return Math.max(0.0D, config.regen().crouchingMultiplier());
    }

    private boolean isCreativeExempt(Player player) {
        if (!config.gamemodeExemptions().creative()) {
            return false;
        }
        return player.getGameMode() == GameMode.CREATIVE;
    }

    private record MotionSnapshot(double x, double y, double z, Instant lastJumpLikeTime) {
    }

    private record MotionState(boolean standingStill, boolean jumping) {
    }
}
