package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static com.example.pocketdimension.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** J25-J27: the personal Tome view in player and server mode, and offering from the inventory. */
class PersonalViewTest {
    // In an 18-slot view (one row of pages and the bottom row) inventory slot k < 9 is raw slot 45 + k.

    static int stored(TestServer t, String name, String material) {
        return t.plugin().getStorageManager().getAmount(StandInServer.offlineUuid(name), material);
    }

    /** Joins a player with a Tome in hotbar slot 0, then the given items, and opens the view. */
    static StandInPlayer openWithTome(TestServer t, String name, String... gives) {
        StandInPlayer player = t.join(name);
        t.run("tome give " + name);
        for (String give : gives) t.run("give " + name + " " + give);
        t.run("sneak " + name + " on", "leftclick " + name + " air", "sneak " + name + " off");
        assertEquals("Tome of Echoes", player.getOpenView().getTitle());
        t.take();
        return player;
    }

    @Test
    void playerModeBindsDepositsWithdrawsAndReleasesAPage() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = openWithTome(t, "Steve", "STONE 64", "DIRT 1", "STONE 10");
            assertTrue(slot(steve, 0).contains("name=Unbound Page"), slot(steve, 0));
            assertTrue(slot(steve, 1).contains("name=Sealed Page"));

            // a block on the cursor binds the unbound page and goes in whole
            t.run("click Steve 46", "click Steve 0");
            t.run();
            assertEquals(64, stored(t, "Steve", "STONE"));
            assertNull(steve.getItemOnCursor());
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Echo of Stone, lore=[Echoes adrift: 64"), slot(steve, 0));

            // deposit into the bound page: the stack in inventory slot 3 (raw 48)
            t.run("click Steve 48", "click Steve 0");
            t.run();
            assertEquals(74, stored(t, "Steve", "STONE"));

            // left-click withdraws up to a stack, then the rest
            t.run("click Steve 0");
            assertEquals(10, stored(t, "Steve", "STONE"));
            assertEquals("STONE x64", Console.describe(steve.getInventory().getItem(1)));
            t.run("click Steve 0");
            assertEquals(0, stored(t, "Steve", "STONE"));
            assertEquals("STONE x10", Console.describe(steve.getInventory().getItem(3)));

            // an empty page is released
            t.take();
            t.run("click Steve 0");
            assertTrue(t.take().contains("[Steve] chat: That Echo has been released from the Rift."));
            assertTrue(slot(steve, 0).contains("name=Unbound Page"), slot(steve, 0));
            // once released, another block may bind it
            t.run("click Steve 47", "click Steve 0");
            t.run();
            assertTrue(slot(steve, 0).startsWith("DIRT x1 {name=Echo of Dirt"), slot(steve, 0));
        }
    }

    @Test
    void serverModePagesComeFromTheConfigAndOnlyTakeAndGive() throws Exception {
        try (TestServer t = new TestServer()) {
            config(t, "mode: player", "mode: server",
                    "materials:\\n(\\s+- \\w+\\n)+", "materials:\n      - STONE\n      - DIRT\n");
            StandInPlayer steve = openWithTome(t, "Steve", "STONE 64", "DIRT 5");
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Echo of Stone, lore=[Echoes adrift: 0"), slot(steve, 0));
            assertTrue(slot(steve, 1).startsWith("DIRT x1 {name=Echo of Dirt"), slot(steve, 1));
            assertTrue(slot(steve, 2).contains("name=Sealed Page"), slot(steve, 2));

            // deposit: only the page's own block
            t.run("click Steve 46", "click Steve 0");
            t.run();
            assertEquals(64, stored(t, "Steve", "STONE"));
            t.run("click Steve 47", "click Steve 0");
            assertTrue(t.take().contains("[Steve] chat: That page is bound to Stone."));
            assertEquals("DIRT x5", Console.describe(steve.getItemOnCursor()));
            t.run("click Steve 1");
            t.run();
            assertEquals(5, stored(t, "Steve", "DIRT"));
            t.run("pickup Steve DIRT 2");
            assertEquals(7, stored(t, "Steve", "DIRT"));

            // withdraw, and an empty fixed page is not released
            t.run("click Steve 0", "click Steve 0");
            assertEquals(0, stored(t, "Steve", "STONE"));
            assertEquals("STONE x64", Console.describe(steve.getInventory().getItem(1)));
            assertTrue(t.take().contains("[Steve] chat: The Rift answers with silence."));
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Echo of Stone"), slot(steve, 0));

            // the player-mode ledger is apart from the server-mode one
            config(t, "mode: server", "mode: player");
            assertEquals(0, stored(t, "Steve", "DIRT"));
        }
    }

    @Test
    void offersFromTheInventoryBindOrFillAPage() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = openWithTome(t, "Steve", "STONE 64", "STONE 20", "DIRT 3");
            // shift-left-click a block in one's own inventory binds the next unbound page
            t.run("click Steve 46 SHIFT_LEFT");
            t.run();
            assertEquals(64, stored(t, "Steve", "STONE"));
            assertNull(steve.getInventory().getItem(1));
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Echo of Stone, lore=[Echoes adrift: 64"), slot(steve, 0));
            // no page is left for dirt
            t.run("click Steve 48 SHIFT_LEFT");
            assertTrue(t.take().contains("[Steve] chat: No unbound page remains in the Tome."));
            assertEquals("DIRT x3", Console.describe(steve.getInventory().getItem(3)));

            // a block on the cursor clicked onto the Tome item: right click gives one, left click all;
            // the view is rebuilt, and closing the old one puts the rest of the cursor back
            t.run("click Steve 47", "click Steve 45 RIGHT");
            assertEquals(65, stored(t, "Steve", "STONE"));
            assertTrue(slot(steve, 0).contains("Echoes adrift: 65"), slot(steve, 0));
            assertEquals("STONE x19", Console.describe(steve.getInventory().getItem(1)));
            t.run("click Steve 46", "click Steve 45");
            assertEquals(84, stored(t, "Steve", "STONE"));
            assertNull(steve.getItemOnCursor());
            assertTrue(Console.describe(steve.getInventory().getItem(0)).startsWith("KNOWLEDGE_BOOK x1"));
            // dirt has no page to go to
            t.run("click Steve 48", "click Steve 45");
            assertTrue(t.take().contains("[Steve] chat: No page in the Tome remembers Dirt."));
            assertEquals("DIRT x3", Console.describe(steve.getItemOnCursor()));
        }
    }

    @Test
    void bindingAndOfferingRefusals() throws Exception {
        try (TestServer t = new TestServer()) {
            config(t, "base: 1", "base: 2");
            StandInPlayer steve = openWithTome(t, "Steve", "STONE 5", "RED_DYE 4", "SHULKER_BOX");
            t.run("shulker Steve 3 DIRT 2");
            t.run("click Steve 46", "click Steve 0");
            t.run("give Steve STONE 3");
            assertTrue(slot(steve, 1).contains("name=Unbound Page"), slot(steve, 1));

            String[][] refusals = {
                {"47", "1", "Only placeable blocks can become Echoes."},
                {"48", "1", "Shulker boxes cannot be bound as Echoes."},
                {"46", "1", "That Echo is already named on another page."},
                {"47", "0", "Only placeable blocks can become Echoes."},
            };
            for (String[] refusal : refusals) {
                t.run("click Steve " + refusal[0]);
                String held = Console.describe(steve.getItemOnCursor());
                t.take();
                t.run("click Steve " + refusal[1]);
                assertTrue(t.take().contains("[Steve] chat: " + refusal[2]), refusal[2]);
                assertEquals(held, Console.describe(steve.getItemOnCursor()));
                assertTrue(slot(steve, 1).contains("name=Unbound Page"));
                t.run("click Steve " + refusal[0]); // put it back
            }
            // shift-click of a non-block, of a shulker box and of the Tome itself
            t.run("click Steve 47 SHIFT_LEFT", "click Steve 48 SHIFT_LEFT", "click Steve 45 SHIFT_LEFT");
            String out = t.take();
            assertTrue(out.contains("[Steve] chat: Only placeable blocks can become Echoes."));
            assertTrue(out.contains("[Steve] chat: Shulker boxes cannot be bound as Echoes."));
            assertTrue(out.contains("[Steve] chat: The Rift will not take the Tome."));
            assertEquals("RED_DYE x4", Console.describe(steve.getInventory().getItem(2)));
            assertEquals("SHULKER_BOX x1 {box=[DIRT x2]}", Console.describe(steve.getInventory().getItem(3)));
            assertTrue(slot(steve, 1).contains("name=Unbound Page"));

            // without the Tome in the inventory (it is on the cursor) nothing is offered
            t.run("click Steve 45", "click Steve 46 SHIFT_LEFT", "click Steve 0");
            out = t.take();
            assertTrue(out.contains("[Steve] chat: You need the Tome to offer Echoes."), out);
            assertEquals(5, stored(t, "Steve", "STONE"));
            assertEquals("STONE x3", Console.describe(steve.getInventory().getItem(1)));
            assertTrue(Console.describe(steve.getItemOnCursor()).startsWith("KNOWLEDGE_BOOK"));
        }
    }
}
