/*
 * Checks what the plugin does at startup with files left from older layouts: config.yml rewriting
 * and merging with timestamped backups, and the import of legacy YAML ledgers into SQLite. Each
 * test seeds a temporary server folder through folderWith, starts a TestServer on it inside
 * try-with-resources, then checks the log from t.take(), the files on disk and the plugin's
 * managers. Starting a second TestServer on the same folder checks what persists across a restart
 * and that upgrades and imports do not repeat.
 */
package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pocketdimension.PocketTrackingManager.TrackingMode;
import com.example.standin.StandInPlayer;
import com.example.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** J2 config upgrade and J3 legacy YAML ledgers, then the rules they rest on. */
class StartAndDataTest {
    /**
     * Offline UUID of the joining player, used as the top-level key in the legacy YAML so imported
     * rows belong to the Steve who later joins.
     */
    private static final UUID STEVE = StandInServer.offlineUuid("Steve");

    /** A fresh server folder whose plugins/TomeOfEchoes holds the given files (name, text, ...). */
    private static File folderWith(String... files) throws Exception {
        // Every call gets its own new temporary directory, so tests share no files.
        File folder = Files.createTempDirectory("tome-test").toFile();
        File data = new File(folder, "plugins/TomeOfEchoes");
        // The data folder must exist before the writes below, or Files.writeString fails for lack
        // of a parent directory.
        data.mkdirs();
        // Arguments come in name, text pairs: ("config.yml", old) writes one file, and an odd
        // count throws at files[i + 1].
        for (int i = 0; i < files.length; i += 2) Files.writeString(new File(data, files[i]).toPath(), files[i + 1]);
        return folder;
    }

    private static File[] backups(File data) {
        // Backups are named config.yml.bak- plus eight digits, a dash, six digits and an optional
        // dash and number, e.g. config.yml.bak-12345678-123456-2.
        return data.listFiles((dir, name) -> name.matches("config\\.yml\\.bak-\\d{8}-\\d{6}(-\\d+)?"));
    }

    @Test
    void anOldConfigIsRewrittenKeepingTheAdminsValues() throws Exception {
        // Has no config-version and still holds the legacy rift-realms section, whose
        // allow.placement key comes out later as allow.place.
        String old = "pocket:\n  item-max: 250\n  slots:\n    max: 18\n"
                + "tracking:\n  mode: server\n  server-pages:\n    materials: [STONE, DIRT]\n"
                + "update-check:\n  enabled: false\n"
                + "rift-realms:\n  default-realm: overworld\n  realms:\n    overworld:\n      worlds: [world]\n"
                + "      allow:\n        leaderboard: false\n        placement: false\n";
        File folder = folderWith("config.yml", old);
        try (TestServer t = new TestServer(folder)) {
            File data = t.dataFolder();
            File[] backups = backups(data);
            assertEquals(1, backups.length);
            // The backup keeps the admin's file byte for byte.
            assertEquals(old, Files.readString(backups[0].toPath()));
            assertTrue(t.take().contains("Updated config.yml to the current layout. Backup: " + backups[0].getName()));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            assertEquals(5, config.getInt("config-version"));
            assertEquals(250, config.getInt("pocket.item-max"));
            assertEquals(18, config.getInt("pocket.slots.max"));
            // Keys missing from the old file take defaults: slots.base 1 here and bStats enabled
            // below.
            assertEquals(1, config.getInt("pocket.slots.base"));
            assertEquals("server", config.getString("tracking.mode"));
            assertEquals(List.of("STONE", "DIRT"), config.getStringList("tracking.server-pages.materials"));
            assertFalse(config.getBoolean("update-check.enabled"));
            assertTrue(config.getBoolean("metrics.bstats.enabled"));
            assertFalse(config.contains("rift-realms"));
            // the legacy realm section became realms.yml
            YamlConfiguration realms = YamlConfiguration.loadConfiguration(new File(data, "realms.yml"));
            assertEquals("overworld", realms.getString("default-realm"));
            assertEquals(List.of("world"), realms.getStringList("realms.overworld.worlds"));
            assertFalse(realms.getBoolean("realms.overworld.allow.leaderboard"));
            assertFalse(realms.getBoolean("realms.overworld.allow.place"));
            // No use flag was given, so the moved realm is allowed use by default.
            assertTrue(realms.getBoolean("realms.overworld.allow.use"));
            // and the kept values are the ones in force
            t.join("Steve");
            // The cull reply prints the page limit, proving item-max 250 is live; the leaderboard
            // is refused because the realm disallows it.
            t.run("sudo Steve tome cull on", "sudo Steve tome leaderboard");
            String out = t.take();
            assertTrue(out.contains("Current Page limit: 250 Echoes per material."), out);
            assertTrue(out.contains("The Tome's ledger cannot be read in this realm."), out);
        }
    }

