/*
 * Holds one progression tier keyed by its threshold, where a null field means the tier leaves that
 * value unset.
 */
package com.cyvivik.stamina.config;

import java.util.Map;

public record StaminaProgressionTier(
    int threshold,
    Double maxStaminaBonus,
    Double sprintDrainMultiplier,
    Double swimDrainMultiplier,
    Double jumpCostMultiplier,
    Map<String, Double> biomeResistanceMultipliers
) {
}
