package com.example.pocketdimension;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PocketTrackingManager {

    /**
     * Only getTrackingMode uses this; storage is keyed by player UUID in both modes.
     */
    public enum TrackingMode {
        SERVER,
        PLAYER
    }

    private final JavaPlugin plugin;

    private String sqliteUrl;

    private ExecutorService sqliteExecutor;

    /**
     * Stored instead of a material name when a slot is set to null, because the material column is
     * NOT NULL. It separates "tracked but empty" (reads return null) from "no override" (reads
     * return the caller's default).
     */
    private static final String EMPTY_MARKER = "__EMPTY__";

    /**
     * Maps "realm|uuid|slot" to a material name or EMPTY_MARKER. For example, realm "nether", slot
     * 4 becomes "nether|<uuid>|4".
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public PocketTrackingManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Runs synchronously and throws IllegalStateException if the driver or the schema setup
        // fails, so a half-initialized manager is never returned.
        initSqlite();
    }

    /**
     * Central tracking mode for the pocket realm.
     * - SERVER: one shared tracked-slot set for everyone on the server.
     * - PLAYER: each player chooses their own tracked slots.
     */
    public TrackingMode getTrackingMode() {
        try {
            // An explicit tracking.mode wins, with "legacy" as an alias for server. A missing,
            // empty or unrecognized value falls through to the older boolean flag below.
            String mode = plugin.getConfig().getString("tracking.mode", "");
            if (mode != null) {
                String m = mode.trim().toLowerCase(Locale.ROOT);
                if (m.equals("server") || m.equals("legacy")) return TrackingMode.SERVER;
                if (m.equals("player") || m.equals("player-select") || m.equals("player_select")) return TrackingMode.PLAYER;
            }
        } catch (Throwable ignored) {
        }

        try {
            // Any failure reading the config yields SERVER.
            boolean enabled = plugin.getConfig().getBoolean("tracking.player-select.enabled", false);
            return enabled ? TrackingMode.PLAYER : TrackingMode.SERVER;
        } catch (Throwable ignored) {
            return TrackingMode.SERVER;
        }
    }

    /**
     * True when each player can configure their own tracked slots.
     */
    public boolean isPlayerSelectableTrackingEnabled() {
        return getTrackingMode() == TrackingMode.PLAYER;
    }

    public Material getSlotMaterial(UUID uuid, int slot, Material defaultMaterial) {
        // The realm is resolved again on every call, so a player's realm change takes effect
        // immediately.
        return getSlotMaterial(resolvePlayerRealm(uuid), uuid, slot, defaultMaterial);
    }

    /**
     * There are three outcomes. A missing key returns defaultMaterial, EMPTY_MARKER
     * (case-insensitive) returns null, and a stored name that Material.matchMaterial cannot
     * resolve also returns defaultMaterial. A stored "DIAMOND" returns Material.DIAMOND. Negative
     * slots are not rejected here; they simply miss the cache.
     */
    public Material getSlotMaterial(String realm, UUID uuid, int slot, Material defaultMaterial) {
        if (uuid == null) return defaultMaterial;
        String key = cacheKey(realm, uuid.toString(), slot);
        String val = cache.get(key);
        if (val == null) return defaultMaterial;
        if (EMPTY_MARKER.equalsIgnoreCase(val)) return null;
        Material mat = Material.matchMaterial(val);
        return mat == null ? defaultMaterial : mat;
    }

    public void setSlotMaterial(UUID uuid, int slot, Material material) {
        setSlotMaterial(resolvePlayerRealm(uuid), uuid, slot, material);
    }

    public void setSlotMaterial(String realm, UUID uuid, int slot, Material material) {
        if (uuid == null) return;
        // Only negative slots are rejected; no upper bound is enforced.
        if (slot < 0) return;
        String uuidStr = uuid.toString();
        // A null material is stored as the marker rather than removed, so later reads return null
        // instead of the default.
        String matName = material == null ? EMPTY_MARKER : material.name();
        // The cache is written before the database task is queued, so reads on any thread see the
        // new value even before SQLite is updated.
        cache.put(cacheKey(realm, uuidStr, slot), matName);
        enqueueSqlUpsert(realm, uuidStr, slot, matName);
    }

    public void clearSlotToDefault(UUID uuid, int slot) {
        clearSlotToDefault(resolvePlayerRealm(uuid), uuid, slot);
    }

    public void clearSlotToDefault(String realm, UUID uuid, int slot) {
        if (uuid == null) return;
        if (slot < 0) return;
        String uuidStr = uuid.toString();
        // Removing the key makes reads fall back to the caller's default again, unlike
        // setSlotMaterial with null.
        cache.remove(cacheKey(realm, uuidStr, slot));
        enqueueSqlDelete(realm, uuidStr, slot);
    }

    public void clearAllSlots(UUID uuid) {
        clearAllSlots(resolvePlayerRealm(uuid), uuid);
    }

    public void clearAllSlots(String realm, UUID uuid) {
        if (uuid == null) return;
        String uuidStr = uuid.toString();
        // Sanitized realms cannot contain '|', and the prefix ends with '|', so it matches only
        // this realm and UUID and never a realm whose name merely starts the same way.
        String prefix = cachePrefix(realm, uuidStr);
        // The loop iterates over a copy of the keys so entries can be removed while looping.
        for (String key : new ArrayList<>(cache.keySet())) {
            if (key != null && key.startsWith(prefix)) {
                cache.remove(key);
            }
        }

        enqueueSqlDeleteAll(realm, uuidStr);
    }

    /**
     * Returns a sparse view of all slots that currently have an override stored in tracking.
     *
     * Values will be material names, or null for explicitly-empty ("tracked, but initially empty").
     */
    public Map<Integer, String> getAllSlotMaterials(UUID uuid) {
        return getAllSlotMaterials(resolvePlayerRealm(uuid), uuid);
    }

    /**
     * Keys "default|<uuid>|3" to "STONE" and "default|<uuid>|7" to "__EMPTY__" produce {3="STONE",
     * 7=null}. Values are the raw stored strings and are not checked against Material. Key
     * suffixes that are not integers are skipped.
     */
    public Map<Integer, String> getAllSlotMaterials(String realm, UUID uuid) {
        if (uuid == null) return Collections.emptyMap();
        String uuidStr = uuid.toString();
        String prefix = cachePrefix(realm, uuidStr);
        Map<Integer, String> out = new HashMap<>();
        for (Map.Entry<String, String> entry : new ArrayList<>(cache.entrySet())) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(prefix)) continue;
            String slotStr = key.substring(prefix.length());
            int slot;
            try {
                slot = Integer.parseInt(slotStr);
            } catch (NumberFormatException ignored) {
                continue;
            }
            String material = entry.getValue();
            if (material != null && EMPTY_MARKER.equalsIgnoreCase(material)) {
                material = null;
            }
            out.put(slot, material);
        }
        return out;
    }

    /**
     * Aggregate tracking settings across known players.
     *
     * Counts how often each material appears among the stored per-player overrides,
     * ignoring explicitly-empty slots.
     */
    public Map<String, Integer> getTrackedMaterialFrequencySnapshot() {
        // Counts every cached entry across all realms and players, keyed by the exact stored
        // string. For example, two players with "DIAMOND" in any slot give {"DIAMOND"=2}.
        // Insertion order follows ConcurrentHashMap iteration, which has no defined order.
        Map<String, Integer> counts = new LinkedHashMap<>();

        for (String material : cache.values()) {
            if (material == null) continue;
            if (EMPTY_MARKER.equalsIgnoreCase(material)) continue;
            counts.merge(material, 1, Integer::sum);
        }

        return counts;
    }

    /**
     * Checks each default slot's effective material, meaning the override if one exists, otherwise
     * the default, and stops at the first match. A null slot key becomes -1, which never has an
     * override, so its default is used.
     */
    public boolean isTracked(UUID uuid, Material material, Map<Integer, Material> defaultSlotMaterialMap) {
        if (uuid == null || material == null) return false;
        if (defaultSlotMaterialMap == null || defaultSlotMaterialMap.isEmpty()) return false;
        for (Map.Entry<Integer, Material> entry : defaultSlotMaterialMap.entrySet()) {
            Integer slot = entry.getKey();
            Material def = entry.getValue();
            Material effective = getSlotMaterial(uuid, slot == null ? -1 : slot, def);
            if (effective == material) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks slots 0 to slotCount-1 with a null default, so only stored overrides can match;
     * explicitly-empty slots read as null and never match. A slotCount of zero or below checks
     * nothing.
     */
    public boolean isTracked(UUID uuid, Material material, int slotCount) {
        if (uuid == null || material == null) return false;
        int max = Math.max(0, slotCount);
        for (int slot = 0; slot < max; slot++) {
            Material effective = getSlotMaterial(uuid, slot, null);
            if (effective == material) {
                return true;
            }
        }
        return false;
    }

    private void initSqlite() {
        try {
            // The driver must be loadable before any DriverManager call, or getConnection cannot
            // find a jdbc:sqlite driver.
            SqliteDriverLoader.ensureLoaded(plugin);
        } catch (Exception e) {
            throw new IllegalStateException("SQLite JDBC driver unavailable", e);
        }

        // The file name is resolved under the plugin data folder. mkdirs creates any
        // subdirectories named in it.
        String fileName = plugin.getConfig().getString("storage.sqlite.file", "storage.db");
        File sqliteFile = new File(plugin.getDataFolder(), fileName);
        File parent = sqliteFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        this.sqliteUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        // A single thread serializes all writes in queue order. As a daemon, it does not keep the
        // JVM alive, so pending writes depend on close() being called.
        this.sqliteExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PocketDimension-Tracking-SQLite");
            t.setDaemon(true);
            return t;
        });

        // Order matters. ensureSchema must add the realm column before the YAML import writes
        // realm-scoped rows, and loadCache must run last so the cache includes migrated and
        // imported rows.
        try (Connection conn = openSqliteConnection()) {
            applyPragmas(conn);
            ensureSchema(conn);
            migrateFromYamlIfNeeded(conn);
            loadCache(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize SQLite tracking storage", e);
        }
    }

    private void migrateFromYamlIfNeeded(Connection conn) {
        // The import runs only when the YAML file exists and the table is empty, so once any row
        // exists the YAML file is ignored.
        File legacy = new File(plugin.getDataFolder(), "tracked-items.yml");
        if (!legacy.exists()) return;

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pocket_tracked_items")) {
            if (rs.next() && rs.getLong(1) > 0L) {
                return;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("SQLite tracking migration check failed: " + e.getMessage());
            return;
        }

        YamlConfiguration legacyYaml = YamlConfiguration.loadConfiguration(legacy);
        // An empty YAML file returns early and is not renamed.
        if (legacyYaml.getKeys(false).isEmpty()) return;

        plugin.getLogger().info("Migrating tracked items from tracked-items.yml -> SQLite...");
        try {
            // The whole import is one transaction; any SQL failure rolls back every row.
            conn.setAutoCommit(false);
            try (PreparedStatement upsert = conn.prepareStatement(
                    "INSERT INTO pocket_tracked_items(uuid, realm, slot, material) VALUES(?,?,?,?) " +
                            "ON CONFLICT(uuid, realm, slot) DO UPDATE SET material=excluded.material")) {

                int rows = 0;
                // All imported entries are assigned to the "default" realm.
                String realm = defaultMigrationRealm();
                for (String uuidStr : legacyYaml.getKeys(false)) {
                    UUID uuid;
                    try {
                        uuid = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }

                    ConfigurationSection section = legacyYaml.getConfigurationSection(uuidStr);
                    if (section == null) continue;

                    for (String slotKey : section.getKeys(false)) {
                        int slot;
                        try {
                            slot = Integer.parseInt(slotKey);
                        } catch (NumberFormatException ignored) {
                            continue;
                        }

                        // The value is read by its full dotted path and stored as-is, without
                        // checking it against Material.
                        String material = legacyYaml.getString(uuidStr + "." + slotKey, null);
                        if (material == null || material.trim().isEmpty()) continue;

                        upsert.setString(1, uuid.toString());
                        upsert.setString(2, realm);
                        upsert.setInt(3, slot);
                        upsert.setString(4, material);
                        upsert.addBatch();
                        rows++;
                    }
                }

                upsert.executeBatch();
                conn.commit();

                plugin.getLogger().info("SQLite tracking migration complete. Imported " + rows + " entries.");
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } catch (SQLException ignored) {
                }
                // The rethrow reaches the outer catch, which logs the error and skips the rename,
                // so the import is attempted again on the next start while the table stays empty.
                throw e;
            } finally {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException ignored) {
                }
            }

            // The file is renamed only when no backup exists. Otherwise it stays in place, but the
            // now non-empty table stops future imports.
            File backup = new File(plugin.getDataFolder(), "tracked-items.yml.bak");
            if (!backup.exists()) {
                boolean renamed = legacy.renameTo(backup);
                if (renamed) {
                    plugin.getLogger().info("Moved legacy tracked-items.yml to tracked-items.yml.bak");
                } else {
                    plugin.getLogger().warning("Could not rename tracked-items.yml to tracked-items.yml.bak (leaving it in place).");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to migrate tracked-items.yml to SQLite: " + e.getMessage());
        }
    }

    private Connection openSqliteConnection() throws SQLException {
        // Each call opens a new connection, and each queued write opens and closes its own.
        return DriverManager.getConnection(sqliteUrl);
    }

    /**
     * Failures are ignored, so storage still works with SQLite's default journal settings.
     */
    private void applyPragmas(Connection conn) {
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA synchronous=NORMAL;");
        } catch (SQLException ignored) {
        }
    }

    private void ensureSchema(Connection conn) throws SQLException {
        // This must run before CREATE TABLE IF NOT EXISTS. Otherwise an old realm-less table would
        // already exist, the create would do nothing, and later realm queries would fail.
        if (requiresRealmMigration(conn)) {
            migrateTrackedItemsToRealmScoped(conn);
        }

        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS pocket_tracked_items (" +
                    "uuid TEXT NOT NULL," +
                    "realm TEXT NOT NULL," +
                    "slot INTEGER NOT NULL," +
                    "material TEXT NOT NULL," +
                    "PRIMARY KEY (uuid, realm, slot)" +
                    ")");
        }
    }

    private void loadCache(Connection conn) throws SQLException {
        // The cache is cleared so it reflects only the database contents.
        cache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, realm, slot, material FROM pocket_tracked_items")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                String realm = rs.getString(2);
                int slot = rs.getInt(3);
                String material = rs.getString(4);
                // Rows with a null uuid or material are skipped. A null or blank realm is stored
                // under "default" by cacheKey's sanitizing.
                if (uuid == null || material == null) continue;
                cache.put(cacheKey(realm, uuid, slot), material);
            }
        }
    }

    private void enqueueSqlUpsert(String realm, String uuid, int slot, String material) {
        if (sqliteExecutor == null) return;

        // The realm is sanitized here, as cacheKey does, so the database row and the cache key use
        // the same realm string.
        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pocket_tracked_items(uuid, realm, slot, material) VALUES(?,?,?,?) " +
                                "ON CONFLICT(uuid, realm, slot) DO UPDATE SET material=excluded.material")) {
                    ps.setString(1, uuid);
                    ps.setString(2, realmKey);
                    ps.setInt(3, slot);
                    ps.setString(4, material);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                // Failures are only logged; the cache keeps the new value, so memory and database
                // can differ until the next load.
                plugin.getLogger().warning("SQLite tracking upsert failed: " + e.getMessage());
            }
        });
    }

    private void enqueueSqlDelete(String realm, String uuid, int slot) {
        if (sqliteExecutor == null) return;

        // This uses the same realm sanitizing as cacheKey, so it deletes the row the cache entry
        // mirrored.
        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pocket_tracked_items WHERE uuid=? AND realm=? AND slot=?")) {
                    ps.setString(1, uuid);
                    ps.setString(2, realmKey);
                    ps.setInt(3, slot);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite tracking delete failed: " + e.getMessage());
            }
        });
    }

    private void enqueueSqlDeleteAll(String realm, String uuid) {
        if (sqliteExecutor == null) return;
        // Unlike the other enqueue methods, this one also checks uuid here, although callers
        // already check it.
        if (uuid == null) return;

        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pocket_tracked_items WHERE uuid=? AND realm=?")) {
                    ps.setString(1, uuid);
                    ps.setString(2, realmKey);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite tracking delete-all failed: " + e.getMessage());
            }
        });
    }

    /**
     * Migration is needed only when the table exists but has no realm column; a missing table is
     * created fresh by ensureSchema.
     */
    private boolean requiresRealmMigration(Connection conn) {
        if (!trackedItemsTableExists(conn)) {
            return false;
        }

        Map<String, Boolean> columns = trackedItemColumns(conn);
        return !columns.containsKey("realm");
    }

    private boolean trackedItemsTableExists(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")) {
            ps.setString(1, "pocket_tracked_items");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ignored) {
            return false;
        }
    }

    /**
     * Column names are lowercased for case-insensitive checks. A query failure returns an empty
     * map, which requiresRealmMigration treats as "no realm column".
     */
    private Map<String, Boolean> trackedItemColumns(Connection conn) {
        Map<String, Boolean> columns = new HashMap<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(pocket_tracked_items)")) {
            while (rs.next()) {
                String column = rs.getString("name");
                if (column != null) {
                    columns.put(column.toLowerCase(Locale.ROOT), true);
                }
            }
        } catch (SQLException ignored) {
        }
        return columns;
    }

    /**
     * Copies every row into a staging table with a fixed "default" realm, drops the old table, and
     * renames the staging table into place. The DELETE empties any rows already in the staging
     * table so the copy starts clean.
     */
    private void migrateTrackedItemsToRealmScoped(Connection conn) throws SQLException {
        String realm = defaultMigrationRealm();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS pocket_tracked_items_realm_migration (" +
                    "uuid TEXT NOT NULL," +
                    "realm TEXT NOT NULL," +
                    "slot INTEGER NOT NULL," +
                    "material TEXT NOT NULL," +
                    "PRIMARY KEY (uuid, realm, slot)" +
                    ")");
            st.execute("DELETE FROM pocket_tracked_items_realm_migration");
        }

        try (PreparedStatement copy = conn.prepareStatement(
                "INSERT INTO pocket_tracked_items_realm_migration(uuid, realm, slot, material) " +
                        "SELECT uuid, ?, slot, material FROM pocket_tracked_items")) {
            copy.setString(1, realm);
            copy.executeUpdate();
        }

        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE pocket_tracked_items");
            st.execute("ALTER TABLE pocket_tracked_items_realm_migration RENAME TO pocket_tracked_items");
        }
    }

    /**
     * For example, realm " nether " with slot 5 gives "nether|<uuid>|5".
     */
    private String cacheKey(String realm, String uuid, int slot) {
        return sanitizeRealmName(realm) + "|" + uuid + "|" + slot;
    }

    private String cachePrefix(String realm, String uuid) {
        return sanitizeRealmName(realm) + "|" + uuid + "|";
    }

    /**
     * Uses the owning plugin's realm lookup when it is a PocketPlugin. For any other plugin type,
     * or any error, it uses "default".
     */
    private String resolvePlayerRealm(UUID uuid) {
        try {
            if (plugin instanceof PocketPlugin pocketPlugin) {
                return pocketPlugin.getRiftRealmName(uuid);
            }
        } catch (Throwable ignored) {
        }
        return defaultMigrationRealm();
    }

    private String defaultMigrationRealm() {
        return "default";
    }

    /**
     * Replacing '|' keeps realm names from breaking the key layout, so "a|b" becomes "a_b". Null
     * or blank names map to "default".
     */
    private String sanitizeRealmName(String realm) {
        if (realm == null) return defaultMigrationRealm();
        String sanitized = realm.trim().replace('|', '_');
        return sanitized.isEmpty() ? defaultMigrationRealm() : sanitized;
    }

    /**
     * shutdown rejects new tasks but runs queued ones, waiting up to five seconds. Writes made
     * after this throw RejectedExecutionException, so call it only when the plugin stops. An
     * interrupt ends the wait early.
     */
    public void close() {
        if (sqliteExecutor == null) return;
        sqliteExecutor.shutdown();
        try {
            sqliteExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
