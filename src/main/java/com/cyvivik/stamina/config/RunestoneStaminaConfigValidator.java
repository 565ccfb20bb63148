/*
 * Checks an already-loaded stamina config and returns a list of readable error messages, one per
 * broken rule, instead of throwing. `validate` calls one private check per config section in a
 * fixed order, and each check appends to the same shared list, so the message order follows that
 * sequence. An empty result means every checked rule passed. Only simple ranges and orderings are
 * checked; each message names the YAML-style key path so a server admin can find the bad entry.
 */
package com.cyvivik.stamina.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.boss.BarColor;

public final class RunestoneStaminaConfigValidator {

    private RunestoneStaminaConfigValidator() {
    }

    /**
     * Every section is checked even after earlier failures, so one call reports all problems at
     * once rather than stopping at the first.
     */
    public static List<String> validate(RunestoneStaminaConfig config) {
        List<String> errors = new ArrayList<>();
        validateStamina(config, errors);
        validateBossBar(config, errors);
        validateRegen(config, errors);
        validateThresholds(config, errors);
        validateWellRested(config, errors);
        validateConsumption(config, errors);
        validateMultipliers(config, errors);
        validateFoodRestore(config, errors);
        return errors;
    }

    private static void validateStamina(RunestoneStaminaConfig config, List<String> errors) {
        double min = config.stamina().minStamina();
        double max = config.stamina().maxStamina();
        double def = config.stamina().defaultStamina();
        // When min exceeds max, the default check below always fails too, because no value can be
        // both at least min and at most max. For example, min=10, max=5, default=7 gives 7 < 10,
        // so both messages are reported.
        if (min > max) {
            errors.add("stamina.min must be <= stamina.max (min=" + min + ", max=" + max + ")");
        }
        if (def < min || def > max) {
            errors.add("stamina.default must be between stamina.min and stamina.max (default=" + def + ", min=" + min + ", max=" + max + ")");
        }
    }

    private static void validateBossBar(RunestoneStaminaConfig config, List<String> errors) {
        if (config.bossBar().updateIntervalTicks() < 1) {
            errors.add("boss_bar.update_interval_ticks must be >= 1");
        }
        String colorRaw = config.bossBar().color();
        // The early return keeps a null or blank value away from the enum lookup, so exactly one
        // message is added for it.
        if (colorRaw == null || colorRaw.isBlank()) {
            errors.add("boss_bar.color must be a valid BarColor enum value (for example: GREEN)");
            return;
        }
        // Trimming and upper-casing make input such as " green " match the GREEN constant, and the
        // root locale keeps the case change independent of the server's language.
        String normalized = colorRaw.trim().toUpperCase(Locale.ROOT);
        try {
            BarColor.valueOf(normalized);
        } catch (IllegalArgumentException ex) {
            // The allowed list is built from the enum's own constants, joined with ", "; the fixed
            // fallback text is used only if that stream is empty.
            String allowed = Arrays.stream(BarColor.values()).map(Enum::name).reduce((left, right) -> left + ", " + right)
                .orElse("BLUE, GREEN, PINK, PURPLE, RED, WHITE, YELLOW");
            errors.add("boss_bar.color '" + colorRaw + "' is invalid. Allowed values: " + allowed);
        }
    }

    private static void validateRegen(RunestoneStaminaConfig config, List<String> errors) {
        if (config.regen().delaySecondsAfterConsumption() < 0.0) {
            errors.add("regen.delay_seconds_after_consumption must be >= 0");
        }
        if (config.regen().baseRegenPerSecond() < 0.0) {
            errors.add("regen.base_regen_per_second must be >= 0");
        }
        if (config.regen().crouchingMultiplier() < 0.0) {
            errors.add("regen.crouching_multiplier must be >= 0");
        }
    }

