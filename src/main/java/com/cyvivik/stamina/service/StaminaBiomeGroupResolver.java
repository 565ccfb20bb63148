/*
 * Maps a biome key, with or without a namespace prefix and in any letter case, to one of four
 * named biome groups, or to an empty result when the biome belongs to none of them.
 */
package com.cyvivik.stamina.service;

import java.util.Locale;
import java.util.Optional;

final class StaminaBiomeGroupResolver {
    static final String GROUP_SWAMP_MANGROVE = "swamp_mangrove";
    static final String GROUP_MOUNTAIN_CAVE = "mountain_cave";
    static final String GROUP_DESERT_HEAT = "desert_heat";
    static final String GROUP_DEEP_DARK = "deep_dark";

    private StaminaBiomeGroupResolver() {
    }

    static Optional<String> resolveGroup(String biomeKey) {
        if (biomeKey == null) {
            return Optional.empty();
        }

        String key = biomeKey.toLowerCase(Locale.ROOT);
        // Everything up to the first colon is dropped, so "minecraft:desert" and "DESERT" both end
        // up as "desert"; a key with no colon is used whole.
        int separator = key.indexOf(':');
        if (separator >= 0) {
            key = key.substring(separator + 1);
        }

        return switch (key) {
            case "swamp", "mangrove_swamp" -> Optional.of(GROUP_SWAMP_MANGROVE);
            case "jagged_peaks",
                 "frozen_peaks",
                 "stony_peaks",
                 "meadow",
                 "grove",
                 "snowy_slopes",
                 "lush_caves",
                 "dripstone_caves" -> Optional.of(GROUP_MOUNTAIN_CAVE);
            case "desert", "badlands", "eroded_badlands", "wooded_badlands" -> Optional.of(GROUP_DESERT_HEAT);
            case "deep_dark" -> Optional.of(GROUP_DEEP_DARK);
            // A null key and any biome not listed above both give an empty Optional, never null.
            default -> Optional.empty();
        };
    }
}
