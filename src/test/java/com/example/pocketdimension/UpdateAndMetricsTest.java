/*
 * Covers the update check and the bStats metrics hook. The checker is aimed at a small local HTTP
 * server through the tomeofechoes.modrinth-api system property: serve sets it to the server's
 * port, and stop points it at port 1. Each test therefore serves exactly the version list it
 * needs. Version ordering is checked directly on VersionComparator, and the metrics tests read the
 * figures StorageManager reports after a restart, along with the bStats files in the server
 * folder.
 */
package com.example.pocketdimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pocketdimension.update.ModrinthUpdateChecker;
import com.example.pocketdimension.update.VersionComparator;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** J33 update check (a made-up version list served from this machine) and J34 bStats metrics. */
class UpdateAndMetricsTest {
    private static final String API = "tomeofechoes.modrinth-api";
    private static final String PAGE = "https://modrinth.com/plugin/tome-of-echoes";
    /**
     * A beta, a release with two files, a listed entry without version_type, and a newer draft;
     * because latest("1.0.0") must give 1.2.0, the draft 5.0.0 must never be picked.
     */
    private static final String VERSIONS = "[\n"
            + " {\"version_number\": \"9.0.0-beta.1\", \"version_type\": \"beta\", \"status\": \"listed\"},\n"
            + " {\"version_number\": \"1.2.0\", \"version_type\": \"release\", \"status\": \"listed\", \"changelog\": \"{fixed}\",\n"
            + "  \"files\": [{\"hashes\": {\"sha1\": \"ab\"}, \"url\": \"https://cdn.example/other.jar\", \"primary\": false},"
            + " {\"hashes\": {\"sha1\": \"cd\"}, \"url\": \"https://cdn.example/tome-1.2.0.jar\", \"primary\": true}],"
            + "  \"dependencies\": [{\"project_id\": \"x\", \"dependency_type\": \"optional\"}]},\n"
            + " {\"version_number\": \"1.1.0\", \"status\": \"listed\"},\n"
            + " {\"version_number\": \"5.0.0\", \"version_type\": \"release\", \"status\": \"draft\"}\n"
            + "]";

