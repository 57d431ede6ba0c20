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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Registered as a Bukkit listener only to remind joining players of invites. Party mutators are
 * synchronized on this instance, while getters and the storage and page methods read and write the
 * concurrent maps without that lock.
 */
public class PartyManager implements Listener {

    /**
     * OWNER and ADMIN both pass isAdmin, canRename and canManageInvites; only OWNER passes the
     * checks for kicking, promoting, transferring and disbanding. A role text that matches no
     * constant loads as MEMBER.
     */
    public enum PartyRole {
        OWNER,
        ADMIN,
        MEMBER
    }

    /**
     * Immutable, so renames and ownership transfers build a new record and replace it in
     * partiesById. normalizedName is the sanitized, lower-cased name that must be unique;
     * playerModeHardCap is -1 when no party-specific cap applies.
     */
    public record PartyRecord(
            String id,
            String name,
            String normalizedName,
            UUID ownerUuid,
            String realm,
            PocketTrackingManager.TrackingMode trackingMode,
            int playerModeHardCap,
            long createdAt
    ) {}

    /**
     * expiresAtMillis is a wall-clock epoch time compared against System.currentTimeMillis();
     * invitedByUuid can be null when the stored inviter column was blank or unparsable.
     */
    public record PendingInvite(
            String partyId,
            UUID invitedByUuid,
            long expiresAtMillis
    ) {}

    /**
     * Snapshot built by getPartyInfo; memberCount and activeSlotCount are computed once at that
     * call and do not follow later changes.
     */
    public record PartyInfo(
            String id,
            String name,
            UUID ownerUuid,
            String realm,
            PocketTrackingManager.TrackingMode trackingMode,
            int playerModeHardCap,
            int memberCount,
            int activeSlotCount
    ) {}

    private final PocketPlugin plugin;
    /**
     * Set once in initSqlite; every queued task opens a fresh connection with this URL.
     */
    private String sqliteUrl;
    private ExecutorService sqliteExecutor;

    /**
     * Cache of parties keyed by party id, a random UUID string created in createParty.
     */
    private final Map<String, PartyRecord> partiesById = new ConcurrentHashMap<>();
    /**
     * Maps each normalized name to its party id; kept in step on create, rename, disband and
     * last-member removal, and used for duplicate-name checks and name lookups.
     */
    private final Map<String, String> partyIdByNormalizedName = new ConcurrentHashMap<>();
    /**
     * A player's single party. createParty and acceptInvite both refuse a player already present
     * here, which keeps membership to one party at a time.
     */
    private final Map<UUID, String> membershipByPlayer = new ConcurrentHashMap<>();
    /**
     * Role map for each party; a party without an entry counts as zero members and its players as
     * having no role.
     */
    private final Map<String, Map<UUID, PartyRole>> membersByParty = new ConcurrentHashMap<>();
    /**
     * One invite per player; a newer invite replaces the older one here and, through the upsert,
     * in the table.
     */
    private final Map<UUID, PendingInvite> invitesByPlayer = new ConcurrentHashMap<>();
    /**
     * Party-mode flag per player; a missing entry reads as false.
     */
    private final Map<UUID, Boolean> partyModeByPlayer = new ConcurrentHashMap<>();
    /**
     * Keys have the form partyId|realm|material and values are always positive; an amount that
     * reaches zero is removed instead of stored.
     */
    private final Map<String, Integer> storageCache = new ConcurrentHashMap<>();
    /**
     * Keys have the form partyId|slot and values are material names; consulted only for parties in
     * PLAYER tracking mode.
     */
    private final Map<String, String> pageCache = new ConcurrentHashMap<>();

    /**
     * Database setup runs on the calling thread, and any failure surfaces as an
     * IllegalStateException from here.
     */
    public PartyManager(PocketPlugin plugin) {
        this.plugin = plugin;
        initSqlite();
    }

    /**
     * shutdown lets already queued writes run; waiting is capped at five seconds, and because the
     * worker is a daemon thread, unfinished writes do not hold the JVM open. The interrupt flag is
     * restored if the wait is interrupted.
     */
    public void close() {
        if (sqliteExecutor == null) return;
        sqliteExecutor.shutdown();
        try {
            sqliteExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The file name comes from storage.sqlite.file and is resolved against the plugin data folder;
     * a name containing subdirectories gets those directories created first.
     */
    private void initSqlite() {
        try {
            SqliteDriverLoader.ensureLoaded(plugin);
        } catch (Exception e) {
            // Without the driver no connection can open, so construction aborts here rather than
            // failing on the first write.
            throw new IllegalStateException("SQLite JDBC driver unavailable", e);
        }

        String fileName = plugin.getConfig().getString("storage.sqlite.file", "storage.db");
        File sqliteFile = new File(plugin.getDataFolder(), fileName);
        File parent = sqliteFile.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        sqliteUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        // A single thread runs writes one at a time in submission order, so for example an invite
        // upsert followed by its delete reaches the table in the same order memory saw them.
        sqliteExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PocketDimension-Parties-SQLite");
            t.setDaemon(true);
            return t;
        });

        try (Connection conn = openSqliteConnection()) {
            applyPragmas(conn);
            ensureSchema(conn);
            loadCache(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialize party storage", e);
        }
    }

    private Connection openSqliteConnection() throws SQLException {
        return DriverManager.getConnection(sqliteUrl);
    }

    /**
     * WAL journaling with synchronous=NORMAL; failures are ignored so setup continues with
     * SQLite's defaults.
     */
    private void applyPragmas(Connection conn) {
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA synchronous=NORMAL;");
        } catch (SQLException ignored) {}
    }

    private void ensureSchema(Connection conn) throws SQLException {
        // Runs before the CREATE statements because CREATE TABLE IF NOT EXISTS would leave an
        // older party_storage without a realm column untouched.
        if (requiresPartyStorageRealmMigration(conn)) {
            migratePartyStorageToRealmScoped(conn);
        }

        try (Statement st = conn.createStatement()) {
            // The UNIQUE normalized_name column mirrors the in-memory duplicate-name check in
            // createParty and renameParty.
            st.execute("CREATE TABLE IF NOT EXISTS party_ledgers (" +
                    "party_id TEXT NOT NULL PRIMARY KEY," +
                    "name TEXT NOT NULL," +
                    "normalized_name TEXT NOT NULL UNIQUE," +
                    "owner_uuid TEXT NOT NULL," +
                    "realm TEXT NOT NULL," +
                    "tracking_mode TEXT NOT NULL," +
                    "player_mode_hard_cap INTEGER NOT NULL DEFAULT -1," +
                    "created_at INTEGER NOT NULL" +
                    ")");
            // The composite key allows one row per player per party; membershipByPlayer is what
            // limits a player to one party.
            st.execute("CREATE TABLE IF NOT EXISTS party_members (" +
                    "party_id TEXT NOT NULL," +
                    "player_uuid TEXT NOT NULL," +
                    "role TEXT NOT NULL," +
                    "joined_at INTEGER NOT NULL," +
                    "PRIMARY KEY (party_id, player_uuid)" +
                    ")");
            // Index for lookups of member rows by player.
            st.execute("CREATE INDEX IF NOT EXISTS idx_party_members_player ON party_members(player_uuid)");
            // realm is part of the key, so one party holds separate amounts for the same material
            // in different realms.
            st.execute("CREATE TABLE IF NOT EXISTS party_storage (" +
                    "party_id TEXT NOT NULL," +
                    "realm TEXT NOT NULL," +
                    "material TEXT NOT NULL," +
                    "amount INTEGER NOT NULL," +
                    "PRIMARY KEY (party_id, realm, material)" +
                    ")");
            st.execute("CREATE TABLE IF NOT EXISTS party_pages (" +
                    "party_id TEXT NOT NULL," +
                    "slot INTEGER NOT NULL," +
                    "material TEXT NOT NULL," +
                    "PRIMARY KEY (party_id, slot)" +
                    ")");
            // player_uuid as the primary key gives one invite per player and is the conflict
            // target of the invite upsert.
            st.execute("CREATE TABLE IF NOT EXISTS party_invites (" +
                    "player_uuid TEXT NOT NULL PRIMARY KEY," +
                    "party_id TEXT NOT NULL," +
                    "invited_by_uuid TEXT," +
                    "expires_at INTEGER NOT NULL" +
                    ")");
            // party_mode is stored as 0 or 1 and read back as non-zero meaning enabled.
            st.execute("CREATE TABLE IF NOT EXISTS party_player_state (" +
                    "player_uuid TEXT NOT NULL PRIMARY KEY," +
                    "party_mode INTEGER NOT NULL DEFAULT 0" +
                    ")");
        }
    }

