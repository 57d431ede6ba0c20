/*
 * Drives the server under test with console and sudo commands, then checks the printed output,
 * in-memory ledger amounts and, once the server has stopped, the rows left in storage.db. The
 * cases cover set, add and reset with their audit rows, clamping and refused arguments, merging
 * the server ledger into player mode behind a confirm, and the admin inspect views of a personal
 * Tome and a Riftlink party. The helpers read the open view's title, one of Steve's player-mode
 * amounts, and the first column of a SQL query.
 */
package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static com.example.pocketdimension.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.Console;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** J16, J17, J19, J20: the admin's ledger commands and the admin views of a Tome. */
class AdminLedgerTest {
    /**
     * Every ledger lookup and slot query in these tests uses this UUID for Steve, whether he is
     * online or not.
     */
    private static final UUID STEVE = StandInServer.offlineUuid("Steve");

    private static String title(StandInPlayer player) {
        // The regex matches the section sign plus the one character after it, so a coloured title
        // such as "§5Tome: Steve" compares as "Tome: Steve".
        return player.getOpenView().getTitle().replaceAll("\u00A7.", "");
    }

    private static int stored(TestServer t, String realm, String material) {
        // Always reads the PLAYER-mode ledger. The tests expect 0 for a realm or material that was
        // never written, as with default STONE after the writes went to nether.
        return t.plugin().getStorageManager().getAmount(PocketTrackingManager.TrackingMode.PLAYER, realm, STEVE, material);
    }

