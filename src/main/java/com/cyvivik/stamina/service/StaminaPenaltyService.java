/*
 * Applies stamina-based penalties to players: it scales outgoing melee damage below the low
 * threshold, cancels sprint starts and jumps while exhausted, drains stamina when a shield absorbs
 * damage, and lowers walk speed and block-break speed. start registers the event handlers and a
 * repeating task that brings each online player's walk speed and mining modifier in line with
 * their current stamina state, and stop undoes both. Walk speed is restored from a remembered
 * baseline kept in baselineWalkSpeeds and activeWalkPenaltyPlayers. The mining penalty is a
 * transient attribute modifier that is found again by its key. The state lives in plain HashMaps
 * shared by the event handlers and the scheduled task.
 */
package com.cyvivik.stamina.service;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.time.StaminaTimeSource;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaPenaltyService implements Listener {
    /**
     * Tolerance for comparing doubles and floats, so tiny rounding differences do not trigger
     * repeated setWalkSpeed calls or modifier replacement.
     */
    private static final double EPSILON = 1.0E-9D;
    /**
     * Ticks between reconciliation runs; at the standard 20 ticks per second this is ten runs a
     * second.
     */
    private static final long PENALTY_UPDATE_INTERVAL_TICKS = 2L;
    private static final long EXHAUSTED_DEBUG_LOG_COOLDOWN_MILLIS = 2_000L;
    /**
     * Turned into the modifier amount -0.5 by resolvePenaltyAmount, which halves block-break speed
     * under MULTIPLY_SCALAR_1.
     */
    private static final double MINING_SPEED_MULTIPLIER_WHEN_PENALIZED = 0.5D;
    /**
     * Fallback used when a read walk speed is not finite or when a penalized player has no
     * recorded baseline.
     */
    private static final float DEFAULT_WALK_SPEED = 0.2f;
    private static final float MIN_WALK_SPEED = 0.0f;
    private static final float MAX_WALK_SPEED = 1.0f;

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaManager staminaManager;
    private final StaminaTimeSource timeSource;
    private final NamespacedKey miningPenaltyModifierKey;
    /**
     * Last mining modifier amount applied per player; entries for players no longer online are
     * pruned each update.
     */
    private final Map<UUID, Double> activeMiningPenaltyAmounts = new HashMap<>();
    /**
     * Speed to restore when the penalty lifts. While a player is unpenalized it is refreshed with
     * the current speed, so it follows speed changes made elsewhere.
     */
    private final Map<UUID, Float> baselineWalkSpeeds = new HashMap<>();
    /**
     * Players whose walk speed is currently lowered; membership decides whether the baseline is
     * frozen or refreshed.
     */
    private final Set<UUID> activeWalkPenaltyPlayers = new HashSet<>();
    /**
     * Per-player time of the last exhausted-behavior debug line, used to rate-limit that logging.
     */
    private final Map<UUID, Instant> lastExhaustedDebugLog = new HashMap<>();

    /**
     * Non-null only while started; start uses it to avoid registering twice.
     */
    private BukkitTask penaltyUpdateTask;

    public StaminaPenaltyService(
        JavaPlugin plugin,
        RunestoneStaminaConfig config,
        StaminaManager staminaManager,
        StaminaTimeSource timeSource
    ) {
        // The key is namespaced to the plugin; the package-private constructor lets a different
        // key be supplied.
        this(plugin, config, staminaManager, timeSource, new NamespacedKey(plugin, "low_stamina_mining_speed"));
    }

    StaminaPenaltyService(
        JavaPlugin plugin,
        RunestoneStaminaConfig config,
        StaminaManager staminaManager,
        StaminaTimeSource timeSource,
        NamespacedKey miningPenaltyModifierKey
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.miningPenaltyModifierKey = Objects.requireNonNull(miningPenaltyModifierKey, "miningPenaltyModifierKey");
    }

    public void start() {
        // Repeated calls neither register the listener twice nor start a second timer.
        if (penaltyUpdateTask != null) {
            return;
        }

        if (config.debug()) {
            plugin.getLogger().info(
                "[RunestoneStamina][debug] Penalty config: low_damage_multiplier="
                    + config.thresholds().penalties().reducedAttackDamageMultiplier()
                    + ", low_movement_multiplier="
                    + resolveLowMovementMultiplier()
                    + ", exhausted_movement_multiplier="
                    + resolveExhaustedMovementMultiplier()
                    + ", exhausted_sprint_suppression="
                    + isExhaustedSprintSuppressionEnabled()
                    + ", exhausted_jump_restriction="
                    + isExhaustedJumpRestrictionEnabled()
                    + ", mining_speed_multiplier_when_low_or_exhausted="
                    + MINING_SPEED_MULTIPLIER_WHEN_PENALIZED
            );
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first run comes one tick after start, then every PENALTY_UPDATE_INTERVAL_TICKS.
        penaltyUpdateTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            this::updatePenaltyStates,
            1L,
            PENALTY_UPDATE_INTERVAL_TICKS
        );
    }

    public void stop() {
        if (penaltyUpdateTask != null) {
            penaltyUpdateTask.cancel();
            penaltyUpdateTask = null;
        }

        // After unregistering, every online player's walk speed is restored and every managed
        // modifier is removed, returning players to their unpenalized state.
        HandlerList.unregisterAll(this);
        clearAllMovementPenalties();
        clearAllMiningPenalties();
        lastExhaustedDebugLog.clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onOutgoingPlayerDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }

        if (!isEligible(player)) {
            return;
        }

        if (!staminaManager.isBelowLowThreshold(player.getUniqueId())) {
            return;
        }

        double configuredMultiplier = config.thresholds().penalties().reducedAttackDamageMultiplier();
        // Clamped to [0,1] so the setting can never raise damage; with 0.6 and a 10-damage hit,
        // the hit becomes 6. At 1 the event is left untouched.
        double appliedMultiplier = Math.max(0.0D, Math.min(1.0D, configuredMultiplier));
        if (appliedMultiplier >= 1.0D) {
            return;
        }

        double scaledDamage = Math.max(0.0D, event.getDamage() * appliedMultiplier);
        event.setDamage(scaledDamage);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
        // Only sprint starts are blocked; stopping a sprint always passes.
        if (!event.isSprinting()) {
            return;
        }

        Player player = event.getPlayer();
        if (!isEligible(player)) {
            return;
        }

        if (!isExhaustedSprintSuppressionEnabled()) {
            return;
        }

        if (!staminaManager.isExhausted(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        // Also clears the sprint flag directly, besides cancelling the toggle.
        player.setSprinting(false);
        debugExhaustedAction(player.getUniqueId(), "suppressed sprint start");
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        if (!isEligible(player)) {
            return;
        }

        if (!isExhaustedJumpRestrictionEnabled()) {
            return;
        }

        if (!staminaManager.isExhausted(player.getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        debugExhaustedAction(player.getUniqueId(), "cancelled jump");
    }

    /**
     * Runs at MONITOR so other handlers have already adjusted the damage before getFinalDamage is
     * read. For example, raw damage 8 with final damage 0 and a multiplier of 0.5 consumes 4
     * stamina.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onShieldBlockDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (!isEligible(player)) {
            return;
        }

        double multiplier = config.shield().blockDamageToStaminaMultiplier();
        // Zero or a negative multiplier turns shield stamina drain off.
        if (multiplier <= 0.0D) {
            return;
        }

        if (!isShieldBlocking(player)) {
            return;
        }

        // Counts everything the damage modifiers removed from the raw damage, clamped at zero.
        double blockedDamage = Math.max(0.0D, event.getDamage() - event.getFinalDamage());
        if (blockedDamage <= EPSILON) {
            return;
        }

        double staminaLoss = blockedDamage * multiplier;
        if (staminaLoss <= EPSILON) {
            return;
        }

        Instant now = timeSource.now();
        staminaManager.consumeStamina(player.getUniqueId(), staminaLoss, now);
    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        UUID playerId = event.getPlayer().getUniqueId();

        if (!isEligible(player)) {
            clearWalkSpeedPenalty(player);
            removeMiningPenalty(playerId);
            return;
        }

        // Re-evaluates the walk penalty against the new world's settings.
        applyWalkSpeedPenalty(player, resolveMovementMultiplier(playerId));

        // When a mining penalty is still due, the existing modifier is left in place for the next
        // timer run to keep; otherwise it is removed.
        if (resolveMiningPenaltyAmount(playerId) < -EPSILON) {
            return;
        }
        removeMiningPenalty(playerId);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        removeMiningPenalty(playerId);
        // The reduced walk speed would otherwise stay on the player after leaving.
        clearWalkSpeedPenalty(event.getPlayer());
        // Tracking is dropped only after the speed is restored, so a rejoining player starts with
        // a fresh baseline.
        removeWalkSpeedTracking(playerId);
    }

    void updatePenaltyStates() {
        // While the plugin is disabled, every run restores all players and drops all tracked
        // state.
        if (!config.enabled()) {
            clearAllMovementPenalties();
            clearAllMiningPenalties();
            return;
        }

        // Collects the ids of online players so the maps can be pruned of anyone who is no longer
        // online.
        Set<UUID> onlinePlayerIds = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID playerId = player.getUniqueId();
            onlinePlayerIds.add(playerId);

            if (!isEligible(player)) {
                clearWalkSpeedPenalty(player);
                removeMiningPenalty(playerId);
                continue;
            }

            // The toggle event only catches sprint starts, so this stops players who were already
            // sprinting when they became exhausted.
            if (isExhaustedSprintSuppressionEnabled()
                && staminaManager.isExhausted(playerId)
                && player.isSprinting()) {
                player.setSprinting(false);
            }

            applyWalkSpeedPenalty(player, resolveMovementMultiplier(playerId));

            double penaltyAmount = resolveMiningPenaltyAmount(playerId);
            // An amount of zero (or above) means no penalty is due, so any leftover modifier is
            // removed.
            if (penaltyAmount >= -EPSILON) {
                removeMiningPenalty(playerId);
                continue;
            }

            applyMiningPenalty(player, penaltyAmount);
        }

        // Prunes entries for players who went offline, so the maps do not grow over time.
        activeMiningPenaltyAmounts.keySet().removeIf(playerId -> !onlinePlayerIds.contains(playerId));
        baselineWalkSpeeds.keySet().removeIf(playerId -> !onlinePlayerIds.contains(playerId));
        activeWalkPenaltyPlayers.removeIf(playerId -> !onlinePlayerIds.contains(playerId));
    }

    double resolveLowMovementMultiplier() {
        // The low-stamina tier reads heavyMovementMultiplier from the config.
        return clampMultiplier(config.thresholds().penalties().heavyMovementMultiplier());
    }

    double resolveExhaustedMovementMultiplier() {
        return clampMultiplier(config.thresholds().penalties().exhaustedMovementMultiplier());
    }

    /**
     * Exhaustion is checked first, so it wins when both states hold; otherwise the result is 1.0,
     * meaning no slowdown.
     */
    double resolveMovementMultiplier(UUID playerId) {
        if (staminaManager.isExhausted(playerId)) {
            return resolveExhaustedMovementMultiplier();
        }
        if (staminaManager.isBelowLowThreshold(playerId)) {
            return resolveLowMovementMultiplier();
        }
        return 1.0D;
    }

    double resolveMiningPenaltyAmount() {
        return resolvePenaltyAmount(MINING_SPEED_MULTIPLIER_WHEN_PENALIZED);
    }

    double resolveMiningPenaltyAmount(UUID playerId) {
        // Returns 0 when the player is neither exhausted nor low, and the fixed -0.5 penalty
        // otherwise.
        if (!staminaManager.isExhausted(playerId) && !staminaManager.isBelowLowThreshold(playerId)) {
            return 0.0D;
        }
        return resolveMiningPenaltyAmount();
    }

    private static double clampMultiplier(double configuredMultiplier) {
        return Math.max(0.0D, Math.min(1.0D, configuredMultiplier));
    }

    void applyWalkSpeedPenalty(Player player, double movementMultiplier) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Clamps the speed to [0,1] and replaces NaN or an infinite value with 0.2.
        float currentWalkSpeed = clampWalkSpeed(player.getWalkSpeed());
        double clampedMultiplier = clampMultiplier(movementMultiplier);

        // A multiplier at or near full speed means no penalty, so the baseline is restored.
        if (clampedMultiplier >= 1.0D - EPSILON) {
            clearWalkSpeedPenalty(player, currentWalkSpeed);
            return;
        }

        // The baseline is captured only when the penalty begins, so repeated runs do not compound.
        // With a baseline of 0.2 and a multiplier of 0.5, every run targets 0.1 rather than 0.1,
        // then 0.05, and so on.
        if (!activeWalkPenaltyPlayers.contains(playerId)) {
            baselineWalkSpeeds.put(playerId, currentWalkSpeed);
        }

        float baselineWalkSpeed = baselineWalkSpeeds.getOrDefault(playerId, currentWalkSpeed);
        float targetWalkSpeed = clampWalkSpeed((float) (baselineWalkSpeed * clampedMultiplier));

        // Skips the setter when the speed already matches.
        if (Math.abs(currentWalkSpeed - targetWalkSpeed) > EPSILON) {
            player.setWalkSpeed(targetWalkSpeed);
        }

        activeWalkPenaltyPlayers.add(playerId);
    }

    void clearWalkSpeedPenalty(Player player) {
        if (player == null) {
            return;
        }

        clearWalkSpeedPenalty(player, clampWalkSpeed(player.getWalkSpeed()));
    }

    private void clearWalkSpeedPenalty(Player player, float currentWalkSpeed) {
        UUID playerId = player.getUniqueId();
        // A player who was penalized gets the baseline back (0.2 if none was recorded). Otherwise
        // the current speed simply becomes the new baseline.
        if (activeWalkPenaltyPlayers.remove(playerId)) {
            float baselineWalkSpeed = baselineWalkSpeeds.getOrDefault(playerId, DEFAULT_WALK_SPEED);
            if (Math.abs(currentWalkSpeed - baselineWalkSpeed) > EPSILON) {
                player.setWalkSpeed(baselineWalkSpeed);
            }
            baselineWalkSpeeds.put(playerId, baselineWalkSpeed);
            return;
        }

        baselineWalkSpeeds.put(playerId, currentWalkSpeed);
    }

    /**
     * Keeps speeds in [0,1] and maps a non-finite value to the default.
     */
    private static float clampWalkSpeed(float walkSpeed) {
        if (!Float.isFinite(walkSpeed)) {
            return DEFAULT_WALK_SPEED;
        }
        return Math.max(MIN_WALK_SPEED, Math.min(MAX_WALK_SPEED, walkSpeed));
    }

    private static double resolvePenaltyAmount(double configuredMultiplier) {
        double clampedMultiplier = clampMultiplier(configuredMultiplier);
        // Maps a multiplier to a MULTIPLY_SCALAR_1 amount: 0.5 gives -0.5, 1 gives 0 (no change),
        // and 0 gives -1, which multiplies the speed by zero.
        return clampedMultiplier - 1.0D;
    }

    void applyMiningPenalty(Player player, double penaltyAmount) {
        // The attribute may be null; the overload below then does nothing.
        applyMiningPenalty(player.getUniqueId(), player.getAttribute(Attribute.BLOCK_BREAK_SPEED), penaltyAmount);
    }

    void applyMiningPenalty(
        UUID playerId,
        AttributeInstance blockBreakSpeedAttribute,
        double penaltyAmount
    ) {
        if (blockBreakSpeedAttribute == null) {
            return;
        }

        AttributeModifier existing = findManagedMiningModifier(blockBreakSpeedAttribute);
        // When the same amount is already applied, only the tracking is updated, which avoids
        // removing and re-adding the modifier on every run.
        if (existing != null && Math.abs(existing.getAmount() - penaltyAmount) <= EPSILON) {
            activeMiningPenaltyAmounts.put(playerId, penaltyAmount);
            return;
        }

        if (existing != null) {
            blockBreakSpeedAttribute.removeModifier(existing);
        }

        // MULTIPLY_SCALAR_1 multiplies the attribute value by (1 + amount). Added as transient, so
        // it is not saved with the player's data.
        AttributeModifier modifier = new AttributeModifier(
            miningPenaltyModifierKey,
            penaltyAmount,
            AttributeModifier.Operation.MULTIPLY_SCALAR_1,
            EquipmentSlotGroup.ANY
        );
        blockBreakSpeedAttribute.addTransientModifier(modifier);
        activeMiningPenaltyAmounts.put(playerId, penaltyAmount);
    }

    private void removeMiningPenalty(UUID playerId) {
        // For an online player the modifier is removed; for an offline one only the tracking entry
        // is dropped.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            removeMiningPenalty(playerId, player.getAttribute(Attribute.BLOCK_BREAK_SPEED));
            return;
        }

        activeMiningPenaltyAmounts.remove(playerId);
    }

    void removeMiningPenalty(UUID playerId, AttributeInstance blockBreakSpeedAttribute) {
        if (blockBreakSpeedAttribute != null) {
            AttributeModifier existing = findManagedMiningModifier(blockBreakSpeedAttribute);
            if (existing != null) {
                blockBreakSpeedAttribute.removeModifier(existing);
            }
        }

        activeMiningPenaltyAmounts.remove(playerId);
    }

    private void clearAllMiningPenalties() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeMiningPenalty(player.getUniqueId());
        }
        // Also drops entries for players who are no longer online.
        activeMiningPenaltyAmounts.clear();
    }

    private void clearAllMovementPenalties() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            clearWalkSpeedPenalty(player);
        }
        // The maps are cleared only after the loop, because clearWalkSpeedPenalty reads the
        // baselines to restore each speed.
        baselineWalkSpeeds.clear();
        activeWalkPenaltyPlayers.clear();
    }

    private void removeWalkSpeedTracking(UUID playerId) {
        baselineWalkSpeeds.remove(playerId);
        activeWalkPenaltyPlayers.remove(playerId);
    }

    /**
     * Matches by key only, so modifiers from other sources are left alone; returns null when none
     * is present.
     */
    AttributeModifier findManagedMiningModifier(AttributeInstance blockBreakSpeedAttribute) {
        for (AttributeModifier modifier : blockBreakSpeedAttribute.getModifiers()) {
            if (miningPenaltyModifierKey.equals(modifier.getKey())) {
                return modifier;
            }
        }
        return null;
    }

    private boolean isEligible(Player player) {
        if (!config.enabled()) {
            return false;
        }

        if (!config.worlds().isEnabledForWorld(player.getWorld().getName())) {
            return false;
        }

        // When the creative exemption is off, every game mode is eligible.
        if (!config.gamemodeExemptions().creative()) {
            return true;
        }

        return player.getGameMode() != GameMode.CREATIVE;
    }

    private boolean isExhaustedSprintSuppressionEnabled() {
        return config.thresholds().penalties().exhaustedSprintSuppression();
    }

    private boolean isExhaustedJumpRestrictionEnabled() {
        return config.thresholds().penalties().exhaustedJumpRestriction();
    }

    private void debugExhaustedAction(UUID playerId, String action) {
        // Rate-limited per player: after a line at 0 ms, one at 1500 ms is skipped and one at 2000
        // ms is logged.
        if (!config.debug() || playerId == null) {
            return;
        }

        Instant now = timeSource.now();
        Instant previous = lastExhaustedDebugLog.get(playerId);
        if (previous != null) {
            long elapsed = now.toEpochMilli() - previous.toEpochMilli();
            if (elapsed < EXHAUSTED_DEBUG_LOG_COOLDOWN_MILLIS) {
                return;
            }
        }

        lastExhaustedDebugLog.put(playerId, now);
        plugin.getLogger().info(
            "[RunestoneStamina][debug] Exhausted behavior: "
                + action
                + " for player "
                + playerId
        );
    }

    private static boolean isShieldBlocking(Player player) {
        // Requires both the blocking state and a shield in either hand.
        if (!player.isBlocking()) {
            return false;
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        ItemStack offHand = player.getInventory().getItemInOffHand();
        return isShield(mainHand) || isShield(offHand);
    }

    private static boolean isShield(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() == Material.SHIELD;
    }
}
