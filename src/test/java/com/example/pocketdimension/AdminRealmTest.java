/*
 * Runs /tomeadmin realm commands against the server under test, then checks realms.yml on disk and
 * what Steve is refused in a world mapped to realm nether. Each flag change goes through the with
 * helper, which prints and returns the output of Steve's actions. The crafting helpers locate the
 * Tome again before every craft, because a craft puts it back into whatever slot it lands in.
 */
package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J18: /tomeadmin realm ... and what each realm flag stops a player doing in a world of that realm. */
class AdminRealmTest {
    private static YamlConfiguration realms(TestServer t) {
        // The file is loaded fresh on every call, so each assertion sees what the latest command
        // saved to disk.
        return YamlConfiguration.loadConfiguration(new File(t.dataFolder(), "realms.yml"));
    }

    private static int stone(TestServer t) {
        // Always reads Steve's PLAYER-mode stone in realm nether, where the flag test keeps him.
        return t.plugin().getStorageManager().getAmount(PocketTrackingManager.TrackingMode.PLAYER, "nether",
                StandInServer.offlineUuid("Steve"), "STONE");
    }

    /** The crafting-grid token for Steve's Tome, wherever the last craft put it back. */
    private static String tome(StandInPlayer steve) {
        ItemStack[] items = steve.getInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            // The returned token is the inventory index prefixed by "#", which the craft and smith
            // commands use to refer to that stack.
            if (items[i] != null && items[i].getType() == Material.KNOWLEDGE_BOOK) return "#" + i;
        }
        throw new AssertionError("Steve has no Tome");
    }

    /** Sets one flag of realm nether, lets Steve act, and returns what was printed. */
    private static String with(TestServer t, String flag, String... lines) {
        // The flag argument carries both the feature and its value, as in "use false".
        t.run("tomeadmin realm allow nether " + flag);
        t.take();
        t.run(lines);
        return t.take();
    }

    private static String smith(StandInPlayer steve) {
        return "smith Steve NETHERITE_UPGRADE_SMITHING_TEMPLATE " + tome(steve) + " NETHERITE_INGOT";
    }

    private static String ring(StandInPlayer steve) {
        String d = "DIAMOND_BLOCK ";
        // The Tome sits in the centre of the 3x3 grid, with four diamond blocks before it and four
        // after.
        return "craft Steve " + d + d + d + d + tome(steve) + " " + d + d + d + d;
    }

    @Test
    void realmCommandsEditRealmsYmlAndTheWorldsRealmGatesThePlayer() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            t.run("tomeadmin realm create nether", "tomeadmin realm setrealm world_nether nether",
                    "tomeadmin realm allow nether leaderboard false", "world Steve world_nether", "sudo Steve tome leaderboard");
            assertTrue(t.take().contains("[Steve] chat: The Tome's ledger cannot be read in this realm."));
            YamlConfiguration file = realms(t);
            assertEquals(List.of("world_nether"), file.getStringList("realms.nether.worlds"));
            assertFalse(file.getBoolean("realms.nether.allow.leaderboard", true));
            // A fallback of false can only pass if create wrote the use key as true.
            assertTrue(file.getBoolean("realms.nether.allow.use", false));
            t.run("tomeadmin realm show nether");
            String out = t.take();
            assertTrue(out.contains("Worlds: world_nether") && out.contains("- leaderboard = false"), out);

            // without its mapping the world falls back to the default realm
            t.run("tomeadmin realm clearworld world_nether", "sudo Steve tome leaderboard");
            assertTrue(t.take().contains("[Steve] chat: The ledger is blank."));
            assertEquals(List.of(), realms(t).getStringList("realms.nether.worlds"));

            // ... which may itself be changed, and then cannot be deleted
            t.run("tomeadmin realm default nether", "sudo Steve tome leaderboard", "tomeadmin realm list", "tomeadmin realm delete nether");
            out = t.take();
            assertTrue(out.contains("[Steve] chat: The Tome's ledger cannot be read in this realm."), out);
            assertTrue(out.contains("- nether (default) worlds: (fallback only)"), out);
            assertTrue(out.contains("You cannot delete the default realm."), out);
            assertEquals("nether", realms(t).getString("default-realm"));

            // The default has to move back to default before nether can be deleted.
            t.run("tomeadmin realm default default", "tomeadmin realm delete nether", "sudo Steve tome leaderboard");
            out = t.take();
            assertTrue(out.contains("Deleted realm nether."), out);
            assertTrue(out.contains("[Steve] chat: The ledger is blank."), out);
            assertNull(realms(t).getConfigurationSection("realms.nether"));
            assertEquals("default", realms(t).getString("default-realm"));
        }
    }

    @Test
    void aRealmsFileThatDoesNotParseIsLeftAsTheAdminWroteIt() throws Exception {
        File folder = Files.createTempDirectory("tome-test").toFile();
        File file = new File(folder, "plugins/TomeOfEchoes/realms.yml");
        file.getParentFile().mkdirs();
        // The flow list opened by "[world" is never closed, so the YAML cannot parse.
        String broken = "default-realm: overworld\nrealms:\n  overworld:\n    worlds: [world\n    allow:\n      use: true\n";
        Files.writeString(file.toPath(), broken);
        try (TestServer t = new TestServer(folder)) {
            assertTrue(t.take().contains("Failed to load realms.yml"));
            // The load failure leaves the file byte for byte as written, and no defaults are
            // written over it.
            assertEquals(broken, Files.readString(file.toPath()));
        }
    }

    @Test
    void eachRealmFlagStopsItsFeatureAndUseStopsAllButTheLeaderboard() throws Exception {
        try (TestServer t = new TestServer()) {
            StandInPlayer steve = t.join("Steve");
            File config = new File(t.dataFolder(), "config.yml");
            Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("item-max: -1", "item-max: 100"));
            // Steve plays in world_nether (realm nether) with a Tome whose first page holds 64 stone there
            t.run("tomeadmin reload", "tomeadmin realm create nether", "tomeadmin realm setrealm world_nether nether", "world Steve world_nether",
                    "tome give Steve", "give Steve STONE 64", "sneak Steve on", "leftclick Steve air", "click Steve 46", "click Steve 0");
            t.run("close Steve", "sneak Steve off");
            assertEquals(64, stone(t));

            // With use off, the Tome will not open, the stone pickup is not deposited, and culling
            // is refused, yet the leaderboard still answers with 64.
            String out = with(t, "use false", "sneak Steve on", "leftclick Steve air", "sneak Steve off",
                    "pickup Steve STONE 5", "sudo Steve tome cull on", "sudo Steve tome leaderboard");
            assertTrue(out.contains("[Steve] chat: The Tome will not open in this realm."), out);
            assertNull(steve.getOpenView());
            assertTrue(out.contains("[Steve] chat: The Tome will not cull Echoes in this realm."), out);
            assertTrue(out.contains("[Steve] chat: #1 Steve - 64"), out);
            assertEquals(64, stone(t));

            // Autodeposit off keeps the pickup out of the ledger (64). Switched on, the next
            // pickup of 5 lands, giving 69.
            with(t, "use true", "tomeadmin realm allow nether autodeposit false", "pickup Steve STONE 5");
            assertEquals(64, stone(t));
            with(t, "autodeposit true", "pickup Steve STONE 5");
            assertEquals(69, stone(t));

            // attuned while allowed, placement is refused once the flag (by its old name) is off
            t.run("sneak Steve on", "leftclick Steve air", "click Steve 0 RIGHT", "close Steve", "sneak Steve off");
            // Clicking the UP face of the block at y 63 targets the air at y 64.
            out = with(t, "placement false", "rightclick Steve block 0 63 0 UP");
            assertTrue(out.contains("[Steve] chat: The Rift will not answer placement in this realm."), out);
            assertEquals(Material.AIR, t.server.getWorld("world_nether").getBlockAt(0, 64, 0).getType());
            with(t, "place true", "rightclick Steve block 0 63 0 UP");
            assertEquals(Material.STONE, t.server.getWorld("world_nether").getBlockAt(0, 64, 0).getType());
            // The one placed Echo takes 69 down to 68.
            assertEquals(68, stone(t));

            out = with(t, "cull false", "sudo Steve tome cull on");
            assertTrue(out.contains("[Steve] chat: The Tome will not cull Echoes in this realm."), out);
            out = with(t, "cull true", "sudo Steve tome cull on");
            assertTrue(out.contains("[Steve] chat: The Tome will release excess Echoes beyond a full Page."), out);
            out = with(t, "leaderboard false", "sudo Steve tome leaderboard");
            assertTrue(out.contains("[Steve] chat: The Tome's ledger cannot be read in this realm."), out);

            // upgrades: "upgrade" stops both kinds, each kind (also by its short name) stops its own
            assertTrue(with(t, "upgrade false", ring(steve)).contains("craft: no result"));
            // Enabling upgrade-netherite is not enough while upgrade is still false, so the smith
            // yields nothing.
            assertTrue(with(t, "upgrade-netherite true", smith(steve)).contains("smith: no result"));
            assertTrue(with(t, "upgrade true", "tomeadmin realm allow nether diamond false", ring(steve)).contains("craft: no result"));
            assertTrue(with(t, "netherite false", smith(steve)).contains("smith: no result"));
            // Only once diamond is back on does the ring craft give a Tome.
            out = with(t, "upgrade-diamond true", ring(steve));
            assertTrue(out.contains("[Steve] crafted KNOWLEDGE_BOOK"), out);
        }
    }

    @Test
    void realmCommandArgumentErrors() throws Exception {
        try (TestServer t = new TestServer()) {
            t.join("Steve");
            t.run("tomeadmin realm create nether");
            // Each pair holds a command and a fragment of its output. The unknown subcommand
            // teleport gets the usage list, which includes the clearworld line.
            String[][] refusals = {
                {"tomeadmin realm create nether", "That realm already exists."},
                {"tomeadmin realm delete mars", "That realm does not exist."},
                {"tomeadmin realm delete default", "You cannot delete the default realm."},
                {"tomeadmin realm allow nether fly false", "Unknown realm feature. Use one of: use, place, autodeposit, cull, leaderboard, upgrade, upgrade-diamond, upgrade-netherite."},
                {"tomeadmin realm allow nether use maybe", "Expected true or false."},
                {"tomeadmin realm allow nether use", "Usage: /tomeadmin realm allow <realm>"},
                {"tomeadmin realm setrealm world_nether", "Usage: /tomeadmin realm setrealm <world> <realm>"},
                {"tomeadmin realm teleport", "- /tomeadmin realm clearworld <world>"},
                {"sudo Steve tomeadmin realm create moon", "[Steve] chat: You don't have permission to do that."},
            };
            for (String[] refusal : refusals) {
                t.run(refusal[0]);
                String said = t.take();
                assertTrue(said.contains(refusal[1]), refusal[0] + " -> " + said);
            }
            // None of the refusals created or removed a realm or flipped a flag, not even the "use
            // maybe" attempt.
            assertEquals(java.util.Set.of("default", "nether"), realms(t).getConfigurationSection("realms").getKeys(false));
            assertTrue(realms(t).getBoolean("realms.nether.allow.use", false));
            // names are trimmed of the key separator: a|b is stored as a_b
            t.run("tomeadmin realm create a|b");
            assertTrue(t.take().contains("Created realm a_b."));
        }
    }
}
