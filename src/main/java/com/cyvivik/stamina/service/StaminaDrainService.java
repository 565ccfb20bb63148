/*
 * Charges player stamina for movement and for discrete actions in a Bukkit server. A one-tick
 * repeating task samples each online player's position and classifies the motion as swimming,
 * sprinting or walking. Each drain interval that passes is scaled by biome overrides,
 * progression-tier multipliers and biome-group resistance before `consumeStamina` is called. Event
 * handlers charge jumps, mining, attacks and bow or crossbow draws, using per-player cooldown
 * maps. All per-player maps are keyed by UUID and are pruned when a player goes offline, on quit
 * and on `stop`. `start` registers the listener and the task, and `stop` undoes both and clears
 * all bookkeeping.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.config.StaminaProgressionTier;
import com.cyvivik.stamina.time.StaminaTimeSource;

import java.time.Instant;
import java.util.EnumMap;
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
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaDrainService implements Listener {
    /**
     * Compared with the squared displacement so no square root is needed; 0.0004 squared equals
     * 0.02 blocks of movement between two samples.
     */
    private static final double MOVEMENT_DISTANCE_THRESHOLD_SQUARED = 0.0004D;
    private static final long JUMP_ACTION_COOLDOWN_MILLIS = 120L;
    private static final long BOW_DRAW_COOLDOWN_MILLIS = 150L;
    private static final long CROSSBOW_DRAW_COOLDOWN_MILLIS = 150L;
    private static final long MINING_GENERIC_COOLDOWN_MILLIS = 100L;
    /**
     * Longer than the generic mining cooldown and applied only when the new block key matches the
     * previous one, so repeated hits on one block are spaced further apart than switching blocks.
     */
    private static final long MINING_SAME_BLOCK_COOLDOWN_MILLIS = 250L;
    /**
     * Walking is only recognised while the absolute vertical velocity stays below this, which
     * excludes rising and falling.
     */
    private static final double WALKING_VERTICAL_VELOCITY_THRESHOLD = 0.08D;
    /**
     * A jump needs both the per-event vertical step above this and the vertical velocity above the
     * next constant.
     */
    private static final double JUMP_VERTICAL_DELTA_THRESHOLD = 0.12D;
    private static final double JUMP_VERTICAL_VELOCITY_THRESHOLD = 0.20D;

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaManager staminaManager;
    private final StaminaTimeSource timeSource;
    private final StaminaBiomeOverrideService biomeOverrideService;
    private final StaminaProgressionService progressionService;
    /**
     * Holds the previous tick's position. A player's first sample has no previous entry, so that
     * tick never drains.
     */
    private final Map<UUID, PositionSnapshot> lastPositions = new HashMap<>();
    /**
     * Keeps the last drain time for each movement state separately, so alternating between walking
     * and sprinting does not reset the other state's interval.
     */
    private final Map<UUID, EnumMap<RunestoneStaminaConfig.MovementState, Instant>> lastMovementDrainTimes = new HashMap<>();
    private final Map<UUID, Instant> lastJumpCharges = new HashMap<>();
    private final Map<UUID, Instant> lastBowDrawCharges = new HashMap<>();
    private final Map<UUID, Instant> lastCrossbowDrawCharges = new HashMap<>();
    private final Map<UUID, MiningSnapshot> lastMiningSnapshots = new HashMap<>();
    /**
     * Null means the service is not running; `start` and `stop` use it as their guard.
     */
    private BukkitTask movementTask;

    public StaminaDrainService(
        JavaPlugin plugin,
        RunestoneStaminaConfig config,
        StaminaManager staminaManager,
        StaminaTimeSource timeSource,
        StaminaBiomeOverrideService biomeOverrideService,
        StaminaProgressionService progressionService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.biomeOverrideService = Objects.requireNonNull(biomeOverrideService, "biomeOverrideService");
        this.progressionService = Objects.requireNonNull(progressionService, "progressionService");
    }

    /**
     * Calling this twice does nothing the second time, so the listener is never registered twice.
     */
    public void start() {
        if (this.movementTask != null) {
            return;
        }

        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        // Delay 1 and period 1 run the sampling once per server tick, starting on the next tick.
        this.movementTask = Bukkit.getScheduler().runTaskTimer(this.plugin, this::processMovementDrains, 1L, 1L);
    }

    public void stop() {
        if (this.movementTask != null) {
            this.movementTask.cancel();
            this.movementTask = null;
        }

        // The listener is unregistered even when the task was never started. The maps are cleared
        // so a later `start` begins without stale positions or cooldowns.
        HandlerList.unregisterAll(this);
        clearBookkeeping();
    }

    /**
     * Runs once per tick. For each eligible, moving player whose state interval has elapsed, it
     * computes a drain amount and charges it.
     */
    void processMovementDrains() {
        if (!this.config.enabled()) {
            return;
        }

        // One timestamp is shared by every player in this pass, so all interval checks and marks
        // use the same instant.
        Instant now = this.timeSource.now();
        Set<UUID> onlineIds = new HashSet<>();

        for (Player player : this.plugin.getServer().getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlineIds.add(playerId);

            // Exempt players lose all their entries. After leaving creative, their first sample
            // has no previous position, and the jump it may contain is not charged as movement.
            if (isCreativeExempt(player)) {
                removePlayerEntries(playerId);
                continue;
            }

            // Sampling happens before the eligibility check, so the stored position stays current
            // while a player is ineligible. When the player becomes eligible again, the next
            // displacement is one tick's worth.
            MovementSnapshot movementSnapshot = sampleMovement(player);
            if (movementSnapshot.previousPosition() == null || !isEligible(player)) {
                continue;
            }

            RunestoneStaminaConfig.MovementState movementState = resolveMovementState(movementSnapshot);
            if (movementState == null) {
                continue;
            }

            RunestoneStaminaConfig.MovementDrainConfig movementConfig = this.config.consumption().movementDrain(movementState);
            // A state with no configured drain is skipped. So is a state whose interval has not
            // yet passed since its last drain.
            if (movementConfig == null || !intervalElapsed(playerId, movementState, movementConfig.intervalSeconds(), now)) {
                continue;
            }

            // Example: biome-resolved base 2.0, sprint multiplier 0.8 gives 1.6, and biome
            // resistance 0.5 gives 0.8. Any negative result is clamped to 0.
            double drainAmount = this.biomeOverrideService.resolveMovementDrainAmount(player, movementState, movementConfig.drainAmount());
            StaminaProgressionTier progression = this.progressionService.resolvePlayerProfile(playerId);
            if (movementState == RunestoneStaminaConfig.MovementState.SPRINTING) {
                drainAmount *= progression.sprintDrainMultiplier();
            } else if (movementState == RunestoneStaminaConfig.MovementState.SWIMMING) {
                drainAmount *= progression.swimDrainMultiplier();
            }
            drainAmount *= resolveBiomeResistanceMultiplier(player, progression);
            if (drainAmount <= 0.0D) {
                drainAmount = 0.0D;
            }
            // A zero amount is still passed on, and the next line still restarts the interval for
            // that state.
            this.staminaManager.consumeStamina(playerId, drainAmount, now);
            markMovementDrainApplied(playerId, movementState, now);
        }

        // Runs after the loop so it sees the full set of players online this tick.
        removeOfflineEntries(onlineIds);
    }

    private MovementSnapshot sampleMovement(Player player) {
        UUID playerId = player.getUniqueId();
        Location currentLocation = player.getLocation();
        PositionSnapshot currentPosition = new PositionSnapshot(currentLocation.getX(), currentLocation.getY(), currentLocation.getZ());
        // `put` stores the new position and returns the old one in a single step; the return is
        // null on a player's first sample.
        PositionSnapshot previousPosition = this.lastPositions.put(playerId, currentPosition);
        return new MovementSnapshot(
            previousPosition,
            currentPosition,
            player.isSwimming(),
            player.isSprinting(),
            player.isFlying(),
            player.isGliding(),
            player.isInsideVehicle(),
            player.getVelocity().getY()
        );
    }

    /**
     * Example: deltas (0.01, 0, 0.01) give 0.0002, which is not above 0.0004, so the player counts
     * as not moving and gets no state.
     */
    private RunestoneStaminaConfig.MovementState resolveMovementState(MovementSnapshot movementSnapshot) {
        PositionSnapshot previous = movementSnapshot.previousPosition();
        PositionSnapshot current = movementSnapshot.currentPosition();
        double deltaX = current.x() - previous.x();
        double deltaY = current.y() - previous.y();
        double deltaZ = current.z() - previous.z();
        double displacementSquared = (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
        return resolveMovementState(
            displacementSquared,
            movementSnapshot.swimming(),
            movementSnapshot.sprinting(),
            movementSnapshot.flying(),
            movementSnapshot.gliding(),
            movementSnapshot.insideVehicle(),
            movementSnapshot.verticalVelocity()
        );
    }

    /**
     * Swimming wins over sprinting, and sprinting over walking. Flying, gliding and vehicle flags
     * are checked only inside the walking test, so they block WALKING but not SWIMMING or
     * SPRINTING. A moving player that fits none of the three states gets null and no drain.
     */
    static RunestoneStaminaConfig.MovementState resolveMovementState(
        double displacementSquared,
        boolean swimming,
        boolean sprinting,
        boolean flying,
        boolean gliding,
        boolean insideVehicle,
        double verticalVelocity
    ) {
        boolean moving = displacementSquared > MOVEMENT_DISTANCE_THRESHOLD_SQUARED;
        if (!moving) {
            return null;
        }
        if (swimming) {
            return RunestoneStaminaConfig.MovementState.SWIMMING;
        }
        if (sprinting) {
            return RunestoneStaminaConfig.MovementState.SPRINTING;
        }
        if (isWalkingCandidate(swimming, sprinting, flying, gliding, insideVehicle, verticalVelocity)) {
            return RunestoneStaminaConfig.MovementState.WALKING;
        }
        return null;
    }

    /**
     * Rechecks swimming and sprinting so the result holds when it is called on its own. Vertical
     * velocity of 0.05 qualifies; 0.1 or -0.1 does not.
     */
    static boolean isWalkingCandidate(
        boolean swimming,
        boolean sprinting,
        boolean flying,
        boolean gliding,
        boolean insideVehicle,
        double verticalVelocity
    ) {
        if (swimming || sprinting) {
            return false;
        }
        if (flying || gliding || insideVehicle) {
            return false;
        }
        return Math.abs(verticalVelocity) < WALKING_VERTICAL_VELOCITY_THRESHOLD;
    }

    /**
     * A player or state with no recorded drain passes at once. The interval is rounded to whole
     * milliseconds: 0.25 s needs 250 ms, and an interval of 0 passes every tick.
     */
    private boolean intervalElapsed(UUID playerId, RunestoneStaminaConfig.MovementState state, double intervalSeconds, Instant now) {
        EnumMap<RunestoneStaminaConfig.MovementState, Instant> perState = this.lastMovementDrainTimes.get(playerId);
        if (perState == null) {
            return true;
        }
        Instant lastApplied = perState.get(state);
        if (lastApplied == null) {
            return true;
        }
        long requiredMillis = Math.round(intervalSeconds * 1000.0D);
        long elapsedMillis = now.toEpochMilli() - lastApplied.toEpochMilli();
        return elapsedMillis >= requiredMillis;
    }

    /**
     * Creates the player's per-state map on first use, then records this state's drain time.
     */
    private void markMovementDrainApplied(UUID playerId, RunestoneStaminaConfig.MovementState state, Instant now) {
        EnumMap<RunestoneStaminaConfig.MovementState, Instant> perState = this.lastMovementDrainTimes.computeIfAbsent(
            playerId,
            ignored -> new EnumMap<>(RunestoneStaminaConfig.MovementState.class)
        );
        perState.put(state, now);
    }

    /**
     * Detects a jump from a single move event and charges it. Exhausted players are not charged,
     * and neither are players swimming, flying, gliding, climbing or riding.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        Player player = event.getPlayer();
        if (!isEligible(player)) {
            return;
        }
        if (this.staminaManager.isExhausted(player.getUniqueId())) {
            return;
        }

        if (player.isSwimming() || player.isFlying() || player.isGliding() || player.isClimbing() || player.isInsideVehicle()) {
            return;
        }
        double deltaY = to.getY() - from.getY();
        double velocityY = player.getVelocity().getY();
        // Example: a step of 0.3 with velocity 0.25 counts as a jump, while a step of 0.3 with
        // velocity 0.15 does not. Any accumulated fall distance also rules the move out.
        boolean jumpLikeUpwardMotion = deltaY > JUMP_VERTICAL_DELTA_THRESHOLD && velocityY > JUMP_VERTICAL_VELOCITY_THRESHOLD;
        if (!jumpLikeUpwardMotion || player.getFallDistance() > 0.0F) {
            return;
        }

        Instant now = this.timeSource.now();
        UUID playerId = player.getUniqueId();
        if (!cooldownElapsed(this.lastJumpCharges, playerId, JUMP_ACTION_COOLDOWN_MILLIS, now)) {
            return;
        }

        // The cooldown is stamped only when a positive cost was actually charged, so a zero-cost
        // jump leaves the cooldown untouched.
        if (consumeActionCost(player, RunestoneStaminaConfig.ActionType.JUMPING, now)) {
            this.lastJumpCharges.put(playerId, now);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        // Block damage and block break both feed one handler. The shared snapshot keeps a hit
        // followed quickly by a break on the same block from charging twice.
        handleMiningAction(event.getPlayer(), event.getBlock().getLocation(), this.timeSource.now());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        handleMiningAction(event.getPlayer(), event.getBlock().getLocation(), this.timeSource.now());
    }

    /**
     * Example with block A mined at t=0: at t=80 on any block, nothing is charged; at t=200 on A,
     * nothing; at t=200 on a different block, charged; at t=300 on A, charged.
     */
    private void handleMiningAction(Player player, Location blockLocation, Instant now) {
        if (!isEligible(player)) {
            return;
        }

        double miningCost = actionCost(player, RunestoneStaminaConfig.ActionType.MINING);
        // The snapshot is not updated for a zero cost, so cooldowns count only from charged hits.
        if (miningCost <= 0.0D) {
            return;
        }

        UUID playerId = player.getUniqueId();
        String blockKey = blockKey(blockLocation);
        MiningSnapshot previous = this.lastMiningSnapshots.get(playerId);
        if (previous != null) {
            long elapsedMillis = now.toEpochMilli() - previous.time().toEpochMilli();
            if (elapsedMillis < MINING_GENERIC_COOLDOWN_MILLIS) {
                return;
            }
            if (blockKey.equals(previous.blockKey()) && elapsedMillis < MINING_SAME_BLOCK_COOLDOWN_MILLIS) {
                return;
            }
        }

        this.staminaManager.consumeStamina(playerId, miningCost, now);
        this.lastMiningSnapshots.put(playerId, new MiningSnapshot(now, blockKey));
    }

    /**
     * Only a player who is the direct damager is charged. There is no cooldown, so each damage
     * event costs the attack amount.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (!isEligible(player)) {
            return;
        }

        consumeActionCost(player, RunestoneStaminaConfig.ActionType.ATTACKING, this.timeSource.now());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks that hold an item can charge a bow or crossbow draw.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!event.getAction().isRightClick()) {
            return;
        }

        Player player = event.getPlayer();
        if (!isEligible(player)) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }

        Instant now = this.timeSource.now();
        UUID playerId = player.getUniqueId();
        Material material = item.getType();
        if (material == Material.BOW) {
            if (!cooldownElapsed(this.lastBowDrawCharges, playerId, BOW_DRAW_COOLDOWN_MILLIS, now)) {
                return;
            }
            if (consumeActionCost(player, RunestoneStaminaConfig.ActionType.DRAWING_BOW, now)) {
                this.lastBowDrawCharges.put(playerId, now);
            }
            // Returning here keeps bow handling from reaching the crossbow branch.
            return;
        }

        if (material == Material.CROSSBOW) {
            // A crossbow that already holds a charged projectile is being fired, not drawn, so it
            // is not charged.
            if (isCrossbowCharged(item)) {
                return;
            }
            if (!cooldownElapsed(this.lastCrossbowDrawCharges, playerId, CROSSBOW_DRAW_COOLDOWN_MILLIS, now)) {
                return;
            }
            if (consumeActionCost(player, RunestoneStaminaConfig.ActionType.DRAWING_CROSSBOW, now)) {
                this.lastCrossbowDrawCharges.put(playerId, now);
            }
        }
    }

    /**
     * Not restricted to uncancelled events. It drops every map entry for the leaving player.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        removePlayerEntries(event.getPlayer().getUniqueId());
    }

    /**
     * Returns whether stamina was charged, which callers use to decide whether to stamp their
     * cooldown.
     */
    private boolean consumeActionCost(Player player, RunestoneStaminaConfig.ActionType actionType, Instant now) {
        double cost = actionCost(player, actionType);
        if (cost <= 0.0D) {
            return false;
        }
        this.staminaManager.consumeStamina(player.getUniqueId(), cost, now);
        return true;
    }

    /**
     * The configured cost goes through the biome override first. The jump multiplier applies only
     * to JUMPING, then the biome-resistance multiplier applies to all actions. Example: cost 4.0,
     * jump multiplier 0.5 and resistance 0.75 give 1.5. A missing config gives 0.
     */
    private double actionCost(Player player, RunestoneStaminaConfig.ActionType actionType) {
        RunestoneStaminaConfig.ActionCostConfig actionConfig = this.config.consumption().actionCost(actionType);
        if (actionConfig == null) {
            return 0.0D;
        }

        double amount = this.biomeOverrideService.resolveActionCost(player, actionType, actionConfig.cost());
        StaminaProgressionTier progression = this.progressionService.resolvePlayerProfile(player.getUniqueId());
        if (actionType == RunestoneStaminaConfig.ActionType.JUMPING) {
            amount *= progression.jumpCostMultiplier();
        }
        amount *= resolveBiomeResistanceMultiplier(player, progression);
        return Math.max(0.0D, amount);
    }

    /**
     * Maps the player's biome key to a group and looks that group up in the tier's resistance map.
     * A missing tier, missing map, unknown group or unmapped group each yields the neutral 1.0.
     */
    private double resolveBiomeResistanceMultiplier(Player player, StaminaProgressionTier progression) {
        if (player == null || progression == null || progression.biomeResistanceMultipliers() == null) {
            return 1.0D;
        }

        String biomeKey = this.biomeOverrideService.resolveBiomeKey(player);
        Optional<String> groupOpt = StaminaBiomeGroupResolver.resolveGroup(biomeKey);
        if (groupOpt.isEmpty()) {
            return 1.0D;
        }
        return progression.biomeResistanceMultipliers().getOrDefault(groupOpt.get(), 1.0D);
    }

    /**
     * A player must have the feature enabled, be in an enabled world and not be creative-exempt.
     */
    private boolean isEligible(Player player) {
        if (!this.config.enabled()) {
            return false;
        }
        if (!this.config.worlds().isEnabledForWorld(player.getWorld().getName())) {
            return false;
        }
        return !isCreativeExempt(player);
    }

    /**
     * The creative exemption applies only when the config switches it on; otherwise creative
     * players are charged like anyone else.
     */
    private boolean isCreativeExempt(Player player) {
        if (!this.config.gamemodeExemptions().creative()) {
            return false;
        }
        return player.getGameMode() == GameMode.CREATIVE;
    }

    /**
     * A player with no earlier stamp passes. Example with a 150 ms cooldown: last at 1000 and now
     * at 1149 gives 149, which fails; 1150 passes.
     */
    private static boolean cooldownElapsed(Map<UUID, Instant> map, UUID playerId, long cooldownMillis, Instant now) {
        Instant last = map.get(playerId);
        if (last == null) {
            return true;
        }
        return now.toEpochMilli() - last.toEpochMilli() >= cooldownMillis;
    }

    private static boolean isCrossbowCharged(ItemStack itemStack) {
        // An item whose meta is not crossbow meta is treated as uncharged.
        if (!(itemStack.getItemMeta() instanceof CrossbowMeta crossbowMeta)) {
            return false;
        }
        return crossbowMeta.hasChargedProjectiles();
    }

    /**
     * Includes the world's UID, so equal block coordinates in different worlds give different
     * keys.
     */
    private static String blockKey(Location location) {
        return location.getWorld().getUID() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Each of the six maps is filtered against the players seen this tick, so no entries build up
     * for players who left without a quit event being handled.
     */
    private void removeOfflineEntries(Set<UUID> onlineIds) {
        this.lastPositions.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        this.lastMovementDrainTimes.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        this.lastJumpCharges.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        this.lastBowDrawCharges.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        this.lastCrossbowDrawCharges.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
        this.lastMiningSnapshots.keySet().removeIf(playerId -> !onlineIds.contains(playerId));
    }

    /**
     * Must stay in step with the maps listed in the other two cleanup methods whenever a
     * per-player map is added.
     */
    private void removePlayerEntries(UUID playerId) {
        this.lastPositions.remove(playerId);
        this.lastMovementDrainTimes.remove(playerId);
        this.lastJumpCharges.remove(playerId);
        this.lastBowDrawCharges.remove(playerId);
        this.lastCrossbowDrawCharges.remove(playerId);
        this.lastMiningSnapshots.remove(playerId);
    }

    /**
     * Leaves the service with no per-player state; used by `stop`.
     */
    private void clearBookkeeping() {
        this.lastPositions.clear();
        this.lastMovementDrainTimes.clear();
        this.lastJumpCharges.clear();
        this.lastBowDrawCharges.clear();
        this.lastCrossbowDrawCharges.clear();
        this.lastMiningSnapshots.clear();
    }

    private record PositionSnapshot(double x, double y, double z) {
    }

    /**
     * One tick's sample for one player. Holds the previous and current positions, the motion
     * flags, and the vertical velocity used for walking detection.
     */
    private record MovementSnapshot(
        PositionSnapshot previousPosition,
        PositionSnapshot currentPosition,
        boolean swimming,
        boolean sprinting,
        boolean flying,
        boolean gliding,
        boolean insideVehicle,
        double verticalVelocity
    ) {
    }

    /**
     * Records when mining was last charged and on which block, for the generic and same-block
     * cooldowns.
     */
    private record MiningSnapshot(Instant time, String blockKey) {
    }
}
