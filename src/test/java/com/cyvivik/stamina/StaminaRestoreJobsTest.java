/*
 * Checks each way stamina comes back or has its rates changed: regen with its delay and state
 * rules, food and brews gated by Exploration level, and Well Rested from a lit campfire. It also
 * covers the nearby-player bonus, progression tiers, biome overrides, and the worlds and game
 * modes that are exempt. Most tests start from PLAIN_REGEN, under which each tick adds exactly 1,
 * so a multiplier can be read straight off the next value.
 */
package com.cyvivik.stamina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivik.core.api.RunestoneCoreAPI;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 and 7 to 12: regen, food and brews, Well Rested, proximity, progression, biomes, worlds. */
class StaminaRestoreJobsTest {
    /** One stamina a tick of base regen, at once, with no other multiplier unless a test adds it. */
    static final Object[] PLAIN_REGEN = {
        "regen.delay_seconds_after_consumption", 0.0,
        "regen.base_regen_per_second", 20.0,
        "regen.crouching_multiplier", 2.0,
        "proximity_bonus.enabled", false,
        "well_rested.enabled", false,
    };

    @TempDir
    Path folder;

    /**
     * Appends more pairs after base. writeConfig applies the pairs in order, so a path given twice
     * takes its value from more.
     */
    private static Object[] with(Object[] base, Object... more) {
        Object[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void regenFollowsDelayAndRules() {
        // The 0.3 s delay replaces the 0 from PLAIN_REGEN.
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(PLAIN_REGEN, "regen.delay_seconds_after_consumption", 0.3))) {
            test.run("join Steve", "join Alex", "move Alex 50 64 0").tick(2);
            // The attack costs 2 and starts the delay; three ticks pass well within 0.3 s of real
            // time.
            test.run("attack Steve Alex 1").tick(3);
            assertEquals(98.0, test.stamina("Steve"), 1e-9, "no regen within the delay");
            // Sleeping past the delay lets one tick add 1: 98 to 99.
            StaminaTestServer.sleep(350);
            test.tick(1);
            assertEquals(99.0, test.stamina("Steve"), 1e-9);
            test.setStamina("Steve", 50);
            // Sneaking adds 2, 50 to 52, and sprinting then blocks regen for two ticks.
            test.run("set Steve sneaking true").tick(1);
            assertEquals(52.0, test.stamina("Steve"), 1e-9);
            test.run("set Steve sneaking false", "set Steve sprinting true").tick(2);
            assertEquals(52.0, test.stamina("Steve"), 1e-9);
            // Over these two ticks walking drains 0.5 once, and regen adds nothing.
            test.run("set Steve sprinting false", "walk Steve 0.3").tick(2);
            assertEquals(51.5, test.stamina("Steve"), 1e-9, "walking drains and matches no regen rule");
        }
    }

