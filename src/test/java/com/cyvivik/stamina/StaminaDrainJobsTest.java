/*
 * Drives the plugin through console lines and ticks, then checks the boss bar, the stamina lost to
 * movement and actions, and the low and exhausted penalties. Each test starts a fresh server in
 * the temporary folder with a few stamina.yml settings changed. It runs player commands, advances
 * ticks, and reads stamina and bars back through StaminaTestServer. Intervals and cooldowns run on
 * wall-clock time, so some steps sleep instead of ticking.
 */
package com.cyvivik.stamina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3, 4 and 6: the boss bar, movement drain, action costs and penalties. */
class StaminaDrainJobsTest {
    /** No regen, and every movement drain due each tick, so each change comes from one cause. */
    static final Object[] NO_REGEN_EVERY_TICK = {
        "regen.enabled", false,
        "consumption.movement_states.walking.interval_seconds", 0.0004,
        "consumption.movement_states.sprinting.interval_seconds", 0.0004,
        "consumption.movement_states.swimming.interval_seconds", 0.0004,
    };

    @TempDir
    Path folder;

    @Test
    void bossBarShowsStaminaToEligiblePlayersOnly() {
        // The red bar colour is checked first; the nether is switched off so that the world
        // exemption can be checked further down.
        try (StaminaTestServer test = StaminaTestServer.start(folder, "boss_bar.color", "RED", "worlds.per_world.nether", false)) {
            test.run("join Steve").tick(1);
            assertEquals("Stamina 100/100", test.bar("Steve"));
            assertEquals(BarColor.RED, test.server.getBossBarsOf(test.player("Steve")).get(0).getColor());
            test.setStamina("Steve", 40);
            test.tick(1);
            assertEquals("Stamina 40/100", test.bar("Steve"));
            // Progress is current stamina over max: 40 / 100 = 0.4.
            assertEquals(0.4, test.server.getBossBarsOf(test.player("Steve")).get(0).getProgress(), 1e-9);

            // Creative mode and a disabled world each hide the bar. Steve moves back to the normal
            // world before quitting, so the bar is gone because of the quit and not because of the
            // world.
            test.run("gamemode Steve creative").tick(1);
            assertNull(test.bar("Steve"));
            test.run("gamemode Steve survival", "move Steve 0 64 0 nether").tick(1);
            assertNull(test.bar("Steve"));
            test.run("move Steve 0 64 0 world").tick(1);
            // The old Player handle is kept because the bars are looked up on it after the quit;
            // none may be left on it.
            Player steve = test.player("Steve");
            test.run("quit Steve");
            assertTrue(test.server.getBossBarsOf(steve).isEmpty());
            // Disabling the plugin also removes the bar of a player who is online.
            test.run("join Steve", "disable RunestoneStamina").tick(1);
            assertNull(test.bar("Steve"));
        }
        // With boss_bar.enabled off, no bar appears even after two ticks.
        try (StaminaTestServer test = StaminaTestServer.start(folder.resolve("off"), "boss_bar.enabled", false)) {
            test.run("join Steve").tick(2);
            assertNull(test.bar("Steve"));
        }
    }

