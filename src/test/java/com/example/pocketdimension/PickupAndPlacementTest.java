package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static com.example.pocketdimension.PersonalViewTest.openWithTome;
import static com.example.pocketdimension.TestServer.slot;
import static com.example.pocketdimension.PersonalViewTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** J29 auto-deposit on pickup, J30 placement mode, and the item-max caps and cull. */
class PickupAndPlacementTest {

    /** Steve with a Tome whose one page is bound to stone holding the given amount; the view is closed. */
    private static StandInPlayer steveWithStone(TestServer t, int amount) {
        StandInPlayer steve = openWithTome(t, "Steve", "STONE " + amount);
        t.run("click Steve 46 SHIFT_LEFT", "close Steve");
        assertEquals(amount, stored(t, "Steve", "STONE"));
        t.take();
        return steve;
    }

    private static boolean placing(TestServer t, String name) {
        return t.plugin().getPocketModeManager().isPlacementModeEnabled(StandInServer.offlineUuid(name));
    }

    @Test
    void trackedPickupsGoIntoTheTome() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = steveWithStone(t, 1);
            t.run("pickup Steve STONE 64", "pickup Steve DIRT 5");
            String out = t.take();
            assertTrue(out.contains("[Steve] picked up STONE x64\n"), out);
            assertTrue(out.contains("[Steve] action bar: Rift [Stone] 65 echoes"), out);
            assertEquals(65, stored(t, "Steve", "STONE"));
            // an untracked block goes to the inventory, the stone does not
            assertEquals("DIRT x5", Console.describe(steve.getInventory().getItem(1)));
            assertNull(steve.getInventory().getItem(2));
            assertEquals(0, stored(t, "Steve", "DIRT"));

            // without a Tome the pickup is a plain one
            StandInPlayer alex = t.join("Alex");
            t.run("pickup Alex STONE 3");
            assertEquals("STONE x3", Console.describe(alex.getInventory().getItem(0)));
            assertEquals(0, stored(t, "Alex", "STONE"));
        }
    }

    @Test
    void itemMaxCapsDepositsAndCullReleasesTheRest() throws Exception {
        try (TestServer t = new TestServer()) {
            config(t, "item-max: -1", "item-max: 50");
            StandInPlayer steve = steveWithStone(t, 40);

            // cull on: what the Tome cannot hold is released with an action-bar notice
            t.run("sudo Steve tome cull on", "pickup Steve STONE 64", "pickup Steve STONE 10");
            String out = t.take();
            assertTrue(out.contains("[Steve] action bar: Rift [Stone] released 54 excess Echoes"), out);
            assertTrue(out.contains("[Steve] action bar: Rift [Stone] released 10 excess Echoes"), out);
            assertFalse(out.contains("left on the ground"), out);
            assertEquals(50, stored(t, "Steve", "STONE"));
            assertNull(steve.getInventory().getItem(1));

            // cull off: a full page leaves the pickup to the inventory
            t.run("sudo Steve tome cull off", "pickup Steve STONE 64");
            assertEquals("STONE x64", Console.describe(steve.getInventory().getItem(1)));

            // offering onto a full page is refused and the cursor keeps its stack
            t.run("sneak Steve on", "leftclick Steve air", "sneak Steve off", "click Steve 46");
            t.take();
            t.run("click Steve 0");
            assertTrue(t.take().contains("[Steve] chat: That Echo cannot grow any denser."));
            assertEquals("STONE x64", Console.describe(steve.getItemOnCursor()));

            // a partial pickup: the rest goes to the inventory
            t.run("click Steve 46", "click Steve 0"); // put back, withdraw all 50
            assertEquals(0, stored(t, "Steve", "STONE"));
            t.run("pickup Steve STONE 64");
            assertEquals(50, stored(t, "Steve", "STONE"));
            assertEquals("STONE x64", Console.describe(steve.getInventory().getItem(2)));

            // a partial offer onto the Tome item leaves the rest, which the rebuilt view puts back
            t.run("click Steve 0");
            t.run("click Steve 46");
            t.take();
            t.run("click Steve 45");
            assertEquals(50, stored(t, "Steve", "STONE"));
            assertNull(steve.getItemOnCursor());
            assertEquals("STONE x64", Console.describe(steve.getInventory().getItem(3)));
            assertTrue(t.take().contains("[Steve] chat: That Echo cannot grow any denser."));
        }
    }

    @Test
    void placementModeCallsEchoesIntoTheWorld() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = openWithTome(t, "Steve", "STONE 10");
            t.run("click Steve 46 SHIFT_LEFT");
            t.run();
            t.take();

            // right-click the page attunes: glint, "Attuned", action bar
            t.run("click Steve 0 RIGHT");
            String out = t.take();
            assertTrue(out.contains("[Steve] chat: The Tome attunes to: Stone"), out);
            assertTrue(out.contains("[Steve] action bar: Rift [Stone] 10 echoes"), out);
            assertTrue(placing(t, "Steve"));
            assertTrue(Console.describe(steve.getInventory().getItemInMainHand()).contains("enchants="));
            assertTrue(slot(steve, 0).contains("Attuned"), slot(steve, 0));
            // right-click again ends it
            t.run("click Steve 0 RIGHT");
            assertTrue(t.take().contains("[Steve] chat: The Rift falls silent."));
            assertFalse(placing(t, "Steve"));
            assertFalse(Console.describe(steve.getInventory().getItemInMainHand()).contains("enchants="));

            // place from storage: one Echo each, never over a block
            t.run("click Steve 0 RIGHT");
            t.run("close Steve", "rightclick Steve block 0 64 0 UP", "block world 0 65 0");
            out = t.take();
            assertTrue(out.contains("Block{world 0 65 0 STONE}"), out);
            assertTrue(out.contains("[Steve] action bar: Rift [Stone] 9 echoes"), out);
            t.run("rightclick Steve block 0 64 0 UP");
            assertEquals(9, stored(t, "Steve", "STONE"));
            assertNull(steve.getInventory().getItem(1));

            // a hotbar switch back to the Tome refreshes the action bar
            t.run("hold Steve 1", "tick 25");
            t.take();
            t.run("hold Steve 0");
            assertTrue(t.take().contains("[Steve] action bar: Rift [Stone] 9 echoes"));

            // sneak-left-click ends it without opening the Tome
            t.run("sneak Steve on", "leftclick Steve air", "sneak Steve off");
            assertTrue(t.take().contains("[Steve] chat: The Rift falls silent."));
            assertFalse(placing(t, "Steve"));
            assertNull(steve.getOpenView());

            // pick-block attunes to a stored block, not to one with no Echoes
            t.run("setblock world 3 64 0 DIRT", "pick Steve 3 64 0", "pick Steve 0 65 0");
            out = t.take();
            assertTrue(out.contains("[Steve] pick block allowed\n"), out);
            assertTrue(out.contains("[Steve] chat: The Tome attunes to: Stone\n[Steve] pick block cancelled"), out);
            assertTrue(placing(t, "Steve"));

            // quitting ends it
            t.run("quit Steve");
            assertFalse(placing(t, "Steve"));
        }
    }
}