    @Test
    void aCurrentConfigOnlyGainsMissingKeys() throws Exception {
        // Already at version 5 but lacking keys, so only a merge with a backup happens, with no
        // layout rewrite; admin-note is a key the defaults do not know.
        String current = "config-version: 5\npocket:\n  item-max: 42\n  slots:\n    base: 2\n"
                + "tracking:\n  mode: player\nadmin-note: keep me\n";
        File folder = folderWith("config.yml", current);
        File data = new File(folder, "plugins/TomeOfEchoes");
        String merged;
        try (TestServer t = new TestServer(folder)) {
            assertTrue(t.take().contains("Updated config.yml with missing default options. Backup: config.yml.bak-"));
            assertEquals(current, Files.readString(backups(data)[0].toPath()));
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            assertEquals(42, config.getInt("pocket.item-max"));
            assertEquals(2, config.getInt("pocket.slots.base"));
            assertEquals(9, config.getInt("pocket.slots.max"));
            assertEquals(1, config.getInt("pocket.upgrades.netherite-smithing.add-slots"));
            // The materials list was absent and filled with the default list of 27 entries.
            assertEquals(27, config.getStringList("tracking.server-pages.materials").size());
            assertEquals(31336, config.getInt("metrics.bstats.plugin-id"));
            assertEquals("keep me", config.getString("admin-note"));
            // Kept to compare after the next start.
            merged = Files.readString(new File(data, "config.yml").toPath());
        }
        // a complete current config is left as it is, and no backup is made
        try (TestServer t = new TestServer(folder)) {
            assertEquals(merged, Files.readString(new File(data, "config.yml").toPath()));
            // Still the single backup from the first start.
            assertEquals(1, backups(data).length);
        }
        // an old config without page materials takes them from the old gui-items.yml; values that
        // YAML would misread bare are quoted
        folder = folderWith("config.yml", "config-version: 4\nstorage:\n  sqlite:\n    file: \"ledger #1.db\"\n",
                "gui-items.yml", "items: [GRAVEL, SAND]\n");
        try (TestServer t = new TestServer(folder)) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(t.dataFolder(), "config.yml"));
            assertEquals(List.of("GRAVEL", "SAND"), config.getStringList("tracking.server-pages.materials"));
            assertEquals("ledger #1.db", config.getString("storage.sqlite.file"));
            // The SQLite ledger is created under the quoted name, space and '#' included, inside
            // the data folder.
            assertTrue(new File(t.dataFolder(), "ledger #1.db").isFile());
        }
    }

    @Test
    void legacyYamlLedgersAreImportedIntoSqlite() throws Exception {
        // storage.yml maps player to material amounts; tracked-items.yml maps player to slot
        // index, as a string key, to material.
        File folder = folderWith("storage.yml", STEVE + ":\n  STONE: 40\n  DIRT: 5\n",
                "tracked-items.yml", STEVE + ":\n  '0': STONE\n  '1': DIRT\n");
        try (TestServer t = new TestServer(folder)) {
            String log = t.take();
            assertTrue(log.contains("SQLite migration complete. Imported 2 entries."), log);
            assertTrue(log.contains("SQLite tracking migration complete. Imported 2 entries."), log);
            for (String name : new String[] {"storage.yml", "tracked-items.yml"}) {
                assertFalse(new File(t.dataFolder(), name).exists(), name);
                // Each imported file is renamed with a .bak suffix.
                assertTrue(new File(t.dataFolder(), name + ".bak").isFile(), name);
            }
        }
        // after a restart: old amounts are in the server-mode ledger, old pages bound in player mode
        try (TestServer t = new TestServer(folder)) {
            assertEquals(Map.of("STONE", 40, "DIRT", 5),
                    t.plugin().getStorageManager().getAllNonZeroAmounts(TrackingMode.SERVER, "default", STEVE));
            StandInPlayer steve = t.join("Steve");
            // Sneaking and left-clicking air opens the Tome, whose first page should show the
            // imported STONE binding.
            t.run("tome give Steve", "sneak Steve on", "leftclick Steve air");
            assertEquals(Material.STONE, steve.getOpenView().getTopInventory().getItem(0).getType());
            assertEquals(Map.of(0, "STONE", 1, "DIRT"), t.plugin().getPocketTrackingManager().getAllSlotMaterials(STEVE));
        }
    }

    @Test
    void legacyImportSkipsBadRowsAndRunsOnlyIntoEmptyTables() throws Exception {
        // Bad rows: DIRT 0 and SAND -3 are not positive, not-a-uuid is no UUID, x is no slot index
        // and slot 2 has an empty material; a storage.yml.bak already exists.
        File folder = folderWith("storage.yml", STEVE + ":\n  STONE: 7\n  DIRT: 0\n  SAND: -3\nnot-a-uuid:\n  STONE: 9\n",
                "storage.yml.bak", "older: true\n",
                "tracked-items.yml", STEVE + ":\n  '0': GRAVEL\n  x: SAND\n  '2': ''\n");
        File data = new File(folder, "plugins/TomeOfEchoes");
        try (TestServer t = new TestServer(folder)) {
            // Of all rows only STONE 7 and slot 0 GRAVEL survive the import.
            assertEquals(Map.of("STONE", 7), t.plugin().getStorageManager().getAllNonZeroAmounts(TrackingMode.SERVER, "default", STEVE));
            assertEquals(Map.of(0, "GRAVEL"), t.plugin().getPocketTrackingManager().getAllSlotMaterials(STEVE));
        }
        // an existing backup is never overwritten, so storage.yml stays; it is not imported again
        assertEquals("older: true\n", Files.readString(new File(data, "storage.yml.bak").toPath()));
        // New values are written into both legacy files; since the SQLite tables now hold rows,
        // the next start must not import them.
        Files.writeString(new File(data, "storage.yml").toPath(), STEVE + ":\n  STONE: 99\n");
        Files.writeString(new File(data, "tracked-items.yml").toPath(), STEVE + ":\n  '0': SAND\n");
        try (TestServer t = new TestServer(folder)) {
            // No migration is attempted at all.
            assertFalse(t.take().contains("Migrating"));
            // The ledger keeps 7, not the 99 now in storage.yml.
            assertEquals(7, t.plugin().getStorageManager().getAmount(TrackingMode.SERVER, "default", STEVE, "STONE"));
            assertEquals(Map.of(0, "GRAVEL"), t.plugin().getPocketTrackingManager().getAllSlotMaterials(STEVE));
            // A skipped import also leaves tracked-items.yml unrenamed.
            assertTrue(new File(data, "tracked-items.yml").isFile());
        }
    }
}