    @Test
    void walkingSprintingAndSwimmingDrainTheirAmounts() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, NO_REGEN_EVERY_TICK)) {
            test.run("join Steve").tick(2);
            assertEquals(100.0, test.stamina("Steve"), 1e-9);
            // Costs traced from the assertions: walking takes 0.5 (100 to 99.5), sprinting 2 (to
            // 97.5) and swimming 1.5 (to 96.0). Each tick charges a single state, not the sum of
            // all the states that are set.
            test.run("walk Steve 0.3").tick(1);
            assertEquals(99.5, test.stamina("Steve"), 1e-9);
            test.run("set Steve sprinting true").tick(1);
            assertEquals(97.5, test.stamina("Steve"), 1e-9);
            test.run("set Steve swimming true").tick(1);
            assertEquals(96.0, test.stamina("Steve"), 1e-9);
            // Standing still drains nothing over three ticks.
            test.run("walk Steve 0").tick(3);
            assertEquals(96.0, test.stamina("Steve"), 1e-9);
        }
        try (StaminaTestServer test = StaminaTestServer.start(folder.resolve("interval"), "regen.enabled", false)) {
            // The shipped sprint interval is half a second: a second burst right after the first is free.
            test.run("join Steve", "set Steve sprinting true", "walk Steve 0.3").tick(5);
            // The five ticks run in far less than half a second of real time, so only one sprint
            // charge of 2 is taken.
            assertEquals(98.0, test.stamina("Steve"), 1e-9);
            // Sleeping past the 0.5 s interval lets the next tick charge 2 again, 98 to 96.
            StaminaTestServer.sleep(550);
            test.tick(1);
            assertEquals(96.0, test.stamina("Steve"), 1e-9);
        }
    }

    @Test
    void actionsTakeTheirCostsWithCooldowns() {
        // The walking drain is set to zero so that only action costs move the stamina.
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false,
                "consumption.movement_states.walking.drain_amount", 0.0)) {
            test.run("join Steve", "join Alex").tick(2);
            // A jump costs 3: 100 to 97.
            test.run("jump Steve");
            assertEquals(97.0, test.stamina("Steve"), 1e-9);
            test.tick(12);
            // Damaging a block costs 1. Breaking that same block right after adds nothing.
            test.run("mine Steve 1 63 0", "break Steve 1 63 0");
            assertEquals(96.0, test.stamina("Steve"), 1e-9, "breaking the block just damaged is free");
            StaminaTestServer.sleep(120);
            // After a 120 ms wait, mining another block costs 1 again, 96 to 95.
            test.run("mine Steve 2 63 0");
            assertEquals(95.0, test.stamina("Steve"), 1e-9);
            // An attack costs 2: 95 to 93.
            test.run("attack Steve Alex 4");
            assertEquals(93.0, test.stamina("Steve"), 1e-9);
            // Drawing a bow costs 4, 93 to 89.
            test.run("use Steve BOW", "use Steve BOW");
            assertEquals(89.0, test.stamina("Steve"), 1e-9, "the second draw is within the bow cooldown");
            test.run("use Steve CROSSBOW charged");
            assertEquals(89.0, test.stamina("Steve"), 1e-9, "firing a loaded crossbow is free");
            // Loading an empty crossbow costs 5: 89 to 84.
            test.run("use Steve CROSSBOW");
            assertEquals(84.0, test.stamina("Steve"), 1e-9);
            // After 200 ms the bow cooldown has run out, so a draw costs 4 again, 84 to 80.
            StaminaTestServer.sleep(200);
            test.run("use Steve BOW");
            assertEquals(80.0, test.stamina("Steve"), 1e-9);
        }
    }

    @Test
    void lowAndExhaustedPenaltiesApplyAndAreUndone() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false)) {
            test.run("join Steve", "join Alex").tick(2);
            Player steve = test.player("Steve");
            // 20 of 100 is under the low threshold (low_stamina_percent 25.0 in the shipped
            // stamina.yml). Walk speed drops from 0.2 to 0.14, and one block-break modifier is
            // added.
            test.setStamina("Steve", 20);
            test.tick(2);
            assertEquals(0.14f, steve.getWalkSpeed(), 1e-6);
            assertEquals(1, steve.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().size());
            // Low stamina scales outgoing damage by 0.6, so 10 becomes 6.00.
            test.run("attack Steve Alex 10");
            assertTrue(test.output().contains("Steve hit Alex for 6.00 damage"));

            // At 0 the player is exhausted: walk speed falls to 0.08, sprinting is stopped and
            // jumps are cancelled.
            test.setStamina("Steve", 0);
            test.tick(2);
            assertEquals(0.08f, steve.getWalkSpeed(), 1e-6);
            test.run("set Steve sprinting true", "jump Steve");
            assertFalse(steve.isSprinting());
            assertTrue(test.output().contains("Steve's jump was cancelled"));

            // A blocked hit from an exhausted attacker costs the blocker 8 × 0.6 × 0.5 = 2.4,
            // which leaves Alex at 97.6.
            test.run("set Alex blocking true", "attack Steve Alex 8");
            assertEquals(100.0 - 8 * 0.6 * 0.5, test.stamina("Alex"), 1e-9);

            // Back at full stamina every penalty is lifted: walk speed returns to the default 0.2
            // and the modifiers are removed.
            test.setStamina("Steve", 100);
            test.tick(2);
            assertEquals(0.2f, steve.getWalkSpeed(), 1e-6);
            assertTrue(steve.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().isEmpty());

            // Quitting while under a penalty also restores speed and attributes on the player
            // object, so nothing carries over.
            test.setStamina("Steve", 10);
            test.tick(2);
            test.run("quit Steve");
            assertEquals(0.2f, steve.getWalkSpeed(), 1e-6);
            assertTrue(steve.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().isEmpty());

            // Disabling the plugin likewise lifts the penalty from a player who is still online.
            test.setStamina("Alex", 10);
            test.tick(2);
            Player alex = test.player("Alex");
            assertEquals(0.14f, alex.getWalkSpeed(), 1e-6);
            test.run("disable RunestoneStamina");
            assertEquals(0.2f, alex.getWalkSpeed(), 1e-6);
            assertTrue(alex.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().isEmpty());
        }
    }
}
