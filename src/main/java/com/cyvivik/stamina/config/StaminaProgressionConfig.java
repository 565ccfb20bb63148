/*
 * Holds whether progression is on, its source skill, and tiers keyed by threshold.
 */
package com.cyvivik.stamina.config;

import java.util.Map;

public record StaminaProgressionConfig(
    boolean enabled,
    String sourceSkill,
    Map<Integer, StaminaProgressionTier> tiers
) {
}