    private static void validateThresholds(RunestoneStaminaConfig config, List<String> errors) {
        double percent = config.thresholds().lowStaminaPercent();
        if (percent < 0.0 || percent > 100.0) {
            errors.add("thresholds.low_stamina_percent must be between 0 and 100");
        }
        double exhaustedPercent = config.thresholds().exhaustedStaminaPercent();
        if (exhaustedPercent < 0.0 || exhaustedPercent > 100.0) {
            errors.add("thresholds.exhausted_stamina_percent must be between 0 and 100");
        }
        // This ordering check runs even when a value is out of range, so one bad value can produce
        // two messages. For example, low=20 and exhausted=30 is within range but fails here.
        if (exhaustedPercent > percent) {
            errors.add("thresholds.exhausted_stamina_percent must be <= thresholds.low_stamina_percent");
        }
    }

    private static void validateWellRested(RunestoneStaminaConfig config, List<String> errors) {
        if (config.wellRested().qualification().qualificationSeconds() < 0L) {
            errors.add("well_rested.qualification.qualification_seconds must be >= 0");
        }
        if (config.wellRested().buff().durationSeconds() < 0L) {
            errors.add("well_rested.buff.duration_seconds must be >= 0");
        }
        if (config.wellRested().buff().regenMultiplier() < 0.0) {
            errors.add("well_rested.buff.regen_multiplier must be >= 0");
        }
    }

    private static void validateConsumption(RunestoneStaminaConfig config, List<String> errors) {
        for (Map.Entry<RunestoneStaminaConfig.MovementState, RunestoneStaminaConfig.MovementDrainConfig> entry : config.consumption().movementStates().entrySet()) {
            // The key is rebuilt from the enum constant name in lower case, so a constant WALKING
            // is reported as consumption.movement_states.walking. Only states present in the map
            // are checked.
            String key = "consumption.movement_states." + entry.getKey().name().toLowerCase(Locale.ROOT);
            RunestoneStaminaConfig.MovementDrainConfig value = entry.getValue();
            if (value.drainAmount() < 0.0) {
                errors.add(key + ".drain_amount must be >= 0");
            }
            // Unlike the other numeric fields, zero is rejected here: the interval must be
            // strictly positive.
            if (value.intervalSeconds() <= 0.0) {
                errors.add(key + ".interval_seconds must be > 0");
            }
        }
        for (Map.Entry<RunestoneStaminaConfig.ActionType, RunestoneStaminaConfig.ActionCostConfig> entry : config.consumption().actions().entrySet()) {
            String key = "consumption.actions." + entry.getKey().name().toLowerCase(Locale.ROOT);
            if (entry.getValue().cost() < 0.0) {
                errors.add(key + ".cost must be >= 0");
            }
        }
    }

    /**
     * The penalty, shield and proximity values all allow zero, and only negative values are
     * reported.
     */
    private static void validateMultipliers(RunestoneStaminaConfig config, List<String> errors) {
        if (config.thresholds().penalties().reducedAttackDamageMultiplier() < 0.0) {
            errors.add("thresholds.penalties.reduced_attack_damage_multiplier must be >= 0");
        }
        if (config.thresholds().penalties().heavyMovementMultiplier() < 0.0) {
            errors.add("thresholds.penalties.heavy_movement_multiplier must be >= 0");
        }
        if (config.thresholds().penalties().exhaustedMovementMultiplier() < 0.0) {
            errors.add("thresholds.penalties.exhausted_movement_multiplier must be >= 0");
        }
        if (config.shield().blockDamageToStaminaMultiplier() < 0.0) {
            errors.add("shield.block_damage_to_stamina_multiplier must be >= 0");
        }
        if (config.proximityBonus().maxBonusMultiplier() < 0.0) {
            errors.add("proximity_bonus.max_bonus_multiplier must be >= 0");
        }
        if (config.proximityBonus().radiusBlocks() < 0.0) {
            errors.add("proximity_bonus.radius_blocks must be >= 0");
        }
    }

    private static void validateFoodRestore(RunestoneStaminaConfig config, List<String> errors) {
        for (Map.Entry<String, Double> entry : config.foodRestore().entrySet()) {
            if (entry.getValue() < 0.0) {
                // The food key is placed in the message exactly as it appears in the map, with no
                // case change.
                errors.add("food_restore." + entry.getKey() + " must be >= 0");
            }
        }
    }
}
