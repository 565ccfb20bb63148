/*
 * Drives StaminaProgressionService with an in-memory tier table and a lambda in place of the
 * player level lookup, so no running server is needed. Tiers are keyed by level in a TreeMap. A
 * player's profile merges every tier up to their level, and a later tier's non-null value replaces
 * an earlier one. The second test checks that disabled progression, or a lookup that returns null,
 * gives the neutral profile: zero bonus and 1.0 multipliers.
 */
package com.cyvivik.stamina.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvivik.stamina.config.StaminaProgressionConfig;
import com.cyvivik.stamina.config.StaminaProgressionTier;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class StaminaProgressionServiceTest {
    /**
     * The fields in order are level, max stamina bonus, sprint, swim and jump multipliers, and
     * biome-group resistances. A null means the tier leaves that value unset.
     */
    private static final Map<Integer, StaminaProgressionTier> TIERS = new TreeMap<>(Map.of(
            10, new StaminaProgressionTier(10, 10.0, 0.9, null, null, Map.of("desert_heat", 0.9)),
            25, new StaminaProgressionTier(25, 25.0, null, 0.8, 0.7, Map.of("desert_heat", 0.7, "swamp_mangrove", 0.8)),
            50, new StaminaProgressionTier(50, 50.0, 0.5, null, null, null)));

    @Test
    void tiersUpToTheLevelMergeWithLaterValuesWinning() {
        // The level source always answers 30, so tiers 10 and 25 apply and tier 50 does not.
        StaminaProgressionService service = new StaminaProgressionService(new JavaPlugin() { },
                new StaminaProgressionConfig(true, "exploration", TIERS), (id, skill) -> 30);

        StaminaProgressionTier profile = service.resolvePlayerProfile(UUID.randomUUID());
        // The bonus is replaced, not summed: tier 25 gives 25, not 10 + 25 = 35.
        assertEquals(25.0, profile.maxStaminaBonus());
        // Tier 25 sets no sprint value, so tier 10's 0.9 carries through the merge.
        assertEquals(0.9, profile.sprintDrainMultiplier(), "tier 25 leaves tier 10's sprint value");
        assertEquals(0.8, profile.swimDrainMultiplier());
        assertEquals(0.7, profile.jumpCostMultiplier());
        // Biome maps merge per key: tier 25 changes desert_heat from 0.9 to 0.7 and adds
        // swamp_mangrove.
        assertEquals(Map.of("desert_heat", 0.7, "swamp_mangrove", 0.8), profile.biomeResistanceMultipliers());

        // Level 9 is below the first tier, so the neutral profile comes back.
        StaminaProgressionTier below = service.resolveTierProfile(9);
        assertEquals(0.0, below.maxStaminaBonus());
        assertEquals(1.0, below.sprintDrainMultiplier());
        assertEquals(Map.of(), below.biomeResistanceMultipliers());
        // Level 80 passes every tier, and tier 50's bonus wins.
        assertEquals(50.0, service.resolveTierProfile(80).maxStaminaBonus());
    }

    @Test
    void disabledProgressionOrAFailingLevelGivesTheNeutralProfile() {
        // With progression disabled, the level of 80 is ignored and no bonus is given.
        StaminaProgressionService disabled = new StaminaProgressionService(new JavaPlugin() { },
                new StaminaProgressionConfig(false, "exploration", TIERS), (id, skill) -> 80);
        assertEquals(0.0, disabled.resolveMaxStaminaBonus(UUID.randomUUID()));

        // A null level from the lookup falls back to the neutral profile instead of failing.
        StaminaProgressionService failing = new StaminaProgressionService(new JavaPlugin() { },
                new StaminaProgressionConfig(true, "exploration", TIERS), (id, skill) -> null);
        assertEquals(1.0, failing.resolvePlayerProfile(UUID.randomUUID()).jumpCostMultiplier());
    }
}
