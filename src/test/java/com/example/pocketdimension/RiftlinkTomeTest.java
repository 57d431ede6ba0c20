package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.slot;
import static com.example.pocketdimension.PersonalViewTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

/** J31: the Riftlink Tome (PartyTomeGUI) of a party of two. */
class RiftlinkTomeTest {
    // The Riftlink view of a party of two has one row of pages (0-8) and the bottom row (9-17):
    // the personal-mode book is raw 17; inventory slot k < 9 is raw 45 + k.

    /** Steve owns the Riftlink "Crew", Alex is a member; both carry a Tome and the given items. */
    private static void crew(TestServer t, String steveGives, String alexGives) {
        t.join("Steve");
        t.join("Alex");
        t.run("sudo Steve tome riftlink create Crew", "sudo Steve tome riftlink invite Alex", "sudo Alex tome riftlink accept",
                "tome give Steve", "tome give Alex", "give Steve " + steveGives, "give Alex " + alexGives);
        t.take();
    }

    private static String open(TestServer t, StandInPlayer player) {
        String name = player.getName();
        t.run("sneak " + name + " on", "leftclick " + name + " air", "sneak " + name + " off");
        return player.getOpenView().getTitle();
    }

    private static int party(TestServer t, String realm, String material) {
        PartyManager parties = t.plugin().getPartyManager();
        return parties.getPartyAmount(parties.findPartyIdByName("Crew"), realm, material);
    }

