/*
 * Follows the plugin from start to disable: config generation and validation, saving stamina to
 * stamina-data.yml and loading it back, and the rstamina command with its permission check, usage
 * line and tab completion. It also covers the getters other plugins call and what disable leaves
 * behind. Some tests run two servers one after the other over the same temporary folder, so the
 * later one reads what the earlier one wrote when it closed. Most assertions search the captured
 * console output for exact messages.
 */
package com.cyvivik.stamina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 13 to 17: enable and config, persistence, the two commands, the API and disable. */
class StaminaLifecycleJobsTest {
    @TempDir
    Path folder;

    @Test
    void firstStartWritesConfigsAndInvalidConfigDisablesThePlugin() throws Exception {
        // With no settings the helper writes no stamina.yml, so both config files found here come
        // from the plugin's own first start.
        try (StaminaTestServer test = StaminaTestServer.start(folder)) {
            assertTrue(Files.isRegularFile(test.dataFolder.resolve("stamina.yml")));
            assertTrue(Files.isRegularFile(test.dataFolder.resolve("stamina-progression.yml")));
            assertTrue(test.output().contains("[RunestoneStamina] RunestoneStamina module enabled."));
            // Debug lines are off by default.
            assertFalse(test.output().contains("[debug]"));
        }
        try (StaminaTestServer test = StaminaTestServer.start(folder.resolve("debug"), "debug", true)) {
            assertTrue(test.output().contains("[RunestoneStamina][debug] Config generation 1 active."));
            assertTrue(test.output().contains("Exhausted behavior (threshold_percent=5.0"));
        }
        // A min above max breaks two checks at once, and an unknown bar colour breaks a third. All
        // three are listed under one SEVERE message, and the plugin is left disabled.
        try (StaminaTestServer test = StaminaTestServer.start(folder.resolve("bad"), "stamina.min", 150.0, "boss_bar.color", "MAUVE")) {
            String out = test.output();
            assertTrue(out.contains("SEVERE: RunestoneStamina failed to load due to invalid stamina.yml:"));
            assertTrue(out.contains(" - stamina.min must be <= stamina.max (min=150.0, max=100.0)"));
            assertTrue(out.contains(" - stamina.default must be between stamina.min and stamina.max"));
            assertTrue(out.contains(" - boss_bar.color 'MAUVE' is invalid."));
            assertFalse(test.server.getPluginManager().isPluginEnabled("RunestoneStamina"));
            assertFalse(out.contains("module enabled."));
        }
    }

    @Test
    void staminaAndWellRestedAreSavedAndRestored() throws Exception {
        // A qualification time of 0 grants Well Rested as soon as the player is near the lit
        // campfire set on the next line.
        Object[] settings = {"regen.enabled", false, "well_rested.qualification.qualification_seconds", 0};
        try (StaminaTestServer test = StaminaTestServer.start(folder, settings)) {
            test.run("join Steve", "join Alex", "setblock world 2 64 0 CAMPFIRE lit").tick(20);
            // The attack costs 2 and leaves 98, which quitting writes to disk.
            test.run("attack Steve Alex 1");
            test.run("quit Steve");
            String data = Files.readString(test.dataFolder.resolve("stamina-data.yml"));
            assertTrue(data.contains("current_stamina: 98.0"));
            assertTrue(data.contains("last_consumption_epoch_millis:"));
            assertTrue(data.contains("well_rested_expires_at_epoch_millis:"));
            // Rejoining restores both the stamina and the buff, whose time left shows on the
            // resource bar.
            test.run("join Steve", "look Steve");
            assertEquals(98.0, test.stamina("Steve"), 1e-9);
            assertTrue(test.output().contains("[look Steve] resource bar <green>Well Rested:</green>"));
            test.setStamina("Alex", 61);
            // Reload writes the stamina of online players to disk, so Alex's 61 appears in the
            // file.
            test.run("rstamina reload");
            assertTrue(Files.readString(test.dataFolder.resolve("stamina-data.yml")).contains("current_stamina: 61.0"));
            // No save follows this change. Closing the server disables the plugin, and the disable
            // must write 42.
            test.setStamina("Alex", 42);
        }
        // A new server on the same folder reads the file written at disable.
        try (StaminaTestServer test = StaminaTestServer.start(folder)) {
            test.run("join Alex", "join Steve");
            assertEquals(42.0, test.stamina("Alex"), 1e-9, "saved on disable");
            assertEquals(98.0, test.stamina("Steve"), 1e-9);
        }
    }

