/*
 * Holds one player's stamina between a fixed floor and an adjustable ceiling, and records when
 * stamina was last spent plus named runtime timestamps. Each stamina change clamps into that range
 * and returns a StaminaMutationResult carrying the previous value, the new value, the requested
 * amount and the amount actually applied, so callers can see when a bound cut a request short.
 * Every public method except getPlayerId synchronizes on the instance.
 */
package com.cyvivik.stamina.state;

import com.cyvivik.stamina.service.StaminaMutationResult;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class PlayerStaminaState {

    /**
     * Tolerance that keeps near-zero consumption from moving lastConsumptionTime and treats a
     * zero-width range as full or empty instead of dividing by it.
     */
    private static final double EPSILON = 1.0e-9d;

    private final UUID playerId;
    private final double minStamina;
    private double maxStamina;
    /**
     * Insertion-ordered map of caller-named timestamps, reached only through the synchronized
     * accessors.
     */
    private final Map<String, Instant> runtimeTimestamps = new LinkedHashMap<>();

    private double currentStamina;
    private Instant lastConsumptionTime;

    public PlayerStaminaState(UUID playerId, double minStamina, double maxStamina, double initialStamina) {
        this(playerId, minStamina, maxStamina, initialStamina, null);
    }

    public PlayerStaminaState(UUID playerId, double minStamina, double maxStamina, double initialStamina,
            Instant lastConsumptionTime) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        // Equal bounds are allowed and pin stamina to that single value.
        if (minStamina > maxStamina) {
            throw new IllegalArgumentException("minStamina must be <= maxStamina");
        }

        this.minStamina = minStamina;
        this.maxStamina = maxStamina;
        // Out-of-range input is clamped silently. For example, min 0, max 100 and initial 150 give
        // 100.
        this.currentStamina = clamp(initialStamina, minStamina, maxStamina);
        this.lastConsumptionTime = lastConsumptionTime;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public synchronized double getCurrentStamina() {
        return currentStamina;
    }

    public synchronized double getMinStamina() {
        return minStamina;
    }

    public synchronized double getMaxStamina() {
        return maxStamina;
    }

    /**
     * Lowering the ceiling drags current stamina down to it. Raising it leaves current stamina
     * unchanged.
     */
    public synchronized void setMaxStamina(double newMax) {
        if (newMax < minStamina) {
            throw new IllegalArgumentException("maxStamina must be >= minStamina");
        }

        this.maxStamina = newMax;
        if (currentStamina > maxStamina) {
            currentStamina = maxStamina;
        }
    }

    public synchronized Instant getLastConsumptionTime() {
        return lastConsumptionTime;
    }

    public synchronized StaminaMutationResult setCurrentStamina(double value) {
        double previous = currentStamina;
        currentStamina = clamp(value, minStamina, maxStamina);
        // The delta is signed: setting 30 when current is 50 gives -20, while the result still
        // reports the unclamped 30 as requested.
        double appliedDelta = currentStamina - previous;

        return new StaminaMutationResult(
                StaminaMutationResult.MutationType.SET,
                previous,
                currentStamina,
                value,
                appliedDelta);
    }

    public synchronized StaminaMutationResult restore(double amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("restore amount must be >= 0");
        }

        double previous = currentStamina;
        currentStamina = clamp(currentStamina + amount, minStamina, maxStamina);
        // The ceiling can cut this short. For example, current 90, max 100 and restore 25 give an
        // applied amount of 10.
        double appliedAmount = currentStamina - previous;

        return new StaminaMutationResult(
                StaminaMutationResult.MutationType.RESTORE,
                previous,
                currentStamina,
                amount,
                appliedAmount);
    }

    public synchronized StaminaMutationResult consume(double amount, Instant timestamp) {
        if (amount < 0) {
            throw new IllegalArgumentException("consume amount must be >= 0");
        }
        Objects.requireNonNull(timestamp, "timestamp");

        double previous = currentStamina;
        currentStamina = clamp(currentStamina - amount, minStamina, maxStamina);
        // This is the positive amount actually removed. For example, current 5, min 0 and consume
        // 8 give 5 applied against 8 requested.
        double appliedAmount = previous - currentStamina;

        // The check uses the requested amount, so the time still updates when stamina was already
        // at the floor and nothing was removed.
        if (amount > EPSILON) {
            lastConsumptionTime = timestamp;
        }

        return new StaminaMutationResult(
                StaminaMutationResult.MutationType.CONSUME,
                previous,
                currentStamina,
                amount,
                appliedAmount);
    }

    public synchronized void markConsumption(Instant timestamp) {
        Objects.requireNonNull(timestamp, "timestamp");
        lastConsumptionTime = timestamp;
    }

    public synchronized double getStaminaPercent() {
        double range = maxStamina - minStamina;
        // When min and max are within EPSILON, the method returns 100 or 0 rather than dividing by
        // a near-zero range.
        if (range <= EPSILON) {
            return currentStamina >= maxStamina ? 100.0d : 0.0d;
        }

        // For example, min 20, max 120 and current 70 give 50.0.
        return ((currentStamina - minStamina) / range) * 100.0d;
    }

    public synchronized boolean isBelowPercent(double thresholdPercent) {
        // The comparison is strict, so being exactly at the threshold returns false.
        return getStaminaPercent() < thresholdPercent;
    }

    public synchronized void setRuntimeTimestamp(String key, Instant timestamp) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(timestamp, "timestamp");
        runtimeTimestamps.put(key, timestamp);
    }

    public synchronized Instant getRuntimeTimestamp(String key) {
        Objects.requireNonNull(key, "key");
        return runtimeTimestamps.get(key);
    }

    public synchronized Map<String, Instant> getRuntimeTimestampSnapshot() {
        // The snapshot is unmodifiable and ignores later puts, and its iteration order is
        // unspecified.
        return Map.copyOf(runtimeTimestamps);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
