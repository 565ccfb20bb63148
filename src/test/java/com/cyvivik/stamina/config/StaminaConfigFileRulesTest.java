/*
 * Starts a test server with bad values in the stamina config and checks that the console output
 * lists one line per problem and that the plugin stays disabled. The first test covers type errors
 * (boolean, integer, string, number, finite number, section) and range or cross-field errors in
 * the main file. The second writes a bad stamina-progression.yml and checks deprecation warnings,
 * blank values and invalid tier keys. Both search test.output() as plain text, so they depend on
 * the exact wording and the leading " - " of each reported line.
 */
package com.cyvivik.stamina.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.stamina.StaminaTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaminaConfigFileRulesTest {
    /**
     * JUnit gives each test method a fresh empty folder here and deletes it afterwards.
     */
    @TempDir
    Path folder;

    @Test
    void everyTypeAndRangeProblemInStaminaYmlIsReported() {
        // Each key and value after the folder is one setting. The try-with-resources block closes
        // the server when the test ends.
        try (StaminaTestServer test = StaminaTestServer.start(folder,
                "enabled", "maybe",
                "debug", " TRUE ",
                "worlds.per_world.nether", "nope",
                "boss_bar.update_interval_ticks", 2.5,
                "boss_bar.title_format", 5,
                "regen.base_regen_per_second", "fast",
                "regen.crouching_multiplier", "Infinity",
                "well_rested.qualification.qualification_seconds", "soon",
                "thresholds.exhausted_stamina_percent", 30.0,
                "consumption.movement_states.sprinting.interval_seconds", 0,
                "food_restore.bread", -1,
                "biome_overrides.desert", 5)) {
            String out = test.output();
            // 2.5 fails as an integer and "Infinity" fails as a finite number, so the checks go
            // beyond parsing. 0 fails a strictly positive interval, while -1 fails a non-negative
            // food value.
            for (String expected : List.of(
                    " - enabled must be a boolean",
                    " - worlds.per_world.nether must be a boolean",
                    " - boss_bar.update_interval_ticks must be an integer",
                    " - boss_bar.title_format must be a string",
                    " - regen.base_regen_per_second must be a number",
                    " - regen.crouching_multiplier must be a finite number",
                    " - well_rested.qualification.qualification_seconds must be an integer",
                    " - biome_overrides.desert must be a configuration section/map",
                    " - thresholds.exhausted_stamina_percent must be <= thresholds.low_stamina_percent",
                    " - consumption.movement_states.sprinting.interval_seconds must be > 0",
                    " - food_restore.bread must be >= 0")) {
                // The expected line is also the failure message, so a failed assertion names the
                // missing problem.
                assertTrue(out.contains(expected), expected);
            }
            // " TRUE " is accepted, so boolean parsing trims and ignores case. The test checks
            // only that no error appears.
            assertFalse(out.contains("debug must be a boolean"), "a quoted true is a boolean");
            // The reported problems keep the plugin from being enabled.
            assertFalse(test.server.getPluginManager().isPluginEnabled("RunestoneStamina"));
        }
    }

    @Test
    void progressionFileProblemsDisableThePlugin() throws Exception {
        // Built with the constructor rather than start, and the progression file is written into
        // its data folder before the try block uses the server.
        StaminaTestServer test = new StaminaTestServer(folder);
        Files.createDirectories(test.dataFolder);
        // source_skill is a single space, tier "abc" is not a number, and tier 10 maps to the
        // plain value 7 instead of a section.
        Files.writeString(test.dataFolder.resolve("stamina-progression.yml"),
                "progression:\n  source_skill: ' '\n  tier_mode: combined\ntiers:\n  abc:\n    max_stamina_bonus: 5\n  10: 7\n");
        // This try form closes the already declared server at the end, like a resource.
        try (test) {
            test.console.enableAll();
            String out = test.output();
            assertTrue(out.contains("'progression.tier_mode' is deprecated and ignored"));
            // A blank string counts as empty, so whitespace alone fails.
            assertTrue(out.contains(" - progression.source_skill must be a non-empty string"));
            assertTrue(out.contains(" - Invalid tier threshold: abc"));
            // A numeric key with a scalar value is passed over silently, while a non-numeric key
            // is reported as an invalid threshold.
            assertFalse(out.contains("Invalid tier threshold: 10"), "a scalar under a numeric key is skipped");
            assertFalse(test.server.getPluginManager().isPluginEnabled("RunestoneStamina"));
        }
    }
}
