/*
 * Drives a TestServer through console commands to check tab completion, the admin reload command
 * and the GUI reload command. Each test opens its own server in try-with-resources and reads
 * printed output with take(), so the order of run and take calls decides which output an assertion
 * sees. Completions are filtered by typed prefix and by the player's permission nodes. Reloads are
 * checked by editing the data folder's YAML files and watching the new values take effect. GUI
 * rebuilds are checked by counting sounds and stored amounts.
 */
package com.example.pocketdimension;

import static com.example.pocketdimension.TestServer.config;
import static com.example.pocketdimension.TestServer.out;
import static com.example.pocketdimension.TestServer.slot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** J13 tab completion, J14 /tomeadmin reload, J15 /tomereloadgui. */
class AdminReloadTest {

    /** The completions NAME gets for the partly typed line. */
    private static String tab(TestServer t, String name, String line) {
        // The first take empties the pending output, so the second one holds only the reply to
        // this tab request.
        t.take();
        t.run("tab " + name + " " + line);
        String out = t.take();
        // Skips the 13-character marker "completions: ", so a reply ending "completions: [cull]"
        // yields "[cull]".
        return out.substring(out.indexOf("completions: ") + 13);
    }

    /**
     * Replaces every occurrence of from. The assertion fails the test when from is absent, instead
     * of leaving the file unchanged and letting later checks pass or fail for another reason.
     */
    private static void edit(File file, String from, String to) throws Exception {
        Path path = file.toPath();
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void tabCompletionFollowsPermissionAndPrefix() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            t.joinOp("Alex");
            // Steve is not an op, so give is left out; Alex, an op, gets it in the same sorted
            // list.
            assertEquals("[cull, leaderboard, riftlink, sound]", tab(t, "Steve", "tome "));
            assertEquals("[cull, give, leaderboard, riftlink, sound]", tab(t, "Alex", "tome "));
            // Upper-case C still matches cull, and later "st" matches Steve, so prefix matching
            // ignores case.
            assertEquals("[cull]", tab(t, "Steve", "tome C"));
            assertEquals("[off, on]", tab(t, "Steve", "tome sound o"));
            assertEquals("[Steve]", tab(t, "Alex", "tome give st"));
            assertEquals("[info, invite]", tab(t, "Steve", "tome riftlink in"));
            assertEquals("[]", tab(t, "Steve", "tomeadmin "));
            assertEquals("[realm, reload, reset]", tab(t, "Alex", "tomeadmin re"));
            assertEquals("[upgrade, upgrade-diamond, upgrade-netherite, use]", tab(t, "Alex", "tomeadmin realm allow default u"));
            // Revoking cull and riftlink.invite removes those words and the arguments under them.
            // Granting admin.reload alone opens the tomeadmin list, but only to reload.
            t.run("perm Steve tomeofechoes.cull false", "perm Steve tomeofechoes.riftlink.invite false",
                    "perm Steve tomeofechoes.admin.reload true");
            assertEquals("[]", tab(t, "Steve", "tome c"));
            assertEquals("[]", tab(t, "Steve", "tome cull "));
            assertEquals("[info]", tab(t, "Steve", "tome riftlink in"));
            assertEquals("[reload]", tab(t, "Steve", "tomeadmin "));
            // With the use node revoked, only leaderboard is still offered.
            t.run("perm Steve tomeofechoes.use false");
            assertEquals("[leaderboard]", tab(t, "Steve", "tome "));
        }
    }

    @Test
    void reloadPutsAChangedSettingInForce() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            // With item-max at its default of -1, the cull reply says there is nothing to cull,
            // and Steve, lacking the admin node, is refused the reload.
            t.run("sudo Steve tome cull on", "sudo Steve tomeadmin reload");
            String out = t.take();
            assertTrue(out.contains("The Rift is endless. There is nothing to cull."), out);
            assertTrue(out.contains("[Steve] chat: You don't have permission to do that."), out);
            // Both edits must find the default text exactly, as edit asserts, or the test stops
            // here.
            edit(new File(t.dataFolder(), "config.yml"), "item-max: -1", "item-max: 100");
            edit(new File(t.dataFolder(), "realms.yml"), "leaderboard: true", "leaderboard: false");
            // written just before the reload, which closes and reopens the ledger
            t.run("tomeadmin set Steve STONE 12", "tomeadmin reload");
            assertTrue(t.take().contains("The Tome's sigils realign."));
            t.run("sudo Steve tome cull on", "sudo Steve tome leaderboard");
            out = t.take();
            // The page limit of 100 and the refused leaderboard show that the reload read both
            // edited files again.
            assertTrue(out.contains("Current Page limit: 100 Echoes per material."), out);
            assertTrue(out.contains("The Tome's ledger cannot be read in this realm."), out);
            // The amount of 12 set before the reload is still stored after it.
            assertEquals(12, t.plugin().getStorageManager().getAmount(StandInServer.offlineUuid("Steve"), "STONE"));
        }
    }

    @Test
    void aReloadRenewsTheAdminViewsPagesAndKeepsOneInstructionsScreen() throws Exception {
        try (TestServer t = new TestServer()) {
            // Switches to server mode and rewrites the materials list. The regex keeps the header
            // as $1 and replaces every item line with GRAVEL then STONE, so the inspected pages
            // show that new list in its order.
            config(t, "mode: player", "mode: server", "(    materials:\n)(      - \\w+\n)+", "$1      - GRAVEL\n      - STONE\n");
            StandInPlayer admin = t.joinOp("Admin");
            t.run("sudo Admin tomeadmin inspect Admin");
            assertTrue(slot(admin, 0).startsWith("GRAVEL x1"), slot(admin, 0));
            assertTrue(slot(admin, 1).startsWith("STONE x1"), slot(admin, 1));

            // after both reloads closing the instructions screen sounds its three notes once
            t.run("close Admin", "sudo Admin tomereloadgui", "tome give Admin", "sneak Admin on", "leftclick Admin air", "click Admin 13");
            assertEquals("Tome of Echoes: Instructions", admin.getOpenView().getTitle());
            // Three "sound: " markers split the output into four pieces, so this checks for
            // exactly three notes.
            assertEquals(4, out(t, "close Admin").split("sound: ").length);
        }
    }

    @Test
    void reloadGuiTakesAnyOfItsThreeNodesAndTheTomeStillWorks() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = t.join("Steve");
            // Each node is granted and revoked within the same run, so every pass starts without
            // permission and shows that this node alone is enough.
            for (String node : new String[] {"tomeofechoes.reload", "tomeofechoes.admin.reload", "pocketdimension.reload"}) {
                t.take();
                t.run("sudo Steve tomereloadgui");
                assertTrue(t.take().contains("[Steve] chat: You don't have permission to do that."), node);
                t.run("perm Steve " + node + " true", "sudo Steve tomereloadgui", "perm Steve " + node + " false");
                String out = t.take();
                assertTrue(out.contains("[Steve] chat: Listening for the Rift... (reloading GUI)"), out);
                assertTrue(out.contains("[Steve] chat: The Tome's sigils realign."), out);
            }
            // after three rebuilds one set of GUI listeners answers: one bind and deposit, once
            t.run("tome give Steve", "give Steve STONE 10", "sneak Steve on", "leftclick Steve air", "click Steve 46", "click Steve 0");
            // The stored total is 10, the size of the one stack that was given, and the cursor is
            // left empty afterwards.
            assertEquals(10, t.plugin().getStorageManager().getAmount(steve.getUniqueId(), "STONE"));
            assertTrue(steve.getItemOnCursor() == null || steve.getItemOnCursor().getType().isAir());
            assertEquals("Tome of Echoes", steve.getOpenView().getTitle());
        }
    }
}
