package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static com.example.pocketdimension.TestServer.has;
import static com.example.pocketdimension.TestServer.lacks;
import static com.example.pocketdimension.TestServer.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.StandInPlayer;
import java.io.File;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** /tome alone, give, leaderboard, cull and sound (J4 to J8) and the rules they rest on. */
class TomeCommandTest {
    /**
     * A ring of eight diamond blocks around the item in inventory slot 0, where the Tome handed
     * out by tome give lands; one successful craft takes the stored page count from 1 to 2 in
     * these tests.
     */
    private static final String RING = "craft Alex DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK #0"
            + " DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK";

    @Test
    void bareTomePrintsUsageAndAnUnknownWordTheUnknownLine() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            // A bare /tome and an unknown word both print the same usage text; the unknown word
            // only adds the Unknown command prefix in front.
            String o = out(t, "sudo Steve tome", "sudo Steve tome frobnicate");
            has(o, "[Steve] chat: Tome of Echoes: /tome give [player] | /tome leaderboard | /tome cull [on|off|status]"
                    + " | /tome sound [on|off|status] | /tome riftlink ...",
                    "[Steve] chat: Unknown command. Use: /tome give [player] |");
        }
    }

    @Test
    void giveHandsATaggedTomeCarryingTheTargetsStoredPages() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            // Alex's stored upgrades grow to 2 pages with the diamond ring; the restart empties his hands.
            t.joinOp("Alex");
            // Run from the console, so the give is not held back by a permission node, and the
            // ring then upgrades the freshly given Tome in slot 0.
            has(out(t, "tome give Alex", RING), "The Tome widens");
        }
        // Reopening the same folder is what shows the 2 stored pages were written to disk rather
        // than held only by the first server.
        try (TestServer t = new TestServer(folder)) {
            StandInPlayer steve = t.join("Steve");
            StandInPlayer alex = t.joinOp("Alex");

            // Steve starts with no give node; tomeofechoes.admin.give.self then lets the bare form
            // through, but naming a player, even himself, is still refused.
            String o = out(t, "sudo Steve tome give", "perm Steve tomeofechoes.admin.give.self true",
                    "sudo Steve tome give Steve", "sudo Steve tome give");
            has(o, "[Steve] chat: You don't have permission to do that.\n[Steve] issued command: /tome give Steve\n"
                    + "[Steve] chat: You don't have permission to do that.", "[Steve] chat: Tome given.");
            // Alex is op: the bare form gives to himself, the console must name an online player,
            // and giving to someone who already holds a Tome is refused.
            o = out(t, "sudo Alex tome give", "tome give", "tome give Nobody", "sudo Alex tome give Steve");
            has(o, "[Alex] chat: You received the Tome of Echoes.", "[Alex] chat: Tome given.",
                    "INFO: Console must specify a player: /tome give <player>", "INFO: That player is not online.",
                    "[Alex] chat: Steve already carries a Tome of Echoes.");

            // Each Tome carries its owner's stored count: 2 for Alex from the earlier ring, 1 for
            // Steve, who never upgraded.
            assertEquals(2, tomePages(t, alex.getInventory().getItem(0)));
            assertEquals(1, tomePages(t, steve.getInventory().getItem(0)));
        }
    }

    /**
     * Asserts the item is a knowledge book tagged pocket_item = 1, and returns its pocket_slots
     * tag, the page count written into the item.
     */
    private static int tomePages(TestServer t, ItemStack item) {
        assertEquals(Material.KNOWLEDGE_BOOK, item.getType());
        PersistentDataContainer tags = item.getItemMeta().getPersistentDataContainer();
        assertEquals((byte) 1, tags.get(new NamespacedKey(t.plugin(), "pocket_item"), PersistentDataType.BYTE));
        return tags.get(new NamespacedKey(t.plugin(), "pocket_slots"), PersistentDataType.INTEGER);
    }

    @Test
    void leaderboardShowsTheTopTenByNameAndHonoursTheRealmFlag() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            has(out(t, "sudo Steve tome leaderboard"), "[Steve] chat: The ledger is blank.");
            // Eleven players get STONE 10, 20 … 110, so P1, with the lowest total of 10, is the
            // one left out of a top ten.
            for (int i = 1; i <= 11; i++) t.run("join P" + i, "tomeadmin set P" + i + " STONE " + (i * 10));
            // DIRT adds to P3's total, 30 + 200 = 230, moving P3 from near the bottom to first, so
            // ranking is by the sum over all materials.
            t.run("tomeadmin set P3 DIRT 200");
            String o = out(t, "sudo Steve tome leaderboard");
            has(o, "[Steve] chat: --- Rift Ledger (Total Stored) ---\n[Steve] chat: #1 P3 - 230\n"
                    + "[Steve] chat: #2 P11 - 110\n[Steve] chat: #3 P10 - 100", "[Steve] chat: #10 P2 - 20");
            // The leading space and trailing dash keep the P1 check from matching P10 or P11.
            lacks(o, " P1 - ", "#11");

            // With the realm flag off the player is refused, while the console, in the same call
            // below, still gets the list.
            t.run("tomeadmin realm allow default leaderboard false");
            has(out(t, "sudo Steve tome leaderboard", "tome leaderboard"),
                    "[Steve] chat: The Tome's ledger cannot be read in this realm.", "INFO: #1 P3 - 230");
        }
    }

    @Test
    void cullIsRefusedWhileTheRiftIsEndlessThenKeptPerPlayer() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            t.join("Steve");
            t.join("Alex");
            // The default item-max of -1 sets no per-material limit, so cull has nothing to act on
            // and is refused.
            has(out(t, "sudo Steve tome cull on"), "[Steve] chat: The Rift is endless. There is nothing to cull.");
            // config rewrites config.yml with replaceFirst and reloads, so each edit must match
            // the value the previous edit left behind.
            config(t, "item-max: -1", "item-max: 0");
            has(out(t, "sudo Steve tome cull on"), "[Steve] chat: The Rift is endless.");
            config(t, "item-max: 0", "item-max: 64");

            // With a real limit of 64 cull becomes available, and it starts off for the player.
            has(out(t, "sudo Steve tome cull status"), "[Steve] chat: The Tome will not release excess Echoes",
                    "[Steve] chat: Current Page limit: 64 Echoes per material.");
            has(out(t, "sudo Steve tome cull on"), "[Steve] chat: The Tome will release excess Echoes beyond a full Page.");
            has(out(t, "sudo Steve tome cull sideways"), "[Steve] chat: Usage: /tome cull [on|off|status]");
            // With no argument cull toggles the player's own setting: Alex goes on, then off
            // again, while Steve stays on.
            has(out(t, "sudo Alex tome cull"), "[Alex] chat: The Tome will release excess");
            has(out(t, "sudo Alex tome cull"), "[Alex] chat: The Tome will not release excess");

            t.run("tomeadmin realm allow default cull false");
            has(out(t, "sudo Steve tome cull status"), "[Steve] chat: The Tome will not cull Echoes in this realm.");
            // Turning off either the cull flag or the general use flag gives the same realm
            // refusal.
            t.run("tomeadmin realm allow default cull true", "tomeadmin realm allow default use false");
            has(out(t, "sudo Steve tome cull status"), "[Steve] chat: The Tome will not cull Echoes in this realm.");
            // The flags are turned back on, so the restarted server's status lines show each
            // player's choice rather than the realm refusal.
            t.run("tomeadmin realm allow default use true");
        }
        try (TestServer t = new TestServer(folder)) {
            t.join("Steve");
            t.join("Alex");
            // After the restart Steve's on and Alex's off are read back, so the choice is kept per
            // player.
            has(out(t, "sudo Steve tome cull status", "sudo Alex tome cull status"),
                    "[Steve] chat: The Tome will release excess", "[Alex] chat: The Tome will not release excess");
        }
    }

    @Test
    void soundOffSilencesThePluginsSounds() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            StandInPlayer alex = t.joinOp("Alex");
            // A sneaking left-click in air opens the Tome, and with sounds on this plays the
            // bundle insert sound.
            t.run("sudo Alex tome give", "sneak Alex on", "leftclick Alex air", "close Alex");
            assertTrue(alex.getSounds().stream().anyMatch(s -> s.contains("minecraft:item.bundle.insert")), "" + alex.getSounds());

            has(out(t, "sudo Alex tome sound off"), "[Alex] chat: The Tome falls silent. Its sounds are disabled.");
            has(out(t, "sudo Alex tome sound status"), "[Alex] chat: The Tome falls silent.");
            has(out(t, "sudo Alex tome sound loud"), "[Alex] chat: Usage: /tome sound [on|off|status]");
            // Clearing the recorded sounds lets the empty list below cover both the opening and
            // the ring upgrade.
            alex.getSounds().clear();
            t.run("leftclick Alex air", "close Alex", RING);
            has(t.take(), "[Alex] opened: Tome of Echoes", "The Tome widens");
            assertEquals("[]", alex.getSounds().toString());
        }
        try (TestServer t = new TestServer(folder)) {
            StandInPlayer alex = t.joinOp("Alex");
            t.run("sudo Alex tome give", "sneak Alex on", "leftclick Alex air", "close Alex");
            // The off setting survived the restart: opening the Tome again makes no sound.
            assertEquals("[]", alex.getSounds().toString());
            // The word sounds with no argument switches them back on from off.
            has(out(t, "sudo Alex tome sounds"), "[Alex] chat: The Tome hums again. Its sounds are enabled.");
            // Sneak is still on from the earlier line, so this opens the Tome again, now with
            // sound.
            t.run("leftclick Alex air");
            assertTrue(alex.getSounds().stream().anyMatch(s -> s.contains("minecraft:item.bundle.insert")), "" + alex.getSounds());
        }
    }

    @Test
    void permissionNodesAndTheConsoleAreRefused() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            // Each node is denied just before the command it guards; the last two lines come from
            // the console, which both cull and sound refuse.
            String o = out(t, "perm Steve tomeofechoes.leaderboard false", "sudo Steve tome leaderboard",
                    "perm Steve tomeofechoes.cull false", "sudo Steve tome cull on",
                    "perm Steve tomeofechoes.use false", "sudo Steve tome sound off",
                    "tome cull on", "tome sound off");
            has(o, "[Steve] chat: You do not have permission to view the leaderboard.",
                    "[Steve] chat: You do not have permission to cull excess Echoes.",
                    "[Steve] chat: You do not have permission to tune the Tome.",
                    "INFO: This command must be run by a player.\nINFO: This command must be run by a player.");
            // Neither the silence reply nor the endless-Rift reply appears, so the refused
            // commands stopped at their checks.
            lacks(o, "falls silent", "The Rift is endless");
        }
    }
}
