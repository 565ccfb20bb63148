/*
 * Keeps one PlayerStaminaState per player UUID in a concurrent map and routes every stamina query
 * and change through it. Most public methods go through getOrCreateState, so merely reading a
 * player's stamina creates a default state, while getState, snapshotForPersistence and
 * refreshPlayerMaxStamina never do. New and restored states get a max equal to the configured max
 * plus a progression bonus, recomputed on each build and on refresh. Mutations delegate to the
 * state and return its StaminaMutationResult, which resetToDefault rewraps as a reset.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;
import com.cyvivik.stamina.state.PlayerStaminaState;
import com.cyvivik.stamina.time.StaminaTimeSource;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Core stamina service. Owns in-memory player states and exposes a mutation/query API.
 */
public final class StaminaManager {

    /**
     * Lets stamina a hair above the minimum still count as exhausted despite floating-point drift.
     */
    private static final double EXHAUSTED_EPSILON = 1.0E-9D;

    private final RunestoneStaminaConfig config;
    private final StaminaProgressionService progressionService;
    private final StaminaTimeSource timeSource;
    private final ConcurrentMap<UUID, PlayerStaminaState> states;

    public StaminaManager(
            RunestoneStaminaConfig config,
            StaminaProgressionService progressionService,
            StaminaTimeSource timeSource
    ) {
        this.config = Objects.requireNonNull(config, "config");
        this.progressionService = Objects.requireNonNull(progressionService, "progressionService");
        this.timeSource = Objects.requireNonNull(timeSource, "timeSource");
        this.states = new ConcurrentHashMap<>();
    }

    public RunestoneStaminaConfig getConfig() {
        return config;
    }

    public PlayerStaminaState getOrCreateState(UUID playerId) {
        requirePlayerId(playerId);
        // computeIfAbsent builds a state at most once per absent id, so concurrent first calls
        // share one state.
        return states.computeIfAbsent(playerId, this::newDefaultState);
    }

    public Optional<PlayerStaminaState> getState(UUID playerId) {
        requirePlayerId(playerId);
        return Optional.ofNullable(states.get(playerId));
    }

    /**
     * Has no effect when a state already exists, so it never resets a returning player.
     */
    public void initializePlayer(UUID playerId) {
        getOrCreateState(playerId);
    }

    /**
     * After removal, the next call that goes through getOrCreateState builds a fresh default
     * state, so stored stamina is lost unless it was snapshotted first.
     */
    public void removeState(UUID playerId) {
        requirePlayerId(playerId);
        states.remove(playerId);
    }

    public void clearAllStates() {
        states.clear();
    }

    /**
     * Returns empty instead of creating a state, so players without a state are never persisted
     * with default values.
     */
    public Optional<PersistentStateSnapshot> snapshotForPersistence(UUID playerId) {
        requirePlayerId(playerId);
        PlayerStaminaState state = states.get(playerId);
        if (state == null) {
            return Optional.empty();
        }
        return Optional.of(new PersistentStateSnapshot(
                state.getCurrentStamina(),
                state.getLastConsumptionTime()
        ));
    }

    /**
     * Replaces any existing state outright. Only the current stamina and the last consumption time
     * come from the snapshot; the min comes from config, and the max is recomputed from the config
     * and the bonus.
     */
    public void restorePersistentState(UUID playerId, PersistentStateSnapshot snapshot) {
        requirePlayerId(playerId);
        Objects.requireNonNull(snapshot, "snapshot");

        RunestoneStaminaConfig.StaminaSettingsConfig staminaConfig = config.stamina();
        double baseMax = staminaConfig.maxStamina();
        double bonus = progressionService.resolveMaxStaminaBonus(playerId);
        // For example, a base max of 100 with a progression bonus of 20 gives an effective max of
        // 120.
        double effectiveMax = baseMax + bonus;

        PlayerStaminaState restored = new PlayerStaminaState(
                playerId,
                staminaConfig.minStamina(),
                effectiveMax,
                snapshot.currentStamina(),
                snapshot.lastConsumptionTime()
        );
        states.put(playerId, restored);
    }