    @Test
    void theRiftlinkTomeSharesPagesAndStorage() throws Exception {
        try (TestServer t = new TestServer()) {
            crew(t, "STONE 64", "STONE 20");
            StandInPlayer steve = (StandInPlayer) t.server.getPlayerExact("Steve");
            StandInPlayer alex = (StandInPlayer) t.server.getPlayerExact("Alex");

            // the personal view's bottom row switches to Riftlink mode
            assertEquals("Tome of Echoes", open(t, steve));
            assertTrue(slot(steve, 17).contains("name=Riftlink Mode"), slot(steve, 17));
            t.run("click Steve 17");
            assertEquals("Riftlink Echoes", steve.getOpenView().getTitle());
            assertTrue(slot(steve, 0).contains("name=Unbound Linked Page"), slot(steve, 0));
            assertTrue(slot(steve, 1).contains("name=Unbound Linked Page"), slot(steve, 1));
            assertTrue(slot(steve, 17).contains("name=Personal Mode"), slot(steve, 17));

            // the owner binds a linked page; the stack goes into the party's storage
            t.run("click Steve 46", "click Steve 0");
            t.run();
            assertEquals(64, party(t, "default", "STONE"));
            assertEquals(0, stored(t, "Steve", "STONE"));
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Linked Echo of Stone, lore=[Echoes adrift: 64"), slot(steve, 0));

            // a member deposits into and withdraws from the same page
            open(t, alex);
            t.run("click Alex 17", "click Alex 46", "click Alex 0");
            t.run();
            assertEquals(84, party(t, "default", "STONE"));
            t.run("click Alex 0");
            assertEquals(20, party(t, "default", "STONE"));
            assertEquals("STONE x64", Console.describe(alex.getInventory().getItem(1)));

            // attuned to the linked page, placement draws on the party's storage
            t.take();
            t.run("click Alex 0 RIGHT", "close Alex", "rightclick Alex block 0 64 0 UP", "block world 0 65 0");
            String out = t.take();
            assertTrue(out.contains("[Alex] chat: The Riftlink Tome attunes to: Stone"), out);
            assertTrue(out.contains("Block{world 0 65 0 STONE}"), out);
            assertTrue(out.contains("[Alex] action bar: Riftlink [Stone] 19 echoes"), out);
            assertEquals(19, party(t, "default", "STONE"));

            // in Riftlink mode the Tome opens the Riftlink view; the book switches back
            t.run("close Steve");
            assertEquals("Riftlink Echoes", open(t, steve));
            t.run("click Steve 17");
            assertEquals("Tome of Echoes", steve.getOpenView().getTitle());
            t.run("close Steve");
            assertEquals("Tome of Echoes", open(t, steve));
        }
    }

    @Test
    void aWithdrawGivesUpToAStackOfTheBlockAndShulkerBoxesAreNotBound() throws Exception {
        try (TestServer t = new TestServer()) {
            crew(t, "OAK_SIGN 16", "STONE 1");
            StandInPlayer steve = (StandInPlayer) t.server.getPlayerExact("Steve");
            t.run("give Steve OAK_SIGN 16", "give Steve OAK_SIGN 8", "give Steve SHULKER_BOX", "shulker Steve 4 STONE 10");
            open(t, steve);
            t.run("click Steve 17", "click Steve 46 SHIFT_LEFT", "click Steve 47 SHIFT_LEFT", "click Steve 48 SHIFT_LEFT");
            assertEquals(40, party(t, "default", "OAK_SIGN"));
            // signs stack to 16
            t.run("click Steve 0");
            assertEquals(24, party(t, "default", "OAK_SIGN"));
            assertEquals("OAK_SIGN x16", Console.describe(steve.getInventory().getItem(1)));
            assertTrue(slot(steve, 0).contains("Echoes adrift: 24"), slot(steve, 0));

            // neither a shift-click nor the cursor binds a shulker box to the unbound page
            t.take();
            t.run("click Steve 49 SHIFT_LEFT", "click Steve 49", "click Steve 1");
            String out = t.take();
            assertEquals(2, out.split("\\[Steve\\] chat: Shulker boxes cannot be bound as Echoes.", -1).length - 1, out);
            assertEquals("SHULKER_BOX x1 {box=[STONE x10]}", Console.describe(steve.getItemOnCursor()));
            assertTrue(slot(steve, 1).contains("name=Unbound Linked Page"), slot(steve, 1));
        }
    }

    @Test
    void anOfferOntoTheTomeItemShowsAtOnceInTheOpenRiftlinkView() throws Exception {
        try (TestServer t = new TestServer()) {
            crew(t, "STONE 64", "STONE 1");
            StandInPlayer steve = (StandInPlayer) t.server.getPlayerExact("Steve");
            t.run("give Steve STONE 16");
            open(t, steve);
            t.run("click Steve 17", "click Steve 46 SHIFT_LEFT", "click Steve 47", "click Steve 45");
            t.run();
            assertEquals(80, party(t, "default", "STONE"));
            assertTrue(slot(steve, 0).contains("Echoes adrift: 80"), slot(steve, 0));
        }
    }

    @Test
    void aRealmThatForbidsTheTomeRefusesARiftlinkOfferOntoTheTomeItem() throws Exception {
        try (TestServer t = new TestServer()) {
            crew(t, "STONE 64", "STONE 1");
            StandInPlayer steve = (StandInPlayer) t.server.getPlayerExact("Steve");
            t.run("give Steve STONE 10");
            open(t, steve);
            t.run("click Steve 17", "click Steve 46 SHIFT_LEFT", "close Steve", "tomeadmin realm allow default use false");
            // no view open: the inventory screen, hotbar slot k is raw 32 + k
            t.take();
            t.run("click Steve 34", "click Steve 32");
            String out = t.take();
            assertTrue(out.contains("[Steve] chat: The Tome will not answer in this realm."), out);
            assertEquals("STONE x10", Console.describe(steve.getItemOnCursor()));
            assertEquals(64, party(t, "default", "STONE"));
        }
    }

    @Test
    void bindingBelongsToAdminsSealedPagesOnlyGiveAndStorageIsPerRealm() throws Exception {
        try (TestServer t = new TestServer()) {
            crew(t, "DIRT 8", "STONE 5");
            StandInPlayer steve = (StandInPlayer) t.server.getPlayerExact("Steve");
            StandInPlayer alex = (StandInPlayer) t.server.getPlayerExact("Alex");

            // a plain member cannot bind a linked page, an admin can
            open(t, alex);
            t.run("click Alex 17", "click Alex 46");
            t.take();
            t.run("click Alex 0");
            assertTrue(t.take().contains("[Alex] chat: That page is unbound."));
            assertEquals("STONE x5", Console.describe(alex.getItemOnCursor()));
            t.run("sudo Steve tome riftlink admin add Alex", "click Alex 0");
            t.run();
            assertEquals(5, party(t, "default", "STONE"));
            assertNull(alex.getItemOnCursor());

            // the owner binds the second page, which only Alex's membership opened
            open(t, steve);
            t.run("click Steve 17", "click Steve 46", "click Steve 1");
            t.run();
            assertEquals(8, party(t, "default", "DIRT"));
            t.run("sudo Alex tome riftlink leave", "sudo Alex tome riftlink leave confirm", "close Steve");
            open(t, steve);
            assertTrue(slot(steve, 1).contains("This page is sealed until capacity returns."), slot(steve, 1));

            // a sealed page takes no deposit and no attunement, but still gives
            t.run("click Steve 1");
            assertEquals(0, party(t, "default", "DIRT"));
            t.run("click Steve 46");
            t.take();
            t.run("click Steve 1", "click Steve 46", "click Steve 1 RIGHT");
            String out = t.take();
            assertTrue(out.contains("[Steve] chat: That linked page is sealed."), out);
            assertTrue(out.contains("[Steve] chat: That linked page is sealed until the Riftlink regains capacity."), out);
            assertEquals(0, party(t, "default", "DIRT"));

            // storage is per realm, the pages are the same; pickups in Riftlink mode go to the party
            t.run("close Steve", "tomeadmin realm create nether", "tomeadmin realm setrealm world_nether nether",
                    "world Steve world_nether", "give Steve STONE 3");
            open(t, steve);
            assertTrue(slot(steve, 0).startsWith("STONE x1 {name=Linked Echo of Stone, lore=[Echoes adrift: 0"), slot(steve, 0));
            t.run("click Steve 47", "click Steve 0");
            t.run("pickup Steve STONE 2");
            assertEquals(5, party(t, "nether", "STONE"));
            assertEquals(5, party(t, "default", "STONE"));
        }
    }
}
