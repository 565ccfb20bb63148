/*
 * Checks how loading stamina-data.yml treats bad entries. Each entry is either skipped with a
 * warning, so the player falls back to the default stamina, or kept with its bad fields ignored or
 * clamped. A first server only records the UUIDs that four names receive. The data file is then
 * written by hand before a second server over the same folder enables the plugin.
 */
package com.cyvivik.stamina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaminaPersistenceRulesTest {
    @TempDir
    Path folder;

    @Test
    void malformedEntriesAreSkippedOrPartlyKept() throws Exception {
        UUID steve;
        UUID alex;
        UUID bob;
        UUID eve;
        // The test relies on each name getting the same UUID again on the second server.
        try (StaminaTestServer first = StaminaTestServer.start(folder)) {
            first.run("join Steve", "join Alex", "join Bob", "join Eve");
            steve = first.id("Steve");
            alex = first.id("Alex");
            bob = first.id("Bob");
            eve = first.id("Eve");
        }
        // The server is built without start so that the file can be written before enableAll turns
        // the plugin on.
        StaminaTestServer test = new StaminaTestServer(folder, "regen.enabled", false);
        // The entries hold, in order: a key that is not a UUID; a stamina as a quoted string, a
        // non-numeric timestamp and a Well Rested expiry 1000 ms after the epoch; a negative
        // stamina and timestamp; a non-numeric stamina; and a plain number in place of a section.
        Files.writeString(test.dataFolder.resolve("stamina-data.yml"), "schema_version: 1\nplayers:\n"
                + "  not-a-uuid:\n    current_stamina: 5\n"
                + "  " + steve + ":\n    current_stamina: '12.5'\n    last_consumption_epoch_millis: soon\n"
                + "    well_rested_expires_at_epoch_millis: 1000\n"
                + "  " + alex + ":\n    current_stamina: -4\n    last_consumption_epoch_millis: -7\n"
                + "  " + bob + ":\n    current_stamina: many\n"
                + "  " + eve + ": 7\n");
        try (test) {
            test.console.enableAll();
            test.run("join Steve", "join Alex", "join Bob", "join Eve", "look Steve");
            String out = test.output();
            assertTrue(out.contains("Skipping malformed player UUID key in stamina-data.yml: not-a-uuid"));
            assertTrue(out.contains("Ignoring malformed timestamp at players." + steve + ".last_consumption_epoch_millis"));
            assertTrue(out.contains("Persisted current stamina was negative; clamping to 0 for players." + alex));
            assertTrue(out.contains("Ignoring negative timestamp at players." + alex));
            assertTrue(out.contains("Skipping malformed player entry (invalid current stamina): players." + bob));
            assertTrue(out.contains("Skipping malformed player entry (expected section): players." + eve));
            // The quoted 12.5 is read as a number, -4 is clamped to 0, and the two skipped entries
            // fall back to the default of 100.
            assertEquals(12.5, test.stamina("Steve"), 1e-9);
            assertEquals(0.0, test.stamina("Alex"), 1e-9);
            assertEquals(100.0, test.stamina("Bob"), 1e-9);
            assertEquals(100.0, test.stamina("Eve"), 1e-9);
            // The expiry at 1000 ms is long past, so look shows no Well Rested line.
            assertFalse(out.contains("resource bar"), "an expired Well Rested buff is not restored");
        }
    }
}