    /**
     * A row in sqlite_master with type table and the given name means the table exists.
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + tableName + ")")) {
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
     * True only for an existing party_storage that lacks realm; on a new database the table does
     * not exist yet and is created directly with the realm column.
     */
    private boolean requiresPartyStorageRealmMigration(Connection conn) throws SQLException {
        return tableExists(conn, "party_storage") && !columnExists(conn, "party_storage", "realm");
    }

    /**
     * Rebuilds party_storage with realm in the key. The fallback is computed once through
     * normalizeRealm so migrated rows match the keys storageKey builds later.
     */
    private void migratePartyStorageToRealmScoped(Connection conn) throws SQLException {
        String fallbackRealm = normalizeRealm(plugin.getDefaultRiftRealmName());
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS party_storage_new (" +
                    "party_id TEXT NOT NULL," +
                    "realm TEXT NOT NULL," +
                    "material TEXT NOT NULL," +
                    "amount INTEGER NOT NULL," +
                    "PRIMARY KEY (party_id, realm, material)" +
                    ")");
        }

        // LEFT JOIN keeps storage rows whose party has no ledger row; NULLIF turns an empty ledger
        // realm into NULL so COALESCE falls back to the bound default, as it also does when the
        // join finds nothing.
        try (PreparedStatement copy = conn.prepareStatement(
                "INSERT INTO party_storage_new(party_id, realm, material, amount) " +
                        "SELECT s.party_id, COALESCE(NULLIF(l.realm, ''), ?), s.material, s.amount " +
                        "FROM party_storage s " +
                        "LEFT JOIN party_ledgers l ON l.party_id = s.party_id"
        )) {
            copy.setString(1, fallbackRealm);
            copy.executeUpdate();
        }

