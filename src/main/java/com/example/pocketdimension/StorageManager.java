/*
 * Keeps per-player pocket item amounts, upgrade slot counts, player preferences and usage metrics
 * in a SQLite database. Every public read is served from in-memory concurrent maps, and those maps
 * are filled only once, during construction. Construction loads the driver, opens the database
 * file, upgrades older table layouts, imports a legacy YAML store and then loads each cache.
 * Mutators update a map first and then queue a SQL statement on one daemon thread, so writes reach
 * disk in call order but after the call returns. Storage amounts are scoped by tracking mode,
 * realm and player, packed into pipe-separated cache keys, and close() drains the write queue.
 */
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class StorageManager {
    private final JavaPlugin plugin;

    /**
     * Text written to the mode column and used as the first cache-key segment. storageModeKey maps
     * any TrackingMode other than PLAYER, including null, to the server value.
     */
    private static final String STORAGE_MODE_SERVER = "server";
    private static final String STORAGE_MODE_PLAYER = "player";

    /**
     * Resolved once in initSqlite from the storage.sqlite.file setting, relative to the plugin
     * data folder; sqliteUrl is derived from its absolute path.
     */
    private File sqliteFile;
    private String sqliteUrl;
    /**
     * Runs every queued write one task at a time in submission order, so the last value queued for
     * a row is the one left in the database. Each task opens and closes its own connection.
     */
    private ExecutorService sqliteExecutor;

    // cache: mode|realm|uuid|material -> amount
    private final Map<String, Integer> cache = new ConcurrentHashMap<>();

    // cache: realm|uuid -> unlocked upgrade slots
    private final Map<String, Integer> upgradeSlotsCache = new ConcurrentHashMap<>();

    // cache: material -> lifetime collected amount (all-time metrics)
    private final Map<String, Long> lifetimeCollectedCache = new ConcurrentHashMap<>();

    // cache: player uuids recorded as tome users
    private final Set<String> tomeUsersCache = ConcurrentHashMap.newKeySet();

    // cache: generic metric counters, keyed by metric id
    private final Map<String, Long> metricCountersCache = new ConcurrentHashMap<>();

    // cache: player uuid -> whether overflow culling is enabled
    private final Map<String, Boolean> cullOverflowCache = new ConcurrentHashMap<>();

    // cache: player uuid -> whether this player receives pocket sound effects
    private final Map<String, Boolean> soundEffectsCache = new ConcurrentHashMap<>();

    /**
     * Does all schema and cache work synchronously on the calling thread, so reads are ready as
     * soon as the constructor returns. A missing driver or any SQL failure during setup surfaces
     * as IllegalStateException.
     */
    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        initSqlite();
    }

    private void initSqlite() {
        try {
            // The driver must be registered before DriverManager can resolve a jdbc:sqlite URL, so
            // a failure here aborts construction before any file is touched.
            SqliteDriverLoader.ensureLoaded(plugin);
        } catch (Exception e) {
            throw new IllegalStateException("SQLite JDBC driver unavailable", e);
        }

        // A file name containing subdirectories works because the parent directories are created
        // just below.
        String fileName = plugin.getConfig().getString("storage.sqlite.file", "storage.db");
        this.sqliteFile = new File(plugin.getDataFolder(), fileName);
        File parent = sqliteFile.getParentFile();
        if (parent != null) parent.mkdirs();

        // The absolute path makes every later connection independent of the process working
        // directory.
        this.sqliteUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();

        // Single daemon thread for all SQLite writes
        this.sqliteExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PocketDimension-SQLite");
            // Daemon status means a pending write never keeps the JVM alive on its own; close() is
            // what gives queued work time to finish.
            t.setDaemon(true);
            return t;
        });

        // The order matters here. Tables must be in the current layout before the YAML import
        // writes to pocket_storage, and the import must finish before loadCache so imported rows
        // reach memory. These steps use this one connection directly, not the executor.
        try (Connection conn = openSqliteConnection()) {
            applyPragmas(conn);
            ensureSchema(conn);
            migrateFromYamlIfNeeded(conn);
            loadCache(conn);
            loadUpgradeCache(conn);
            loadLifetimeCollectedCache(conn);
            loadTomeUsersCache(conn);
            loadMetricCountersCache(conn);
            loadPreferenceCache(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize SQLite storage", e);
        }
    }

    /**
     * Opens a fresh connection on every call with no pooling; each caller closes it through
     * try-with-resources.
     */
    private Connection openSqliteConnection() throws SQLException {
        return DriverManager.getConnection(sqliteUrl);
    }

    private void applyPragmas(Connection conn) {
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA synchronous=NORMAL;");
        } catch (SQLException ignored) {
        }
    }

    /**
     * Layout migrations run before the CREATE statements because CREATE TABLE IF NOT EXISTS would
     * leave an older pocket_storage or pocket_upgrades untouched, and later queries name the mode
     * and realm columns.
     */
    private void ensureSchema(Connection conn) throws SQLException {
        // Older tables without mode/realm columns are rebuilt in the realm-scoped layout.
        if (requiresPocketStorageRealmMigration(conn)) {
            migratePocketStorageToRealmScoped(conn);
        }
        if (requiresPocketUpgradesRealmMigration(conn)) {
            migratePocketUpgradesToRealmScoped(conn);
        }
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS pocket_storage ("
                + "uuid TEXT NOT NULL,"
                + "mode TEXT NOT NULL,"
                + "realm TEXT NOT NULL,"
                + "material TEXT NOT NULL,"
                + "amount INTEGER NOT NULL,"
                + "PRIMARY KEY (uuid, mode, realm, material)"
                + ")");

            st.execute("CREATE TABLE IF NOT EXISTS pocket_upgrades ("
                + "uuid TEXT NOT NULL,"
                + "realm TEXT NOT NULL,"
                + "slots INTEGER NOT NULL,"
                + "PRIMARY KEY (uuid, realm)"
                + ")");

            // Admin actions audit trail (async writes)
            st.execute("CREATE TABLE IF NOT EXISTS pocket_admin_audit ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ts INTEGER NOT NULL,"
                + "actor_uuid TEXT,"
                + "actor_name TEXT,"
                + "target_uuid TEXT NOT NULL,"
                + "action TEXT NOT NULL,"
                + "material TEXT,"
                + "delta INTEGER"
                + ")");

            // Index on target and timestamp, suited to reading one player's audit history in time
            // order.
            st.execute("CREATE INDEX IF NOT EXISTS idx_pocket_admin_audit_target_ts ON pocket_admin_audit(target_uuid, ts);");

            // Column defaults of cull off and sound on match the fallbacks used by
            // isCullOverflowEnabled and isSoundEffectsEnabled for players without a row.
            st.execute("CREATE TABLE IF NOT EXISTS pocket_player_settings ("
                + "uuid TEXT NOT NULL PRIMARY KEY,"
                + "cull_overflow INTEGER NOT NULL DEFAULT 0,"
                + "sound_enabled INTEGER NOT NULL DEFAULT 1"
                + ")");

            st.execute("CREATE TABLE IF NOT EXISTS pocket_lifetime_collected ("
                + "material TEXT NOT NULL PRIMARY KEY,"
                + "amount INTEGER NOT NULL"
                + ")");

            st.execute("CREATE TABLE IF NOT EXISTS pocket_metric_players (uuid TEXT NOT NULL PRIMARY KEY)");
            st.execute("CREATE TABLE IF NOT EXISTS pocket_metric_counters ("
                + "metric_key TEXT NOT NULL PRIMARY KEY,"
                + "amount INTEGER NOT NULL"
                + ")");

            // Lightweight schema migrations for older installs.
            ensurePlayerSettingsColumns(conn);
        }
    }

    private void ensurePlayerSettingsColumns(Connection conn) throws SQLException {
        if (columnExists(conn, "pocket_player_settings", "sound_enabled")) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("ALTER TABLE pocket_player_settings ADD COLUMN sound_enabled INTEGER NOT NULL DEFAULT 1");
        }
    }

    private boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + tableName + ")")) {
            while (rs.next()) {
                String currentName = rs.getString("name");
                if (columnName.equalsIgnoreCase(currentName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the storage map from every row. Mode text is normalised through parseStorageMode
     * and realm through sanitizeRealmName, so keys match what cacheKey builds at runtime. Rows
     * missing uuid or material are skipped and negative amounts load as 0. Example: row (u,
     * PLAYER, " end ", STONE, -3) becomes key player|end|u|STONE with value 0.
     */
    private void loadCache(Connection conn) throws SQLException {
        cache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, mode, realm, material, amount FROM pocket_storage")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                String mode = rs.getString(2);
                String realm = rs.getString(3);
                String material = rs.getString(4);
                int amount = rs.getInt(5);
                if (uuid == null || material == null) continue;
                cache.put(cacheKey(parseStorageMode(mode), sanitizeRealmName(realm), uuid, material), Math.max(0, amount));
            }
        }
    }

    /**
     * upgradeCacheKey sanitises the stored realm, so the key is realm|uuid in the same form the
     * setters produce. Negative slot counts load as 0.
     */
    private void loadUpgradeCache(Connection conn) throws SQLException {
        upgradeSlotsCache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, realm, slots FROM pocket_upgrades")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                String realm = rs.getString(2);
                int slots = rs.getInt(3);
                if (uuid == null) continue;
                upgradeSlotsCache.put(upgradeCacheKey(realm, uuid), Math.max(0, slots));
            }
        }
    }

    /**
     * Both preference maps are filled from the same row. A player who changed only one setting
     * still gets an entry for the other, holding the column default.
     */
    private void loadPreferenceCache(Connection conn) throws SQLException {
        cullOverflowCache.clear();
        soundEffectsCache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid, cull_overflow, sound_enabled FROM pocket_player_settings")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                // Any nonzero integer reads as enabled.
                boolean enabled = rs.getInt(2) != 0;
                boolean soundEnabled = rs.getInt(3) != 0;
                if (uuid == null) continue;
                cullOverflowCache.put(uuid, enabled);
                soundEffectsCache.put(uuid, soundEnabled);
            }
        }
    }

    /**
     * Material keys are loaded as stored, and negative totals load as 0.
     */
    private void loadLifetimeCollectedCache(Connection conn) throws SQLException {
        lifetimeCollectedCache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT material, amount FROM pocket_lifetime_collected")) {
            while (rs.next()) {
                String material = rs.getString(1);
                long amount = rs.getLong(2);
                if (material == null) continue;
                lifetimeCollectedCache.put(material, Math.max(0L, amount));
            }
        }
    }

    /**
     * Blank or null uuids are skipped so they never count toward getTomeUserCount.
     */
    private void loadTomeUsersCache(Connection conn) throws SQLException {
        tomeUsersCache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT uuid FROM pocket_metric_players")) {
            while (rs.next()) {
                String uuid = rs.getString(1);
                if (uuid == null || uuid.trim().isEmpty()) continue;
                tomeUsersCache.add(uuid);
            }
        }
    }

    /**
     * Blank keys are skipped and negative counters load as 0.
     */
    private void loadMetricCountersCache(Connection conn) throws SQLException {
        metricCountersCache.clear();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT metric_key, amount FROM pocket_metric_counters")) {
            while (rs.next()) {
                String key = rs.getString(1);
                long amount = rs.getLong(2);
                if (key == null || key.trim().isEmpty()) continue;
                metricCountersCache.put(key, Math.max(0L, amount));
            }
        }
    }

    /**
     * One-time import of storage.yml, whose top-level keys are player UUIDs and whose nested keys
     * are material names mapped to amounts. It runs only when the file exists, pocket_storage is
     * empty and the YAML has keys. Any SQL failure is logged rather than thrown, so startup
     * continues with whatever the table holds.
     */
    private void migrateFromYamlIfNeeded(Connection conn) {
        File legacy = new File(plugin.getDataFolder(), "storage.yml");
        if (!legacy.exists()) return;

        // If SQLite already has data, don't import again.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pocket_storage")) {
            // A non-empty table means an import or normal use already happened. This check also
            // keeps a storage.yml left in place by a failed rename from being imported a second
            // time.
            if (rs.next() && rs.getLong(1) > 0L) {
                return;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("SQLite migration check failed: " + e.getMessage());
            return;
        }

        YamlConfiguration legacyYaml = YamlConfiguration.loadConfiguration(legacy);
        if (legacyYaml.getKeys(false).isEmpty()) return;

        plugin.getLogger().info("Migrating pocket storage from storage.yml -> SQLite...");

        try {
            // One transaction covers the whole batch. Either every imported row lands or, through
            // the rollback below, none do, and the next startup tries again because the table is
            // still empty.
            conn.setAutoCommit(false);
            try (PreparedStatement upsert = conn.prepareStatement(
                "INSERT INTO pocket_storage(uuid, mode, realm, material, amount) VALUES(?,?,?,?,?) "
                    + "ON CONFLICT(uuid, mode, realm, material) DO UPDATE SET amount=excluded.amount")) {

                int rows = 0;
                // Legacy data carried no mode or realm, so every row is filed under server mode in
                // the default realm, whatever tracking mode is configured.
                String modeKey = storageModeKey(PocketTrackingManager.TrackingMode.SERVER);
                String realmKey = defaultMigrationRealm();
                for (String uuidStr : legacyYaml.getKeys(false)) {
                    UUID uuid;
                    try {
                        // Top-level keys that do not parse as a UUID are skipped without a log
                        // line.
                        uuid = UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    ConfigurationSection section = legacyYaml.getConfigurationSection(uuidStr);
                    if (section == null) continue;
                    for (String material : section.getKeys(false)) {
                        int amt = section.getInt(material, 0);
                        // Zero or negative amounts are not imported; a non-numeric value reads as
                        // the default 0 and is skipped the same way.
                        if (amt <= 0) continue;
                        upsert.setString(1, uuid.toString());
                        upsert.setString(2, modeKey);
                        upsert.setString(3, realmKey);
                        upsert.setString(4, material);
                        upsert.setInt(5, amt);
                        upsert.addBatch();
                        rows++;
                    }
                }
                upsert.executeBatch();
                conn.commit();
                plugin.getLogger().info("SQLite migration complete. Imported " + rows + " entries.");
            } catch (SQLException e) {
                try { conn.rollback(); } catch (SQLException ignored) {}
                throw e;
            } finally {
                // Restores auto-commit in every outcome because the same connection goes on to run
                // the cache loads.
                try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
            }

            // Move the imported legacy YAML aside.
            File backup = new File(plugin.getDataFolder(), "storage.yml.bak");
            // The rename happens only when no backup exists, so an older backup is never
            // overwritten. If a backup is already there or renameTo fails, storage.yml stays where
            // it is, and later startups skip it only because pocket_storage now has rows.
            if (!backup.exists()) {
                boolean renamed = legacy.renameTo(backup);
                if (renamed) {
                    plugin.getLogger().info("Moved legacy storage.yml to storage.yml.bak");
                } else {
                    plugin.getLogger().warning("Could not rename storage.yml to storage.yml.bak (leaving it in place).");
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to migrate storage.yml to SQLite: " + e.getMessage());
        }
    }

    /**
     * The short overloads fill in the configured tracking mode and the player's realm. Both are
     * resolved on every call rather than stored, so the result follows whatever the plugin reports
     * at that moment.
     */
    public int getAmount(UUID uuid, String material) {
        return getAmount(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid, material);
    }

    public int getAmount(PocketTrackingManager.TrackingMode mode, UUID uuid, String material) {
        return getAmount(mode, resolvePlayerRealm(uuid), uuid, material);
    }

    /**
     * Reads only the cache, and cacheKey sanitises the realm, so a raw realm name works here. A
     * missing key or a null argument gives 0, so callers cannot tell an absent entry from an
     * explicit zero.
     */
    public int getAmount(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid, String material) {
        if (uuid == null || material == null) return 0;
        return cache.getOrDefault(cacheKey(mode, realm, uuid.toString(), material), 0);
    }

    public void setAmount(UUID uuid, String material, int amount) {
        setAmount(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid, material, amount);
    }

    public void setAmount(PocketTrackingManager.TrackingMode mode, UUID uuid, String material, int amount) {
        setAmount(mode, resolvePlayerRealm(uuid), uuid, material, amount);
    }

    /**
     * Central write path for amounts; addAmount also ends here. Negative input is stored as 0, and
     * an unchanged value returns before any write or notification. Example: with prev 10 and
     * amount -4, it stores 0, queues an upsert of 0 and, when mode is the live one, reports a
     * delta of -10. A zero stays in both cache and table, unlike clearMaterialAmount.
     */
    public void setAmount(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid, String material, int amount) {
        if (uuid == null || material == null) return;

        int newAmount = Math.max(0, amount);
        String realmKey = sanitizeRealmName(realm);
        String key = cacheKey(mode, realmKey, uuid.toString(), material);
        int prev = cache.getOrDefault(key, 0);
        if (prev == newAmount) return;

        // Update cache immediately
        cache.put(key, newAmount);

        // Update SQLite async
        enqueueSqlUpsert(mode, realmKey, uuid, material, newAmount);

        // Notify the plugin only for the live storage mode.
        try {
            // Only changes in the mode the server currently uses are reported to the plugin. Any
            // exception from the callback is swallowed so it cannot reach the caller after the
            // cache and queue were already updated.
            if (plugin instanceof PocketPlugin) {
                if (isLiveStorageMode(mode)) {
                    ((PocketPlugin) plugin).onStorageAmountChanged(uuid, material, newAmount - prev);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void addAmount(UUID uuid, String material, int amount) {
        addAmount(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid, material, amount);
    }

    public void addAmount(PocketTrackingManager.TrackingMode mode, UUID uuid, String material, int amount) {
        addAmount(mode, resolvePlayerRealm(uuid), uuid, material, amount);
    }

    /**
     * Reads the cached amount, adds to it and passes the sum through setAmount. A negative amount
     * therefore subtracts, and a result below zero becomes 0. Example: stored 5 and amount -8
     * store 0 and report a delta of -5.
     */
    public void addAmount(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid, String material, int amount) {
        if (uuid == null || material == null) return;
        setAmount(mode, realm, uuid, material, getAmount(mode, realm, uuid, material) + amount);
    }

    public Map<String, Integer> getAllNonZeroAmounts(UUID uuid) {
        return getAllNonZeroAmounts(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid);
    }

    public Map<String, Integer> getAllNonZeroAmounts(PocketTrackingManager.TrackingMode mode, UUID uuid) {
        return getAllNonZeroAmounts(mode, resolvePlayerRealm(uuid), uuid);
    }

    /**
     * Scans the whole cache for keys starting with mode|realm|uuid|, and the rest of each key is
     * the material. Entries at 0 are left out, so a material set to 0 through setAmount disappears
     * from this view. Returns a new mutable map, or an immutable empty map for a null uuid.
     */
    public Map<String, Integer> getAllNonZeroAmounts(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid) {
        if (uuid == null) return Collections.emptyMap();
        String prefix = cachePrefix(mode, realm, uuid.toString());
        Map<String, Integer> out = new HashMap<>();
        for (Map.Entry<String, Integer> entry : cache.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(prefix)) continue;
            int amount = entry.getValue() == null ? 0 : entry.getValue();
            if (amount <= 0) continue;
            String material = key.substring(prefix.length());
            out.put(material, amount);
        }
        return out;
    }

    public void clearMaterialAmount(UUID uuid, String material) {
        clearMaterialAmount(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid, material);
    }

    public void clearMaterialAmount(PocketTrackingManager.TrackingMode mode, UUID uuid, String material) {
        clearMaterialAmount(mode, resolvePlayerRealm(uuid), uuid, material);
    }

    /**
     * Removes the key outright and deletes the row, whereas setAmount with 0 keeps both at zero.
     * The delete is queued even when nothing was cached. A notification carrying the negated
     * previous amount is sent only for a positive amount in the live mode.
     */
    public void clearMaterialAmount(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid, String material) {
        if (uuid == null || material == null) return;

        String realmKey = sanitizeRealmName(realm);
        String key = cacheKey(mode, realmKey, uuid.toString(), material);
        Integer prevBoxed = cache.remove(key);
        int prev = prevBoxed == null ? 0 : Math.max(0, prevBoxed);
        enqueueSqlDelete(mode, realmKey, uuid.toString(), material);

        if (prev != 0 && isLiveStorageMode(mode)) {
            notifyStorageChanged(uuid, material, -prev);
        }
    }

    public int clearAllAmounts(UUID uuid) {
        return clearAllAmounts(resolveConfiguredStorageMode(), resolvePlayerRealm(uuid), uuid);
    }

    public int clearAllAmounts(PocketTrackingManager.TrackingMode mode, UUID uuid) {
        return clearAllAmounts(mode, resolvePlayerRealm(uuid), uuid);
    }

    /**
     * Removes every material for one player in one mode and realm, then queues a single DELETE
     * covering all of them. Returns the sum of the positive amounts removed, accumulated in a long
     * and capped at Integer.MAX_VALUE.
     */
    public int clearAllAmounts(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid) {
        if (uuid == null) return 0;

        String uuidStr = uuid.toString();
        String realmKey = sanitizeRealmName(realm);
        String prefix = cachePrefix(mode, realmKey, uuidStr);
        long removedTotal = 0L;

        // Iterates a copy of the entries so that removing keys inside the loop does not disturb
        // the traversal.
        for (Map.Entry<String, Integer> entry : new ArrayList<>(cache.entrySet())) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(prefix)) continue;
            int prev = entry.getValue() == null ? 0 : Math.max(0, entry.getValue());
            String material = key.substring(prefix.length());
            cache.remove(key);
            if (prev > 0) {
                removedTotal += prev;
                if (isLiveStorageMode(mode)) {
                    notifyStorageChanged(uuid, material, -prev);
                }
            }
        }

        enqueueSqlDeleteAll(mode, realmKey, uuidStr);
        // Example: two entries of 2,000,000,000 total 4,000,000,000, and the method returns
        // 2147483647.
        if (removedTotal > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) removedTotal;
    }

    public int getUpgradedSlots(UUID uuid) {
        return getUpgradedSlots(resolvePlayerRealm(uuid), uuid);
    }

    /**
     * Upgrade slots are keyed by realm and player only, with no mode segment, so both tracking
     * modes share one slot count per realm.
     */
    public int getUpgradedSlots(String realm, UUID uuid) {
        if (uuid == null) return 0;
        return upgradeSlotsCache.getOrDefault(upgradeCacheKey(realm, uuid.toString()), 0);
    }

    /**
     * Builds a histogram of unlocked slot counts for reporting. Players are the union of every
     * upgrade entry in any realm and every realm|uuid pair holding a player-mode cache entry, and
     * each pair counts once at the larger of its upgrade value and the default. Example: default
     * 9, one pair with 18 slots and two with none give "18"=1 and "9"=2, ordered as the set
     * iterates.
     */
    public Map<String, Integer> getPlayerModeUnlockedSlotsDistribution(int defaultSlots) {
        // A default below 1 is raised to 1, so every bucket key is at least "1".
        int normalizedDefault = Math.max(1, defaultSlots);
        Set<String> knownPlayers = new HashSet<>(upgradeSlotsCache.keySet());
        for (String key : cache.keySet()) {
            if (key == null || !key.startsWith("player|")) continue;
            int firstSeparator = key.indexOf('|');
            int secondSeparator = key.indexOf('|', firstSeparator + 1);
            int thirdSeparator = key.indexOf('|', secondSeparator + 1);
            if (firstSeparator < 0 || secondSeparator < 0 || thirdSeparator < 0) continue;
            // From player|realm|uuid|material this takes realm|uuid, the same text upgradeCacheKey
            // produces, so a pair found in both sources merges into one set element.
            knownPlayers.add(key.substring(firstSeparator + 1, thirdSeparator));
        }

        Map<String, Integer> distribution = new LinkedHashMap<>();
        for (String playerKey : knownPlayers) {
            int unlockedSlots = Math.max(normalizedDefault, upgradeSlotsCache.getOrDefault(playerKey, 0));
            distribution.merge(Integer.toString(unlockedSlots), 1, Integer::sum);
        }
        return distribution;
    }

    public Map<String, Integer> getStoredEchoTotalsByMaterial() {
        return getStoredEchoTotalsByMaterial(resolveConfiguredStorageMode());
    }

    /**
     * Sums positive amounts per material across all players and realms of one mode. The material
     * is everything after the third pipe of mode|realm|uuid|material. Example:
     * server|default|u1|STONE=4 and server|nether|u2|STONE=6 give STONE=10.
     */
    public Map<String, Integer> getStoredEchoTotalsByMaterial(PocketTrackingManager.TrackingMode mode) {
        Map<String, Integer> totals = new LinkedHashMap<>();
        String modePrefix = storageModeKey(mode) + "|";

        for (Map.Entry<String, Integer> entry : cache.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;

            int amount = Math.max(0, entry.getValue());
            if (amount <= 0) continue;

            String key = entry.getKey();
            if (!key.startsWith(modePrefix)) continue;

            int thirdSeparator = nthIndexOf(key, '|', 3);
            if (thirdSeparator < 0 || thirdSeparator + 1 >= key.length()) continue;

            String material = key.substring(thirdSeparator + 1);
            if (material.isEmpty()) continue;
            totals.merge(material, amount, Integer::sum);
        }

        return totals;
    }

    public int getTotalSavedEchoCount() {
        return getTotalSavedEchoCount(resolveConfiguredStorageMode());
    }

    /**
     * Adds every positive amount in one mode and returns Integer.MAX_VALUE as soon as the long
     * total reaches it, so the result never wraps.
     */
    public int getTotalSavedEchoCount(PocketTrackingManager.TrackingMode mode) {
        long total = 0L;
        String modePrefix = storageModeKey(mode) + "|";
        for (Map.Entry<String, Integer> entry : cache.entrySet()) {
            if (entry == null || entry.getKey() == null || !entry.getKey().startsWith(modePrefix)) continue;
            Integer amount = entry.getValue();
            if (amount == null || amount <= 0) continue;
            total += amount;
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    /**
     * Material names are trimmed and upper-cased before merging, so " stone" and "STONE" share one
     * counter. The queued upsert adds the same increment to the stored row rather than writing the
     * cached total.
     */
    public void recordLifetimeCollected(String material, int amount) {
        if (material == null || amount <= 0) return;
        String normalizedMaterial = material.trim().toUpperCase(Locale.ROOT);
        if (normalizedMaterial.isEmpty()) return;
        lifetimeCollectedCache.merge(normalizedMaterial, (long) amount, Long::sum);
        enqueueSqlUpsertLifetimeCollected(normalizedMaterial, amount);
    }

    /**
     * Copies positive lifetime totals narrowed to int, capping any value at or above
     * Integer.MAX_VALUE.
     */
    public Map<String, Integer> getLifetimeCollectedTotalsByMaterial() {
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : lifetimeCollectedCache.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            long amount = Math.max(0L, entry.getValue());
            if (amount <= 0L) continue;
            totals.put(entry.getKey(), amount >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) amount);
        }
        return totals;
    }

    /**
     * Uses the same capped long summation as getTotalSavedEchoCount, over every lifetime material.
     */
    public int getLifetimeCollectedTotal() {
        long total = 0L;
        for (Long amount : lifetimeCollectedCache.values()) {
            if (amount == null || amount <= 0L) continue;
            total += amount;
            if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return (int) total;
    }

    /**
     * Set.add returns false for a uuid already present, so each player is queued for the database
     * at most once per run, and INSERT OR IGNORE absorbs a row that already exists.
     */
    public void recordTomeUser(UUID uuid) {
        if (uuid == null) return;
        String uuidStr = uuid.toString();
        if (!tomeUsersCache.add(uuidStr)) return;
        enqueueSqlInsertTomeUser(uuidStr);
    }

    public int getTomeUserCount() {
        return tomeUsersCache.size();
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the live concurrent
     * set.
     */
    public Set<String> getTomeUserIdsSnapshot() {
        return new HashSet<>(tomeUsersCache);
    }

    /**
     * Ignores blank keys and non-positive increments. Keys are trimmed here and in
     * getMetricCounter so both reach the same entry, and the database row is incremented by the
     * same amount rather than overwritten.
     */
    public void incrementMetricCounter(String metricKey, int amount) {
        if (metricKey == null || metricKey.trim().isEmpty() || amount <= 0) return;
        String normalizedKey = metricKey.trim();
        metricCountersCache.merge(normalizedKey, (long) amount, Long::sum);
        enqueueSqlUpsertMetricCounter(normalizedKey, amount);
    }

    /**
     * The long counter is narrowed to int, capping at Integer.MAX_VALUE; an unknown or blank key
     * gives 0.
     */
    public int getMetricCounter(String metricKey) {
        if (metricKey == null || metricKey.trim().isEmpty()) return 0;
        long amount = Math.max(0L, metricCountersCache.getOrDefault(metricKey.trim(), 0L));
        return amount >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) amount;
    }

    public void setUpgradedSlotsMax(UUID uuid, int slots) {
        setUpgradedSlotsMax(resolvePlayerRealm(uuid), uuid, slots);
    }

    /**
     * Only raises the stored count, so a request at or below the current value does nothing.
     * Example: with current 9, slots 6 leaves 9, while slots 12 stores 12 and queues an upsert.
     * Negative input counts as 0 and so never changes anything.
     */
    public void setUpgradedSlotsMax(String realm, UUID uuid, int slots) {
        if (uuid == null) return;
        int clamped = Math.max(0, slots);
        String uuidStr = uuid.toString();
        String realmKey = sanitizeRealmName(realm);
        String key = upgradeCacheKey(realmKey, uuidStr);
        int current = upgradeSlotsCache.getOrDefault(key, 0);
        if (clamped <= current) return;

        upgradeSlotsCache.put(key, clamped);
        enqueueSqlUpsertUpgrade(realmKey, uuidStr, clamped);
    }

    public void setUpgradedSlotsExact(UUID uuid, int slots) {
        setUpgradedSlotsExact(resolvePlayerRealm(uuid), uuid, slots);
    }

    /**
     * Sets the count to exactly the clamped value, so unlike setUpgradedSlotsMax it can lower it.
     * Lowering to 0 keeps an entry and row holding 0 rather than deleting them.
     */
    public void setUpgradedSlotsExact(String realm, UUID uuid, int slots) {
        if (uuid == null) return;
        int clamped = Math.max(0, slots);
        String uuidStr = uuid.toString();
        String realmKey = sanitizeRealmName(realm);
        String key = upgradeCacheKey(realmKey, uuidStr);
        int current = upgradeSlotsCache.getOrDefault(key, 0);
        if (current == clamped) return;

        upgradeSlotsCache.put(key, clamped);
        enqueueSqlUpsertUpgrade(realmKey, uuidStr, clamped);
    }

    /**
     * Players without a settings row, and a null uuid, read as false.
     */
    public boolean isCullOverflowEnabled(UUID uuid) {
        if (uuid == null) return false;
        return cullOverflowCache.getOrDefault(uuid.toString(), false);
    }

    /**
     * A player with no entry is always written, even when false equals the default, so the first
     * call creates the settings row. Later calls repeating the current value return without a
     * write.
     */
    public void setCullOverflowEnabled(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        String uuidStr = uuid.toString();
        Boolean current = cullOverflowCache.get(uuidStr);
        if (current != null && current == enabled) return;

        cullOverflowCache.put(uuidStr, enabled);
        enqueueSqlUpsertCullOverflow(uuidStr, enabled);
    }

    /**
     * Unlike cull overflow, the fallback for a null uuid or a player without a row is true.
     */
    public boolean isSoundEffectsEnabled(UUID uuid) {
        if (uuid == null) return true;
        return soundEffectsCache.getOrDefault(uuid.toString(), true);
    }

    public void setSoundEffectsEnabled(UUID uuid, boolean enabled) {
        if (uuid == null) return;
        String uuidStr = uuid.toString();
        Boolean current = soundEffectsCache.get(uuidStr);
        if (current != null && current == enabled) return;

        soundEffectsCache.put(uuidStr, enabled);
        enqueueSqlUpsertSoundEffects(uuidStr, enabled);
    }

    /**
     * Queues one audit row and keeps nothing in memory. The timestamp is taken here on the
     * caller's thread, so it records when the action happened rather than when the queue reached
     * it. Actor fields and material may be null, while a null target or action drops the entry.
     */
    public void logAdminAudit(UUID targetUuid, String action, String material, int delta, UUID actorUuid, String actorName) {
        if (targetUuid == null || action == null) return;
        if (sqliteExecutor == null) return;

        final String targetStr = targetUuid.toString();
        final String actorStr = (actorUuid == null) ? null : actorUuid.toString();
        final long ts = System.currentTimeMillis();

        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pocket_admin_audit(ts, actor_uuid, actor_name, target_uuid, action, material, delta) VALUES(?,?,?,?,?,?,?)")) {
                    ps.setLong(1, ts);
                    ps.setString(2, actorStr);
                    ps.setString(3, actorName);
                    ps.setString(4, targetStr);
                    ps.setString(5, action);
                    ps.setString(6, material);
                    ps.setInt(7, delta);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite admin audit insert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Migrate storage amounts for a material key to a new material key.
     */
    public void migrateMaterial(String oldMaterial, String newMaterial) {
        // Renames a material for every mode, realm and player. The SQL move is queued first, then
        // cache entries ending in |old are folded into |new by adding to any amount already there.
        // Example: one player's STONE_OLD=5 and STONE_NEW=3 end as STONE_NEW=8 in both stores. No
        // change notification is sent.
        if (oldMaterial == null || newMaterial == null) return;
        if (oldMaterial.equals(newMaterial)) return;

        enqueueSqlMigrate(oldMaterial, newMaterial);

        // Move cached amounts onto the new material key.
        for (Map.Entry<String, Integer> entry : new ArrayList<>(cache.entrySet())) {
            String key = entry.getKey();
            if (!key.endsWith("|" + oldMaterial)) continue;
            int oldVal = entry.getValue() == null ? 0 : entry.getValue();
            if (oldVal <= 0) continue;
            // The part before the trailing |oldMaterial is mode|realm|uuid, which keeps the moved
            // amount in the same scope.
            String scopedPrefix = key.substring(0, key.length() - ("|" + oldMaterial).length());
            String newKey = scopedPrefix + "|" + newMaterial;
            int newVal = cache.getOrDefault(newKey, 0);
            cache.put(newKey, newVal + oldVal);
            cache.remove(key);
        }
    }

    /**
     * Returns total stored items per player (sum of all materials) for in-memory cached entries.
     * Sorted descending.
     */
    public List<Map.Entry<UUID, Integer>> getTopTotals(int limit) {
        return getTopTotals(resolveConfiguredStorageMode(), limit);
    }

    /**
     * Ranks players by the sum of their positive amounts in one mode, across all realms. Splitting
     * into at most four parts leaves the uuid in parts[2] and keeps any pipe inside a material in
     * parts[3]; a uuid segment that does not parse is skipped. A limit of 0 or less returns every
     * player, otherwise a subList view of the sorted list.
     */
    public List<Map.Entry<UUID, Integer>> getTopTotals(PocketTrackingManager.TrackingMode mode, int limit) {
        Map<UUID, Integer> totals = new ConcurrentHashMap<>();

        // keys are mode|realm|uuid|material
        String prefix = storageModeKey(mode) + "|";
        for (Map.Entry<String, Integer> entry : cache.entrySet()) {
            String key = entry.getKey();
            int amt = entry.getValue() == null ? 0 : entry.getValue();
            if (amt <= 0) continue;
            if (key == null || !key.startsWith(prefix)) continue;
            String[] parts = key.split("\\|", 4);
            if (parts.length < 4) continue;
            String uuidStr = parts[2];
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            totals.merge(uuid, amt, Integer::sum);
        }

        List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(totals.entrySet());
        // Sorts descending by total; equal totals keep the map's iteration order, which is not
        // fixed.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        if (limit > 0 && sorted.size() > limit) {
            return sorted.subList(0, limit);
        }
        return sorted;
    }

    /**
     * Captures the arguments into locals on the calling thread, so the task writes the value as of
     * this call. The upsert overwrites the amount, and with one writer thread the last queued call
     * for a key wins. On failure the error is only logged, and the cache keeps the new value while
     * the row keeps the old one.
     */
    private void enqueueSqlUpsert(PocketTrackingManager.TrackingMode mode, String realm, UUID uuid, String material, int amount) {
        if (sqliteExecutor == null) return;
        String uuidStr = uuid.toString();
        String modeKey = storageModeKey(mode);
        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO pocket_storage(uuid, mode, realm, material, amount) VALUES(?,?,?,?,?) "
                        + "ON CONFLICT(uuid, mode, realm, material) DO UPDATE SET amount=excluded.amount")) {
                    ps.setString(1, uuidStr);
                    ps.setString(2, modeKey);
                    ps.setString(3, realmKey);
                    ps.setString(4, material);
                    ps.setInt(5, amount);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes exactly the one row matching all four key columns; the realm is sanitised the same
     * way as in the cache key.
     */
    private void enqueueSqlDelete(PocketTrackingManager.TrackingMode mode, String realm, String uuidStr, String material) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null || material == null) return;
        String modeKey = storageModeKey(mode);
        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM pocket_storage WHERE uuid=? AND mode=? AND realm=? AND material=?")) {
                    ps.setString(1, uuidStr);
                    ps.setString(2, modeKey);
                    ps.setString(3, realmKey);
                    ps.setString(4, material);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite delete failed: " + e.getMessage());
            }
        });
    }

    /**
     * Deletes every material of one player in one mode and realm with a single statement.
     */
    private void enqueueSqlDeleteAll(PocketTrackingManager.TrackingMode mode, String realm, String uuidStr) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null) return;
        String modeKey = storageModeKey(mode);
        String realmKey = sanitizeRealmName(realm);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM pocket_storage WHERE uuid=? AND mode=? AND realm=?")) {
                    ps.setString(1, uuidStr);
                    ps.setString(2, modeKey);
                    ps.setString(3, realmKey);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite delete-all failed: " + e.getMessage());
            }
        });
    }

    /**
     * Forwards a delta to the plugin only when it is a PocketPlugin and swallows any error.
     * Callers decide whether the mode is live before calling.
     */
    private void notifyStorageChanged(UUID uuid, String material, int delta) {
        try {
            if (plugin instanceof PocketPlugin) {
                ((PocketPlugin) plugin).onStorageAmountChanged(uuid, material, delta);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only when pocket_storage exists but lacks mode or realm. A fresh database has no table
     * yet and gets the new layout directly from ensureSchema.
     */
    private boolean requiresPocketStorageRealmMigration(Connection conn) {
        if (!pocketStorageTableExists(conn)) return false;
        Map<String, Boolean> columns = pocketStorageColumns(conn);
        return !columns.containsKey("mode") || !columns.containsKey("realm");
    }

    /**
     * An SQL error counts as no table, which skips the migration.
     */
    private boolean pocketStorageTableExists(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")) {
            ps.setString(1, "pocket_storage");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ignored) {
            return false;
        }
    }

    /**
     * Copies the old pocket_storage into a staging table with the full key, then drops the old
     * table and renames the staging table into place. A missing mode is filled with the configured
     * tracking mode and a missing realm with default, while present values are normalised as
     * loadCache does. Rows that collapse onto one key after normalisation overwrite each other,
     * and the last row read wins.
     */
    private void migratePocketStorageToRealmScoped(Connection conn) throws SQLException {
        // If the plugin's tracking manager is not available, resolveConfiguredStorageMode falls
        // back to the configuration keys.
        String currentModeKey = storageModeKey(resolveConfiguredStorageMode());
        String realmKey = defaultMigrationRealm();
        Map<String, Boolean> columns = pocketStorageColumns(conn);
        boolean hasMode = columns.containsKey("mode");
        boolean hasRealm = columns.containsKey("realm");

        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS pocket_storage_realm_migration ("
                + "uuid TEXT NOT NULL,"
                + "mode TEXT NOT NULL,"
                + "realm TEXT NOT NULL,"
                + "material TEXT NOT NULL,"
                + "amount INTEGER NOT NULL,"
                + "PRIMARY KEY (uuid, mode, realm, material)"
                + ")");
            // Clears any staging rows left from an earlier run that stopped before the rename, so
            // they cannot merge into this copy.
            st.execute("DELETE FROM pocket_storage_realm_migration");
        }

        // Selects only columns that exist, since naming a missing column would make the query
        // fail.
        String selectSql;
        if (hasMode && hasRealm) {
            selectSql = "SELECT uuid, mode, realm, material, amount FROM pocket_storage";
        } else if (hasMode) {
            selectSql = "SELECT uuid, mode, material, amount FROM pocket_storage";
        } else if (hasRealm) {
            selectSql = "SELECT uuid, realm, material, amount FROM pocket_storage";
        } else {
            selectSql = "SELECT uuid, material, amount FROM pocket_storage";
        }

        try (Statement select = conn.createStatement();
             ResultSet rs = select.executeQuery(selectSql);
             PreparedStatement insert = conn.prepareStatement("INSERT INTO pocket_storage_realm_migration(uuid, mode, realm, material, amount) VALUES(?,?,?,?,?) "
                 + "ON CONFLICT(uuid, mode, realm, material) DO UPDATE SET amount=excluded.amount")) {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String material = rs.getString("material");
                int amount = rs.getInt("amount");
                if (uuid == null || material == null) continue;
                String mode = hasMode ? rs.getString("mode") : currentModeKey;
                String realm = hasRealm ? rs.getString("realm") : realmKey;
                insert.setString(1, uuid);
                insert.setString(2, storageModeKey(parseStorageMode(mode)));
                insert.setString(3, sanitizeRealmName(realm));
                insert.setString(4, material);
                // Negative amounts are written as 0.
                insert.setInt(5, Math.max(0, amount));
                insert.addBatch();
            }
            insert.executeBatch();
        }

        try (Statement st = conn.createStatement()) {
            // The old table is dropped before the rename because the staging table cannot take the
            // name pocket_storage while it is still in use.
            st.execute("DROP TABLE pocket_storage");
            st.execute("ALTER TABLE pocket_storage_realm_migration RENAME TO pocket_storage");
        }
    }

    private Map<String, Boolean> pocketStorageColumns(Connection conn) {
        Map<String, Boolean> columns = new HashMap<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(pocket_storage)")) {
            while (rs.next()) {
                String column = rs.getString("name");
                if (column != null) columns.put(column.toLowerCase(Locale.ROOT), true);
            }
        } catch (SQLException ignored) {
        }
        return columns;
    }

    /**
     * True only when pocket_upgrades exists without a realm column; a missing table is created
     * fresh by ensureSchema.
     */
    private boolean requiresPocketUpgradesRealmMigration(Connection conn) {
        if (!pocketUpgradesTableExists(conn)) return false;
        Map<String, Boolean> columns = pocketUpgradesColumns(conn);
        return !columns.containsKey("realm");
    }

    private boolean pocketUpgradesTableExists(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1")) {
            ps.setString(1, "pocket_upgrades");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException ignored) {
            return false;
        }
    }

    private Map<String, Boolean> pocketUpgradesColumns(Connection conn) {
        Map<String, Boolean> columns = new HashMap<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(pocket_upgrades)")) {
            while (rs.next()) {
                String column = rs.getString("name");
                if (column != null) columns.put(column.toLowerCase(Locale.ROOT), true);
            }
        } catch (SQLException ignored) {
        }
        return columns;
    }

    /**
     * Rebuilds pocket_upgrades with a realm column by assigning every existing row to the default
     * realm in a single INSERT ... SELECT, with the realm bound as a parameter. The staging table
     * is emptied first and then swapped in by drop and rename.
     */
    private void migratePocketUpgradesToRealmScoped(Connection conn) throws SQLException {
        String realmKey = defaultMigrationRealm();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS pocket_upgrades_realm_migration ("
                + "uuid TEXT NOT NULL,"
                + "realm TEXT NOT NULL,"
                + "slots INTEGER NOT NULL,"
                + "PRIMARY KEY (uuid, realm)"
                + ")");
            st.execute("DELETE FROM pocket_upgrades_realm_migration");
        }

        try (PreparedStatement copy = conn.prepareStatement(
            "INSERT INTO pocket_upgrades_realm_migration(uuid, realm, slots) SELECT uuid, ?, slots FROM pocket_upgrades")) {
            copy.setString(1, realmKey);
            copy.executeUpdate();
        }

        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE pocket_upgrades");
            st.execute("ALTER TABLE pocket_upgrades_realm_migration RENAME TO pocket_upgrades");
        }
    }

    /**
     * Picks the tracking mode in three steps. It uses the live tracking manager when the plugin
     * provides one, then tracking.mode set to player, player-select or player_select in any case,
     * then tracking.player-select.enabled. Anything else, or an exception at every step, gives
     * SERVER. Nothing is cached, so each call reflects the sources at that moment.
     */
    private PocketTrackingManager.TrackingMode resolveConfiguredStorageMode() {
        try {
            if (plugin instanceof PocketPlugin && ((PocketPlugin) plugin).getPocketTrackingManager() != null) {
                return ((PocketPlugin) plugin).getPocketTrackingManager().getTrackingMode();
            }
        } catch (Throwable ignored) {}

        try {
            String mode = plugin.getConfig().getString("tracking.mode", "");
            if (mode != null) {
                String normalized = mode.trim().toLowerCase(Locale.ROOT);
                if ("player".equals(normalized) || "player-select".equals(normalized) || "player_select".equals(normalized)) {
                    return PocketTrackingManager.TrackingMode.PLAYER;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (plugin.getConfig().getBoolean("tracking.player-select.enabled", false)) {
                return PocketTrackingManager.TrackingMode.PLAYER;
            }
        } catch (Throwable ignored) {}

        return PocketTrackingManager.TrackingMode.SERVER;
    }

    /**
     * True when mode matches the configured one, with null treated as SERVER. The storage mutators
     * use it to decide whether a change is reported to the plugin.
     */
    private boolean isLiveStorageMode(PocketTrackingManager.TrackingMode mode) {
        return resolveConfiguredStorageMode() == (mode == null ? PocketTrackingManager.TrackingMode.SERVER : mode);
    }

    /**
     * Keys have the form mode|realm|uuid|material, for example player|default|u|STONE. Sanitising
     * removes pipes from the realm so the first three segments always split cleanly, while the
     * material is appended unchanged.
     */
    private String cacheKey(PocketTrackingManager.TrackingMode mode, String realm, String uuidStr, String material) {
        return storageModeKey(mode) + "|" + sanitizeRealmName(realm) + "|" + uuidStr + "|" + material;
    }

    /**
     * The trailing pipe makes the prefix end exactly where the material begins, so
     * substring(prefix.length()) yields the material.
     */
    private String cachePrefix(PocketTrackingManager.TrackingMode mode, String realm, String uuidStr) {
        return storageModeKey(mode) + "|" + sanitizeRealmName(realm) + "|" + uuidStr + "|";
    }

    /**
     * Has no mode segment, which is why upgrade slots are shared by both tracking modes.
     */
    private String upgradeCacheKey(String realm, String uuidStr) {
        return sanitizeRealmName(realm) + "|" + uuidStr;
    }

    private String storageModeKey(PocketTrackingManager.TrackingMode mode) {
        return mode == PocketTrackingManager.TrackingMode.PLAYER ? STORAGE_MODE_PLAYER : STORAGE_MODE_SERVER;
    }

    /**
     * Returns the index of the occurrence-th ch, counted from 1, or -1 when there are fewer
     * matches or occurrence is not positive. Example: in server|default|u|STONE, occurrence 3
     * returns the index of the pipe before STONE.
     */
    private int nthIndexOf(String value, char ch, int occurrence) {
        if (value == null || occurrence <= 0) {
            return -1;
        }
        int found = 0;
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) != ch) {
                continue;
            }
            found++;
            if (found == occurrence) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The comparison is case-insensitive, and null or any text other than player gives SERVER.
     */
    private PocketTrackingManager.TrackingMode parseStorageMode(String value) {
        return STORAGE_MODE_PLAYER.equalsIgnoreCase(value)
            ? PocketTrackingManager.TrackingMode.PLAYER
            : PocketTrackingManager.TrackingMode.SERVER;
    }

    /**
     * Asks the plugin for the player's realm on each call, and uses default when the plugin is not
     * a PocketPlugin or the call throws. A null or blank result is turned into default later by
     * sanitizeRealmName.
     */
    private String resolvePlayerRealm(UUID uuid) {
        try {
            if (plugin instanceof PocketPlugin) {
                return ((PocketPlugin) plugin).getRiftRealmName(uuid);
            }
        } catch (Throwable ignored) {}
        return defaultMigrationRealm();
    }

    /**
     * The realm given to data that has none: legacy YAML imports, old-layout rows and null or
     * blank realm names.
     */
    private String defaultMigrationRealm() {
        return "default";
    }

    /**
     * Trims the name and replaces pipes so realm text cannot break the key layout. Example: "
     * nether|a " becomes nether_a, and a blank name becomes default.
     */
    private String sanitizeRealmName(String realm) {
        if (realm == null) return defaultMigrationRealm();
        String sanitized = realm.trim().replace('|', '_');
        return sanitized.isEmpty() ? defaultMigrationRealm() : sanitized;
    }

    /**
     * Overwrites the slot count, so with one writer thread the last queued value for a realm and
     * player is what the table keeps.
     */
    private void enqueueSqlUpsertUpgrade(String realm, String uuidStr, int slots) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null) return;
        String realmKey = sanitizeRealmName(realm);
        final int clamped = Math.max(0, slots);
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pocket_upgrades(uuid, realm, slots) VALUES(?,?,?) "
                        + "ON CONFLICT(uuid, realm) DO UPDATE SET slots=excluded.slots")) {
                    ps.setString(1, uuidStr);
                    ps.setString(2, realmKey);
                    ps.setInt(3, clamped);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite upgrades upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Unlike the storage upsert, this adds the increment to the stored amount, because an
     * unqualified amount on the right refers to the existing row's value. Cached and stored totals
     * stay in step as long as every queued increment succeeds.
     */
    private void enqueueSqlUpsertLifetimeCollected(String material, int amount) {
        if (sqliteExecutor == null) return;
        if (material == null || amount <= 0) return;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO pocket_lifetime_collected(material, amount) VALUES(?,?) "
                        + "ON CONFLICT(material) DO UPDATE SET amount=amount + excluded.amount")) {
                    ps.setString(1, material);
                    ps.setInt(2, amount);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite lifetime metrics upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * INSERT OR IGNORE makes a repeated uuid a no-op against the primary key.
     */
    private void enqueueSqlInsertTomeUser(String uuidStr) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null || uuidStr.trim().isEmpty()) return;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO pocket_metric_players(uuid) VALUES(?)")) {
                    ps.setString(1, uuidStr);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite tome user metric insert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Increments the stored counter by the same amount added to the cache, rather than writing the
     * cached total.
     */
    private void enqueueSqlUpsertMetricCounter(String metricKey, int amount) {
        if (sqliteExecutor == null) return;
        if (metricKey == null || metricKey.trim().isEmpty() || amount <= 0) return;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO pocket_metric_counters(metric_key, amount) VALUES(?,?) "
                        + "ON CONFLICT(metric_key) DO UPDATE SET amount=amount + excluded.amount")) {
                    ps.setString(1, metricKey);
                    ps.setInt(2, amount);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite metric counter upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * A new row gets only cull_overflow, and sound_enabled takes its column default of 1. An
     * existing row keeps its sound setting.
     */
    private void enqueueSqlUpsertCullOverflow(String uuidStr, boolean enabled) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null) return;
        final int value = enabled ? 1 : 0;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pocket_player_settings(uuid, cull_overflow) VALUES(?,?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET cull_overflow=excluded.cull_overflow")) {
                    ps.setString(1, uuidStr);
                    ps.setInt(2, value);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite player settings upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Mirrors the cull-overflow upsert: a new row gets cull_overflow 0 from the column default,
     * and an existing row keeps its cull setting.
     */
    private void enqueueSqlUpsertSoundEffects(String uuidStr, boolean enabled) {
        if (sqliteExecutor == null) return;
        if (uuidStr == null) return;
        final int value = enabled ? 1 : 0;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO pocket_player_settings(uuid, sound_enabled) VALUES(?,?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET sound_enabled=excluded.sound_enabled")) {
                    ps.setString(1, uuidStr);
                    ps.setInt(2, value);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite sound settings upsert failed: " + e.getMessage());
            }
        });
    }

    /**
     * Runs the whole material rename in one transaction on the writer thread. For each
     * old-material row with a positive amount, it adds that amount into the new-material row of
     * the same player, mode and realm, then deletes the old row. Any error rolls all of it back
     * and is logged, and rows at zero or below stay under the old name.
     */
    private void enqueueSqlMigrate(String oldMaterial, String newMaterial) {
        if (sqliteExecutor == null) return;
        sqliteExecutor.execute(() -> {
            try (Connection conn = openSqliteConnection()) {
                applyPragmas(conn);
                // Manual commit keeps a failure partway through the rows from leaving some amounts
                // moved and others not.
                conn.setAutoCommit(false);
                try (PreparedStatement select = conn.prepareStatement("SELECT uuid, mode, realm, amount FROM pocket_storage WHERE material=?");
                     PreparedStatement upsert = conn.prepareStatement(
                        "INSERT INTO pocket_storage(uuid, mode, realm, material, amount) VALUES(?,?,?,?,?) "
                            + "ON CONFLICT(uuid, mode, realm, material) DO UPDATE SET amount=pocket_storage.amount + excluded.amount");
                     PreparedStatement delete = conn.prepareStatement("DELETE FROM pocket_storage WHERE uuid=? AND mode=? AND realm=? AND material=?")) {
                    select.setString(1, oldMaterial);
                    try (ResultSet rs = select.executeQuery()) {
                        while (rs.next()) {
                            String uuid = rs.getString(1);
                            String mode = rs.getString(2);
                            String realm = rs.getString(3);
                            int amt = rs.getInt(4);
                            if (uuid == null || amt <= 0) continue;
                            upsert.setString(1, uuid);
                            upsert.setString(2, mode);
                            upsert.setString(3, sanitizeRealmName(realm));
                            upsert.setString(4, newMaterial);
                            upsert.setInt(5, amt);
                            upsert.executeUpdate();
                            delete.setString(1, uuid);
                            delete.setString(2, mode);
                            delete.setString(3, sanitizeRealmName(realm));
                            delete.setString(4, oldMaterial);
                            delete.executeUpdate();
                        }
                    }
                    conn.commit();
                } catch (SQLException e) {
                    try { conn.rollback(); } catch (SQLException ignored) {}
                    throw e;
                } finally {
                    try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("SQLite migrate failed: " + e.getMessage());
            }
        });
    }

    /**
     * Stops accepting new writes, lets queued ones run and waits up to five seconds for them. Work
     * still pending after that runs on a daemon thread and does not hold up JVM exit. A write
     * queued after this call is rejected by the executor with RejectedExecutionException.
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