    /** Serves body (with the given HTTP status) at /project/tome-of-echoes/version on 127.0.0.1. */
    private static HttpServer serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // property.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/project/tome-of-echoes/version", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // Set before the test server starts, so the check the plugin runs while enabling reads
        // this address.
        System.setProperty(API, "http://127.0.0.1:" + http.getAddress().getPort());
        return http;
    }

    private static void stop(HttpServer http) {
        http.stop(0);
        // The property is left pointing at port 1 on this machine rather than cleared, so later
        // checks still stay local.
        System.setProperty(API, "http://localhost:1");
    }

    private static String latest(String current) throws Exception {
        return new ModrinthUpdateChecker("tome-of-echoes", PAGE).fetchLatest(current).getLatestVersion();
    }

    @Test
    void anOpWhoJoinsIsToldOfTheNewerVersion() throws Exception {
        HttpServer http = serve(200, VERSIONS);
        try (TestServer t = new TestServer()) {
            String log = "";
            // The result arrives while the server runs, so the log is polled every 50 ms for up to
            // 10 seconds until the Download line appears.
            for (long end = System.currentTimeMillis() + 10_000; !log.contains("Download:") && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                log += t.take();
            }
            // 1.0.0 is the running version; 1.2.0 beats 1.1.0, the beta is skipped for a stable
            // version, and the draft 5.0.0 is ignored.
            assertTrue(log.contains("A new TomeOfEchoes version is available: 1.0.0 -> 1.2.0"), log);
            t.join("Steve");
            t.joinOp("Alex");
            String out = t.take();
            assertTrue(out.contains("[Alex] chat: Tome of Echoes: A new version is available: 1.0.0 -> 1.2.0"), out);
            assertTrue(out.contains("[Alex] chat: Download: https://"), out);
            // Only ops are told; Steve joined without op.
            assertFalse(out.contains("[Steve] chat: Tome of Echoes: A new version") || out.contains("[Steve] chat: Download"), out);
            // with update-check.notify-ops-on-join off, an op is not told
            File config = new File(t.dataFolder(), "config.yml");
            // Plain replace followed by a reload; an op who joins after this gets no notice.
            Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("notify-ops-on-join: true", "notify-ops-on-join: false"));
            t.run("tomeadmin reload");
            t.take();
            t.joinOp("Notch");
            assertFalse(t.take().contains("[Notch] chat:"));
        } finally {
            stop(http);
        }
    }

    @Test
    void theCheckerPicksTheNewestSuitableVersion() throws Exception {
        HttpServer http = serve(200, VERSIONS);
        try {
            // A stable version only ever gets the newest listed release; a missing type is a release.
            assertEquals("1.2.0", latest("1.0.0"));
            // With no current version the newest listed release is still reported.
            assertEquals("1.2.0", latest(null));
            // A prerelease gets a newer release first, then a newer prerelease, else the newest release.
            assertEquals("1.2.0", latest("1.1.5-rc.1"));
            // No release is newer than 1.3.0-beta.2, so the newer beta, 9.0.0-beta.1, is chosen.
            assertEquals("9.0.0-beta.1", latest("1.3.0-beta.2"));
            // Nothing listed is newer than 10.0.0-alpha, so the answer falls back to the newest
            // release rather than failing.
            assertEquals("1.2.0", latest("10.0.0-alpha"));
            // the primary file's address, past the nested hashes and braces in strings
            assertEquals("https://cdn.example/tome-1.2.0.jar",
                    new ModrinthUpdateChecker("tome-of-echoes", PAGE).fetchLatest("1.0.0").getDownloadUrl());
        } finally {
            stop(http);
        }
        // A single listed entry with neither files nor a type.
        http = serve(200, "[{\"version_number\": \"2.0.0\", \"status\": \"listed\"}]");
        try {
            // Without files the project page is offered.
            assertEquals(PAGE, new ModrinthUpdateChecker("tome-of-echoes", PAGE).fetchLatest("1.0.0").getDownloadUrl());
        } finally {
            stop(http);
        }
        // A 500 status, an empty list, and a list holding only a beta for a stable 1.0.0 each make
        // fetchLatest throw.
        for (String[] bad : new String[][] {{"500", VERSIONS}, {"200", "[]"},
                {"200", "[{\"version_number\": \"2.0.0\", \"version_type\": \"beta\", \"status\": \"listed\"}]"}}) {
            HttpServer failing = serve(Integer.parseInt(bad[0]), bad[1]);
            try {
                assertThrows(Exception.class, () -> latest("1.0.0"), bad[1]);
            } finally {
                stop(failing);
            }
        }
    }

    @Test
    void versionComparison() {
        // Each pair is newer then older: numeric parts compare as numbers (1.10 > 1.9.9, beta.10 >
        // beta.9), a release beats its prerelease, a longer tag beats its prefix, alphanumeric
        // tags outrank numeric ones (rc > 1), a leading v is dropped, and any version beats null.
        String[][] newer = {{"1.10.0", "1.9.9"}, {"1.2.0", "1.2.0-rc.1"}, {"1.2.0-rc.2", "1.2.0-rc.1"},
                {"1.2.0-beta.10", "1.2.0-beta.9"}, {"1.0.0-alpha.1", "1.0.0-alpha"}, {"1.0.0-beta", "1.0.0-alpha"},
                {"1.0.0-rc", "1.0.0-1"}, {"v2", "1.99"}, {"1.0.1", null}};
        for (String[] pair : newer) {
            assertTrue(VersionComparator.isNewer(pair[0], pair[1]), pair[0] + " > " + pair[1]);
            // The reverse check makes sure isNewer is strict in both directions.
            assertFalse(VersionComparator.isNewer(pair[1], pair[0]), pair[1] + " < " + pair[0]);
        }
        // Missing parts count as zero, build metadata after + and the case of tags are ignored,
        // and "0" compares equal to null.
        String[][] same = {{"v1.2", "1.2.0"}, {"1.2.0+build.5", "1.2.0"}, {"1.0.0-RC.1", "1.0.0-rc.1"}, {"0", null}};
        for (String[] pair : same) {
            assertEquals(0, VersionComparator.compare(pair[0], pair[1]), pair[0] + " = " + pair[1]);
        }
        assertTrue(VersionComparator.isPrerelease("1.0.0-beta-2"));
        // A hyphen after + belongs to build metadata, so that version is not a prerelease.
        assertFalse(VersionComparator.isPrerelease("1.0.0+build-2"));
    }

    @Test
    void metricsStartAndTheChartFiguresFollowTheLedger() throws Exception {
        UUID steve = com.example.standin.StandInServer.offlineUuid("Steve");
        File folder;
        try (TestServer t = new TestServer()) {
            folder = t.folder;
            assertTrue(t.take().contains("bStats metrics enabled."));
            // Enabling metrics writes a bStats config holding a server id.
            assertTrue(Files.readString(new File(folder, "plugins/bStats/config.yml").toPath()).contains("serverUuid"));
            t.join("Steve");
            // Steve binds page 0 with 10 stone, attunes it and places one block from storage.
            t.run("tome give Steve", "give Steve STONE 10", "sneak Steve on", "leftclick Steve air", "sneak Steve off",
                    "click Steve 46", "click Steve 0", "click Steve 0 RIGHT", "close Steve",
                    "setblock world 5 63 5 DIRT", "rightclick Steve block 5 63 5 UP");
            // Right-clicking the top face of the dirt at y 63 places stone at y 64, taking one
            // from the 10 stored.
            assertEquals(org.bukkit.Material.STONE, t.server.getWorld("world").getBlockAt(5, 64, 5).getType());
            assertEquals(9, t.plugin().getStorageManager().getAmount(steve, "STONE"));
        }
        // A fresh server on the same folder reads every figure back: 9 stored against 10 ever
        // collected, one placement, one user counted under "1", and page 0 still attuned to stone.
        try (TestServer t = new TestServer(folder)) {
            StorageManager s = t.plugin().getStorageManager();
            assertEquals(9, s.getTotalSavedEchoCount());
            assertEquals(Map.of("STONE", 9), s.getStoredEchoTotalsByMaterial());
            assertEquals(10, s.getLifetimeCollectedTotal());
            assertEquals(Map.of("STONE", 10), s.getLifetimeCollectedTotalsByMaterial());
            assertEquals(1, s.getMetricCounter("placements_from_echoes"));
            assertEquals(1, s.getTomeUserCount());
            assertEquals(Map.of("1", 1), s.getPlayerModeUnlockedSlotsDistribution(1));
            assertEquals(Map.of(0, "STONE"), t.plugin().getPocketTrackingManager().getAllSlotMaterials(steve));
        }
    }

    @Test
    void metricsStayOffWhenSwitchedOffOrWithoutAnId() throws Exception {
        // Two configs: metrics switched off with an id set, and switched on with plugin-id 0.
        for (String metrics : new String[] {"enabled: false\n    plugin-id: 31336", "enabled: true\n    plugin-id: 0"}) {
            File folder = Files.createTempDirectory("tome-test").toFile();
            File data = new File(folder, "plugins/TomeOfEchoes");
            data.mkdirs();
            Files.writeString(new File(data, "config.yml").toPath(),
                    "config-version: 5\nmetrics:\n  bstats:\n    " + metrics + "\n");
            try (TestServer t = new TestServer(folder)) {
                String log = t.take();
                assertFalse(log.contains("bStats metrics enabled."), log);
                assertFalse(new File(folder, "plugins/bStats").exists());
                // Only the enabled-but-no-id case logs the plugin-id warning; in neither case is
                // metrics enabled or the bStats folder created.
                assertEquals(metrics.contains("true"), log.contains("metrics.bstats.plugin-id is not set"), log);
            }
        }
    }
}