    /**
     * Intended for use after a progression change; players without a state are ignored and get the
     * new max once their state is created.
     */
    public void refreshPlayerMaxStamina(UUID playerId) {
        requirePlayerId(playerId);
        PlayerStaminaState state = states.get(playerId);
        if (state == null) {
            return;
        }

        double baseMax = config.stamina().maxStamina();
        double bonus = progressionService.resolveMaxStaminaBonus(playerId);
        state.setMaxStamina(baseMax + bonus);
    }

    public int getStateCount() {
        return states.size();
    }

    public double getCurrentStamina(UUID playerId) {
        return getOrCreateState(playerId).getCurrentStamina();
    }

    public double getMaxStamina(UUID playerId) {
        return getOrCreateState(playerId).getMaxStamina();
    }

    public double getStaminaPercent(UUID playerId) {
        return getOrCreateState(playerId).getStaminaPercent();
    }

    public StaminaMutationResult setStamina(UUID playerId, double value) {
        return getOrCreateState(playerId).setCurrentStamina(value);
    }

    public StaminaMutationResult restoreStamina(UUID playerId, double amount) {
        return getOrCreateState(playerId).restore(amount);
    }

    /**
     * The consumption is stamped with the time source's current instant; the overload below falls
     * back to the same instant when given null.
     */
    public StaminaMutationResult consumeStamina(UUID playerId, double amount) {
        return getOrCreateState(playerId).consume(amount, timeSource.now());
    }

    public StaminaMutationResult consumeStamina(UUID playerId, double amount, Instant timestamp) {
        Instant resolvedTimestamp = timestamp == null ? timeSource.now() : timestamp;
        return getOrCreateState(playerId).consume(amount, resolvedTimestamp);
    }

    /**
     * The wrapped result keeps the before and after values, but its requested amount is the target
     * stamina itself rather than a delta: with a default of 100, requestedAmount is 100.
     */
    public StaminaMutationResult resetToDefault(UUID playerId) {
        PlayerStaminaState state = getOrCreateState(playerId);
        double target = config.stamina().defaultStamina();
        StaminaMutationResult result = state.setCurrentStamina(target);
        return new StaminaMutationResult(
                StaminaMutationResult.MutationType.RESET,
                result.previousStamina(),
                result.currentStamina(),
                target,
                result.appliedAmount()
        );
    }

    public void markConsumption(UUID playerId, Instant timestamp) {
        Instant resolvedTimestamp = timestamp == null ? timeSource.now() : timestamp;
        getOrCreateState(playerId).markConsumption(resolvedTimestamp);
    }

    public Optional<Instant> getLastConsumptionTime(UUID playerId) {
        return Optional.ofNullable(getOrCreateState(playerId).getLastConsumptionTime());
    }

    public boolean isBelowLowThreshold(UUID playerId) {
        PlayerStaminaState state = getOrCreateState(playerId);
        return state.isBelowPercent(config.thresholds().lowStaminaPercent());
    }

    /**
     * Exhausted when current stamina is at the minimum within the tolerance, or when the percent
     * is at or below the configured exhausted threshold.
     */
    public boolean isExhausted(UUID playerId) {
        PlayerStaminaState state = getOrCreateState(playerId);
        if (state.getCurrentStamina() <= state.getMinStamina() + EXHAUSTED_EPSILON) {
            return true;
        }
        return state.getStaminaPercent() <= config.thresholds().exhaustedStaminaPercent();
    }

    private PlayerStaminaState newDefaultState(UUID playerId) {
        RunestoneStaminaConfig.StaminaSettingsConfig staminaConfig = config.stamina();
        double baseMax = staminaConfig.maxStamina();
        double bonus = progressionService.resolveMaxStaminaBonus(playerId);
        double effectiveMax = baseMax + bonus;

        return new PlayerStaminaState(
                playerId,
                staminaConfig.minStamina(),
                effectiveMax,
                staminaConfig.defaultStamina()
        );
    }

    private static void requirePlayerId(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
    }

    /**
     * Carries no min or max, so a restored player picks up the current config and progression
     * bonus.
     */
    public record PersistentStateSnapshot(double currentStamina, Instant lastConsumptionTime) {
    }
}
