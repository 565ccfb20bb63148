/*
 * Checks biome handling at two levels. The static group resolver maps a biome key to a named
 * group. The override service reads per-biome values from biome_overrides in the running plugin's
 * config. The override test sets entries keyed by a namespaced key, by a padded upper-case plain
 * name and with invalid values. It then asks for regen, action cost and movement drain with a
 * fallback, checks which value wins, and counts console warnings to show that a bad value is
 * reported once.
 */
package com.cyvivik.stamina.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.stamina.RunestoneStamina;
import com.cyvivik.stamina.StaminaTestServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaminaBiomeRulesTest {
    /**
     * JUnit gives each test method a fresh empty folder here and deletes it afterwards.
     */
    @TempDir
    Path folder;

    @Test
    void biomeGroupsIgnoreNamespaceAndCase() {
        // The namespace is dropped and case is folded before lookup, so mangrove_swamp resolves to
        // the swamp_mangrove group.
        assertEquals(Optional.of("swamp_mangrove"), StaminaBiomeGroupResolver.resolveGroup("minecraft:Mangrove_Swamp"));
        assertEquals(Optional.of("desert_heat"), StaminaBiomeGroupResolver.resolveGroup("WOODED_BADLANDS"));
        // Any namespace is dropped, not only minecraft.
        assertEquals(Optional.of("mountain_cave"), StaminaBiomeGroupResolver.resolveGroup("custom:grove"));
        // A biome outside every group gives an empty result.
        assertEquals(Optional.empty(), StaminaBiomeGroupResolver.resolveGroup("plains"));
        // Null also gives an empty result instead of throwing.
        assertEquals(Optional.empty(), StaminaBiomeGroupResolver.resolveGroup(null));
    }

    @Test
    void overridesMatchNamespacedFirstAndFallBackOnBadValues() {
        // Overrides are turned off for the nether world. The " DESERT " key tests that plain keys
        // are trimmed and matched without case.
        try (StaminaTestServer test = StaminaTestServer.start(folder,
                "worlds.per_world.nether", false,
                "biome_overrides", Map.of(
                        "minecraft:desert", Map.of("regen", Map.of("base_regen_per_second", 7)),
                        " DESERT ", Map.of("regen", Map.of("base_regen_per_second", 8)),
                        "swamp", Map.of("regen", Map.of("base_regen_per_second", "lots"),
                                "consumption", Map.of("actions", Map.of("jumping", Map.of("cost", -2)),
                                        "movement_states", Map.of("walking", Map.of("drain_amount", "1.5"))))))) {
            // Built over the started plugin's instance and config. Each resolve call takes the
            // world name, namespaced key, plain key, upper-case name and the fallback.
            StaminaBiomeOverrideService service = new StaminaBiomeOverrideService(RunestoneStamina.getInstance(),
                    RunestoneStamina.getInstance().getStaminaConfig());
            // The exact namespaced entry wins over the plain " DESERT " entry: 7, not 8.
            assertEquals(7.0, service.resolveRegenBasePerSecond("world", "minecraft:desert", "desert", "DESERT", 5.0));
            // other:desert matches no namespaced entry, so the plain desert entry gives 8.
            assertEquals(8.0, service.resolveRegenBasePerSecond("world", "other:desert", "desert", "DESERT", 5.0));
            // Overrides are off in the nether, so the fallback 5.0 comes back even for a desert
            // with an entry.
            assertEquals(5.0, service.resolveRegenBasePerSecond("nether", "minecraft:desert", "desert", "DESERT", 5.0));
            // There is no entry for plains, so the fallback is used.
            assertEquals(5.0, service.resolveRegenBasePerSecond("world", "minecraft:plains", "plains", "PLAINS", 5.0));

            // "lots" is not a number, so the fallback is returned. Reading it twice feeds the
            // warn-once check below.
            assertEquals(5.0, service.resolveRegenBasePerSecond("world", "minecraft:swamp", "swamp", "SWAMP", 5.0));
            assertEquals(5.0, service.resolveRegenBasePerSecond("world", "minecraft:swamp", "swamp", "SWAMP", 5.0));
            // A negative cost is rejected and the fallback 3.0 is returned.
            assertEquals(3.0, service.resolveActionCost("world", "minecraft:swamp", "swamp", "SWAMP",
                    com.cyvivik.stamina.config.RunestoneStaminaConfig.ActionType.JUMPING, 3.0));
            // The string "1.5" is accepted as a number, unlike "lots".
            assertEquals(1.5, service.resolveMovementDrainAmount("world", "minecraft:swamp", "swamp", "SWAMP",
                    com.cyvivik.stamina.config.RunestoneStaminaConfig.MovementState.WALKING, 0.5));
            String out = test.output();
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of occurrences: one warning gives two parts.
            assertEquals(1, out.split("Ignoring biome override 'swamp' -> 'regen.base_regen_per_second'", -1).length - 1,
                    "warned once however often it is read");
            // The warning gives the expected kind of value and the Java type and value that was
            // found.
            assertTrue(out.contains("'consumption.actions.jumping.cost' (expected a non-negative numeric value, got Integer: -2)"));
        }
    }
}