        // Drop and rename run after the copy, so the rebuilt table takes the original name only
        // once it holds every row.
        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE party_storage");
            st.execute("ALTER TABLE party_storage_new RENAME TO party_storage");
        }
    }

    /**
     * Clears every map first so the caches hold exactly what the tables contain. Rows with missing
     * required columns or unparsable UUIDs are skipped one by one instead of failing startup.
     */
    private void loadCache(Connection conn) throws SQLException {
        partiesById.clear();
        partyIdByNormalizedName.clear();
        membershipByPlayer.clear();
        membersByParty.clear();
        invitesByPlayer.clear();
        partyModeByPlayer.clear();
        storageCache.clear();
        pageCache.clear();

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT party_id, name, normalized_name, owner_uuid, realm, tracking_mode, player_mode_hard_cap, created_at FROM party_ledgers"
             )) {
            while (rs.next()) {
                String partyId = rs.getString(1);
                String name = rs.getString(2);
                String normalizedName = rs.getString(3);
                String ownerUuidText = rs.getString(4);
                String realm = rs.getString(5);
                String trackingMode = rs.getString(6);
                int playerModeHardCap = rs.getInt(7);
                long createdAt = rs.getLong(8);
                // realm, name and ids are required; a missing tracking mode is allowed and becomes
                // SERVER below.
                if (partyId == null || name == null || normalizedName == null || ownerUuidText == null || realm == null) continue;

                UUID ownerUuid;
                try {
                    ownerUuid = UUID.fromString(ownerUuidText);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                // Any text other than PLAYER, ignoring case, loads as SERVER.
                PocketTrackingManager.TrackingMode mode = parseTrackingMode(trackingMode);
                PartyRecord record = new PartyRecord(partyId, name, normalizedName, ownerUuid, realm, mode, playerModeHardCap, createdAt);
                partiesById.put(partyId, record);
                partyIdByNormalizedName.put(normalizedName, partyId);
            }
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT party_id, player_uuid, role FROM party_members")) {
            while (rs.next()) {
                String partyId = rs.getString(1);
                String playerUuidText = rs.getString(2);
                String roleText = rs.getString(3);
                if (partyId == null || playerUuidText == null) continue;

                UUID playerUuid;
                try {
                    playerUuid = UUID.fromString(playerUuidText);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                // Unknown or null roles load as MEMBER.
                PartyRole role = parsePartyRole(roleText);
                membershipByPlayer.put(playerUuid, partyId);
                membersByParty.computeIfAbsent(partyId, ignored -> new ConcurrentHashMap<>()).put(playerUuid, role);
            }
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, party_id, invited_by_uuid, expires_at FROM party_invites")) {
            // now is read once, so every invite row is judged against the same instant. Expired
            // rows are left out of memory but stay in the table.
            long now = System.currentTimeMillis();
            while (rs.next()) {
                String playerUuidText = rs.getString(1);
                String partyId = rs.getString(2);
                String invitedByText = rs.getString(3);
                long expiresAt = rs.getLong(4);
                if (playerUuidText == null || partyId == null) continue;
                UUID playerUuid;
                try {
                    playerUuid = UUID.fromString(playerUuidText);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (expiresAt <= now) continue;
                UUID invitedByUuid = null;
                // A blank or unparsable inviter keeps the invite with a null inviter instead of
                // dropping it.
                if (invitedByText != null && !invitedByText.trim().isEmpty()) {
                    try {
                        invitedByUuid = UUID.fromString(invitedByText);
                    } catch (IllegalArgumentException ignored) {}
                }
                invitesByPlayer.put(playerUuid, new PendingInvite(partyId, invitedByUuid, expiresAt));
            }
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_uuid, party_mode FROM party_player_state")) {
            while (rs.next()) {
                String playerUuidText = rs.getString(1);
                // Any non-zero integer counts as enabled.
                boolean partyMode = rs.getInt(2) != 0;
                if (playerUuidText == null) continue;
                try {
                    partyModeByPlayer.put(UUID.fromString(playerUuidText), partyMode);
                } catch (IllegalArgumentException ignored) {}
            }
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT party_id, realm, material, amount FROM party_storage")) {
            while (rs.next()) {
                String partyId = rs.getString(1);
                String realm = rs.getString(2);
                String material = rs.getString(3);
                int amount = rs.getInt(4);
                // Non-positive amounts are skipped to keep the rule that cached amounts are
                // positive.
                if (partyId == null || material == null || amount <= 0) continue;
                // storageKey normalizes the realm again, so a NULL realm column lands under the
                // default realm's key.
                storageCache.put(storageKey(partyId, realm, material), amount);
            }
        }

        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT party_id, slot, material FROM party_pages")) {
            while (rs.next()) {
                String partyId = rs.getString(1);
                int slot = rs.getInt(2);
                String material = rs.getString(3);
                // Negative slots are ignored because no slot lookup accepts them.
                if (partyId == null || material == null || slot < 0) continue;
                pageCache.put(pageKey(partyId, slot), material);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a null owner or a name that is empty after sanitizing,
     * and IllegalStateException when the owner is already in a party or the name is taken.
     * Example: "  My   Party " becomes "My Party" with normalized name "my party". All maps are
     * filled before the insert is queued.
     */
    public synchronized PartyRecord createParty(UUID ownerUuid, String requestedName, String realm, PocketTrackingManager.TrackingMode trackingMode) {
        if (ownerUuid == null) throw new IllegalArgumentException("ownerUuid");
        if (membershipByPlayer.containsKey(ownerUuid)) {
            throw new IllegalStateException("already in a party");
        }

        String safeName = sanitizePartyName(requestedName);
        String normalizedName = normalizePartyName(safeName);
        if (normalizedName.isEmpty()) {
            throw new IllegalArgumentException("invalid party name");
        }
        if (partyIdByNormalizedName.containsKey(normalizedName)) {
            throw new IllegalStateException("duplicate party name");
        }

        String partyId = UUID.randomUUID().toString();
        String safeRealm = normalizeRealm(realm);
        // A null tracking mode defaults to SERVER.
        PocketTrackingManager.TrackingMode safeTrackingMode = trackingMode == null
                ? PocketTrackingManager.TrackingMode.SERVER
                : trackingMode;
        long now = System.currentTimeMillis();
        PartyRecord record = new PartyRecord(
                partyId,
                safeName,
                normalizedName,
                ownerUuid,
                safeRealm,
                safeTrackingMode,
                getConfiguredPlayerModePartyHardCap(),
                now
        );

        partiesById.put(partyId, record);
        partyIdByNormalizedName.put(normalizedName, partyId);
        membershipByPlayer.put(ownerUuid, partyId);
        membersByParty.computeIfAbsent(partyId, ignored -> new ConcurrentHashMap<>())
                .put(ownerUuid, PartyRole.OWNER);

        // The owner's joined_at equals the party's created_at because both use the same now.
        enqueueSqlCreateParty(record, ownerUuid, now);
        return record;
    }

    /**
     * Owners and admins may rename; every refusal returns false instead of throwing. A party may
     * take a name whose normalized form is its own, so "my party" can become "My Party".
     */
    public synchronized boolean renameParty(UUID actorUuid, String requestedName) {
        PartyRecord record = getPartyForMember(actorUuid);
        if (record == null) return false;
        if (!canRename(actorUuid, record.id())) return false;

        String safeName = sanitizePartyName(requestedName);
        String normalizedName = normalizePartyName(safeName);
        if (normalizedName.isEmpty()) return false;
        String existingPartyId = partyIdByNormalizedName.get(normalizedName);
        if (existingPartyId != null && !existingPartyId.equals(record.id())) return false;

        PartyRecord updated = new PartyRecord(
                record.id(),
                safeName,
                normalizedName,
                record.ownerUuid(),
                record.realm(),
                record.trackingMode(),
                record.playerModeHardCap(),
                record.createdAt()
        );
        partiesById.put(record.id(), updated);
        // The old key is removed before the new one is put, so when the normalized name is
        // unchanged the mapping survives.
        partyIdByNormalizedName.remove(record.normalizedName());
        partyIdByNormalizedName.put(normalizedName, record.id());
        enqueueSqlRenameParty(updated);
        return true;
    }

    /**
     * Only the owner may transfer, and only to a member of the same party; the previous owner
     * becomes ADMIN, not MEMBER. The role map and the record's ownerUuid are both updated so
     * isOwner and leaveParty agree.
     */
    public synchronized boolean transferOwnership(UUID actorUuid, UUID targetUuid) {
        PartyRecord record = getPartyForMember(actorUuid);
        // targetUuid is checked here because ConcurrentHashMap.get throws on a null key.
        if (record == null || targetUuid == null) return false;
        if (!isOwner(actorUuid, record.id())) return false;
        if (!record.id().equals(membershipByPlayer.get(targetUuid))) return false;

        Map<UUID, PartyRole> memberRoles = membersByParty.get(record.id());
        if (memberRoles == null) return false;

        // Demote first, then promote; if target and actor are the same player the second put
        // leaves that player as OWNER, matching the order of the SQL updates.
        memberRoles.put(actorUuid, PartyRole.ADMIN);
        memberRoles.put(targetUuid, PartyRole.OWNER);
        PartyRecord updated = new PartyRecord(
                record.id(),
                record.name(),
                record.normalizedName(),
                targetUuid,
                record.realm(),
                record.trackingMode(),
                record.playerModeHardCap(),
                record.createdAt()
        );
        partiesById.put(record.id(), updated);
        enqueueSqlTransferOwnership(record.id(), actorUuid, targetUuid);
        return true;
    }

    /**
     * Only the owner may change roles, never the owner's own, and only for players already in this
     * party. admin true gives ADMIN, false gives MEMBER.
     */
    public synchronized boolean setAdmin(UUID actorUuid, UUID targetUuid, boolean admin) {
        PartyRecord record = getPartyForMember(actorUuid);
        if (record == null || targetUuid == null) return false;
        if (!isOwner(actorUuid, record.id())) return false;
        if (record.ownerUuid().equals(targetUuid)) return false;
        if (!record.id().equals(membershipByPlayer.get(targetUuid))) return false;

        PartyRole nextRole = admin ? PartyRole.ADMIN : PartyRole.MEMBER;
        membersByParty.computeIfAbsent(record.id(), ignored -> new ConcurrentHashMap<>())
                .put(targetUuid, nextRole);
        enqueueSqlSetRole(record.id(), targetUuid, nextRole);
        return true;
    }

    /**
     * Owners and admins may invite a player who is in no party and is not themselves. The size
     * check counts current members only, so several invites can be outstanding for one free place;
     * acceptInvite repeats the check. Invites last five minutes, matching the join message.
     */
    public synchronized boolean invitePlayer(UUID actorUuid, UUID targetUuid) {
        if (actorUuid == null || targetUuid == null) return false;
        PartyRecord record = getPartyForMember(actorUuid);
        if (record == null) return false;
        if (!canManageInvites(actorUuid, record.id())) return false;
        if (membershipByPlayer.containsKey(targetUuid)) return false;
        if (targetUuid.equals(actorUuid)) return false;
        int maxSize = getConfiguredMaxPartySize();
        // -1 means no limit. Example: max-size 4 with 4 members refuses the invite.
        if (maxSize > 0 && getMemberCount(record.id()) >= maxSize) return false;

        long expiresAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        PendingInvite invite = new PendingInvite(record.id(), actorUuid, expiresAt);
        invitesByPlayer.put(targetUuid, invite);
        enqueueSqlUpsertInvite(targetUuid, invite);
        return true;
    }

    /**
     * getPendingInvite discards an expired invite first. An invite to a party that no longer
     * exists is cleared; a full party returns false but keeps the invite, so the player can retry
     * before it expires.
     */
    public synchronized boolean acceptInvite(UUID playerUuid) {
        if (playerUuid == null) return false;
        PendingInvite invite = getPendingInvite(playerUuid);
        if (invite == null) return false;
        if (membershipByPlayer.containsKey(playerUuid)) return false;

        PartyRecord record = partiesById.get(invite.partyId());
        if (record == null) {
            clearInvite(playerUuid);
            return false;
        }

        int maxSize = getConfiguredMaxPartySize();
        if (maxSize > 0 && getMemberCount(record.id()) >= maxSize) return false;

        membershipByPlayer.put(playerUuid, record.id());
        membersByParty.computeIfAbsent(record.id(), ignored -> new ConcurrentHashMap<>())
                .put(playerUuid, PartyRole.MEMBER);
        // clearInvite queues its own delete before the accept transaction, which also deletes the
        // invite row.
        clearInvite(playerUuid);
        enqueueSqlAcceptInvite(record.id(), playerUuid);
        return true;
    }

    /**
     * Only the owner may kick; admins cannot, and the owner cannot be kicked.
     */
    public synchronized boolean kickMember(UUID actorUuid, UUID targetUuid) {
        PartyRecord record = getPartyForMember(actorUuid);
        if (record == null || targetUuid == null) return false;
        if (!isOwner(actorUuid, record.id())) return false;
        if (!record.id().equals(membershipByPlayer.get(targetUuid))) return false;
        if (record.ownerUuid().equals(targetUuid)) return false;

        removeMember(record.id(), targetUuid);
        return true;
    }

    /**
     * An owner leaving disbands the party, severing it for any members that remain.
     */
    public synchronized boolean leaveParty(UUID playerUuid) {
        if (playerUuid == null) return false;
        String partyId = membershipByPlayer.get(playerUuid);
        if (partyId == null) return false;

        PartyRecord record = partiesById.get(partyId);
        if (record == null) return false;

        // The owner's path goes through disbandParty; everyone else goes through removeMember,
        // which also dissolves the party when they were its last member.
        if (record.ownerUuid().equals(playerUuid)) {
            return disbandParty(playerUuid);
        }

        removeMember(partyId, playerUuid);
        return true;
    }

    /**
     * Each member loses membership, has party mode reset and persisted, gets a pocket appearance
     * refresh and an inventory close; then the record, name key, storage and page caches go, and
     * one transaction deletes all rows. Invites held in memory for this party are not touched
     * here; acceptInvite and onPlayerJoin clear them when the party lookup fails.
     */
    public synchronized boolean disbandParty(UUID actorUuid) {
        PartyRecord record = getPartyForMember(actorUuid);
        if (record == null) return false;
        if (!isOwner(actorUuid, record.id())) return false;

        Map<UUID, PartyRole> members = membersByParty.remove(record.id());
        if (members != null) {
            // Iterates a snapshot of the member set removed from membersByParty just above.
            for (UUID memberUuid : new ArrayList<>(members.keySet())) {
                membershipByPlayer.remove(memberUuid);
                partyModeByPlayer.put(memberUuid, false);
                PocketItem.refreshPlayerPocketAppearance(memberUuid, false);
                enqueueSqlSetPartyMode(memberUuid, false);
                invalidateMemberAccess(memberUuid, record.id());
            }
        }
        partiesById.remove(record.id());
        partyIdByNormalizedName.remove(record.normalizedName());
        clearPartyStorageCache(record.id());
        clearPartyPageCache(record.id());
        enqueueSqlDisband(record.id());
        return true;
    }

    /**
     * Does not check membership; shouldOpenPartyTome also requires the player to be in a party.
     */
    public synchronized void setPartyModeEnabled(UUID playerUuid, boolean enabled) {
        if (playerUuid == null) return;
        partyModeByPlayer.put(playerUuid, enabled);
        PocketItem.refreshPlayerPocketAppearance(playerUuid, enabled);
        enqueueSqlSetPartyMode(playerUuid, enabled);
    }

    public boolean isPartyModeEnabled(UUID playerUuid) {
        if (playerUuid == null) return false;
        return partyModeByPlayer.getOrDefault(playerUuid, false);
    }

    /**
     * Both the mode flag and a membership are needed.
     */
    public boolean shouldOpenPartyTome(Player player) {
        if (player == null) return false;
        UUID playerUuid = player.getUniqueId();
        if (!isPartyModeEnabled(playerUuid)) return false;
        String partyId = membershipByPlayer.get(playerUuid);
        return partyId != null;
    }

    public boolean hasParty(Player player) {
        return player != null && membershipByPlayer.containsKey(player.getUniqueId());
    }

    public boolean hasParty(UUID playerUuid) {
        return playerUuid != null && membershipByPlayer.containsKey(playerUuid);
    }

    /**
     * Checks only that the party exists; the player is used only in the null check.
     */
    public boolean isSupportedRealm(Player player, String partyId) {
        return player != null && partyId != null && partiesById.containsKey(partyId);
    }

    public boolean isSupportedRealm(Player player) {
        if (player == null) return false;
        String partyId = membershipByPlayer.get(player.getUniqueId());
        return partyId != null && isSupportedRealm(player, partyId);
    }

    /**
     * Two lookups: player to party id, then id to record; null when either step finds nothing.
     */
    public PartyRecord getPartyForMember(UUID playerUuid) {
        if (playerUuid == null) return null;
        String partyId = membershipByPlayer.get(playerUuid);
        return partyId == null ? null : partiesById.get(partyId);
    }

    public PartyRecord getPartyById(String partyId) {
        if (partyId == null) return null;
        return partiesById.get(partyId);
    }

    /**
     * Goes through findPartyIdByName, so the same sanitizing and lower-casing apply.
     */
    public PartyRecord getPartyByName(String partyName) {
        String partyId = findPartyIdByName(partyName);
        return partyId == null ? null : partiesById.get(partyId);
    }

    /**
     * Applies the sanitizing and lower-casing used on creation, so "  MY   party " finds "my
     * party"; a null or blank name gives null.
     */
    public String findPartyIdByName(String partyName) {
        String normalized = normalizePartyName(partyName);
        if (normalized.isEmpty()) return null;
        return partyIdByNormalizedName.get(normalized);
    }

    /**
     * Expired invites are removed lazily on read, including a queued delete, so this getter can
     * change state.
     */
    public PendingInvite getPendingInvite(UUID playerUuid) {
        if (playerUuid == null) return null;
        PendingInvite invite = invitesByPlayer.get(playerUuid);
        if (invite == null) return null;
        if (invite.expiresAtMillis() <= System.currentTimeMillis()) {
            clearInvite(playerUuid);
            return null;
        }
        return invite;
    }

    /**
     * Removes from memory and queues the row delete even when no invite existed.
     */
    public void clearInvite(UUID playerUuid) {
        if (playerUuid == null) return;
        invitesByPlayer.remove(playerUuid);
        enqueueSqlClearInvite(playerUuid);
    }

    public String buildPartyButtonLabel(UUID playerUuid) {
        PartyRecord record = getPartyForMember(playerUuid);
        if (record == null) return "§5Tome of Echoes";
        return "§5Tome of Echoes";
    }

    /**
     * Three lines: a flavor line, the party name, and whether party mode is on; an empty list when
     * the player has no party.
     */
    public List<String> buildPartyButtonLore(Player player) {
        if (player == null) return Collections.emptyList();
        PartyRecord record = getPartyForMember(player.getUniqueId());
        if (record == null) return Collections.emptyList();

        List<String> lore = new ArrayList<>();
        lore.add("§8§oThe linked pages answer together.");
        lore.add("§7Riftlink: §f" + record.name());
        if (isPartyModeEnabled(player.getUniqueId())) {
            lore.add("§aRiftlink mode active.");
        } else {
            lore.add("§7Click to switch to Riftlink.");
        }
        return lore;
    }

    public String getUnsupportedRealmMessage(Player player) {
        return "§5The Riftlink Tome is silent.";
    }

    /**
     * Reads the role map, not the record's ownerUuid; transferOwnership updates both together.
     */
    public boolean isOwner(UUID playerUuid, String partyId) {
        return roleOf(playerUuid, partyId) == PartyRole.OWNER;
    }

    /**
     * True for owners as well as admins.
     */
    public boolean isAdmin(UUID playerUuid, String partyId) {
        PartyRole role = roleOf(playerUuid, partyId);
        return role == PartyRole.OWNER || role == PartyRole.ADMIN;
    }

    /**
     * null when either argument is null, the party has no role map, or the player is not in it.
     */
    public PartyRole roleOf(UUID playerUuid, String partyId) {
        if (playerUuid == null || partyId == null) return null;
        Map<UUID, PartyRole> members = membersByParty.get(partyId);
        return members == null ? null : members.get(playerUuid);
    }

    /**
     * Returns a new list sorted case-insensitively by display name from offlineName, which falls
     * back to the UUID text; offlineName runs on every comparison. An empty party gives an
     * immutable empty list.
     */
    public List<UUID> getMembers(String partyId) {
        Map<UUID, PartyRole> members = membersByParty.get(partyId);
        if (members == null || members.isEmpty()) return Collections.emptyList();
        List<UUID> out = new ArrayList<>(members.keySet());
        out.sort(Comparator.comparing(this::offlineName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Ids are UUID strings, so the case-insensitive sort orders them by their hex text.
     */
    public List<String> getAllPartyIds() {
        List<String> out = new ArrayList<>(partiesById.keySet());
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public int getMemberCount(String partyId) {
        Map<UUID, PartyRole> members = membersByParty.get(partyId);
        return members == null ? 0 : members.size();
    }

    /**
     * SERVER mode uses the size of the server page map. PLAYER mode sums each member's unlocked
     * slots and stops at the absolute cap. Example: cap 9, members with 3, 4 and 5 slots give 3,
     * 7, then 12, so 9 is returned.
     */
    public int getActiveSlotCount(String partyId) {
        PartyRecord record = getPartyById(partyId);
        if (record == null) return 0;

        if (record.trackingMode() == PocketTrackingManager.TrackingMode.SERVER) {
            return plugin.getServerPageMaterialMap().size();
        }

        int absoluteCap = getAbsolutePlayerModePartyCap(record);
        if (absoluteCap <= 0) return 0;

        int total = 0;
        for (UUID memberUuid : getMembers(record.id())) {
            total += getUnlockedSlotsForParty(memberUuid, absoluteCap);
            if (total >= absoluteCap) {
                return absoluteCap;
            }
        }
        // Each term is between 0 and the cap, so this only guards the empty-member case and keeps
        // the result within 0..cap.
        return Math.max(0, Math.min(absoluteCap, total));
    }

    /**
     * At least the active count, at least one past the highest assigned page slot, and in SERVER
     * mode at least the server page count; never below 1. Example: active 3 with pages at slots 0
     * and 5 gives max(3, 6) = 6.
     */
    public int getDisplaySlotCount(String partyId) {
        PartyRecord record = getPartyById(partyId);
        if (record == null) return 0;

        int active = getActiveSlotCount(partyId);
        int highestBound = -1;
        String prefix = pagePrefix(partyId);
        // Only keys starting with partyId| belong to this party; text that is not an integer is
        // skipped.
        for (String key : pageCache.keySet()) {
            if (!key.startsWith(prefix)) continue;
            String slotText = key.substring(prefix.length());
            try {
                highestBound = Math.max(highestBound, Integer.parseInt(slotText));
            } catch (NumberFormatException ignored) {}
        }

        int display = Math.max(active, highestBound + 1);
        if (record.trackingMode() == PocketTrackingManager.TrackingMode.SERVER) {
            display = Math.max(display, plugin.getServerPageMaterialMap().size());
        }
        return Math.max(1, display);
    }

    /**
     * SERVER mode returns the server map entry for the slot, or null. PLAYER mode resolves the
     * stored name through Material.matchMaterial, which gives null for unknown names.
     */
    public Material getPartyPageMaterial(String partyId, int slot) {
        PartyRecord record = getPartyById(partyId);
        if (record == null || slot < 0) return null;

        if (record.trackingMode() == PocketTrackingManager.TrackingMode.SERVER) {
            return plugin.getServerPageMaterialMap().get(slot);
        }

        String materialName = pageCache.get(pageKey(partyId, slot));
        if (materialName == null || materialName.trim().isEmpty()) {
            return null;
        }
        return Material.matchMaterial(materialName);
    }

    /**
     * Requires PLAYER mode, an owner or admin actor, a pocket-storable material and a slot below
     * the display count. Example: with 6 display slots, slots 0 to 5 can be set. Members placing
     * the new material from this party are then taken out of placement.
     */
    public boolean setPartyPageMaterial(UUID actorUuid, String partyId, int slot, Material material) {
        PartyRecord record = getPartyById(partyId);
        if (record == null || slot < 0 || material == null) return false;
        if (record.trackingMode() != PocketTrackingManager.TrackingMode.PLAYER) return false;
        if (!isAdmin(actorUuid, partyId)) return false;
        if (!plugin.isPocketStorableMaterial(material)) return false;
        if (slot >= getDisplaySlotCount(partyId)) return false;

        pageCache.put(pageKey(partyId, slot), material.name());
        enqueueSqlSetPartyPage(partyId, slot, material.name());
        // The slot argument does not narrow the members affected; matching is by party and
        // material.
        invalidatePartyPlacementForMaterial(partyId, slot, material);
        return true;
    }

    /**
     * The previous material is captured before removal so placement using it can be stopped. When
     * the slot was empty, previous is null and every member placing from this party is stopped. No
     * upper bound on slot is checked here.
     */
    public boolean clearPartyPageMaterial(UUID actorUuid, String partyId, int slot) {
        PartyRecord record = getPartyById(partyId);
        if (record == null || slot < 0) return false;
        if (record.trackingMode() != PocketTrackingManager.TrackingMode.PLAYER) return false;
        if (!isAdmin(actorUuid, partyId)) return false;

        Material previous = getPartyPageMaterial(partyId, slot);
        pageCache.remove(pageKey(partyId, slot));
        enqueueSqlClearPartyPage(partyId, slot);
        invalidatePartyPlacementForMaterial(partyId, slot, previous);
        return true;
    }

    /**
     * Negative slots and slots at or above the active count are sealed, so slots between the
     * active and display counts are shown but sealed.
     */
    public boolean isSlotSealed(String partyId, int slot) {
        if (slot < 0) return true;
        return slot >= getActiveSlotCount(partyId);
    }

    /**
     * Reads the default realm.
     */
    public int getPartyAmount(String partyId, String materialName) {
        return getPartyAmount(partyId, plugin.getDefaultRiftRealmName(), materialName);
    }

    public int getPartyAmount(Player player, String partyId, String materialName) {
        return getPartyAmount(partyId, resolveRealm(player), materialName);
    }

    /**
     * storageKey normalizes the realm, so a null or blank realm reads the default realm's amount.
     */
    public int getPartyAmount(String partyId, String realm, String materialName) {
        if (partyId == null || materialName == null) return 0;
        return storageCache.getOrDefault(storageKey(partyId, realm, materialName), 0);
    }

    /**
     * Returned keys are realm|material because only the party prefix is stripped; amounts from
     * every realm are mixed. Example: key abc|world|STONE is returned as world|STONE. Order
     * follows the concurrent map's iteration, not any sort.
     */
    public Map<String, Integer> getAllNonZeroAmounts(String partyId) {
        if (partyId == null) return Collections.emptyMap();
        String prefix = storagePrefix(partyId);
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : storageCache.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(prefix)) continue;
            int amount = entry.getValue() == null ? 0 : entry.getValue();
            if (amount <= 0) continue;
            out.put(key.substring(prefix.length()), amount);
        }
        return out;
    }

    /**
     * Writes the default realm.
     */
    public void addPartyAmount(String partyId, String materialName, int delta) {
        addPartyAmount(partyId, plugin.getDefaultRiftRealmName(), materialName, delta);
    }

    /**
     * Only positive deltas from a known player notify the plugin; anything thrown by that callback
     * is swallowed, leaving the storage change already made in place.
     */
    public void addPartyAmount(Player player, String partyId, String materialName, int delta) {
        String realm = resolveRealm(player);
        addPartyAmount(partyId, realm, materialName, delta);
        try {
            if (player != null && delta > 0) {
                plugin.onPartyStorageAmountChanged(player.getUniqueId(), partyId, realm, materialName, delta);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clamps at zero: stored 5 with delta -8 gives 0, so the key is removed and the row deleted
     * instead of storing 0. The per-material cap is applied in getAcceptedDepositAmount, not here,
     * and the party's existence is not checked.
     */
    public void addPartyAmount(String partyId, String realm, String materialName, int delta) {
        if (partyId == null || materialName == null || delta == 0) return;

        String realmKey = normalizeRealm(realm);
        int next = Math.max(0, getPartyAmount(partyId, realmKey, materialName) + delta);
        String key = storageKey(partyId, realmKey, materialName);
        if (next <= 0) {
            storageCache.remove(key);
            enqueueSqlClearPartyAmount(partyId, realmKey, materialName);
        } else {
            storageCache.put(key, next);
            enqueueSqlSetPartyAmount(partyId, realmKey, materialName, next);
        }
    }

    public int getAcceptedDepositAmount(String partyId, Material material, int requestedAmount) {
        return getAcceptedDepositAmount(partyId, plugin.getDefaultRiftRealmName(), material, requestedAmount);
    }

    public int getAcceptedDepositAmount(Player player, String partyId, Material material, int requestedAmount) {
        return getAcceptedDepositAmount(partyId, resolveRealm(player), material, requestedAmount);
    }

    /**
     * A non-positive pocket item max means no limit, so the full request is accepted. Example: max
     * 64, stored 60, request 10 gives min(10, 4) = 4; stored 64 gives 0.
     */
    public int getAcceptedDepositAmount(String partyId, String realm, Material material, int requestedAmount) {
        if (partyId == null || material == null || requestedAmount <= 0) return 0;
        int maxPerMaterial = plugin.getPocketItemMax();
        if (maxPerMaterial <= 0) return requestedAmount;
        int stored = Math.max(0, getPartyAmount(partyId, realm, material.name()));
        if (stored >= maxPerMaterial) return 0;
        return Math.max(0, Math.min(requestedAmount, maxPerMaterial - stored));
    }

    /**
     * SERVER mode checks the server's page materials; PLAYER mode scans every display slot, sealed
     * ones included.
     */
    public boolean isTrackedMaterial(String partyId, Material material) {
        PartyRecord record = getPartyById(partyId);
        if (record == null || material == null) return false;

        if (record.trackingMode() == PocketTrackingManager.TrackingMode.SERVER) {
            return plugin.getServerPageMaterials().contains(material);
        }

        int displaySlots = getDisplaySlotCount(partyId);
        for (int slot = 0; slot < displaySlots; slot++) {
            Material effective = getPartyPageMaterial(partyId, slot);
            if (effective == material) return true;
        }
        return false;
    }

    /**
     * Skips sealed slots and returns the first slot already holding the material for any caller.
     * Otherwise it returns the first empty slot only for owners and admins. Example: slots 0
     * STONE, 1 empty, 2 DIRT: DIRT gives 2, SAND gives 1 for an admin and null for a member.
     */
    public Integer findTrackedOrNextEmptySlot(UUID actorUuid, String partyId, Material material) {
        PartyRecord record = getPartyById(partyId);
        if (record == null || material == null) return null;

        int displaySlots = getDisplaySlotCount(partyId);
        Integer nextEmpty = null;
        for (int slot = 0; slot < displaySlots; slot++) {
            if (isSlotSealed(partyId, slot)) continue;
            Material effective = getPartyPageMaterial(partyId, slot);
            if (effective == material) return slot;
            if (nextEmpty == null && effective == null && isAdmin(actorUuid, partyId)) {
                nextEmpty = slot;
            }
        }
        return nextEmpty;
    }

    /**
     * Null when the player has no party.
     */
    public PartyInfo getPartyInfo(UUID playerUuid) {
        PartyRecord record = getPartyForMember(playerUuid);
        if (record == null) return null;
        return new PartyInfo(
                record.id(),
                record.name(),
                record.ownerUuid(),
                record.realm(),
                record.trackingMode(),
                record.playerModeHardCap(),
                getMemberCount(record.id()),
                getActiveSlotCount(record.id())
        );
    }

    /**
     * Resets party mode and closes access for one player without changing membership. The
     * inventory close is scheduled through runTask, so it runs on the main server thread.
     */
    public void invalidatePlayerPartyAccess(UUID playerUuid) {
        if (playerUuid == null) return;
        partyModeByPlayer.put(playerUuid, false);
        PocketItem.refreshPlayerPocketAppearance(playerUuid, false);
        enqueueSqlSetPartyMode(playerUuid, false);
        Player player = Bukkit.getPlayer(playerUuid);
        if (player != null && player.isOnline()) {
            plugin.disablePlacementMode(player);
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
        }
    }

    /**
     * Reminds a joining player of a live invite. An expired invite is cleared by getPendingInvite,
     * and an invite to a party that no longer exists is cleared here.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (event == null || event.getPlayer() == null) return;
        Player player = event.getPlayer();
        PendingInvite invite = getPendingInvite(player.getUniqueId());
        if (invite == null) return;
        PartyRecord record = partiesById.get(invite.partyId());
        if (record == null) {
            clearInvite(player.getUniqueId());
            return;
        }
        // A null inviter shows as Unknown; otherwise offlineName gives the name or UUID text.
        String inviterName = invite.invitedByUuid() == null ? "Unknown" : offlineName(invite.invitedByUuid());
        player.sendMessage("§dRiftlink§7: You were invited to §f" + record.name() + "§7 by §f" + inviterName + "§7.");
        player.sendMessage("§7Use §f/tome riftlink accept§7 within 5 minutes to join.");
    }

    private boolean canRename(UUID actorUuid, String partyId) {
        PartyRole role = roleOf(actorUuid, partyId);
        return role == PartyRole.OWNER || role == PartyRole.ADMIN;
    }

    private boolean canManageInvites(UUID actorUuid, String partyId) {
        PartyRole role = roleOf(actorUuid, partyId);
        return role == PartyRole.OWNER || role == PartyRole.ADMIN;
    }

    /**
     * Removing the last member dissolves the party in memory and in the database; otherwise only
     * that member's row is deleted. Either way the removed player's mode is reset and access
     * closed.
     */
    private void removeMember(String partyId, UUID targetUuid) {
        membershipByPlayer.remove(targetUuid);
        Map<UUID, PartyRole> members = membersByParty.get(partyId);
        if (members != null) {
            members.remove(targetUuid);
            if (members.isEmpty()) {
                membersByParty.remove(partyId);
                PartyRecord record = partiesById.remove(partyId);
                if (record != null) {
                    partyIdByNormalizedName.remove(record.normalizedName());
                }
                clearPartyStorageCache(partyId);
                clearPartyPageCache(partyId);
                // The disband transaction deletes member rows too, so no separate member delete is
                // queued here.
                enqueueSqlDisband(partyId);
            } else {
                enqueueSqlRemoveMember(partyId, targetUuid);
            }
        }
        partyModeByPlayer.put(targetUuid, false);
        PocketItem.refreshPlayerPocketAppearance(targetUuid, false);
        enqueueSqlSetPartyMode(targetUuid, false);
        invalidateMemberAccess(targetUuid, partyId);
    }

    /**
     * Offline or unknown players need nothing. Placement is disabled at once, while closing the
     * inventory is deferred to a scheduled task whose errors are swallowed.
     */
    private void invalidateMemberAccess(UUID targetUuid, String partyId) {
        Player player = Bukkit.getPlayer(targetUuid);
        if (player == null || !player.isOnline()) return;

        plugin.disablePlacementMode(player);
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                player.closeInventory();
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Stops placement for members whose current placement comes from this party and uses the given
     * material; a null material matches any. Only online players get the message.
     */
    private void invalidatePartyPlacementForMaterial(String partyId, int slot, Material material) {
        if (partyId == null) return;
        for (UUID memberUuid : getMembers(partyId)) {
            PocketModeManager.PlacementState state = plugin.getPocketModeManager().getPlacementState(memberUuid);
            if (state == null) continue;
            if (state.sourceType() != PocketModeManager.PlacementSourceType.PARTY) continue;
            if (!partyId.equals(state.sourceId())) continue;
            if (material != null && state.material() != material) continue;

            Player player = Bukkit.getPlayer(memberUuid);
            if (player != null && player.isOnline()) {
                plugin.disablePlacementMode(player);
                player.sendMessage("§5That linked page has closed.");
            }
        }
    }

    /**
     * Base and max come from config, each at least 1. Example: base 1, max 9, upgraded 12, cap 6:
     * max(1,12)=12, min(9,12)=9, min(6,9)=6. A missing or failing storage manager counts as no
     * upgrades.
     */
    private int getUnlockedSlotsForParty(UUID memberUuid, int absoluteCap) {
        if (memberUuid == null) return 0;
        int baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
        int maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));

        int stored = 0;
        try {
            if (plugin.getStorageManager() != null) {
                stored = plugin.getStorageManager().getUpgradedSlots(memberUuid);
            }
        } catch (Throwable ignored) {}

        int desired = Math.max(baseSlots, stored);
        desired = Math.min(maxSlots, desired);
        return Math.max(0, Math.min(absoluteCap, desired));
    }

    /**
     * A non-positive stored cap falls back to the server max; otherwise the cap is clamped to
     * 1..serverMax. Example: server max 9 with cap 4 gives 4, with cap 20 gives 9.
     */
    private int getAbsolutePlayerModePartyCap(PartyRecord record) {
        if (record == null) return 0;
        int serverMax = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
        int configuredHardCap = record.playerModeHardCap();
        if (configuredHardCap <= 0) {
            return serverMax;
        }
        return Math.max(1, Math.min(serverMax, configuredHardCap));
    }

    /**
     * Any non-positive configured value becomes -1, meaning no party-specific cap.
     */
    private int getConfiguredPlayerModePartyHardCap() {
        int configured = plugin.getConfig().getInt("party.player-mode.hard-cap", -1);
        return configured <= 0 ? -1 : configured;
    }

    /**
     * Any non-positive configured value becomes -1, meaning no size limit.
     */
    private int getConfiguredMaxPartySize() {
        int configured = plugin.getConfig().getInt("party.max-size", -1);
        return configured <= 0 ? -1 : configured;
    }

    /**
     * Trims, collapses whitespace runs to one space, cuts to 32 characters and trims again, so a
     * cut never leaves a trailing space. Null gives an empty string, which callers treat as
     * invalid.
     */
    private String sanitizePartyName(String rawName) {
        if (rawName == null) return "";
        String collapsed = rawName.trim().replaceAll("\\s+", " ");
        if (collapsed.length() > 32) {
            collapsed = collapsed.substring(0, 32).trim();
        }
        return collapsed;
    }

    /**
     * Lower-casing uses Locale.ROOT so the normalized name does not depend on the server's default
     * locale.
     */
    private String normalizePartyName(String rawName) {
        String safe = sanitizePartyName(rawName);
        return safe.toLowerCase(Locale.ROOT);
    }

    /**
     * Blank realms become the default realm name as returned by the plugin; '|' is replaced
     * because it separates parts of storage keys. Example: "a|b" becomes "a_b".
     */
    private String normalizeRealm(String realm) {
        if (realm == null || realm.trim().isEmpty()) {
            return plugin.getDefaultRiftRealmName();
        }
        return realm.trim().replace('|', '_');
    }

    /**
     * Case-insensitive match on PLAYER; null and every other value give SERVER.
     */
    private PocketTrackingManager.TrackingMode parseTrackingMode(String modeText) {
        if (modeText != null && modeText.equalsIgnoreCase(PocketTrackingManager.TrackingMode.PLAYER.name())) {
            return PocketTrackingManager.TrackingMode.PLAYER;
        }
        return PocketTrackingManager.TrackingMode.SERVER;
    }

    /**
     * Case-insensitive match on a role name; null or unmatched text gives MEMBER.
     */
    private PartyRole parsePartyRole(String roleText) {
        if (roleText == null) return PartyRole.MEMBER;
        for (PartyRole role : PartyRole.values()) {
            if (role.name().equalsIgnoreCase(roleText)) {
                return role;
            }
        }
        return PartyRole.MEMBER;
    }

    private String prettyTrackingMode(PocketTrackingManager.TrackingMode mode) {
        return mode == PocketTrackingManager.TrackingMode.PLAYER ? "Player" : "Server";
    }

    /**
     * Falls back to the UUID text when no name is known or the lookup throws.
     */
    private String offlineName(UUID playerUuid) {
        if (playerUuid == null) return "Unknown";
        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUuid);
            if (offlinePlayer != null && offlinePlayer.getName() != null && !offlinePlayer.getName().trim().isEmpty()) {
                return offlinePlayer.getName();
            }
        } catch (Throwable ignored) {
        }
        return playerUuid.toString();
    }

    /**
     * A null player resolves to the default realm.
     */
    private String resolveRealm(Player player) {
        return normalizeRealm(player == null ? null : plugin.getRiftRealmName(player));
    }

    /**
     * Realm is normalized on every path that builds a key, so reads and writes agree; material
     * names are used as given, so callers must pass the same spelling, such as Material.name().
     */
    private String storageKey(String partyId, String realm, String materialName) {
        return partyId + "|" + normalizeRealm(realm) + "|" + materialName;
    }

    private String storagePrefix(String partyId) {
        return partyId + "|";
    }

    private String pageKey(String partyId, int slot) {
        return partyId + "|" + slot;
    }

    private String pagePrefix(String partyId) {
        return partyId + "|";
    }

    /**
     * Iterates a snapshot of the keys while removing entries.
     */
    private void clearPartyStorageCache(String partyId) {
        String prefix = storagePrefix(partyId);
        for (String key : new ArrayList<>(storageCache.keySet())) {
            if (key != null && key.startsWith(prefix)) {
                storageCache.remove(key);
            }
        }
    }

    private void clearPartyPageCache(String partyId) {
        String prefix = pagePrefix(partyId);
        for (String key : new ArrayList<>(pageCache.keySet())) {
            if (key != null && key.startsWith(prefix)) {
                pageCache.remove(key);
            }
        }
    }

    /**
     * Ledger row and owner member row are inserted in one transaction; on error it rolls back and
     * rethrows so enqueueSql logs it. Auto-commit is restored before the connection closes.
     */
    private void enqueueSqlCreateParty(PartyRecord record, UUID ownerUuid, long joinedAt) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement insertParty = conn.prepareStatement("INSERT INTO party_ledgers(party_id, name, normalized_name, owner_uuid, realm, tracking_mode, player_mode_hard_cap, created_at) VALUES(?,?,?,?,?,?,?,?)");
                     PreparedStatement insertMember = conn.prepareStatement("INSERT INTO party_members(party_id, player_uuid, role, joined_at) VALUES(?,?,?,?)")) {
                    insertParty.setString(1, record.id());
                    insertParty.setString(2, record.name());
                    insertParty.setString(3, record.normalizedName());
                    insertParty.setString(4, record.ownerUuid().toString());
                    insertParty.setString(5, record.realm());
                    insertParty.setString(6, record.trackingMode().name());
                    insertParty.setInt(7, record.playerModeHardCap());
                    insertParty.setLong(8, record.createdAt());
                    insertParty.executeUpdate();

                    insertMember.setString(1, record.id());
                    insertMember.setString(2, ownerUuid.toString());
                    insertMember.setString(3, PartyRole.OWNER.name());
                    insertMember.setLong(4, joinedAt);
                    insertMember.executeUpdate();

                    conn.commit();
                } catch (SQLException e) {
                    try { conn.rollback(); } catch (SQLException ignored) {}
                    throw e;
                } finally {
                    try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
                }
            }
        });
    }

    /**
     * Writes both the display name and the normalized name so the UNIQUE column matches memory.
     */
    private void enqueueSqlRenameParty(PartyRecord record) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("UPDATE party_ledgers SET name=?, normalized_name=? WHERE party_id=?")) {
                ps.setString(1, record.name());
                ps.setString(2, record.normalizedName());
                ps.setString(3, record.id());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Three updates in one transaction mirroring the in-memory swap: ledger owner, previous owner
     * to ADMIN, new owner to OWNER. The OWNER update runs last, so a transfer to oneself ends with
     * OWNER as in memory.
     */
    private void enqueueSqlTransferOwnership(String partyId, UUID previousOwner, UUID newOwner) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement updateParty = conn.prepareStatement("UPDATE party_ledgers SET owner_uuid=? WHERE party_id=?");
                     PreparedStatement updateRole = conn.prepareStatement("UPDATE party_members SET role=? WHERE party_id=? AND player_uuid=?")) {
                    updateParty.setString(1, newOwner.toString());
                    updateParty.setString(2, partyId);
                    updateParty.executeUpdate();

                    updateRole.setString(1, PartyRole.ADMIN.name());
                    updateRole.setString(2, partyId);
                    updateRole.setString(3, previousOwner.toString());
                    updateRole.executeUpdate();

                    updateRole.setString(1, PartyRole.OWNER.name());
                    updateRole.setString(2, partyId);
                    updateRole.setString(3, newOwner.toString());
                    updateRole.executeUpdate();
                    conn.commit();
                } catch (SQLException e) {
                    try { conn.rollback(); } catch (SQLException ignored) {}
                    throw e;
                } finally {
                    try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
                }
            }
        });
    }

    /**
     * Updates an existing member row only; no row is inserted when none matches.
     */
    private void enqueueSqlSetRole(String partyId, UUID targetUuid, PartyRole role) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("UPDATE party_members SET role=? WHERE party_id=? AND player_uuid=?")) {
                ps.setString(1, role.name());
                ps.setString(2, partyId);
                ps.setString(3, targetUuid.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * The upsert relies on the player_uuid primary key, so a newer invite overwrites an older one,
     * as in invitesByPlayer.
     */
    private void enqueueSqlUpsertInvite(UUID targetUuid, PendingInvite invite) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO party_invites(player_uuid, party_id, invited_by_uuid, expires_at) VALUES(?,?,?,?) ON CONFLICT(player_uuid) DO UPDATE SET party_id=excluded.party_id, invited_by_uuid=excluded.invited_by_uuid, expires_at=excluded.expires_at")) {
                ps.setString(1, targetUuid.toString());
                ps.setString(2, invite.partyId());
                ps.setString(3, invite.invitedByUuid() == null ? null : invite.invitedByUuid().toString());
                ps.setLong(4, invite.expiresAtMillis());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Member insert and invite delete commit together; a duplicate party and player pair violates
     * the primary key and rolls both back.
     */
    private void enqueueSqlAcceptInvite(String partyId, UUID playerUuid) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement insertMember = conn.prepareStatement("INSERT INTO party_members(party_id, player_uuid, role, joined_at) VALUES(?,?,?,?)");
                     PreparedStatement clearInvite = conn.prepareStatement("DELETE FROM party_invites WHERE player_uuid=?")) {
                    insertMember.setString(1, partyId);
                    insertMember.setString(2, playerUuid.toString());
                    insertMember.setString(3, PartyRole.MEMBER.name());
                    insertMember.setLong(4, System.currentTimeMillis());
                    insertMember.executeUpdate();

                    clearInvite.setString(1, playerUuid.toString());
                    clearInvite.executeUpdate();
                    conn.commit();
                } catch (SQLException e) {
                    try { conn.rollback(); } catch (SQLException ignored) {}
                    throw e;
                } finally {
                    try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
                }
            }
        });
    }

    /**
     * Deleting a missing row is a no-op.
     */
    private void enqueueSqlClearInvite(UUID playerUuid) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM party_invites WHERE player_uuid=?")) {
                ps.setString(1, playerUuid.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Deletes only this party's row for the player.
     */
    private void enqueueSqlRemoveMember(String partyId, UUID playerUuid) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM party_members WHERE party_id=? AND player_uuid=?")) {
                ps.setString(1, partyId);
                ps.setString(2, playerUuid.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Upsert keyed on player_uuid storing 1 or 0.
     */
    private void enqueueSqlSetPartyMode(UUID playerUuid, boolean enabled) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO party_player_state(player_uuid, party_mode) VALUES(?,?) ON CONFLICT(player_uuid) DO UPDATE SET party_mode=excluded.party_mode")) {
                ps.setString(1, playerUuid.toString());
                ps.setInt(2, enabled ? 1 : 0);
                ps.executeUpdate();
            }
        });
    }

    /**
     * The realm was normalized by the caller and is passed through normalizeRealm again; the
     * upsert overwrites the amount for the same party, realm and material.
     */
    private void enqueueSqlSetPartyAmount(String partyId, String realm, String materialName, int amount) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO party_storage(party_id, realm, material, amount) VALUES(?,?,?,?) ON CONFLICT(party_id, realm, material) DO UPDATE SET amount=excluded.amount")) {
                ps.setString(1, partyId);
                ps.setString(2, normalizeRealm(realm));
                ps.setString(3, materialName);
                ps.setInt(4, amount);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Runs when an amount drops to zero, matching removal of the cache key.
     */
    private void enqueueSqlClearPartyAmount(String partyId, String realm, String materialName) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM party_storage WHERE party_id=? AND realm=? AND material=?")) {
                ps.setString(1, partyId);
                ps.setString(2, normalizeRealm(realm));
                ps.setString(3, materialName);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Upsert keyed on party and slot, replacing an earlier material.
     */
    private void enqueueSqlSetPartyPage(String partyId, int slot, String materialName) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO party_pages(party_id, slot, material) VALUES(?,?,?) ON CONFLICT(party_id, slot) DO UPDATE SET material=excluded.material")) {
                ps.setString(1, partyId);
                ps.setInt(2, slot);
                ps.setString(3, materialName);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Deletes the slot row; a missing row is a no-op.
     */
    private void enqueueSqlClearPartyPage(String partyId, int slot) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM party_pages WHERE party_id=? AND slot=?")) {
                ps.setString(1, partyId);
                ps.setInt(2, slot);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Five deletes in one transaction: ledger, members, storage in every realm, pages, and invites
     * pointing at the party. A failure rolls all of them back and is logged.
     */
    private void enqueueSqlDisband(String partyId) {
        enqueueSql(() -> {
            try (Connection conn = openSqliteConnection()) {
                conn.setAutoCommit(false);
                try (PreparedStatement deleteLedger = conn.prepareStatement("DELETE FROM party_ledgers WHERE party_id=?");
                     PreparedStatement deleteMembers = conn.prepareStatement("DELETE FROM party_members WHERE party_id=?");
                     PreparedStatement deleteStorage = conn.prepareStatement("DELETE FROM party_storage WHERE party_id=?");
                     PreparedStatement deletePages = conn.prepareStatement("DELETE FROM party_pages WHERE party_id=?");
                     PreparedStatement deleteInvites = conn.prepareStatement("DELETE FROM party_invites WHERE party_id=?")) {
                    for (PreparedStatement ps : List.of(deleteLedger, deleteMembers, deleteStorage, deletePages, deleteInvites)) {
                        ps.setString(1, partyId);
                        ps.executeUpdate();
                    }
                    conn.commit();
                } catch (SQLException e) {
                    try { conn.rollback(); } catch (SQLException ignored) {}
                    throw e;
                } finally {
                    try { conn.setAutoCommit(true); } catch (SQLException ignored) {}
                }
            }
        });
    }

    /**
     * Every write passes through here. A throwing task is logged with its message or class name
     * and does not stop later tasks; the in-memory change already made is not undone. With no
     * executor, tasks are dropped.
     */
    private void enqueueSql(SqlTask runnable) {
        if (sqliteExecutor == null) return;
        sqliteExecutor.submit(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().warning("Party SQLite task failed: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            }
        });
    }

    /**
     * Like Runnable but allows checked exceptions, so JDBC code inside tasks can throw
     * SQLException directly.
     */
    @FunctionalInterface
    private interface SqlTask {
        void run() throws Exception;
    }
}
