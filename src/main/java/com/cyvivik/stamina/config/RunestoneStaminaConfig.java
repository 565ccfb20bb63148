/*
 * Holds the whole stamina configuration as an immutable tree of records. The root record groups
 * one nested record per section, plus two string-keyed maps, and each section record carries plain
 * values or further nested records. Canonical constructors null-check the nested sections and copy
 * every map into a read-only snapshot, so a built config cannot be changed through the maps that
 * were passed in. Numeric values are stored as given, with no range checks. Two enums key the
 * consumption maps, and the lookup helpers return a default or null when an entry is missing.
 */
package com.cyvivik.stamina.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Typed config root.
 */
public record RunestoneStaminaConfig(
        boolean enabled,
        boolean debug,
        WorldsConfig worlds,
        GamemodeExemptionsConfig gamemodeExemptions,
        BossBarConfig bossBar,
        StaminaSettingsConfig stamina,
        RegenConfig regen,
        ConsumptionConfig consumption,
        Map<String, Double> foodRestore,
        ThresholdsConfig thresholds,
        ShieldConfig shield,
        WellRestedConfig wellRested,
        ProximityBonusConfig proximityBonus,
        Map<String, BiomeOverrideConfig> biomeOverrides
) {

    /**
     * Booleans are primitives, so only the twelve reference components need null checks. Both maps
     * are copied into a LinkedHashMap, which keeps the caller's iteration order, and then wrapped
     * read-only, so later edits to the caller's maps do not reach this record.
     */
    public RunestoneStaminaConfig {
        Objects.requireNonNull(worlds, "worlds");
        Objects.requireNonNull(gamemodeExemptions, "gamemodeExemptions");
        Objects.requireNonNull(bossBar, "bossBar");
        Objects.requireNonNull(stamina, "stamina");
        Objects.requireNonNull(regen, "regen");
        Objects.requireNonNull(consumption, "consumption");
        Objects.requireNonNull(foodRestore, "foodRestore");
        Objects.requireNonNull(thresholds, "thresholds");
        Objects.requireNonNull(shield, "shield");
        Objects.requireNonNull(wellRested, "wellRested");
        Objects.requireNonNull(proximityBonus, "proximityBonus");
        Objects.requireNonNull(biomeOverrides, "biomeOverrides");
        foodRestore = Collections.unmodifiableMap(new LinkedHashMap<>(foodRestore));
        biomeOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(biomeOverrides));
    }

    public enum MovementState {
        WALKING,
        SPRINTING,
        SWIMMING
    }

    public enum ActionType {
        JUMPING,
        MINING,
        DRAWING_BOW,
        DRAWING_CROSSBOW,
        ATTACKING
    }

    public record WorldsConfig(boolean defaultEnabled, Map<String, Boolean> perWorld) {

        public WorldsConfig {
            Objects.requireNonNull(perWorld, "perWorld");
            perWorld = Collections.unmodifiableMap(new LinkedHashMap<>(perWorld));
        }

        /**
         * A null or blank name falls back to defaultEnabled; otherwise an exact, case-sensitive
         * match in perWorld wins. Example: with defaultEnabled true and perWorld {nether=false},
         * "nether" gives false, "world" gives true and "  " gives true.
         */
        public boolean isEnabledForWorld(String worldName) {
            if (worldName == null || worldName.isBlank()) {
                return defaultEnabled;
            }
            return perWorld.getOrDefault(worldName, defaultEnabled);
        }
    }

    public record GamemodeExemptionsConfig(boolean creative) {
    }

    public record BossBarConfig(boolean enabled, String color, int updateIntervalTicks, String titleFormat) {

        /**
         * A null color or title format is replaced with a fixed default, an empty string is kept
         * as it is, and updateIntervalTicks is not checked.
         */
        public BossBarConfig {
            color = color == null ? "GREEN" : color;
            titleFormat = titleFormat == null ? "Stamina <current>/<max>" : titleFormat;
        }
    }

    public record StaminaSettingsConfig(double defaultStamina, double minStamina, double maxStamina, boolean persistentCapable) {
    }

    public record RegenConfig(
            boolean enabled,
            double delaySecondsAfterConsumption,
            double baseRegenPerSecond,
            double crouchingMultiplier,
            RegenRulesConfig rules
    ) {

        /**
         * Only the rules record is null-checked; the rates, the delay and the multiplier accept
         * any value, including negatives.
         */
        public RegenConfig {
            Objects.requireNonNull(rules, "rules");
        }
    }

    public record RegenRulesConfig(
            boolean standingStill,
            boolean crouching,
            boolean sprinting,
            boolean jumping,
            boolean swimming
    ) {
    }

    public record ConsumptionConfig(
            Map<MovementState, MovementDrainConfig> movementStates,
            Map<ActionType, ActionCostConfig> actions
    ) {

        /**
         * Copying into an EnumMap makes iteration follow the enum's declaration order, whatever
         * map type the caller passed, and a null key makes putAll throw. Missing states or actions
         * are allowed and stay absent.
         */
        public ConsumptionConfig {
            Objects.requireNonNull(movementStates, "movementStates");
            Objects.requireNonNull(actions, "actions");
            EnumMap<MovementState, MovementDrainConfig> movementCopy =
                    new EnumMap<>(MovementState.class);
            movementCopy.putAll(movementStates);
            movementStates = Collections.unmodifiableMap(movementCopy);

            EnumMap<ActionType, ActionCostConfig> actionCopy =
                    new EnumMap<>(ActionType.class);
            actionCopy.putAll(actions);
            actions = Collections.unmodifiableMap(actionCopy);
        }

        /**
         * Returns null when the state has no entry, so callers must handle an unconfigured state.
         */
        public MovementDrainConfig movementDrain(MovementState state) {
            return movementStates.get(state);
        }

        /**
         * Null when the action has no configured cost.
         */
        public ActionCostConfig actionCost(ActionType actionType) {
            return actions.get(actionType);
        }
    }

    public record MovementDrainConfig(double drainAmount, double intervalSeconds) {
    }

    public record ActionCostConfig(double cost) {
    }

    /**
     * Stamina threshold config.
     *
     * <p>{@code exhaustedStaminaPercent} is the threshold below which downstream systems
     * may apply stricter movement/combat rules.
     */
    public record ThresholdsConfig(
            double lowStaminaPercent,
            double exhaustedStaminaPercent,
            LowStaminaPenaltiesConfig penalties
    ) {

        /**
         * Only penalties is null-checked; neither percentage is bounded or compared with the
         * other.
         */
        public ThresholdsConfig {
            Objects.requireNonNull(penalties, "penalties");
        }

        /**
         * Two-arg constructor for callers that only know {@code lowStaminaPercent}
         * and {@code penalties}. Defaults {@code exhaustedStaminaPercent} to {@code 0.0}.
         */
        public ThresholdsConfig(double lowStaminaPercent, LowStaminaPenaltiesConfig penalties) {
            this(lowStaminaPercent, 0.0D, penalties);
        }
    }

    /**
     * Low-stamina and exhausted-state penalty config.
     *
     * @param reducedAttackDamageMultiplier multiplied against attack damage when low
     * @param heavyMovementMultiplier multiplied against movement speed when low
     * @param exhaustedMovementMultiplier multiplied against movement speed when exhausted
     * @param exhaustedSprintSuppression forbid sprinting while exhausted
     * @param exhaustedJumpRestriction restrict jumping while exhausted
     */
    public record LowStaminaPenaltiesConfig(
            double reducedAttackDamageMultiplier,
            double heavyMovementMultiplier,
            double exhaustedMovementMultiplier,
            boolean exhaustedSprintSuppression,
            boolean exhaustedJumpRestriction
    ) {

        /**
         * Fills the exhausted fields with 0.25, no sprint suppression and jump restriction on; for
         * example, (0.5, 0.8) becomes (0.5, 0.8, 0.25, false, true).
         */
        public LowStaminaPenaltiesConfig(double reducedAttackDamageMultiplier, double heavyMovementMultiplier) {
            this(reducedAttackDamageMultiplier, heavyMovementMultiplier, 0.25D, false, true);
        }

        /**
         * Uses the same defaults for the two exhausted flags but keeps the given exhausted
         * movement multiplier.
         */
        public LowStaminaPenaltiesConfig(double reducedAttackDamageMultiplier, double heavyMovementMultiplier, double exhaustedMovementMultiplier) {
            this(reducedAttackDamageMultiplier, heavyMovementMultiplier, exhaustedMovementMultiplier, false, true);
        }
    }

    public record ShieldConfig(double blockDamageToStaminaMultiplier) {
    }

    public record WellRestedConfig(
            boolean enabled,
            WellRestedQualificationConfig qualification,
            WellRestedBuffConfig buff
    ) {

        /**
         * The enabled flag does not relax these checks: both sub-configs are required even when
         * well-rested is off.
         */
        public WellRestedConfig {
            Objects.requireNonNull(qualification, "qualification");
            Objects.requireNonNull(buff, "buff");
        }
    }

    public record WellRestedQualificationConfig(boolean campfireProximityRequired, long qualificationSeconds) {
    }

    public record WellRestedBuffConfig(long durationSeconds, double regenMultiplier) {
    }

    public record ProximityBonusConfig(boolean enabled, double radiusBlocks, double maxBonusMultiplier) {
    }

    public record BiomeOverrideConfig(String biomeKey, Map<String, Object> values) {

        /**
         * The copy is shallow, so nested objects inside values stay shared with the caller.
         * biomeKey is not null-checked and need not match its key in the root map.
         */
        public BiomeOverrideConfig {
            Objects.requireNonNull(values, "values");
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }
    }
}