    @Test
    void foodRestoresAndBrewsNeedExploration() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, "regen.enabled", false)) {
            test.run("join Steve");
            test.setStamina("Steve", 20);
            // Bread restores 15, 20 to 35. Stone is not food and changes nothing.
            test.run("eat Steve bread");
            assertEquals(35.0, test.stamina("Steve"), 1e-9);
            test.run("eat Steve stone");
            assertEquals(35.0, test.stamina("Steve"), 1e-9);
            // Without Exploration 10 the brew is cancelled with a message and the stamina stays
            // the same.
            test.run("eat Steve wayfarers_sip");
            assertTrue(test.output().contains("[Steve] Need Exploration 10: Wayfarer's Sip"));
            assertTrue(test.output().contains("Steve could not consume wayfarers_sip (cancelled)"));
            assertEquals(35.0, test.stamina("Steve"), 1e-9);
            // Exploration 30 raises the max to 125. The draught restores 45% of that, 56.25, so 35
            // becomes 91.25.
            test.run("xp Steve exploration 30", "eat Steve stonewake_draught");
            assertEquals(35.0 + 125 * 0.45, test.stamina("Steve"), 1e-9, "45% of the max that exploration 30 gives");
            test.run("eat Steve kings_rune_brew");
            assertTrue(test.output().contains("Need Exploration 55: King's Rune Brew"));
        }
    }

    @Test
    void wellRestedNearLitCampfireMultipliesRegenAndShowsTimeLeft() {
        // Well Rested is switched back on, with no qualification wait.
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(PLAIN_REGEN,
                "well_rested.enabled", true, "well_rested.qualification.qualification_seconds", 0))) {
            // Thirty ticks near an unlit campfire grant nothing.
            test.run("join Steve", "setblock world 2 64 1 CAMPFIRE").tick(30);
            assertFalse(test.output().contains("Well Rested"), "an unlit campfire does not count");
            test.run("setblock world 2 64 1 CAMPFIRE lit").tick(20);
            assertTrue(test.output().contains("[Steve action bar INFO, 60 ticks] <green>You feel Well Rested!</green>"));
            // Under Well Rested, regen is 1.5 per tick: 50 to 51.5.
            test.setStamina("Steve", 50);
            test.tick(1);
            assertEquals(51.5, test.stamina("Steve"), 1e-9);
            test.run("look Steve");
            assertTrue(test.output().contains("resource bar <green>Well Rested:</green> 299s"));
        }
    }

    @Test
    void nearbyPlayerMultipliesRegen() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(PLAIN_REGEN, "proximity_bonus.enabled", true))) {
            // With Alex 5 blocks away, regen is multiplied by 1.25: 50 to 51.25. At 9 blocks the
            // bonus is gone and the plain 1 per tick applies.
            test.run("join Steve", "join Alex", "move Alex 5 64 0").tick(2);
            test.setStamina("Steve", 50);
            test.tick(1);
            assertEquals(51.25, test.stamina("Steve"), 1e-9);
            test.run("move Alex 9 64 0").tick(10);
            test.setStamina("Steve", 50);
            test.tick(1);
            assertEquals(51.0, test.stamina("Steve"), 1e-9);
        }
    }

    @Test
    void explorationLevelPicksProgressionTiers() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(StaminaDrainJobsTest.NO_REGEN_EVERY_TICK,
                "biome_overrides", null))) {
            test.run("join Steve").tick(2);
            // Exploration 25 lifts the max to 125.
            test.run("xp Steve exploration 25");
            assertEquals(125.0, RunestoneStamina.getInstance().getStaminaManager().getMaxStamina(test.id("Steve")), 1e-9);
            test.setStamina("Steve", 100);
            // The sprint drain of 2 times the tier multiplier 0.9 is 1.8, so stamina ends at 98.2.
            test.run("set Steve sprinting true", "walk Steve 0.3").tick(1);
            assertEquals(100 - 2 * 0.9, test.stamina("Steve"), 1e-9, "tier 10's sprint multiplier still holds at 25");
            test.run("walk Steve 0", "set Steve sprinting false", "biome world desert").tick(12);
            test.setStamina("Steve", 100);
            test.run("jump Steve");
            // The jump costs 3 × 0.9 × 0.9 = 2.43, ending at 97.57.
            assertEquals(100 - 3 * 0.9 * 0.9, test.stamina("Steve"), 1e-9, "jump multiplier and desert resistance");

            // Setting the level directly through the core XP service posts no event. The 21 ticks
            // cover more than one 20-tick second, so the poll runs at least once.
            RunestoneCoreAPI.get().getXpService().setLevel(test.id("Steve"), "exploration", 50);
            test.tick(21);
            assertEquals(150.0, RunestoneStamina.getInstance().getStaminaManager().getMaxStamina(test.id("Steve")), 1e-9,
                    "the once-a-second poll picks up a level change that posted no event");
        }
    }

    @Test
    void biomeOverridesReplaceRegenDrainAndCosts() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(PLAIN_REGEN,
                "consumption.movement_states.walking.interval_seconds", 0.0004))) {
            // In the desert, regen is 0.15 per tick: 50 to 50.15.
            test.run("join Steve", "biome world desert").tick(2);
            test.setStamina("Steve", 50);
            test.tick(1);
            assertEquals(50.15, test.stamina("Steve"), 1e-9);
            // Walking in the swamp drains 1 instead of 0.5, and regen stops: 50.15 to 49.15.
            test.run("biome world swamp", "walk Steve 0.3").tick(1);
            assertEquals(49.15, test.stamina("Steve"), 1e-9);
            // A swamp jump costs 4.5: 49.15 to 44.65.
            test.run("walk Steve 0", "jump Steve");
            assertEquals(44.65, test.stamina("Steve"), 1e-9);
        }
    }

    @Test
    void disabledWorldsAndCreativeAreExemptFromEverything() {
        try (StaminaTestServer test = StaminaTestServer.start(folder, with(StaminaDrainJobsTest.NO_REGEN_EVERY_TICK,
                "worlds.per_world.nether", false))) {
            // Steve stands in the disabled nether and Alex is in creative. Both are set to 50
            // below.
            test.run("join Steve", "join Alex", "move Steve 0 64 0 nether", "gamemode Alex creative").tick(2);
            test.setStamina("Steve", 50);
            test.setStamina("Alex", 50);
            for (String player : new String[] {"Steve", "Alex"}) {
                // Sprinting, walking, jumping, drawing a bow and eating bread leave the stamina at
                // 50 and show no bar. Bread alone would add stamina, so food is ignored as well.
                test.run("set " + player + " sprinting true", "walk " + player + " 0.3", "jump " + player,
                        "use " + player + " BOW", "eat " + player + " bread").tick(3);
                assertEquals(50.0, test.stamina(player), 1e-9, player);
                assertNull(test.bar(player), player);
            }
            // Back in an enabled world and in survival, with sprinting and walking still set, both
            // players start losing stamina.
            test.run("move Steve 0 64 0 world", "gamemode Alex survival").tick(2);
            assertTrue(test.stamina("Steve") < 50.0);
            assertTrue(test.stamina("Alex") < 50.0);
        }
    }
}
