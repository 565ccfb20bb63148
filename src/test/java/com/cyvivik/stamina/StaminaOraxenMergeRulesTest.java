/*
 * Checks how the installoraxenassets command merges its brew section into an Oraxen items file
 * that already exists. The file is written with CRLF line endings and holds an item before and
 * after the brews, a legacy brew entry, a quoted brew key and an old managed block. After the
 * command the unrelated items and the CRLF endings must remain, while the legacy entry and the old
 * block must be gone. A fresh managed section must sit at the end, and a second run must leave the
 * file byte for byte the same.
 */
package com.cyvivik.stamina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaminaOraxenMergeRulesTest {
    @TempDir
    Path folder;

    @Test
    void mergeReplacesLegacyAndManagedBrewsKeepsOtherItemsAndLineEndings() throws Exception {
        Path items = folder.resolve("plugins/Oraxen/items/runestonemmo_items.yml");
        Files.createDirectories(items.getParent());
        // The legacy Wayfarers_Sip entry has a blank line inside it before 'displayname: old', and
        // the file ends in three line breaks.
        Files.writeString(items, "other_item:\r\n  material: STONE\r\n\r\nWayfarers_Sip:\r\n  material: GLASS_BOTTLE\r\n\r\n"
                + "  displayname: old\r\n'kings_rune_brew':\r\n  material: PAPER\r\n"
                + "# >>> RUNESTONESTAMINA_BREWS_START\r\nold_managed: 1\r\n# <<< RUNESTONESTAMINA_BREWS_END\r\n"
                + "tail_item:\r\n  material: DIRT\r\n\r\n\r\n");
        try (StaminaTestServer test = StaminaTestServer.start(folder)) {
            test.run("rstamina installoraxenassets");
            assertTrue(test.awaitOutput("Updated stamina brew section in plugins/Oraxen/items/runestonemmo_items.yml."));
            String merged = Files.readString(items);
            assertFalse(merged.replace("\r\n", "").contains("\n"), "every line ends in CRLF");
            // In the expected prefix, the Wayfarers_Sip block is dropped together with its blank
            // line and indented tail. The quoted 'kings_rune_brew' entry stays in place, the old
            // managed block is removed, the trailing blank lines shrink to one, and the new
            // section follows.
            assertTrue(merged.startsWith("other_item:\r\n  material: STONE\r\n\r\n'kings_rune_brew':\r\n  material: PAPER\r\n"
                    + "tail_item:\r\n  material: DIRT\r\n\r\n# >>> RUNESTONESTAMINA_BREWS_START\r\n"), merged);
            assertFalse(merged.contains("Wayfarers_Sip") || merged.contains("old_managed") || merged.contains("displayname: old"));
            // Splitting on the lower-case key gives exactly two parts, so the managed section
            // defines the key once.
            assertEquals(1, merged.split("wayfarers_sip:", -1).length - 1);

            test.run("rstamina installoraxenassets");
            assertTrue(test.awaitOutput("already up to date"));
            assertEquals(merged, Files.readString(items));
        }
    }
}