    @Test
    void reloadCommandChecksPermissionArityAndReportsFailure() throws Exception {
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false)) {
            // Steve is not op yet, so reload is refused, and rstamina with no argument prints the
            // usage line.
            test.run("join Steve", "as Steve rstamina reload", "as Steve rstamina");
            assertTrue(test.output().contains("[Steve] [RunestoneStamina] You do not have permission to run this command."));
            assertTrue(test.output().contains("[Steve] /rstamina <reload|installoraxenassets>"));
            // A non-op gets no completions and an op gets both subcommands. The prefix RE leaves
            // only reload, so matching ignores case.
            test.run("complete as Steve rstamina ", "op Steve", "complete as Steve rstamina ", "complete as Steve rstamina RE");
            assertTrue(test.output().contains("completions: \n"));
            assertTrue(test.output().contains("completions: reload, installoraxenassets\n"));
            assertTrue(test.output().contains("completions: reload\n"));

            test.setStamina("Steve", 70);
            // A successful reload keeps the current stamina at 70.
            test.run("as Steve rstamina reload");
            assertTrue(test.output().contains("[Steve] [RunestoneStamina] Reload completed successfully."));
            assertEquals(70.0, test.stamina("Steve"), 1e-9);

            Path config = test.dataFolder.resolve("stamina.yml");
            // Lowering low_stamina_percent to 2.0 makes the reloaded config fail validation, and a
            // failed reload leaves the plugin disabled.
            Files.writeString(config, Files.readString(config).replace("low_stamina_percent: 25.0", "low_stamina_percent: 2.0"));
            test.run("rstamina reload");
            assertTrue(test.output().contains("[console] [RunestoneStamina] Reload failed: Invalid stamina configuration"));
            assertFalse(test.server.getPluginManager().isPluginEnabled("RunestoneStamina"));
        }
    }

    @Test
    void installOraxenAssetsWritesTheManagedBrewSection() throws Exception {
        try (StaminaTestServer test = StaminaTestServer.start(folder)) {
            // The command writes into the Oraxen folder beside the plugin's own and finishes its
            // file work asynchronously, so awaitOutput ticks until the message appears.
            Path items = folder.resolve("plugins/Oraxen/items/runestonemmo_items.yml");
            test.run("op Steve", "rstamina installoraxenassets");
            assertTrue(test.awaitOutput("Created plugins/Oraxen/items/runestonemmo_items.yml with stamina brew section."));
            String written = Files.readString(items);
            // A newly created file holds only the managed section between the start and end
            // markers, ending in LF.
            assertTrue(written.startsWith("# >>> RUNESTONESTAMINA_BREWS_START\n"));
            assertTrue(written.contains("stonewake_draught:") && written.endsWith("# <<< RUNESTONESTAMINA_BREWS_END\n"));
            // A second run finds the same content and leaves the file alone.
            test.run("rstamina installoraxenassets");
            assertTrue(test.awaitOutput("Oraxen stamina brew section is already up to date in plugins/Oraxen/items/runestonemmo_items.yml."));
            // With Oraxen disabled the command does nothing.
            test.run("disable Oraxen", "rstamina installoraxenassets");
            assertTrue(test.awaitOutput("Oraxen is not installed/enabled. Nothing to do."));
        }
    }

    @Test
    void otherPluginsReadAndChangeStaminaThroughTheApi() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false)) {
            test.run("join Steve");
            RunestoneStamina api = RunestoneStamina.getInstance();
            assertEquals(100.0, api.getStaminaConfig().stamina().maxStamina(), 1e-9);
            // Consuming 30 leaves 70, and the bar shows the new value after one tick.
            api.getStaminaManager().consumeStamina(test.id("Steve"), 30);
            test.tick(1);
            assertEquals("Stamina 70/100", test.bar("Steve"));
            // Restoring 5 brings the stamina to 75, which getCurrentStamina reports without a
            // tick.
            api.getStaminaManager().restoreStamina(test.id("Steve"), 5);
            assertEquals(75.0, api.getStaminaManager().getCurrentStamina(test.id("Steve")), 1e-9);
        }
    }

    @Test
    void disableSavesStopsServicesAndRemovesBarsAndPenalties() throws Exception {
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false)) {
            test.run("join Steve").tick(2);
            Player steve = test.player("Steve");
            // 3 of 100 is under the exhausted threshold, so walk speed drops to 0.08.
            test.setStamina("Steve", 3);
            test.tick(2);
            assertEquals(0.08f, steve.getWalkSpeed(), 1e-6);
            // Disable clears the static instance, saves the stamina, restores walk speed and
            // removes the break-speed modifier.
            test.run("disable RunestoneStamina");
            assertNull(RunestoneStamina.getInstance());
            assertTrue(test.output().contains("RunestoneStamina module disabled."));
            assertTrue(Files.readString(test.dataFolder.resolve("stamina-data.yml")).contains("current_stamina: 3.0"));
            assertEquals(0.2f, steve.getWalkSpeed(), 1e-6);
            assertTrue(steve.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().isEmpty());
            // After disable, ten ticks of sprinting and walking bring back neither a bar nor a
            // penalty.
            test.run("set Steve sprinting true", "walk Steve 0.3").tick(10);
            assertNull(test.bar("Steve"));
            assertEquals(0.2f, steve.getWalkSpeed(), 1e-6);
        }
    }
}