    /** Rows of storage.db as the server left them (read after it stopped), one string per row. */
    private static List<String> rows(File folder, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        // Tests call this only after the try-with-resources block has closed the server, so the
        // file holds its final state. Only column 1 is read, which is why the queries join their
        // fields with '|' into one string per row.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/TomeOfEchoes/storage.db"));
             ResultSet r = c.createStatement().executeQuery(sql)) {
            while (r.next()) out.add(r.getString(1));
        }
        return out;
    }

    /** Steve (offline) gets STONE 64, DIRT 10, SAND 3 in the server ledger, GRAVEL 5 in the player ledger. */
    private static void serverLedger(TestServer t) throws Exception {
        // Joining and quitting makes Steve a known offline player, so the later set commands can
        // resolve his name without him online.
        t.run("join Steve", "quit Steve");
        // Swapping the mode line to server before these sets, and back to player before GRAVEL,
        // makes the same set command fill two different ledgers.
        config(t, "  mode: player\n", "  mode: server\n");
        t.run("tomeadmin set Steve STONE 64", "tomeadmin set Steve DIRT 10", "tomeadmin set Steve SAND 3");
        config(t, "  mode: server\n", "  mode: player\n");
        t.run("tomeadmin set Steve GRAVEL 5");
        // Discards the confirmations, so a caller's next take() sees only output from its own
        // commands.
        t.take();
    }

    @Test
    void setAddAndResetWriteThePlayersRealmAndModeWithAuditRows() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            t.join("Steve");
            // Mapping world_nether to the new realm and moving Steve there makes nether his
            // current realm. The set and add below therefore land in nether, and default STONE
            // stays 0.
            t.run("tomeadmin realm create nether", "tomeadmin realm setrealm world_nether nether", "world Steve world_nether");
            t.take();
            t.run("tomeadmin set Steve STONE 12", "tomeadmin add Steve STONE 5", "tomeadmin add Steve DIRT 7");
            String out = t.take();
            assertTrue(out.contains("Set STONE for Steve to 12."), out);
            assertTrue(out.contains("Updated STONE for Steve: 12 -> 17."), out);
            // 12 from set plus 5 from add gives 17 in nether.
            assertEquals(17, stored(t, "nether", "STONE"));
            assertEquals(0, stored(t, "default", "STONE"));
            // The reset wipes STONE and DIRT, so GRAVEL 3 is the only entry left for the row check
            // after shutdown.
            t.run("tomeadmin reset Steve", "tomeadmin set Steve GRAVEL 3");
            assertTrue(t.take().contains("Factory reset Tome ledger for Steve."));
        }
        assertEquals(List.of("player|nether|GRAVEL|3"),
                rows(folder, "select mode||'|'||realm||'|'||material||'|'||amount from pocket_storage"));
        assertEquals(List.of("nether|1"), rows(folder, "select realm||'|'||slots from pocket_upgrades"), "reset puts back the base pages");
        // The reset row carries the negated sum of what it erased: STONE 17 plus DIRT 7 is 24,
        // logged as -24.
        assertEquals(List.of("CONSOLE SET STONE 12", "CONSOLE ADD STONE 5", "CONSOLE ADD DIRT 7", "CONSOLE RESET - -24", "CONSOLE SET GRAVEL 3"),
                rows(folder, "select actor_name||' '||action||' '||ifnull(material,'-')||' '||delta from pocket_admin_audit order by id"));
    }

    @Test
    void amountsClampAtZeroAndBadArgumentsChangeNothing() throws Exception {
        try (TestServer t = new TestServer()) {
            t.run("join Alex", "quit Alex");
            t.join("Steve");
            // Adding -100 to 12 clamps at 0 instead of reaching -88, and the next set of -5 is
            // stored as 0 the same way.
            t.run("tomeadmin set Steve STONE 12", "tomeadmin add Steve STONE -100");
            assertTrue(t.take().contains("Updated STONE for Steve: 12 -> 0."));
            t.run("tomeadmin set Steve DIRT -5");
            assertTrue(t.take().contains("Set DIRT for Steve to 0."));
            // a player seen before resolves while offline, a literal UUID always does
            t.run("tomeadmin set Alex STONE 3", "tomeadmin set 00000000-0000-0000-0000-000000000001 STONE 4");
            String out = t.take();
            assertTrue(out.contains("Set STONE for Alex to 3."), out);
            assertTrue(out.contains("Set STONE for 00000000-0000-0000-0000-000000000001 to 4."), out);

            // Each pair holds a command and a fragment its output must contain. The loop takes the
            // output after every command, so one refusal's text cannot satisfy a later check. The
            // sudo cases run as the non-op Steve to hit the permission refusal.
            String[][] refusals = {
                {"tomeadmin set Nobody STONE 1", "Could not resolve player/uuid."},
                {"tomeadmin reset Nobody", "Could not resolve player/uuid."},
                {"tomeadmin add Steve NOT_A_THING 1", "Unknown material."},
                {"tomeadmin set Steve ENDER_EYE 1", "Only placeable blocks can become Echoes."},
                {"tomeadmin set Steve STONE ten", "Amount must be a number."},
                {"tomeadmin add Steve STONE 1.5", "Delta must be a number."},
                {"tomeadmin set Steve STONE", "Usage: /tomeadmin set <player|uuid> <material> <amount>"},
                {"tomeadmin reset", "Usage: /tomeadmin reset <player|uuid>"},
                {"sudo Steve tomeadmin add Steve STONE 5", "[Steve] chat: You don't have permission to do that."},
                {"sudo Steve tomeadmin reset Steve", "[Steve] chat: You don't have permission to do that."},
            };
            for (String[] refusal : refusals) {
                t.run(refusal[0]);
                String said = t.take();
                assertTrue(said.contains(refusal[1]), refusal[0] + " -> " + said);
            }
            // None of the refusals wrote anything: STONE stays at the clamped 0, and the non-block
            // ENDER_EYE never gets an entry.
            assertEquals(0, stored(t, "default", "STONE"));
            assertEquals(0, t.plugin().getStorageManager().getAmount(PocketTrackingManager.TrackingMode.PLAYER, "default", STEVE, "ENDER_EYE"));
        }
    }

    @Test
    void mergeCopiesTheServerLedgerIntoPlayerModeAfterConfirm() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            // Steve is offline, with STONE 64, DIRT 10 and SAND 3 in the server ledger and GRAVEL
            // 5 in his player ledger.
            serverLedger(t);
            t.run("tomeadmin merge Steve");
            String out = t.take();
            // Each delta is the server amount minus the current player amount, listed in name
            // order: DIRT 0 to 10 is +10, GRAVEL 5 to 0 is -5, SAND +3, STONE +64. "3 / 9" sets
            // the server's type count against the configured page maximum.
            for (String line : new String[] {"Server Echo types: 3 / Config max Pages: 9", "+10 DIRT", "-5 GRAVEL", "+3 SAND", "+64 STONE",
                    "Confirm within 2 minutes with: /tomeadmin merge Steve confirm default"}) {
                assertTrue(out.contains(line), line + " in " + out);
            }
            assertEquals(5, stored(t, "default", "GRAVEL"), "a preview changes nothing");
            // Without a realm argument the confirm targets default, the realm the preview was made
            // for.
            t.run("tomeadmin merge Steve confirm");
            out = t.take();
            assertTrue(out.contains("Cloned the server ledger into player mode for Steve."), out);
            // One Page per server type takes Steve from 0 to 3 unlocked Pages.
            assertTrue(out.contains("Unlocked Pages: 0 -> 3"), out);

            // Steve's own Tome now has three pages, bound in name order, holding the server amounts
            StandInPlayer steve = t.join("Steve");
            // Sneaking and left-clicking air opens the Tome view, which the slot checks below
            // read.
            t.run("tome give Steve", "sneak Steve on", "leftclick Steve air");
            assertTrue(slot(steve, 0).startsWith("DIRT x1 {name=Echo of Dirt, lore=[Echoes adrift: 10"), slot(steve, 0));
            assertTrue(slot(steve, 1).startsWith("SAND x1 {name=Echo of Sand, lore=[Echoes adrift: 3"), slot(steve, 1));
            assertTrue(slot(steve, 2).startsWith("STONE x1 {name=Echo of Stone, lore=[Echoes adrift: 64"), slot(steve, 2));
            // Only three Pages were unlocked, so the fourth stays sealed.
            assertTrue(slot(steve, 3).contains("Sealed Page"), slot(steve, 3));
            // GRAVEL is gone because the merge replaces the player ledger with the server's
            // contents and does not add to it.
            assertEquals(0, stored(t, "default", "GRAVEL"));
        }
        // The server rows survive next to the new player rows, so the merge copies rather than
        // moves.
        assertEquals(List.of("player|DIRT|10", "player|SAND|3", "player|STONE|64", "server|DIRT|10", "server|SAND|3", "server|STONE|64"),
                rows(folder, "select mode||'|'||material||'|'||amount from pocket_storage order by mode, material"));
        // One audit row per material delta, plus a row with no material whose delta of 3 records
        // the Page count going from 0 to 3.
        assertEquals(List.of("DIRT 10", "GRAVEL -5", "SAND 3", "STONE 64", "- 3"),
                rows(folder, "select ifnull(material,'-')||' '||delta from pocket_admin_audit where action like 'MERGE%' order by id"));
    }

    @Test
    void mergeConfirmNeedsTheSameAdminRealmAndAFittingPageLimit() throws Exception {
        try (TestServer t = new TestServer()) {
            serverLedger(t);
            t.joinOp("Admin");
            String stale = "No fresh merge preview exists for that player and realm.";
            // No preview exists yet, so the confirm is refused as stale.
            t.run("tomeadmin merge Steve confirm");
            assertTrue(t.take().contains(stale));
            t.run("tomeadmin merge Nobody");
            assertTrue(t.take().contains("Could not resolve player/uuid."));

            // a preview by the console is neither another admin's nor another realm's
            t.run("tomeadmin merge Steve", "sudo Admin tomeadmin merge Steve confirm", "tomeadmin merge Steve confirm nether");
            String out = t.take();
            assertTrue(out.contains("[Admin] chat: " + stale), out);
            assertTrue(out.contains("Run /tomeadmin merge Steve nether first."), out);

            // the page limit shrinks below the three types before the confirm: refused, and the preview is spent
            config(t, "  max: 9\n", "  max: 2\n");
            // Discards the output from the config change so that the next assertion sees only the
            // confirm.
            t.take();
            t.run("tomeadmin merge Steve confirm");
            assertTrue(t.take().contains("Cannot commit. The merge needs 3 Pages, but pocket.slots.max is 2."));
            // The failed commit spent the preview, so an immediate retry finds nothing.
            t.run("tomeadmin merge Steve confirm");
            assertTrue(t.take().contains(stale));

            // too many types for the limit: no preview is kept
            t.run("tomeadmin merge Steve", "tomeadmin merge Steve confirm");
            out = t.take();
            assertTrue(out.contains("The server ledger has 3 saved Echo types, but pocket.slots.max is 2."), out);
            assertFalse(out.contains("Confirm within"), out);
            assertTrue(out.contains(stale), out);
            // The player ledger is untouched by every refused step: GRAVEL is still 5 and STONE
            // still 0.
            assertEquals(5, stored(t, "default", "GRAVEL"));
            assertEquals(0, stored(t, "default", "STONE"));
        }
    }

    @Test
    void inspectWithdrawsDeletesOffersBindsAndMovesThePageSeal() throws Exception {
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            StandInPlayer steve = t.join("Steve");
            StandInPlayer admin = t.joinOp("Admin");
            // Admin is an op holding 64 stone, and inspect opens Steve's Tome in Admin's view. A
            // freshly given Tome has one unbound Page followed by a sealed one.
            t.run("tomeadmin realm create nether", "tome give Steve", "give Admin STONE 64", "sudo Admin tomeadmin inspect Steve");
            assertEquals("Tome: Steve", title(admin));
            assertTrue(slot(admin, 0).contains("Unbound Page") && slot(admin, 1).contains("Sealed Page"));
            // Slot 13 holds the info item that reports the target, the tool mode, the realm and
            // which ledger is shown.
            assertTrue(slot(admin, 13).contains("Target: Steve, Mode: VIEW, Realm: default, Viewing ledger: Player"), slot(admin, 13));

            // a block on the cursor binds the unbound page and goes in; shift-click offers more (raw 45 = hotbar 0)
            t.run("click Admin 45", "click Admin 0");
            t.run("give Admin STONE 10", "click Admin 45 SHIFT_LEFT");
            assertEquals(74, stored(t, "default", "STONE"));
            assertTrue(slot(admin, 0).contains("Echoes adrift: 74"), slot(admin, 0));
            t.take();
            // left-click withdraws a stack
            t.run("click Admin 0");
            // A withdrawal hands over one full stack of 64, which leaves 10 of the 74.
            assertEquals("STONE x64", Console.describe(admin.getInventory().getItem(0)));
            assertEquals(10, stored(t, "default", "STONE"));
            // delete mode clears the entry
            t.run("click Admin 10");
            assertTrue(slot(admin, 10).contains("Delete Tool (ON)"));
            t.run("click Admin 0");
            assertTrue(t.take().contains("[Admin] chat: Deleted STONE from Steve."));
            assertEquals(0, stored(t, "default", "STONE"));
            t.run("click Admin 10");

            // unlock up to page 4, then seal from page 3: Steve's Tome follows
            t.run("click Admin 9");
            // Slot 9 is the unlock tool here: clicking Page index 3 unlocks up to it, so Steve
            // goes from 1 to 4 Pages. Slot 11 then seals from index 2, which leaves 2 Pages.
            // Steve's own item shows each new count in pocket_slots.
            t.run("click Admin 3");
            assertTrue(slot(admin, 3).contains("Unbound Page") && slot(admin, 4).contains("Sealed Page"), slot(admin, 4));
            assertTrue(Console.describe(steve.getInventory().getItem(0)).contains("pocket_slots=4"));
            t.run("click Admin 11");
            t.run("click Admin 2");
            assertTrue(slot(admin, 1).contains("Unbound Page") && slot(admin, 2).contains("Sealed Page"), slot(admin, 2));
            assertTrue(Console.describe(steve.getInventory().getItem(0)).contains("pocket_slots=2"));

            // the realm button cycles realms, the chest switches to the server ledger's fixed pages
            t.run("click Admin 14");
            assertTrue(slot(admin, 14).contains("name=Realm: nether"), slot(admin, 14));
            t.run("click Admin 15");
            assertEquals(36, admin.getOpenView().getTopInventory().getSize());
            assertTrue(slot(admin, 0).startsWith("COBBLESTONE x1 {name=Echo of Cobblestone"), slot(admin, 0));
            // In the 36-slot server view, the info item moves from slot 13 to slot 31.
            assertTrue(slot(admin, 31).contains("Realm: nether, Viewing ledger: Server"), slot(admin, 31));
        }
        // The deltas trace the session: offers of +64 and +10, a withdrawal of -64, a delete of
        // the remaining 10 logged as -10, then Pages +3 (1 to 4) and -2 (4 to 2).
        assertEquals(List.of("GUI_OFFER STONE 64", "GUI_OFFER STONE 10", "GUI_WITHDRAW STONE -64", "GUI_DELETE STONE -10", "GUI_SLOTS_SET - 3", "GUI_SLOTS_SET - -2"),
                rows(folder, "select action||' '||ifnull(material,'-')||' '||delta from pocket_admin_audit order by id"));
    }

    @Test
    void inspectRefusesWithoutTheAdminNodesAndForeignItems() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            StandInPlayer mod = t.join("Mod");
            // Mod is not an op and holds only the inspect node at first. The admin set gives Steve
            // STONE 5 in the ledger but binds no Page.
            t.run("perm Mod tomeofechoes.admin.inspect true", "tomeadmin set Steve STONE 5", "tome give Mod", "give Mod ENDER_EYE 1", "give Mod DIRT 1");
            t.run("sudo Mod tomeadmin inspect Steve");
            assertEquals("Tome: Steve", title(mod));
            t.take();
            // raw 45 = the Tome, 46 = the ender eye, 47 = dirt; page 1 is sealed
            t.run("click Mod 47 SHIFT_LEFT", "click Mod 9", "click Mod 1");
            String out = t.take();
            assertTrue(out.contains("[Mod] chat: You cannot rewrite this Tome."), out);
            assertTrue(out.contains("[Mod] chat: You cannot change the Tome's sealed pages."), out);
            // With adjust granted, clicking slot 9 turns the unlock tool back off. Dirt is refused
            // because Page 0 is named for STONE, and the Tome lifted from raw 45 cannot be offered
            // either.
            t.run("perm Mod tomeofechoes.admin.adjust true", "click Mod 9", "click Mod 47 SHIFT_LEFT", "click Mod 45", "click Mod 0");
            out = t.take();
            assertTrue(out.contains("[Mod] chat: That Echo is not named in this Tome."), out);
            assertTrue(out.contains("[Mod] chat: The Rift will not take the Tome."), out);
            // After the Tome goes back, the ender eye is lifted from raw 46 and refused as a
            // non-block.
            t.run("click Mod 45", "click Mod 46", "click Mod 0");
            assertTrue(t.take().contains("[Mod] chat: Only placeable blocks can become Echoes."));
            // Clicking raw 46 puts the eye back before the view is closed.
            t.run("click Mod 46", "close Mod", "sudo Mod tomeadmin inspect Nobody");
            assertTrue(t.take().contains("[Mod] chat: Could not resolve player/uuid."));
            assertEquals(5, stored(t, "default", "STONE"));
            assertEquals(0, stored(t, "default", "DIRT"));
            // Page 0 still has no bound material even though the ledger holds STONE 5, so none of
            // the refused clicks bound it.
            assertNull(t.plugin().getPocketTrackingManager().getSlotMaterial("default", STEVE, 0, null));
        }
    }

    @Test
    void inspectRiftlinkShowsAPartysTomeReadOnly() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            StandInPlayer admin = t.joinOp("Admin");
            // Steve binds a linked page to stone through his Tome's Riftlink mode
            t.run("sudo Steve tome riftlink create Crew", "tome give Steve", "give Steve STONE 64",
                    "sneak Steve on", "leftclick Steve air", "click Steve 17");
            // Raw 46 is Steve's hotbar slot 1, where the stone sits beside the Tome in slot 0.
            // Dropping it on Page 0 binds the linked Page with all 64.
            t.run("click Steve 46", "click Steve 0");
            t.run("close Steve", "give Admin DIRT 5");
            t.take();

            t.run("sudo Admin tomeadmin inspect riftlink crew");
            assertEquals("Riftlink Echoes", admin.getOpenView().getTitle());
            assertTrue(slot(admin, 0).startsWith("STONE x1 {name=Linked Echo of Stone, lore=[Echoes adrift: 64]"), slot(admin, 0));
            assertTrue(slot(admin, 17).contains("Inspecting linked pages for Crew, This view is read-only."), slot(admin, 17));
            // neither a withdrawal nor an offer goes through
            t.run("click Admin 0", "click Admin 45", "click Admin 0");
            assertNull(admin.getItemOnCursor());
            assertEquals("DIRT x5", Console.describe(admin.getInventory().getItem(0)));
            assertTrue(slot(admin, 0).contains("Echoes adrift: 64"), slot(admin, 0));

            // The lowercase "crew" opened "Crew" earlier, so the lookup here ignores case. The
            // console run fails because it has no view to open.
            t.run("sudo Admin tomeadmin inspect riftlink Nope", "tomeadmin inspect riftlink Crew");
            String out = t.take();
            assertTrue(out.contains("[Admin] chat: That Riftlink could not be found."), out);
            assertTrue(out.contains("This command must be run by a player."), out);
        }
    }
}
