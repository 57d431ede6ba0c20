/*
 * Checks the plugin's first start and a restart on the same folder. On the first start the plugin
 * must be enabled, write config.yml, realms.yml and storage.db, register three recipes under the
 * tomeofechoes:pocket_ prefix, and answer both console and player commands. An amount set before
 * the first server closes must be read back by the second server.
 */
package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;

class PluginStartTest {
    @Test
    void enablesWritesItsFilesAndAnswersItsCommands() throws Exception {
        // Declared outside the first try block so the second server can reopen the same folder.
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            assertTrue(t.plugin().isEnabled());
            for (String name : new String[] {"config.yml", "realms.yml", "storage.db"}) {
                assertTrue(new File(t.dataFolder(), name).isFile(), name);
            }
            // the Tome recipe and both upgrade recipes are registered
            assertEquals(3, t.server.getRecipes().stream().map(r -> ((org.bukkit.Keyed) r).getKey().toString())
                    .filter(key -> key.startsWith("tomeofechoes:pocket_")).count());
            t.take();
            t.run("tomeadmin realm list");
            assertTrue(t.take().contains("- default (default)"));
            t.join("Steve");
            t.run("sudo Steve tome");
            assertTrue(t.take().contains("/tome give [player]"));
            t.run("sudo Steve tomereloadgui");
            // Steve is not an op, so the reply must mention permission; Alex, an op, gets a reply
            // about reloading.
            assertTrue(t.take().contains("permission"));
            t.joinOp("Alex");
            t.run("tomereloadgui");
            assertTrue(t.take().toLowerCase().contains("reload"));
            // an amount written before the stop is there after a restart
            t.run("tomeadmin set Steve STONE 12");
        }
        // Passing the folder starts the server on the files the first server left behind,
        // including storage.db.
        try (TestServer t = new TestServer(folder)) {
            assertEquals(12, t.plugin().getStorageManager().getAmount(
                    com.example.standin.StandInServer.offlineUuid("Steve"), "STONE"));
        }
    }
}
