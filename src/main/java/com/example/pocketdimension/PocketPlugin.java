/*
 * Main plugin class for the Tome of Echoes item. On enable it prepares config.yml and realms.yml,
 * registers the crafting and upgrade recipes, and opens the SQLite-backed storage, tracking and
 * party managers. It then registers the GUI and event listeners, metrics, update checks and the
 * three commands. Other classes reach it through getInstance and the getters, and it owns shared
 * per-player state: placement-mode tome snapshots, action bar loop task ids and the loaded rift
 * realm mappings that turn a player's world into a realm and a set of allowed features. reloadAll
 * reruns config and realm loading, swaps in new storage managers and rebuilds the listeners
 * through reloadGui.
 */
package com.example.pocketdimension;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import com.example.pocketdimension.update.ModrinthUpdateChecker;
import com.example.pocketdimension.update.UpdateCheckResult;
import com.example.pocketdimension.update.UpdateNotifyListener;
import com.example.pocketdimension.update.VersionComparator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class PocketPlugin extends JavaPlugin {

    /**
     * One name serves two files: the editable file in the data folder and the bundled resource
     * whose keys are merged into it as defaults.
     */
    private static final String REALMS_FILE_NAME = "realms.yml";
    /**
     * Canonical feature keys of a realm's allow section. Their order sets the entry order of
     * getRiftRealmPermissions, and ensureRealmSection gives each realm every key here, defaulting
     * to true. Older spellings such as placement or upgrade.diamond are mapped onto these keys by
     * normalizeRiftRealmFeature and legacyRealmFeaturePath.
     */
    private static final List<String> RIFT_REALM_FEATURES = Arrays.asList(
            "use",
            "place",
            "autodeposit",
            "cull",
            "leaderboard",
            "upgrade",
            "upgrade-diamond",
            "upgrade-netherite"
    );

    /**
     * Set at the start of onEnable, so getInstance returns null before the plugin has been
     * enabled.
     */
    private static PocketPlugin instance;
    private StorageManager storageManager;
    private PocketTrackingManager pocketTrackingManager;

    private PartyManager partyManager;

    private PocketModeManager pocketModeManager;

    private PocketGUI pocketGUI;

    private PartyTomeGUI partyTomeGUI;

    private PocketPickupListener pocketPickupListener;
    private PocketItemNormalizeListener pocketItemNormalizeListener;
    private PocketUpgradeListener pocketUpgradeListener;

    private PocketActionBarListener pocketActionBarListener;

    private PocketPlacementCleanupListener pocketPlacementCleanupListener;
    private PocketPlacementListener pocketPlacementListener;
    private PocketAdminCommand pocketAdminCommand;

    /**
     * Clone of the tome a player held when a placement snapshot was taken, keyed by player id. It
     * is filled together with placementPocketSnapshotHand, and disablePlacementMode removes both
     * and returns the item to the recorded hand. syncPocketItemsToStoredSlots also updates its
     * page count.
     */
    private final Map<UUID, ItemStack> placementPocketSnapshot = new ConcurrentHashMap<>();
    private final Map<UUID, EquipmentSlot> placementPocketSnapshotHand = new ConcurrentHashMap<>();
    /**
     * Scheduler task id of each player's repeating placement action bar loop. An entry means a
     * loop is live, so ensurePlacementActionBarLoop will not start a second one.
     * stopPlacementActionBarLoop removes the entry and cancels the task.
     */
    private final Map<UUID, Integer> placementActionBarTaskId = new ConcurrentHashMap<>();
    /**
     * Player tick count (ticks lived) at the last storage action bar. Both storage-change handlers
     * share it, so a player gets at most one such message per tick even when several deposits land
     * in the same tick.
     */
    private final Map<UUID, Integer> lastStorageActionBarUpdateTick = new ConcurrentHashMap<>();
    /**
     * Lower-cased world names already reported as listed in more than one realm, so each duplicate
     * is logged once. saveRealmsConfig clears it so a duplicate in newly saved mappings is
     * reported again.
     */
    private final Set<String> warnedDuplicateRealmWorlds = ConcurrentHashMap.newKeySet();
    /**
     * Location of realms.yml. It is set by loadRealmsConfig, and saveRealmsConfig sets it again if
     * it is still null.
     */
    private File realmsFile;
    private YamlConfiguration realmsConfig;

    /**
     * These three fields are written by checkForUpdates on an async scheduler thread and read from
     * the main thread by the getters, which is why they are volatile.
     */
    private volatile boolean updateAvailable;
    private volatile String latestAvailableVersion;
    private volatile String updateDownloadUrl;

    private static final String UPDATE_PROJECT_SLUG = "tome-of-echoes";
    private static final String UPDATE_DOWNLOAD_URL = "https://modrinth.com/plugin/tome-of-echoes";
    /**
     * Interval between repeated update checks. scheduleUpdateChecks turns it into ticks at 20 per
     * second: 24 * 60 * 60 * 20 = 1,728,000 ticks.
     */
    private static final int UPDATE_CHECK_INTERVAL_HOURS = 24;
    private static final int BSTATS_PLUGIN_ID = 31336;
    /**
     * A config.yml whose config-version is below this number is backed up and fully rewritten by
     * renderPolishedConfig. At this version or above, only missing keys are merged in.
     */
    private static final int CONFIG_VERSION = 5;

    /**
     * Returns a clone, so callers cannot change the stored snapshot. A null id, or a player
     * without a snapshot, yields null.
     */
    public ItemStack getPlacementPocketSnapshot(UUID playerId) {
        if (playerId == null) return null;
        ItemStack item = placementPocketSnapshot.get(playerId);
        return item == null ? null : item.clone();
    }

    @Override
    public void onEnable() {
        // From here on getInstance returns this plugin for any code that runs during the rest of
        // enable.
        instance = this;
        // PocketItem is initialised before registerUpgradeRecipes, which builds results with
        // PocketItem.create and ingredients with PocketItem.MATERIAL.
        PocketItem.init(this);
        // saveDefaultConfig writes the bundled config.yml only when none exists yet. That means a
        // first start never takes the rewrite path in mergeMissingConfigDefaults unless the
        // bundled file itself has a lower config-version.
        saveDefaultConfig();
        // Loaded before the merge because writeInitialRealmsConfig reads the older realm settings
        // from getConfig, and an upgrade rewrite of config.yml drops them.
        loadRealmsConfig();
        // mergeMissingConfigDefaults changes config.yml on disk, not the in-memory configuration,
        // so reloadConfig must follow for getConfig to see the merged or rewritten values.
        mergeMissingConfigDefaults();
        reloadConfig();

        // Recipe failures are only logged. The tome can still be used even if no recipe could be
        // registered.
        try {
            registerUpgradeRecipes();
        } catch (Throwable t) {
            getLogger().warning("Failed to register upgrade recipes: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }

        // All three managers are built in one guard. If any constructor throws, the plugin
        // disables itself and returns before any listener, task or command is set up, so the rest
        // of the code never runs with a null storage manager after a failed enable.
        try {
            storageManager = new StorageManager(this);
            pocketTrackingManager = new PocketTrackingManager(this);
            partyManager = new PartyManager(this);
        } catch (Throwable t) {
            getLogger().severe("Failed to initialize SQLite storage; disabling TomeOfEchoes.");
            getLogger().severe("Reason: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            try {
                // Guarded separately so a failure while disabling cannot escape onEnable.
                getServer().getPluginManager().disablePlugin(this);
            } catch (Throwable ignored) {
            }
            return;
        }

        // Created after the storage guard. It takes no plugin reference, and its placement state
        // lives only in memory.
        pocketModeManager = new PocketModeManager();

        // Deleting the old gui-items-prev.yml is cleanup only. A failure is logged and enable
        // continues with the GUI.
        try {
            removeLegacyGuiItemsSnapshot();
        } catch (IOException e) {
            getLogger().warning("Failed to remove legacy gui-items snapshot: " + e.getMessage());
        }
        // The GUI and listener instances are kept in fields because reloadGui unregisters exactly
        // these objects before registering new ones.
        pocketGUI = new PocketGUI(this);
        getServer().getPluginManager().registerEvents(pocketGUI, this);

        partyTomeGUI = new PartyTomeGUI(this);
        getServer().getPluginManager().registerEvents(partyTomeGUI, this);

        pocketPickupListener = new PocketPickupListener(this);
        getServer().getPluginManager().registerEvents(pocketPickupListener, this);

        pocketItemNormalizeListener = new PocketItemNormalizeListener(this);
        getServer().getPluginManager().registerEvents(pocketItemNormalizeListener, this);

        pocketUpgradeListener = new PocketUpgradeListener(this);
        getServer().getPluginManager().registerEvents(pocketUpgradeListener, this);

        pocketActionBarListener = new PocketActionBarListener(this);
        getServer().getPluginManager().registerEvents(pocketActionBarListener, this);

        pocketPlacementCleanupListener = new PocketPlacementCleanupListener(this);
        getServer().getPluginManager().registerEvents(pocketPlacementCleanupListener, this);

        pocketPlacementListener = new PocketPlacementListener(this);
        getServer().getPluginManager().registerEvents(pocketPlacementListener, this);

        // Registers the party manager as a listener too. It stays registered across reloads, since
        // neither reloadAll nor reloadGui rebuilds it.
        if (partyManager != null) {
            getServer().getPluginManager().registerEvents(partyManager, this);
        }

        // Constructed with the plugin but neither registered here nor stored in a field, and
        // reloadGui does not recreate it.
        new PocketPickerToolListener(this);

        // Metrics start only when enabled in config. The update notifier listener is registered
        // whether or not checks are enabled, and it reads the volatile update fields.
        initializeMetrics();
        getServer().getPluginManager().registerEvents(new UpdateNotifyListener(this), this);
        // Starts an immediate async check plus a repeating one, unless update-check.enabled is
        // false.
        scheduleUpdateChecks();

        // One PocketCommand instance serves as both executor and tab completer for /tome. It is
        // built without a plugin reference.
        PocketCommand pocketCommand = new PocketCommand();
        getCommand("tome").setExecutor(pocketCommand);
        getCommand("tome").setTabCompleter(pocketCommand);

        // Kept in a field so reloadGui can tell the admin command to rebuild its own GUI.
        pocketAdminCommand = new PocketAdminCommand(this);
        getCommand("tomeadmin").setExecutor(pocketAdminCommand);
        getCommand("tomeadmin").setTabCompleter(pocketAdminCommand);

        getCommand("tomereloadgui").setExecutor(new ReloadGuiCommand(this));
    }

    /**
     * Builds the base crafting recipe and the two optional upgrade recipes. onEnable and reloadAll
     * both call it.
     */
    private void registerUpgradeRecipes() {
        // All three keys are removed first, so re-registering on reload starts from an empty
        // slate, and an upgrade turned off in config no longer stays registered from an earlier
        // run.
        try {
            Bukkit.removeRecipe(new NamespacedKey(this, "pocket_craft"));
            Bukkit.removeRecipe(new NamespacedKey(this, "pocket_upgrade_diamond_block"));
            Bukkit.removeRecipe(new NamespacedKey(this, "pocket_upgrade_netherite_smithing"));
        } catch (Throwable ignored) {
        }

        // The base recipe has its own guard, so a failure here is logged and the upgrade recipes
        // are still attempted.
        try {
            NamespacedKey key = new NamespacedKey(this, "pocket_craft");
            ItemStack result = PocketItem.create();
            ShapedRecipe recipe = new ShapedRecipe(key, result);
            // Layout: an ender eye top centre, a bundle in the middle and obsidian in the other
            // five cells.
            recipe.shape(
                    " E ",
                    "OBO",
                    "OOO"
            );
            recipe.setIngredient('E', Material.ENDER_EYE);
            recipe.setIngredient('O', Material.OBSIDIAN);
            // Every material named BUNDLE or ending in _BUNDLE is accepted for the middle cell, so
            // a coloured bundle such as RED_BUNDLE works as well as the plain one.
            List<Material> bundles = new ArrayList<>();
            for (Material mat : Material.values()) {
                if (mat == null) continue;
                String name = mat.name();
                if ("BUNDLE".equals(name) || name.endsWith("_BUNDLE")) bundles.add(mat);
            }
            // If no such material exists, the choice falls back to the plain bundle alone.
            if (bundles.isEmpty()) {
                bundles = Arrays.asList(Material.BUNDLE);
            }
            recipe.setIngredient('B', new RecipeChoice.MaterialChoice(bundles));
            Bukkit.addRecipe(recipe);
        } catch (Throwable t) {
            getLogger().warning("Failed to register pocket crafting recipe: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }

        // Eight diamond blocks around a tome give a new tome. Unlike the base recipe, this block
        // has no guard of its own, so a throw here skips the netherite recipe and is logged by the
        // caller.
        if (getConfig().getBoolean("pocket.upgrades.diamond-block-craft.enabled", true)) {
            NamespacedKey key = new NamespacedKey(this, "pocket_upgrade_diamond_block");
            ItemStack result = PocketItem.create();
            ShapedRecipe recipe = new ShapedRecipe(key, result);
            recipe.shape(
                    "DDD",
                    "DPD",
                    "DDD"
            );
            recipe.setIngredient('D', Material.DIAMOND_BLOCK);
            recipe.setIngredient('P', PocketItem.MATERIAL);
            Bukkit.addRecipe(recipe);
        }

        // Smithing upgrade, enabled by default when the key is missing.
        if (getConfig().getBoolean("pocket.upgrades.netherite-smithing.enabled", true)) {
            NamespacedKey key = new NamespacedKey(this, "pocket_upgrade_netherite_smithing");
            ItemStack result = PocketItem.create();
            // Ingredient order is template, base, addition: the netherite upgrade template, a tome
            // material item and a netherite ingot.
            SmithingTransformRecipe recipe = new SmithingTransformRecipe(
                    key,
                    result,
                    new RecipeChoice.MaterialChoice(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                    new RecipeChoice.MaterialChoice(PocketItem.MATERIAL),
                    new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)
            );
            Bukkit.addRecipe(recipe);
        }
    }

    /**
     * bStats starts only when metrics.bstats.enabled is true, and the code default for a missing
     * key is false. Any failure while starting is logged and leaves metrics off.
     */
    private void initializeMetrics() {
        if (!getConfig().getBoolean("metrics.bstats.enabled", false)) {
            return;
        }

        // The id comes from config and falls back to the built-in constant. A zero or negative
        // configured value keeps metrics off with a warning.
        int pluginId = getConfig().getInt("metrics.bstats.plugin-id", BSTATS_PLUGIN_ID);
        if (pluginId <= 0) {
            getLogger().warning("bStats is enabled, but metrics.bstats.plugin-id is not set. Metrics will stay disabled.");
            return;
        }

        try {
            Metrics metrics = new Metrics(this, pluginId);
            registerCustomMetrics(metrics);
            getLogger().info("bStats metrics enabled.");
        } catch (Throwable t) {
            getLogger().warning("Failed to start bStats metrics: "
                    + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }
    }

    /**
     * Each chart takes a callback that bStats calls whenever it collects data. The callbacks read
     * the managers through the getters each time, so after reloadAll they see the newly created
     * managers, not the ones present at startup.
     */
    private void registerCustomMetrics(Metrics metrics) {
        if (metrics == null) return;

        // Reports the tracking mode lower-cased, or unknown while no tracking manager exists.
        metrics.addCustomChart(new SimplePie("tracking_mode", () -> {
            PocketTrackingManager trackingManager = getPocketTrackingManager();
            if (trackingManager == null) return "unknown";
            return trackingManager.getTrackingMode().name().toLowerCase(Locale.ROOT);
        }));

        // Every map-valued chart below is cut to its ten largest buckets by limitMetricBuckets,
        // except the unlocked-slot distribution.
        metrics.addCustomChart(new AdvancedPie("player_mode_bound_page_items", this::getPlayerModeTrackedItemMetrics));
        metrics.addCustomChart(new AdvancedPie("server_mode_tracked_page_items", this::getServerModeTrackedItemMetrics));
        metrics.addCustomChart(new AdvancedPie("player_mode_unlocked_slots", this::getPlayerModeUnlockedSlotMetrics));
        metrics.addCustomChart(new AdvancedPie("stored_echo_totals_by_item", this::getStoredEchoTotalsByItemMetrics));
        metrics.addCustomChart(new AdvancedPie("lifetime_collected_by_item", this::getLifetimeCollectedByItemMetrics));
        metrics.addCustomChart(new SimplePie("server_mode_configured_slots", () -> Integer.toString(getConfiguredServerModeSlotCount())));
        metrics.addCustomChart(new SingleLineChart("tome_users_total", this::getTomeUserCountMetric));
        metrics.addCustomChart(new SingleLineChart("placements_from_echoes", this::getPlacementsFromEchoesMetric));
        metrics.addCustomChart(new SingleLineChart("total_saved_echoes", this::getTotalSavedEchoCountMetric));
        metrics.addCustomChart(new SingleLineChart("lifetime_collected_echoes", this::getLifetimeCollectedTotalMetric));
    }

    /**
     * In player tracking mode, counts for each material how many player pages are bound to it,
     * looking only at pages within each player's unlocked range. Other modes and missing managers
     * yield an empty map.
     */
    private Map<String, Integer> getPlayerModeTrackedItemMetrics() {
        PocketTrackingManager trackingManager = getPocketTrackingManager();
        StorageManager storage = getStorageManager();
        if (trackingManager == null || storage == null) {
            return Collections.emptyMap();
        }
        if (trackingManager.getTrackingMode() != PocketTrackingManager.TrackingMode.PLAYER) {
            return Collections.emptyMap();
        }

        // Both bounds are clamped to at least 1, so a zero or negative config value still allows
        // one page.
        int baseSlots = Math.max(1, getConfig().getInt("pocket.slots.base", 1));
        int maxSlots = Math.max(1, getConfig().getInt("pocket.slots.max", 9));
        Map<String, Integer> counts = new LinkedHashMap<>();

        // Stored player ids are text. Blank or malformed ids are skipped instead of failing the
        // whole chart.
        for (String uuidText : storage.getTomeUserIdsSnapshot()) {
            if (uuidText == null || uuidText.trim().isEmpty()) continue;
            UUID playerId;
            try {
                playerId = UUID.fromString(uuidText);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // Unlocked pages are the stored upgrade count raised to the base and capped at the
            // max. Example: base 1, max 9, stored 3 gives 3 pages (indexes 0 to 2); stored 12
            // gives 9.
            int unlockedSlots = Math.max(baseSlots, storage.getUpgradedSlots(playerId));
            int slotCount = Math.min(maxSlots, unlockedSlots);
            if (slotCount <= 0) continue;

            // A binding on a page index outside the unlocked range, such as index 5 when only 3
            // pages are unlocked, is ignored. Each remaining binding adds 1 to its material's
            // count.
            Map<Integer, String> tracked = trackingManager.getAllSlotMaterials(playerId);
            for (Map.Entry<Integer, String> entry : tracked.entrySet()) {
                if (entry == null || entry.getKey() == null) continue;
                int slot = entry.getKey();
                if (slot < 0 || slot >= slotCount) continue;
                String material = entry.getValue();
                if (material == null || material.trim().isEmpty()) continue;
                counts.merge(material, 1, Integer::sum);
            }
        }

        return limitMetricBuckets(counts, 10);
    }

    /**
     * In server tracking mode, counts configured page materials after trimming and upper-casing.
     * Duplicates count more than once: the list stone, Stone, dirt gives STONE 2 and DIRT 1.
     */
    private Map<String, Integer> getServerModeTrackedItemMetrics() {
        PocketTrackingManager trackingManager = getPocketTrackingManager();
        if (trackingManager == null || trackingManager.getTrackingMode() != PocketTrackingManager.TrackingMode.SERVER) {
            return Collections.emptyMap();
        }

        // Reads the config list directly, without the legacy gui-items.yml or built-in fallbacks
        // that getServerPageMaterialNames uses.
        List<String> configuredMaterials = getConfig().getStringList("tracking.server-pages.materials");
        if (configuredMaterials == null || configuredMaterials.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String materialName : configuredMaterials) {
            if (materialName == null) continue;
            String normalized = materialName.trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) continue;
            // Names the server does not recognise as a material are dropped.
            if (Material.matchMaterial(normalized) == null) continue;
            counts.merge(normalized, 1, Integer::sum);
        }

        return limitMetricBuckets(counts, 10);
    }

    /**
     * In player mode, the distribution of unlocked page counts is built by the storage manager
     * from the clamped base. This chart is not passed through limitMetricBuckets.
     */
    private Map<String, Integer> getPlayerModeUnlockedSlotMetrics() {
        PocketTrackingManager trackingManager = getPocketTrackingManager();
        StorageManager storage = getStorageManager();
        if (trackingManager == null || storage == null) {
            return Collections.emptyMap();
        }
        if (trackingManager.getTrackingMode() != PocketTrackingManager.TrackingMode.PLAYER) {
            return Collections.emptyMap();
        }

        int baseSlots = Math.max(1, getConfig().getInt("pocket.slots.base", 1));
        // Unlike the player-mode item chart, only the base is passed here, so any cap at
        // pocket.slots.max is up to the storage manager.
        return storage.getPlayerModeUnlockedSlotsDistribution(baseSlots);
    }

    private Map<String, Integer> getStoredEchoTotalsByItemMetrics() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return Collections.emptyMap();
        }
        return limitMetricBuckets(storage.getStoredEchoTotalsByMaterial(), 10);
    }

    /**
     * The single-value metrics below report 0 while no storage manager exists, and clamp a
     * negative stored value to 0.
     */
    private int getTotalSavedEchoCountMetric() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return 0;
        }
        return Math.max(0, storage.getTotalSavedEchoCount());
    }

    private int getTomeUserCountMetric() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return 0;
        }
        return Math.max(0, storage.getTomeUserCount());
    }

    private int getPlacementsFromEchoesMetric() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return 0;
        }
        return Math.max(0, storage.getMetricCounter("placements_from_echoes"));
    }

    private Map<String, Integer> getLifetimeCollectedByItemMetrics() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return Collections.emptyMap();
        }
        return limitMetricBuckets(storage.getLifetimeCollectedTotalsByMaterial(), 10);
    }

    private int getLifetimeCollectedTotalMetric() {
        StorageManager storage = getStorageManager();
        if (storage == null) {
            return 0;
        }
        return Math.max(0, storage.getLifetimeCollectedTotal());
    }

    /**
     * Number of distinct valid server page materials, or 0 outside server mode. The example list
     * stone, Stone, dirt counts as 2, because the normalised names go into a set.
     */
    private int getConfiguredServerModeSlotCount() {
        PocketTrackingManager trackingManager = getPocketTrackingManager();
        if (trackingManager == null || trackingManager.getTrackingMode() != PocketTrackingManager.TrackingMode.SERVER) {
            return 0;
        }

        List<String> configuredMaterials = getConfig().getStringList("tracking.server-pages.materials");
        if (configuredMaterials == null || configuredMaterials.isEmpty()) {
            return 0;
        }

        // A LinkedHashSet removes duplicates. Insertion order does not matter here because only
        // the size is returned.
        Set<String> uniqueMaterials = new LinkedHashSet<>();
        for (String materialName : configuredMaterials) {
            if (materialName == null) continue;
            String normalized = materialName.trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) continue;
            if (Material.matchMaterial(normalized) == null) continue;
            uniqueMaterials.add(normalized);
        }
        return uniqueMaterials.size();
    }

    /**
     * Keeps the largest buckets for a chart. Entries with null or blank keys, or with null, zero
     * or negative counts, are dropped. The rest are sorted by count in descending order, then by
     * name ignoring case, and the first maxBuckets are kept in that order.
     */
    private Map<String, Integer> limitMetricBuckets(Map<String, Integer> counts, int maxBuckets) {
        if (counts == null || counts.isEmpty() || maxBuckets <= 0) {
            return Collections.emptyMap();
        }

        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Works on a copied entry list, so the caller's map is not changed.
        entries.removeIf(entry -> entry == null
                || entry.getKey() == null
                || entry.getKey().trim().isEmpty()
                || entry.getValue() == null
                || entry.getValue() <= 0);

        // Example with a limit of 2: counts a 3, B 5, c 3 sort to B 5, a 3, c 3 and return B and
        // a. The tie between a and c is decided by name.
        entries.sort((left, right) -> {
            int valueCompare = Integer.compare(right.getValue(), left.getValue());
            if (valueCompare != 0) {
                return valueCompare;
            }
            return left.getKey().compareToIgnoreCase(right.getKey());
        });

        // LinkedHashMap keeps the sorted order for the chart.
        Map<String, Integer> limited = new LinkedHashMap<>();
        int count = 0;
        for (Map.Entry<String, Integer> entry : entries) {
            limited.put(entry.getKey(), entry.getValue());
            count++;
            if (count >= maxBuckets) {
                break;
            }
        }
        return limited;
    }

    /**
     * Runs the reload steps in order: merge and reload config.yml, reload realms.yml, cancel this
     * plugin's tasks, re-register recipes, replace the storage and tracking managers, restart
     * update checks and rebuild the listeners. It returns false if the managers cannot be
     * recreated or any step throws. The party manager and the mode manager are kept as they are.
     */
    public boolean reloadAll() {
        try {
            mergeMissingConfigDefaults();
            reloadConfig();
            loadRealmsConfig();

            try {
                // cancelTasks stops every task this plugin owns, including the action bar loops
                // and the repeating update check that scheduleUpdateChecks starts again further
                // down.
                getServer().getScheduler().cancelTasks(this);
            } catch (Throwable ignored) {
            }
            // The action bar loops were cancelled above, so their ids must not block a restart.
            placementActionBarTaskId.clear();

            try {
                // Recipe registration failing here is logged, but the reload continues.
                registerUpgradeRecipes();
            } catch (Throwable t) {
                getLogger().warning("Failed to re-register upgrade recipes: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            }

            // The current managers are remembered so the fields can be pointed back at them if the
            // new ones cannot be built.
            StorageManager oldStorage = storageManager;
            PocketTrackingManager oldTracking = pocketTrackingManager;

            // Each close has its own guard, so a failure closing storage does not skip closing the
            // tracking manager.
            try {
                if (oldStorage != null) oldStorage.close();
            } catch (Throwable ignored) {
            }
            try {
                if (oldTracking != null) oldTracking.close();
            } catch (Throwable ignored) {
            }

            // Fresh managers read the just-reloaded configuration.
            try {
                storageManager = new StorageManager(this);
                pocketTrackingManager = new PocketTrackingManager(this);
            } catch (Throwable t) {
                // A storage manager opened before the tracking manager failed is closed, not leaked.
                if (storageManager != oldStorage) storageManager.close();
                // On failure the fields return to the previous instances, and the reload reports
                // false without rebuilding listeners or restarting update checks.
                storageManager = oldStorage;
                pocketTrackingManager = oldTracking;
                getLogger().severe("Failed to reinitialize SQLite managers during reload.");
                getLogger().severe("Reason: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
                return false;
            }

            // Needed because cancelTasks above also removed the repeating update check.
            scheduleUpdateChecks();

            // The overall result is whether rebuilding the listeners succeeded.
            return reloadGui();
        } catch (Throwable t) {
            getLogger().severe("Reload failed: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            return false;
        }
    }

    /**
     * Brings config.yml up to date. With no file, the bundled one is written. With a
     * config-version below CONFIG_VERSION, the file is backed up and rewritten in the current
     * layout. Otherwise only missing keys from the bundled file are added, and the file is backed
     * up and saved only when something was added. Any failure is logged as a warning and leaves
     * the file as it was.
     */
    private void mergeMissingConfigDefaults() {
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            saveDefaultConfig();
            return;
        }

        try (InputStream defaultsStream = getResource("config.yml")) {
            // Without a bundled config.yml there is nothing to compare against, so the existing
            // file is left alone.
            if (defaultsStream == null) return;

            YamlConfiguration existing = YamlConfiguration.loadConfiguration(configFile);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));

            // A file without config-version reads as 0, so such a file always takes the rewrite
            // path.
            int existingVersion = existing.getInt("config-version", 0);
            if (existingVersion < CONFIG_VERSION) {
                File backup = configBackupFile(configFile);
                // The copy uses no replace option and would throw if the target existed.
                // configBackupFile picks a name not yet taken.
                Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                // The rendered text replaces the whole file, and the method returns without the
                // key merge, since the rendered layout already writes every key it knows.
                Files.writeString(configFile.toPath(), renderPolishedConfig(existing, defaults), StandardCharsets.UTF_8);
                getLogger().info("Updated config.yml to the current layout. Backup: " + backup.getName());
                return;
            }

            // True only if at least one key was added. In that case the file is copied before
            // saving, so the backup holds the content from before the merge.
            boolean changed = mergeMissingConfigSection(existing, defaults);
            if (!changed) {
                return;
            }

            // Merges that add nothing skip both the backup and the save.
            File backup = configBackupFile(configFile);
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            existing.save(configFile);
            getLogger().info("Updated config.yml with missing default options. Backup: " + backup.getName());
        } catch (Throwable t) {
            getLogger().warning("Could not update config.yml defaults: "
                    + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }
    }

    /**
     * Writes the current config layout as hand-built YAML text. Each value is taken from the
     * existing file when present, otherwise from the bundled defaults. Only the keys written here
     * survive the rewrite: any other key in the old file, including the old rift-realms section,
     * is left out of the output.
     */
    private String renderPolishedConfig(YamlConfiguration existing, YamlConfiguration defaults) {
        StringBuilder out = new StringBuilder();

        out.append("# =============================================================================\n");
        out.append("# Tome of Echoes Configuration\n");
        out.append("# =============================================================================\n");
        out.append("#\n");
        out.append("# The plugin still uses a few legacy config path names, such as \"pocket\",\n");
        out.append("# for compatibility. Player-facing language uses Tome, Rift, Echoes, and Pages.\n");
        out.append("#\n");
        out.append("# The plugin can add missing settings during updates without overwriting values\n");
        out.append("# that server admins have already changed.\n\n");
        // Writing the current version number means the next start takes the merge path instead of
        // rewriting again.
        out.append("config-version: ").append(CONFIG_VERSION).append("\n\n");

        out.append("# =============================================================================\n");
        out.append("# Tome Capacity\n");
        out.append("# =============================================================================\n");
        out.append("pocket:\n");
        out.append("  # Maximum Echoes stored per material for each player.\n");
        out.append("  #\n");
        out.append("  # -1 or 0: unlimited\n");
        out.append("  #  1+    : cap each material at this amount\n");
        out.append("  #\n");
        out.append("  # When capped, players with tomeofechoes.cull may use /tome cull to\n");
        out.append("  # release picked-up overflow instead of keeping it in inventory/on the ground.\n");
        // Integer values are written as they are. A key missing in both files is written as 0.
        out.append("  item-max: ").append(configInt(existing, defaults, "pocket.item-max")).append("\n\n");
        out.append("  slots:\n");
        out.append("    # Number of Pages a new Tome starts with in player tracking mode.\n");
        out.append("    base: ").append(configInt(existing, defaults, "pocket.slots.base")).append("\n\n");
        out.append("    # Maximum Pages a Tome can unlock.\n");
        out.append("    #\n");
        out.append("    # The player GUI is built in rows of 9 above a control row, so 45 is the most;\n");
        out.append("    # smaller progression ranges are easier for players and admins to read.\n");
        out.append("    max: ").append(configInt(existing, defaults, "pocket.slots.max")).append("\n\n");
        out.append("  upgrades:\n");
        out.append("    diamond-block-craft:\n");
        out.append("      # Optional crafting upgrade.\n");
        out.append("      #\n");
        out.append("      # [Diamond Block] [Diamond Block] [Diamond Block]\n");
        out.append("      # [Diamond Block] [Tome]          [Diamond Block]\n");
        out.append("      # [Diamond Block] [Diamond Block] [Diamond Block]\n");
        out.append("      enabled: ").append(configBoolean(existing, defaults, "pocket.upgrades.diamond-block-craft.enabled")).append("\n");
        out.append("      add-slots: ").append(configInt(existing, defaults, "pocket.upgrades.diamond-block-craft.add-slots")).append("\n\n");
        out.append("    netherite-smithing:\n");
        out.append("      # Smithing upgrade:\n");
        out.append("      # Netherite Upgrade Smithing Template + Tome + Netherite Ingot\n");
        out.append("      enabled: ").append(configBoolean(existing, defaults, "pocket.upgrades.netherite-smithing.enabled")).append("\n");
        out.append("      add-slots: ").append(configInt(existing, defaults, "pocket.upgrades.netherite-smithing.add-slots")).append("\n\n");

        out.append("# =============================================================================\n");
        out.append("# Page Tracking\n");
        out.append("# =============================================================================\n");
        out.append("tracking:\n");
        out.append("  # Controls how Tome Pages decide which block Echoes they remember.\n");
        out.append("  #\n");
        out.append("  # player: Each player binds their own Pages by offering block items to\n");
        out.append("  #         Unbound Pages. Recommended for the Tome of Echoes experience.\n");
        out.append("  #\n");
        out.append("  # server: Pages are fixed by tracking.server-pages.materials. Players cannot\n");
        out.append("  #         change which material a Page tracks.\n");
        out.append("  #\n");
        out.append("  # Stored Echo amounts are separated by mode, so switching modes does not\n");
        out.append("  # overwrite the other mode's ledger.\n");
        out.append("  mode: ").append(quoteYaml(configString(existing, defaults, "tracking.mode"))).append("\n\n");
        out.append("  player-select:\n");
        out.append("    # Backwards-compatible fallback used only if tracking.mode is missing\n");
        out.append("    # or blank in an older config.\n");
        out.append("    enabled: ").append(configBoolean(existing, defaults, "tracking.player-select.enabled")).append("\n\n");
        out.append("  server-pages:\n");
        out.append("    # Server-mode Page materials.\n");
        out.append("    #\n");
        out.append("    # In tracking.mode: server, these materials define the Tome GUI slots and\n");
        out.append("    # the block types that can auto-deposit into the Rift.\n");
        out.append("    #\n");
        out.append("    # In tracking.mode: player, this list is only used as a legacy/default\n");
        out.append("    # material set for admin views and migrations.\n");
        // The server page list uses the legacy gui-items.yml list as a fallback before the bundled
        // default, so a server that kept its pages there carries them into config.yml.
        appendStringList(out, "    ", "materials", configStringList(existing, defaults, "tracking.server-pages.materials", true));
        out.append("\n");

        // Realm settings are not rendered. In their place a comment points admins to realms.yml.
        appendRealmsConfigNotice(out);

        out.append("# =============================================================================\n");
        out.append("# Storage\n");
        out.append("# =============================================================================\n");
        out.append("storage:\n");
        out.append("  sqlite:\n");
        out.append("    # SQLite database file stored inside plugins/TomeOfEchoes/.\n");
        out.append("    #\n");
        out.append("    # Legacy storage.yml data migrates into this database when the database is\n");
        out.append("    # empty. The old file is kept as storage.yml.bak when possible.\n");
        out.append("    file: ").append(quoteYaml(configString(existing, defaults, "storage.sqlite.file"))).append("\n\n");

        out.append("# =============================================================================\n");
        out.append("# Update Checks\n");
        out.append("# =============================================================================\n");
        out.append("update-check:\n");
        out.append("  # Checks Modrinth for newer stable plugin releases.\n");
        out.append("  enabled: ").append(configBoolean(existing, defaults, "update-check.enabled")).append("\n\n");
        out.append("  # Sends update notices to OPs when they join.\n");
        out.append("  notify-ops-on-join: ").append(configBoolean(existing, defaults, "update-check.notify-ops-on-join")).append("\n\n");

        out.append("# =============================================================================\n");
        out.append("# Metrics\n");
        out.append("# =============================================================================\n");
        out.append("metrics:\n");
        out.append("  bstats:\n");
        out.append("    # Enabled by default. Set this to false to opt out of bStats metrics.\n");
        out.append("    enabled: ").append(configBoolean(existing, defaults, "metrics.bstats.enabled")).append("\n");
        // The plugin id uses the four-argument configInt, so a key missing from both files falls
        // back to the built-in id instead of 0.
        out.append("    plugin-id: ").append(configInt(existing, defaults, "metrics.bstats.plugin-id", BSTATS_PLUGIN_ID)).append("\n");

        return out.toString();
    }

    /**
     * Writes only comment lines, no keys.
     */
    private void appendRealmsConfigNotice(StringBuilder out) {
        out.append("# =============================================================================\n");
        out.append("# Rift Realms\n");
        out.append("# =============================================================================\n");
        out.append("# Rift realm mappings and per-realm permission toggles now live in realms.yml.\n");
        out.append("# Use /tomeadmin realm ... or edit realms.yml directly, then /tomeadmin reload.\n\n");
    }

    /**
     * Writes a YAML block list under key at the given indent, each item trimmed and passed through
     * quoteYaml. A null or empty list becomes key: [].
     */
    private void appendStringList(StringBuilder out, String indent, String key, List<String> values) {
        if (values == null || values.isEmpty()) {
            out.append(indent).append(key).append(": []\n");
            return;
        }
        out.append(indent).append(key).append(":\n");
        for (String value : values) {
            // Blank entries are skipped. If every entry is blank, only the key line is written,
            // and YAML reads that as a null value.
            if (value == null || value.trim().isEmpty()) continue;
            out.append(indent).append("  - ").append(quoteYaml(value.trim())).append("\n");
        }
    }

    /**
     * Prefers the existing file's value, then the bundled value. If the path is in neither,
     * Bukkit's getInt returns 0.
     */
    private int configInt(YamlConfiguration existing, YamlConfiguration defaults, String path) {
        return existing.contains(path) ? existing.getInt(path) : defaults.getInt(path);
    }

    /**
     * Like the three-argument form, but with an explicit value for a path found in neither file.
     */
    private int configInt(YamlConfiguration existing, YamlConfiguration defaults, String path, int defaultValue) {
        if (existing.contains(path)) return existing.getInt(path);
        if (defaults.contains(path)) return defaults.getInt(path);
        return defaultValue;
    }

    /**
     * A path missing from both files renders as true.
     */
    private boolean configBoolean(YamlConfiguration existing, YamlConfiguration defaults, String path) {
        return existing.contains(path) ? existing.getBoolean(path) : defaults.getBoolean(path, true);
    }

    /**
     * Same lookup order as configInt. A missing or null value becomes an empty string instead of
     * null.
     */
    private String configString(YamlConfiguration existing, YamlConfiguration defaults, String path) {
        String value = existing.contains(path) ? existing.getString(path) : defaults.getString(path);
        return value == null ? "" : value;
    }

    /**
     * When legacyGuiItemsFallback is set and the existing file lacks the path, a non-empty items
     * list from gui-items.yml wins over the bundled defaults.
     */
    private List<String> configStringList(YamlConfiguration existing, YamlConfiguration defaults, String path, boolean legacyGuiItemsFallback) {
        if (existing.contains(path)) return existing.getStringList(path);
        if (legacyGuiItemsFallback) {
            List<String> legacy = loadLegacyGuiItemsList();
            if (!legacy.isEmpty()) return legacy;
        }
        return defaults.getStringList(path);
    }

    /**
     * Leaves a value unquoted only when it consists entirely of letters, digits, underscore, dot,
     * slash or hyphen. Otherwise it wraps the value in double quotes, escaping backslashes first
     * and then quotes. Example: COBBLESTONE stays as it is, while a name with a space is quoted.
     */
    private String quoteYaml(String value) {
        if (value == null) return "\"\"";
        // The plus in the pattern needs at least one character, so an empty value goes to the
        // quoted branch.
        if (value.matches("[A-Za-z0-9_./-]+")) return value;
        // Backslashes are escaped before quotes; in the other order, the backslashes added for
        // quotes would be doubled again.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Recursively copies into existing every key present in defaults but absent from existing, and
     * never overwrites a value already there. Returns true if anything was added at any depth.
     */
    private boolean mergeMissingConfigSection(ConfigurationSection existing, ConfigurationSection defaults) {
        if (existing == null || defaults == null) return false;

        boolean changed = false;
        for (String path : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(path);

            // Pattern matching for instanceof binds defaultSection directly and needs Java 16 or
            // later.
            if (defaultValue instanceof ConfigurationSection defaultSection) {
                ConfigurationSection existingSection = existing.getConfigurationSection(path);
                // A new section is created only when the path is entirely absent. If existing
                // holds a plain value where defaults hold a section, the value is kept and nothing
                // below it is merged.
                if (existingSection == null && !existing.contains(path)) {
                    existingSection = existing.createSection(path);
                    changed = true;
                }
                if (existingSection != null) {
                    changed = mergeMissingConfigSection(existingSection, defaultSection) || changed;
                }
                continue;
            }

            // contains is true even for keys whose value was set to false or an empty list, so
            // admin choices like that are kept.
            if (!existing.contains(path)) {
                existing.set(path, defaultValue);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Loads realms.yml into realmsConfig. A missing file is first created from defaults and any
     * legacy realm settings. After a strict parse, keys from the bundled realms.yml that are
     * missing are merged in, and the file is saved only when that added something. On any failure
     * an in-memory default configuration is used, and the file on disk is not written.
     */
    private void loadRealmsConfig() {
        realmsFile = new File(getDataFolder(), REALMS_FILE_NAME);
        try {
            if (!realmsFile.exists()) {
                writeInitialRealmsConfig(realmsFile);
            }
            // load throws on a file that does not parse, so the catch below keeps the admin's file
            // as it is instead of merging the defaults into an empty copy and saving over it.
            realmsConfig = new YamlConfiguration();
            realmsConfig.load(realmsFile);
            // The file is loaded before the bundled defaults are read. The merge then only adds
            // keys and keeps every realm and value the admin set.
            try (InputStream defaultsStream = getResource(REALMS_FILE_NAME)) {
                if (defaultsStream != null) {
                    YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)
                    );
                    boolean changed = mergeMissingConfigSection(realmsConfig, defaults);
                    if (changed) {
                        realmsConfig.save(realmsFile);
                    }
                }
            }
        } catch (Throwable t) {
            getLogger().warning("Failed to load realms.yml: "
                    + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            // The fallback holds just the default realm with all features allowed, so realm checks
            // still answer while the file is unreadable.
            realmsConfig = new YamlConfiguration();
            ensureRealmConfigDefaults(realmsConfig);
        }
    }

    /**
     * Creates realms.yml from the bundled defaults, or an empty configuration if there are none.
     * It carries over the default realm, world lists and allow flags from the old rift-realms
     * section of config.yml, then ensures the default realm exists before saving.
     */
    private void writeInitialRealmsConfig(File targetFile) throws IOException {
        YamlConfiguration target = null;
        try (InputStream defaultsStream = getResource(REALMS_FILE_NAME)) {
            if (defaultsStream != null) {
                target = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8));
            }
        }
        if (target == null) {
            target = new YamlConfiguration();
        }

        // getConfig still holds the pre-upgrade values here because loadRealmsConfig runs before
        // the config merge in onEnable.
        ConfigurationSection legacyRoot = getConfig().getConfigurationSection("rift-realms");
        if (legacyRoot != null) {
            target.set("default-realm", normalizeRiftRealmName(legacyRoot.getString("default-realm", "default")));
            ConfigurationSection legacyRealms = legacyRoot.getConfigurationSection("realms");
            if (legacyRealms != null) {
                for (String realmKey : legacyRealms.getKeys(false)) {
                    if (realmKey == null) continue;
                    String safeRealm = normalizeRiftRealmName(realmKey);
                    ConfigurationSection source = legacyRealms.getConfigurationSection(realmKey);
                    if (source == null) continue;
                    // Realm names are normalised as keys, but world names are copied unchanged.
                    target.set("realms." + safeRealm + ".worlds", source.getStringList("worlds"));
                    for (String feature : RIFT_REALM_FEATURES) {
                        String legacyFeature = legacyRealmFeaturePath(feature);
                        // Each feature is read under its old path and written under its canonical
                        // key, defaulting to true. Example: allow.placement false becomes
                        // allow.place false, and allow.upgrade.diamond becomes
                        // allow.upgrade-diamond.
                        target.set("realms." + safeRealm + ".allow." + feature, source.getBoolean("allow." + legacyFeature, true));
                    }
                }
            }
        }

        // Legacy realms get the remaining feature keys filled in only for the default realm; other
        // migrated realms already have every feature set by the loop above.
        ensureRealmConfigDefaults(target);
        target.save(targetFile);
    }

    /**
     * Makes sure a realm configuration has a normalised default-realm, a realms section, and a
     * full section for the default realm. Example: a default-realm of only spaces becomes default.
     */
    private void ensureRealmConfigDefaults(YamlConfiguration cfg) {
        if (cfg == null) return;
        // The value is written back normalised, so later reads of default-realm get the trimmed
        // form.
        String defaultRealm = normalizeRiftRealmName(cfg.getString("default-realm", "default"));
        cfg.set("default-realm", defaultRealm);
        if (cfg.getConfigurationSection("realms") == null) {
            cfg.createSection("realms");
        }
        ensureRealmSection(cfg, defaultRealm);
    }

    /**
     * Returns the realms section of the loaded configuration and never returns null. If no
     * configuration is loaded, a default one is built and kept; if the section is missing, an
     * empty one is created in place.
     */
    private ConfigurationSection getRealmConfigRoot() {
        YamlConfiguration cfg = realmsConfig;
        if (cfg == null) {
            cfg = new YamlConfiguration();
            ensureRealmConfigDefaults(cfg);
            realmsConfig = cfg;
        }
        ConfigurationSection realms = cfg.getConfigurationSection("realms");
        if (realms == null) {
            realms = cfg.createSection("realms");
        }
        return realms;
    }

    /**
     * Creates or completes one realm's section: an empty worlds list if none, an allow section,
     * and every canonical feature set to true where it is absent. Returns the section so callers
     * can edit it.
     */
    private ConfigurationSection ensureRealmSection(YamlConfiguration cfg, String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        ConfigurationSection realms = cfg.getConfigurationSection("realms");
        if (realms == null) {
            realms = cfg.createSection("realms");
        }
        ConfigurationSection realmSection = realms.getConfigurationSection(safeRealm);
        if (realmSection == null) {
            realmSection = realms.createSection(safeRealm);
        }
        // contains is used, so an existing worlds key keeps its value even when that value is
        // empty.
        if (!realmSection.contains("worlds")) {
            realmSection.set("worlds", new ArrayList<String>());
        }
        ConfigurationSection allowSection = realmSection.getConfigurationSection("allow");
        if (allowSection == null) {
            allowSection = realmSection.createSection("allow");
        }
        // An old placement flag is copied to place only if place is not already set. The old key
        // itself stays until setRiftRealmFeature changes place.
        if (!allowSection.contains("place") && allowSection.contains("placement")) {
            allowSection.set("place", allowSection.getBoolean("placement", true));
        }
        // Runs after the placement copy, so an old placement false is not masked by a new place
        // true.
        for (String feature : RIFT_REALM_FEATURES) {
            if (!allowSection.contains(feature)) {
                allowSection.set(feature, true);
            }
        }
        return realmSection;
    }

    /**
     * Writes realmsConfig to disk and returns whether that worked. Every realm-editing method ends
     * by calling it, so its result is their result.
     */
    public boolean saveRealmsConfig() {
        try {
            if (realmsConfig == null) {
                realmsConfig = new YamlConfiguration();
            }
            // Defaults are ensured before every save, so the saved file always contains the
            // default realm's section.
            ensureRealmConfigDefaults(realmsConfig);
            if (realmsFile == null) {
                realmsFile = new File(getDataFolder(), REALMS_FILE_NAME);
            }
            realmsConfig.save(realmsFile);
            // Cleared after a successful save, so a world duplicated in the newly saved mappings
            // is warned about again on its next lookup.
            warnedDuplicateRealmWorlds.clear();
            return true;
        } catch (Throwable t) {
            getLogger().warning("Failed to save realms.yml: "
                    + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            return false;
        }
    }

    /**
     * Returns every realm name with the default realm always included, even without its own
     * section. Names are normalised, with exact duplicates removed.
     */
    public List<String> getConfiguredRiftRealmNames() {
        Set<String> out = new LinkedHashSet<>();
        out.add(getDefaultRiftRealmName());
        ConfigurationSection realms = getRealmConfigRoot();
        for (String realm : realms.getKeys(false)) {
            out.add(normalizeRiftRealmName(realm));
        }
        List<String> sorted = new ArrayList<>(out);
        // Sorting ignores case, but duplicates were removed with case kept, so Nether and nether
        // would both appear.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * Returns the trimmed, non-blank world names of a realm in file order, with exact duplicates
     * removed. An unknown realm gives an empty list.
     */
    public List<String> getWorldsForRiftRealm(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        ConfigurationSection realms = getRealmConfigRoot();
        ConfigurationSection realmSection = realms.getConfigurationSection(safeRealm);
        if (realmSection == null) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> worlds = new LinkedHashSet<>();
        for (String world : realmSection.getStringList("worlds")) {
            if (world == null || world.trim().isEmpty()) continue;
            worlds.add(world.trim());
        }
        return new ArrayList<>(worlds);
    }

    /**
     * Returns one entry per feature in RIFT_REALM_FEATURES order. A realm with no allow section,
     * or no section at all, reports every feature as allowed.
     */
    public Map<String, Boolean> getRiftRealmPermissions(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        Map<String, Boolean> out = new LinkedHashMap<>();
        ConfigurationSection allowSection = getRealmConfigRoot().getConfigurationSection(safeRealm + ".allow");
        for (String feature : RIFT_REALM_FEATURES) {
            boolean allowed = realmFeatureValue(allowSection, feature, true);
            out.put(feature, allowed);
        }
        return out;
    }

    /**
     * True only if the normalised name has its own section. The default realm counts only once its
     * section exists.
     */
    public boolean hasRiftRealm(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        return getRealmConfigRoot().getConfigurationSection(safeRealm) != null;
    }

    /**
     * Returns false when the realm already exists or the save fails. Otherwise it adds the realm
     * with an empty world list and every feature allowed.
     */
    public boolean createRiftRealm(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        if (hasRiftRealm(safeRealm)) {
            return false;
        }
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        ensureRealmSection(cfg, safeRealm);
        realmsConfig = cfg;
        return saveRealmsConfig();
    }

    /**
     * Removes a realm's whole section, including its world list. Those worlds then resolve to the
     * default realm. Returns false for an unknown realm, for the default realm, or when the save
     * fails.
     */
    public boolean deleteRiftRealm(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        if (!hasRiftRealm(safeRealm)) {
            return false;
        }
        // The default realm is matched without regard to case, so it cannot be deleted under a
        // different capitalisation either.
        if (safeRealm.equalsIgnoreCase(getDefaultRiftRealmName())) {
            return false;
        }
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        // Setting a path to null removes it from a Bukkit configuration.
        cfg.set("realms." + safeRealm, null);
        realmsConfig = cfg;
        return saveRealmsConfig();
    }

    /**
     * Also creates the new default realm's section if it has none. The old default realm's section
     * is left as it is.
     */
    public boolean setDefaultRiftRealmName(String realm) {
        String safeRealm = normalizeRiftRealmName(realm);
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        ensureRealmSection(cfg, safeRealm);
        cfg.set("default-realm", safeRealm);
        realmsConfig = cfg;
        return saveRealmsConfig();
    }

    /**
     * Moves a world into one realm. It is first removed from every realm's list, matched without
     * regard to case, then appended to the target unless already there. Example: World listed in
     * realm a, then assigned as world to b: a loses World and b gains world.
     */
    public boolean assignWorldToRiftRealm(String worldName, String realm) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return false;
        }
        String safeWorld = worldName.trim();
        String safeRealm = normalizeRiftRealmName(realm);
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        // Assigned before the loop because getWorldsForRiftRealm and getConfiguredRiftRealmNames
        // read realmsConfig; this way they read the same object cfg is writing to.
        realmsConfig = cfg;

        ensureRealmSection(cfg, safeRealm);
        // The realm list includes the default realm even without a section. For that realm an
        // empty list is written, which creates its worlds path.
        for (String realmName : getConfiguredRiftRealmNames()) {
            List<String> worlds = new ArrayList<>(getWorldsForRiftRealm(realmName));
            worlds.removeIf(world -> world.equalsIgnoreCase(safeWorld));
            cfg.set("realms." + normalizeRiftRealmName(realmName) + ".worlds", worlds);
        }

        // Read after the removal loop, so a same-name entry already removed from the target does
        // not block adding the new spelling.
        List<String> targetWorlds = new ArrayList<>(getWorldsForRiftRealm(safeRealm));
        if (targetWorlds.stream().noneMatch(world -> world.equalsIgnoreCase(safeWorld))) {
            targetWorlds.add(safeWorld);
        }
        cfg.set("realms." + safeRealm + ".worlds", targetWorlds);
        return saveRealmsConfig();
    }

    /**
     * Removes a world, matched without regard to case, from every realm's list. The file is saved
     * only when something was removed, and true is returned when there was nothing to remove.
     */
    public boolean clearWorldFromRiftRealms(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) {
            return false;
        }
        String safeWorld = worldName.trim();
        boolean changed = false;
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        realmsConfig = cfg;

        for (String realmName : getConfiguredRiftRealmNames()) {
            List<String> worlds = new ArrayList<>(getWorldsForRiftRealm(realmName));
            boolean removed = worlds.removeIf(world -> world.equalsIgnoreCase(safeWorld));
            if (removed) {
                cfg.set("realms." + normalizeRiftRealmName(realmName) + ".worlds", worlds);
                changed = true;
            }
        }
        // Short-circuit: with no change, saveRealmsConfig is not called at all.
        return !changed || saveRealmsConfig();
    }

    /**
     * Sets one allow flag. Aliases such as placement or diamond are normalised first, and names
     * that are not canonical features return false without changing anything.
     */
    public boolean setRiftRealmFeature(String realm, String feature, boolean allowed) {
        String safeFeature = normalizeRiftRealmFeature(feature);
        if (!RIFT_REALM_FEATURES.contains(safeFeature)) {
            return false;
        }
        String safeRealm = normalizeRiftRealmName(realm);
        YamlConfiguration cfg = realmsConfig == null ? new YamlConfiguration() : realmsConfig;
        ensureRealmConfigDefaults(cfg);
        ensureRealmSection(cfg, safeRealm);
        cfg.set("realms." + safeRealm + ".allow." + safeFeature, allowed);
        // When place is set, the old placement key is removed, so the file keeps a single flag for
        // placement.
        if ("place".equals(safeFeature)) {
            cfg.set("realms." + safeRealm + ".allow.placement", null);
        }
        realmsConfig = cfg;
        return saveRealmsConfig();
    }

    /**
     * Accepts the same aliases as setRiftRealmFeature, so placement counts as known.
     */
    public boolean isKnownRiftRealmFeature(String feature) {
        if (feature == null) return false;
        return RIFT_REALM_FEATURES.contains(normalizeRiftRealmFeature(feature));
    }

    /**
     * Returns a new list, so callers can change it without affecting the feature list.
     */
    public List<String> getKnownRiftRealmFeatures() {
        return new ArrayList<>(RIFT_REALM_FEATURES);
    }

    /**
     * Backup name is config.yml.bak- plus the local time as yyyyMMdd-HHmmss. If that name is
     * taken, -2, -3 and so on are appended until an unused name is found.
     */
    private File configBackupFile(File configFile) {
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File parent = configFile.getParentFile();
        File backup = new File(parent, "config.yml.bak-" + stamp);
        int counter = 2;
        // Two backups in the same second, such as a merge soon after a rewrite, get different
        // names instead of one replacing the other.
        while (backup.exists()) {
            backup = new File(parent, "config.yml.bak-" + stamp + "-" + counter);
            counter++;
        }
        return backup;
    }

    /**
     * Cancels the action bar loops and closes the managers. Every error is swallowed so shutdown
     * continues; the three closes share one guard, so a throw from an earlier close skips the ones
     * after it.
     */
    @Override
    public void onDisable() {
        try {
            // Each task is cancelled under its own guard, so one failed cancel does not stop the
            // others.
            for (Integer taskId : placementActionBarTaskId.values()) {
                if (taskId == null) continue;
                try {
                    getServer().getScheduler().cancelTask(taskId);
                } catch (Throwable ignored) {
                }
            }
            placementActionBarTaskId.clear();

            // Managers may be null if enable stopped early, so each is checked.
            if (storageManager != null) {
                storageManager.close();
            }
            if (pocketTrackingManager != null) {
                pocketTrackingManager.close();
            }
            if (partyManager != null) {
                partyManager.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a per-player loop that refreshes the placement action bar once a second. It starts
     * only if placement mode is on, the player holds a tome in either hand, and no loop is already
     * recorded. The loop stops itself when the player goes offline, leaves placement mode, stops
     * holding a tome, or an update throws.
     */
    private void ensurePlacementActionBarLoop(Player player) {
        if (player == null) return;
        UUID playerId;
        try {
            playerId = player.getUniqueId();
        } catch (Throwable t) {
            return;
        }
        if (playerId == null) return;

        // If the mode lookup throws, no loop is started.
        try {
            if (!pocketModeManager.isPlacementModeEnabled(playerId)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }

        if (!isHoldingPocket(player)) {
            return;
        }

        // An existing id means a loop is running. This is why reloadAll clears the map after
        // cancelling all tasks.
        Integer existing = placementActionBarTaskId.get(playerId);
        if (existing != null) {
            return;
        }

        // Delay 0 and period 20 ticks: the first run comes on a following tick, then one run per
        // second.
        int taskId = getServer().getScheduler().runTaskTimer(this, () -> {
            try {
                if (!player.isOnline()) {
                    stopPlacementActionBarLoop(playerId);
                    return;
                }
                if (!pocketModeManager.isPlacementModeEnabled(playerId)) {
                    stopPlacementActionBarLoop(playerId);
                    return;
                }
                if (!isHoldingPocket(player)) {
                    stopPlacementActionBarLoop(playerId);
                    return;
                }
                updatePlacementActionBar(player);
            } catch (Throwable t) {
                stopPlacementActionBarLoop(playerId);
            }
        }, 0L, 20L).getTaskId();

        // The id is stored after scheduling. A synchronous task runs no earlier than the next
        // tick, so it cannot remove the entry before the entry exists.
        placementActionBarTaskId.put(playerId, taskId);
    }

    /**
     * Removing the entry before cancelling means a new loop can be started for the player right
     * after this returns.
     */
    private void stopPlacementActionBarLoop(UUID playerId) {
        if (playerId == null) return;
        Integer taskId = placementActionBarTaskId.remove(playerId);
        if (taskId == null) return;
        try {
            getServer().getScheduler().cancelTask(taskId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks both hands. Any error while reading the inventory counts as not holding a tome.
     */
    private boolean isHoldingPocket(Player player) {
        if (player == null) return false;
        try {
            ItemStack main = player.getInventory().getItemInMainHand();
            ItemStack off = player.getInventory().getItemInOffHand();
            return PocketItem.isPocketItem(main) || PocketItem.isPocketItem(off);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Starts the loop if needed and also sends the bar at once, so the player does not wait for
     * the loop's first run.
     */
    public void showPlacementActionBar(Player player) {
        ensurePlacementActionBarLoop(player);
        updatePlacementActionBar(player);
    }

    /**
     * Shows the player's new personal total for a material after a deposit. Only increases trigger
     * it, the player must be online, and the message runs on the main thread. Example result: Rift
     * [Cobblestone] 64 echoes, with colour codes.
     */
    public void onStorageAmountChanged(UUID playerId, String materialName, int delta) {
        if (playerId == null || materialName == null) return;
        // Zero and negative deltas, such as removals, show nothing.
        if (delta <= 0) return;
        Player player;
        try {
            player = Bukkit.getPlayer(playerId);
        } catch (Throwable t) {
            return;
        }
        if (player == null || !player.isOnline()) return;

        // The same update runs directly on the main thread, or is scheduled there from another
        // thread.
        Runnable update = () -> {
            try {
                int tick = player.getTicksLived();
                // put returns the previous tick. If it equals the current tick, a message was
                // already sent this tick and this one is skipped. If reading the tick throws, the
                // update goes ahead anyway.
                Integer last = lastStorageActionBarUpdateTick.put(playerId, tick);
                if (last != null && last == tick) {
                    return;
                }
            } catch (Throwable ignored) {
            }

            Material mat = null;
            try {
                mat = Material.matchMaterial(materialName);
            } catch (Throwable ignored) {
            }
            // A name the server cannot match to a material shows nothing.
            if (mat == null) return;

            int total;
            try {
                // A missing manager or a failed lookup shows a total of 0 instead of skipping the
                // message.
                total = storageManager == null ? 0 : storageManager.getAmount(playerId, materialName);
            } catch (Throwable t) {
                total = 0;
            }

            String message = "§dRift §7[§f" + prettyName(mat) + "§7] §b" + total + "§7 echoes";
            sendActionBar(player, message);
        };

        // Scheduling errors are swallowed, so a caller that reports a deposit is never interrupted
        // by the display.
        try {
            if (Bukkit.isPrimaryThread()) {
                update.run();
            } else {
                Bukkit.getScheduler().runTask(this, update);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Party variant of onStorageAmountChanged. It shows the party's total for the given realm with
     * a Riftlink label and shares the once-per-tick limit with the personal variant.
     */
    public void onPartyStorageAmountChanged(UUID playerId, String partyId, String realm, String materialName, int delta) {
        if (playerId == null || partyId == null || materialName == null) return;
        if (delta <= 0) return;
        Player player;
        try {
            player = Bukkit.getPlayer(playerId);
        } catch (Throwable t) {
            return;
        }
        if (player == null || !player.isOnline()) return;

        Runnable update = () -> {
            try {
                int tick = player.getTicksLived();
                Integer last = lastStorageActionBarUpdateTick.put(playerId, tick);
                if (last != null && last == tick) {
                    return;
                }
            } catch (Throwable ignored) {
            }

            Material mat = null;
            try {
                mat = Material.matchMaterial(materialName);
            } catch (Throwable ignored) {
            }
            if (mat == null) return;

            int total;
            try {
                // The total comes from the party's store for that realm, not from the player's own
                // storage.
                total = partyManager == null ? 0 : partyManager.getPartyAmount(partyId, realm, materialName);
            } catch (Throwable t) {
                total = 0;
            }

            String message = "§dRiftlink §7[§f" + prettyName(mat) + "§7] §b" + total + "§7 echoes";
            sendActionBar(player, message);
        };

        try {
            if (Bukkit.isPrimaryThread()) {
                update.run();
            } else {
                Bukkit.getScheduler().runTask(this, update);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports overflow released by cull. It is sent at once on the main thread or scheduled there
     * otherwise, and a zero or negative amount sends nothing.
     */
    public void showCullActionBar(Player player, Material material, int amount) {
        if (player == null || material == null || amount <= 0) return;

        String message = "§5Rift §7[§f" + prettyName(material) + "§7] §5released " + amount + " excess Echoes";
        try {
            if (Bukkit.isPrimaryThread()) {
                sendActionBar(player, message);
            } else {
                Bukkit.getScheduler().runTask(this, () -> sendActionBar(player, message));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * One refresh of the placement display: validate the state, read the stored amount, update the
     * held tome's appearance, then send the bar. A party state that fails validation turns
     * placement mode off and sends nothing.
     */
    private void updatePlacementActionBar(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        if (playerId == null) return;
        if (!pocketModeManager.isPlacementModeEnabled(playerId)) return;

        PocketModeManager.PlacementState state = getValidatedPlacementState(player);
        if (state == null || state.material() == null) {
            return;
        }
        Material selected = state.material();
        // The amount is read once and used for both the tooltip and the bar, so they show the same
        // number.
        int stored = getPlacementStoredAmount(player, state);

        refreshPlacementPocketTooltip(player, selected, stored);
        String message = buildPlacementActionBarMessage(player, state, stored);
        sendActionBar(player, message);
    }

    /**
     * Returns the placement state only while it is still valid. Personal states are returned as
     * they are. A party state is valid only if a party manager exists, the player is still a
     * member of the recorded party, and that party still tracks the material; otherwise placement
     * mode is turned off and null is returned.
     */
    public PocketModeManager.PlacementState getValidatedPlacementState(Player player) {
        if (player == null || pocketModeManager == null) {
            return null;
        }
        UUID playerId = player.getUniqueId();
        if (playerId == null) {
            return null;
        }
        PocketModeManager.PlacementState state = pocketModeManager.getPlacementState(playerId);
        if (state == null) {
            return null;
        }
        // Validation changes state: callers that only read the state can end up turning placement
        // mode off.
        if (state.sourceType() != PocketModeManager.PlacementSourceType.PARTY) {
            return state;
        }
        if (partyManager == null || state.sourceId() == null || state.material() == null) {
            disablePlacementMode(player);
            return null;
        }
        // Comparing ids catches a player who left the party or joined another since placement
        // began.
        PartyManager.PartyRecord record = partyManager.getPartyForMember(playerId);
        if (record == null || !state.sourceId().equals(record.id())) {
            disablePlacementMode(player);
            return null;
        }
        // The material check covers a party that stopped tracking the chosen block.
        if (!partyManager.isTrackedMaterial(record.id(), state.material())) {
            disablePlacementMode(player);
            return null;
        }
        return state;
    }

    /**
     * Amount available for placement: the party's store when the state is a party one and a party
     * manager exists, otherwise the player's own storage. Negative values are clamped to 0.
     */
    public int getPlacementStoredAmount(Player player, PocketModeManager.PlacementState state) {
        if (player == null || state == null || state.material() == null) {
            return 0;
        }
        // The party lookup uses the player to pick the context, together with the party id and
        // material name.
        if (state.sourceType() == PocketModeManager.PlacementSourceType.PARTY && partyManager != null && state.sourceId() != null) {
            return Math.max(0, partyManager.getPartyAmount(player, state.sourceId(), state.material().name()));
        }
        return Math.max(0, storageManager.getAmount(player.getUniqueId(), state.material().name()));
    }

    /**
     * Uses the Riftlink label for party states and the Rift label otherwise. A state without a
     * material gives a zero-count message.
     */
    private String buildPlacementActionBarMessage(Player player, PocketModeManager.PlacementState state, int stored) {
        Material selected = state == null ? null : state.material();
        if (selected == null) {
            return "§dRift §b0§7 echoes";
        }
        // If no party manager exists, a party state falls back to the Rift label.
        if (state.sourceType() == PocketModeManager.PlacementSourceType.PARTY && partyManager != null) {
            return "§dRiftlink §7[§f" + prettyName(selected) + "§7] §b" + stored + "§7 echoes";
        }
        return "§dRift §7[§f" + prettyName(selected) + "§7] §b" + stored + "§7 echoes";
    }

    /**
     * Updates the placement appearance of a normal tome in either hand. The meta is written back
     * and the item is set into the hand again only when applyPlacementAppearance reports a change.
     * The Riftlink look follows whether party mode is on for the player.
     */
    private void refreshPlacementPocketTooltip(Player player, Material selected, int stored) {
        if (player == null || selected == null) {
            return;
        }
        // Riftlink styling depends on the player's party mode setting, not on the source of the
        // placement state.
        boolean riftlinkMode = partyManager != null && partyManager.isPartyModeEnabled(player.getUniqueId());
        PlayerInventory inv;
        try {
            inv = player.getInventory();
        } catch (Throwable ignored) {
            return;
        }

        try {
            ItemStack main = inv.getItemInMainHand();
            // Only normal tomes are restyled, using the isNormalPocket check.
            if (PocketItem.isNormalPocket(main)) {
                ItemMeta meta = main.getItemMeta();
                if (meta != null && PocketItem.applyPlacementAppearance(meta, selected, stored, riftlinkMode)) {
                    main.setItemMeta(meta);
                    inv.setItemInMainHand(main);
                }
            }
            ItemStack off = inv.getItemInOffHand();
            if (PocketItem.isNormalPocket(off)) {
                ItemMeta meta = off.getItemMeta();
                if (meta != null && PocketItem.applyPlacementAppearance(meta, selected, stored, riftlinkMode)) {
                    off.setItemMeta(meta);
                    inv.setItemInOffHand(off);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns an enum name into title case words. Example: COBBLED_DEEPSLATE becomes Cobbled
     * Deepslate.
     */
    private static String prettyName(Material material) {
        if (material == null) return "Unknown";
        String raw = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder(raw.length());
        boolean upperNext = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == ' ') {
                upperNext = true;
                out.append(c);
                continue;
            }
            if (upperNext) {
                out.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Sending an empty message replaces the current action bar text with nothing.
     */
    private void clearActionBar(Player player) {
        if (player == null) return;
        sendActionBar(player, "");
    }

    /**
     * Sends action bar text without compiling against either API. It first looks for a
     * sendActionBar(String) method on the player class. If that is missing or fails, it uses the
     * BungeeCord chat API through spigot().sendMessage with the ACTION_BAR type. If both fail,
     * nothing is shown and no error escapes.
     */
    private void sendActionBar(Player player, String message) {
        if (player == null) return;
        if (message == null) message = "";

        // The first path returns right after a successful call, so the message is never sent
        // twice.
        try {
            Method sendActionBar = player.getClass().getMethod("sendActionBar", String.class);
            sendActionBar.invoke(player, message);
            return;
        } catch (Throwable ignored) {
        }

        // Colour codes stay inside the text passed to the TextComponent constructor.
        try {
            Method spigotMethod = player.getClass().getMethod("spigot");
            Object spigot = spigotMethod.invoke(player);
            if (spigot == null) return;

            Class<?> chatMessageTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
            // Raw cast needed because the enum class is only known at runtime. The ACTION_BAR
            // constant comes from Enum.valueOf.
            Object actionBar = Enum.valueOf((Class<Enum>) chatMessageTypeClass, "ACTION_BAR");

            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Constructor<?> ctor = textComponentClass.getConstructor(String.class);
            Object textComponent = ctor.newInstance(message);

            // sendMessage takes BaseComponent varargs, so reflection must pass a real one-element
            // BaseComponent array.
            Object baseComponentArray = Array.newInstance(baseComponentClass, 1);
            Array.set(baseComponentArray, 0, textComponent);

            // getMethod needs the exact array class as a parameter type, which is taken from an
            // empty array of the component type.
            Class<?> baseComponentArrayClass = Array.newInstance(baseComponentClass, 0).getClass();
            Method sendMessage = spigot.getClass().getMethod("sendMessage", chatMessageTypeClass, baseComponentArrayClass);
            sendMessage.invoke(spigot, actionBar, baseComponentArray);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when update-check.enabled is false, with a missing key counting as enabled.
     * Otherwise it checks once right away and then on a repeating timer. Both run asynchronously,
     * so the network call never blocks the main thread.
     */
    private void scheduleUpdateChecks() {
        if (!getConfig().getBoolean("update-check.enabled", true)) {
            return;
        }
        // The first check runs at once instead of waiting a full interval.
        getServer().getScheduler().runTaskAsynchronously(this, this::checkForUpdates);

        int hours = Math.max(1, UPDATE_CHECK_INTERVAL_HOURS);
        // The cast to long comes before the multiplications, so the tick count is computed in long
        // arithmetic.
        long periodTicks = (long) hours * 60L * 60L * 20L;
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::checkForUpdates, periodTicks, periodTicks);
    }

    /**
     * Asks the Modrinth update checker for the latest version, stores the version, the download
     * link and whether it is newer than the running version, and logs a warning when it is newer.
     */
    private void checkForUpdates() {
        try {
            ModrinthUpdateChecker checker = new ModrinthUpdateChecker(UPDATE_PROJECT_SLUG, UPDATE_DOWNLOAD_URL);
            String current = getDescription().getVersion();
            UpdateCheckResult result = checker.fetchLatest(current);
            String latest = result.getLatestVersion();

            // All three fields are overwritten on each check, so a later check that finds nothing
            // newer sets updateAvailable back to false.
            updateDownloadUrl = result.getDownloadUrl();
            latestAvailableVersion = latest;
            updateAvailable = VersionComparator.isNewer(latest, current);

            if (updateAvailable) {
                getLogger().warning("A new TomeOfEchoes version is available: " + current + " -> " + latest);
                getLogger().warning("Download: " + updateDownloadUrl);
            }
        } catch (Exception e) {
            getLogger().fine("Update check failed: " + e.getMessage());
        }
    }

    /**
     * Deletes gui-items-prev.yml when present and creates the data folder if it does not exist. A
     * failed delete throws, which reloadGui reports as a failed reload.
     */
    private void removeLegacyGuiItemsSnapshot() throws IOException {
        File dataFolder = getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();
        File prev = new File(dataFolder, "gui-items-prev.yml");
        if (!prev.exists()) return;
        if (!prev.delete()) {
            throw new IOException("Could not delete " + prev.getName());
        }
    }

    /**
     * Listeners are unregistered before new instances are registered, so each has exactly one live
     * instance; the admin GUI is renewed the same way. The upgrade, action bar, placement-cleanup
     * and party listeners keep their original instances.
     */
    public boolean reloadGui() {
        // Only IOException, from the snapshot deletion, is caught here. Runtime errors from the
        // constructors reach the caller, and reloadAll's outer guard logs them.
        try {
            removeLegacyGuiItemsSnapshot();
            if (pocketGUI != null) {
                HandlerList.unregisterAll(pocketGUI);
                // The instructions GUI that belongs to the old PocketGUI is unregistered along
                // with it.
                HandlerList.unregisterAll(pocketGUI.getInstructionsGUI());
            }
            if (partyTomeGUI != null) {
                HandlerList.unregisterAll(partyTomeGUI);
            }
            if (pocketPickupListener != null) {
                HandlerList.unregisterAll(pocketPickupListener);
            }
            if (pocketItemNormalizeListener != null) {
                HandlerList.unregisterAll(pocketItemNormalizeListener);
            }
            if (pocketPlacementListener != null) {
                HandlerList.unregisterAll(pocketPlacementListener);
            }
            pocketGUI = new PocketGUI(this);
            getServer().getPluginManager().registerEvents(pocketGUI, this);
            partyTomeGUI = new PartyTomeGUI(this);
            getServer().getPluginManager().registerEvents(partyTomeGUI, this);
            pocketPickupListener = new PocketPickupListener(this);
            getServer().getPluginManager().registerEvents(pocketPickupListener, this);
            pocketItemNormalizeListener = new PocketItemNormalizeListener(this);
            getServer().getPluginManager().registerEvents(pocketItemNormalizeListener, this);
            pocketPlacementListener = new PocketPlacementListener(this);
            getServer().getPluginManager().registerEvents(pocketPlacementListener, this);
            // The admin command rebuilds its own GUI after the player listeners exist again.
            if (pocketAdminCommand != null) {
                pocketAdminCommand.reloadGui();
            }
            return true;
        } catch (IOException e) {
            getLogger().severe("Failed to reload GUI: " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns the tome glint on or off. On enable, only tomes in the hands get the glint. On
     * disable, held normal tomes also get their current appearance back, and then every tome
     * anywhere in the player inventory loses its glint and is restyled, so a tome moved out of the
     * hand does not keep the placement look.
     */
    public void applyPlacementGlint(Player player, boolean enabled) {
        if (player == null) return;
        boolean riftlinkMode = partyManager != null && partyManager.isPartyModeEnabled(player.getUniqueId());
        PlayerInventory inv;
        try {
            inv = player.getInventory();
        } catch (Throwable t) {
            return;
        }

        try {
            ItemStack main = inv.getItemInMainHand();
            // Held items are changed through the ItemStack objects returned by the inventory,
            // without setting them back into the hand.
            if (PocketItem.isPocketItem(main)) {
                PocketItem.setGlint(main, enabled);
                if (!enabled && PocketItem.isNormalPocket(main)) {
                    ItemMeta meta = main.getItemMeta();
                    if (meta != null && PocketItem.applyCurrentAppearance(meta, riftlinkMode)) {
                        main.setItemMeta(meta);
                    }
                }
            }
            ItemStack off = inv.getItemInOffHand();
            if (PocketItem.isPocketItem(off)) {
                PocketItem.setGlint(off, enabled);
                if (!enabled && PocketItem.isNormalPocket(off)) {
                    ItemMeta meta = off.getItemMeta();
                    if (meta != null && PocketItem.applyCurrentAppearance(meta, riftlinkMode)) {
                        off.setItemMeta(meta);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // The full inventory sweep runs only when turning off, which is when tomes may have left
        // the hand with the glint still on.
        if (!enabled) {
            try {
                ItemStack[] contents = inv.getContents();
                boolean changed = false;
                for (int i = 0; i < contents.length; i++) {
                    ItemStack stack = contents[i];
                    if (!PocketItem.isPocketItem(stack)) continue;
                    boolean changedHere = PocketItem.setGlint(stack, false);
                    if (PocketItem.isNormalPocket(stack)) {
                        ItemMeta meta = stack.getItemMeta();
                        if (meta != null && PocketItem.applyCurrentAppearance(meta, riftlinkMode)) {
                            stack.setItemMeta(meta);
                            changedHere = true;
                        }
                    }
                    if (changedHere) {
                        changed = true;
                        contents[i] = stack;
                    }
                }
                // Contents are written back once, and only if at least one stack changed.
                if (changed) {
                    inv.setContents(contents);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static PocketPlugin getInstance() {
        return instance;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public PocketModeManager getPocketModeManager() {
        return pocketModeManager;
    }

    public PocketTrackingManager getPocketTrackingManager() {
        return pocketTrackingManager;
    }

    /**
     * Only block materials can be stored, and the three air types are excluded even though they
     * count as blocks.
     */
    public boolean isPocketStorableMaterial(Material material) {
        if (material == null) return false;
        if (!material.isBlock()) return false;
        return material != Material.AIR && material != Material.CAVE_AIR && material != Material.VOID_AIR;
    }

    /**
     * Server page material names come from the config list, then from the legacy gui-items.yml
     * items, then from a built-in list, in that order. Names are trimmed and blank ones dropped,
     * but they are not checked against real materials here.
     */
    public List<String> getServerPageMaterialNames() {
        List<String> configured = getConfig().getStringList("tracking.server-pages.materials");
        // An empty config list falls through to the legacy file. An empty legacy list falls
        // through to the built-in materials.
        if (configured == null || configured.isEmpty()) {
            configured = loadLegacyGuiItemsList();
        }
        if (configured == null || configured.isEmpty()) {
            configured = Arrays.asList(
                    "COBBLESTONE",
                    "COBBLED_DEEPSLATE",
                    "DIORITE",
                    "ANDESITE",
                    "GRANITE",
                    "GRAVEL",
                    "DIRT",
                    "MOSS_BLOCK",
                    "NETHERRACK",
                    "STONE",
                    "DEEPSLATE",
                    "TUFF",
                    "CALCITE",
                    "SOUL_SAND",
                    "GRASS_BLOCK",
                    "BASALT",
                    "SMOOTH_BASALT",
                    "END_STONE",
                    "BLACKSTONE",
                    "SOUL_SOIL",
                    "RED_SAND",
                    "RED_SANDSTONE",
                    "MUD",
                    "OBSIDIAN",
                    "CRYING_OBSIDIAN",
                    "SAND",
                    "SANDSTONE"
            );
        }

        // The result is a new list, so a list returned by the configuration is not changed.
        List<String> out = new ArrayList<>();
        for (String materialName : configured) {
            if (materialName == null || materialName.trim().isEmpty()) continue;
            out.add(materialName.trim());
        }
        return out;
    }

    /**
     * Maps page index to material. The index is the name's position in the list, so an unusable
     * name leaves a gap. Example: STONE, FOO, DIRT gives 0 to STONE and 2 to DIRT.
     */
    public Map<Integer, Material> getServerPageMaterialMap() {
        Map<Integer, Material> out = new LinkedHashMap<>();
        List<String> materialNames = getServerPageMaterialNames();
        for (int i = 0; i < materialNames.size(); i++) {
            Material material = Material.matchMaterial(materialNames.get(i));
            // Unknown names and non-block or air materials are skipped without moving the later
            // indexes.
            if (!isPocketStorableMaterial(material)) continue;
            out.put(i, material);
        }
        return out;
    }

    /**
     * A set in page order, with a material listed twice kept once.
     */
    public Set<Material> getServerPageMaterials() {
        return new LinkedHashSet<>(getServerPageMaterialMap().values());
    }

    /**
     * Reads the items list from the legacy gui-items.yml. A missing file or any read error gives
     * an empty list.
     */
    private List<String> loadLegacyGuiItemsList() {
        File cfgFile = new File(getDataFolder(), "gui-items.yml");
        if (!cfgFile.exists()) return Collections.emptyList();
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
            return cfg.getStringList("items");
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Reads the default realm from realms.yml once it is loaded. Before that, it falls back to the
     * old key in config.yml, and then to default.
     */
    public String getDefaultRiftRealmName() {
        if (realmsConfig != null) {
            return normalizeRiftRealmName(realmsConfig.getString("default-realm", "default"));
        }
        // Used only while realmsConfig is still null.
        return normalizeRiftRealmName(getConfig().getString("rift-realms.default-realm", "default"));
    }

    /**
     * For an online player the realm follows their current world. An offline or unknown player
     * gets the default realm.
     */
    public String getRiftRealmName(UUID playerId) {
        if (playerId != null) {
            try {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    return getRiftRealmName(player);
                }
            } catch (Throwable ignored) {
            }
        }
        return getDefaultRiftRealmName();
    }

    /**
     * Finds the realm whose world list names the player's world, ignoring case. The first realm in
     * key order that lists the world wins, and no match gives the default realm. Example: if
     * realms a and b both list world, a player there is in a, and a warning is logged once.
     */
    public String getRiftRealmName(Player player) {
        if (player == null || player.getWorld() == null) {
            return getDefaultRiftRealmName();
        }
        String worldName = player.getWorld().getName();
        String defaultRealm = getDefaultRiftRealmName();
        ConfigurationSection realms = getRealmConfigRoot();
        if (worldName == null || realms == null) {
            return defaultRealm;
        }

        String foundRealm = null;
        // World names are compared lower-cased on both sides, so World in the list matches a world
        // named world.
        String worldKey = worldName.toLowerCase(Locale.ROOT);
        Set<String> seenWorlds = new HashSet<>();
        // Every realm is scanned even after a match, so duplicate world entries are detected and
        // reported.
        for (String realmKey : realms.getKeys(false)) {
            ConfigurationSection realmSection = realms.getConfigurationSection(realmKey);
            if (realmSection == null) continue;
            String realmName = normalizeRiftRealmName(realmKey);
            for (String configuredWorld : realmSection.getStringList("worlds")) {
                if (configuredWorld == null || configuredWorld.trim().isEmpty()) continue;
                String configuredKey = configuredWorld.trim().toLowerCase(Locale.ROOT);
                // add returns false for a world name already seen in this scan, whether in another
                // realm or earlier in the same list.
                if (!seenWorlds.add(configuredKey)) {
                    warnDuplicateRealmWorld(configuredWorld.trim());
                }
                // Only the first match is kept, matching the first realm wins rule in the warning.
                if (foundRealm == null && configuredKey.equals(worldKey)) {
                    foundRealm = realmName;
                }
            }
        }
        return foundRealm == null ? defaultRealm : foundRealm;
    }

    /**
     * The realm checks below combine flags: place, autodeposit, cull and upgrade also require use,
     * and the two upgrade kinds also require upgrade. Example: use set to false blocks placement
     * even when place is true.
     */
    public boolean isRealmUseAllowed(Player player) {
        return isRealmFeatureAllowed(player, "use");
    }

    /**
     * Placement needs both the use and place flags for the player's realm.
     */
    public boolean isRealmPlacementAllowed(Player player) {
        return isRealmUseAllowed(player) && isRealmFeatureAllowed(player, "place");
    }

    public boolean isRealmAutodepositAllowed(Player player) {
        return isRealmUseAllowed(player) && isRealmFeatureAllowed(player, "autodeposit");
    }

    /**
     * Riftlink actions need both the general permission node and the matching riftlink node.
     * Example: holding tomeofechoes.riftlink.place without tomeofechoes.place still denies party
     * placement.
     */
    public boolean hasRiftlinkUsePermission(Player player) {
        if (player == null) {
            return false;
        }
        return player.hasPermission("tomeofechoes.use")
                && player.hasPermission("tomeofechoes.riftlink.use");
    }

    public boolean hasRiftlinkPlacementPermission(Player player) {
        if (player == null) {
            return false;
        }
        return player.hasPermission("tomeofechoes.place")
                && player.hasPermission("tomeofechoes.riftlink.place");
    }

    public boolean hasRiftlinkAutodepositPermission(Player player) {
        if (player == null) {
            return false;
        }
        return player.hasPermission("tomeofechoes.autodeposit")
                && player.hasPermission("tomeofechoes.riftlink.autodeposit");
    }

    public boolean isRealmCullAllowed(Player player) {
        return isRealmUseAllowed(player) && isRealmFeatureAllowed(player, "cull");
    }

    /**
     * Leaderboard access is the one feature that does not also require use.
     */
    public boolean isRealmLeaderboardAllowed(Player player) {
        return isRealmFeatureAllowed(player, "leaderboard");
    }

    public boolean isRealmUpgradeAllowed(Player player) {
        return isRealmUseAllowed(player) && isRealmFeatureAllowed(player, "upgrade");
    }

    /**
     * Diamond and netherite checks go through isRealmUpgradeAllowed, so they need use, upgrade and
     * their own flag.
     */
    public boolean isRealmDiamondUpgradeAllowed(Player player) {
        return isRealmUpgradeAllowed(player) && isRealmFeatureAllowed(player, "upgrade-diamond");
    }

    public boolean isRealmNetheriteUpgradeAllowed(Player player) {
        return isRealmUpgradeAllowed(player) && isRealmFeatureAllowed(player, "upgrade-netherite");
    }

    /**
     * Resolves the player's realm and reads one allow flag. A missing realms root, realm section
     * or allow section counts as allowed, so realms without settings allow everything.
     */
    private boolean isRealmFeatureAllowed(Player player, String feature) {
        String realm = player == null ? getDefaultRiftRealmName() : getRiftRealmName(player);
        ConfigurationSection realms = getRealmConfigRoot();
        if (realms == null) return true;

        ConfigurationSection realmSection = realms.getConfigurationSection(realm);
        if (realmSection == null) return true;

        ConfigurationSection allowSection = realmSection.getConfigurationSection("allow");
        if (allowSection == null) return true;

        return realmFeatureValue(allowSection, feature, true);
    }

    /**
     * Reads a flag by its canonical key first. If that key is absent, it tries the old path. If
     * neither is present, it returns the default. Example: with no upgrade-diamond key but
     * upgrade.diamond set to false, the result is false.
     */
    private boolean realmFeatureValue(ConfigurationSection allowSection, String feature, boolean defaultValue) {
        if (allowSection == null) return defaultValue;
        String safeFeature = normalizeRiftRealmFeature(feature);
        if (safeFeature.isEmpty()) return defaultValue;

        if (allowSection.contains(safeFeature)) {
            return allowSection.getBoolean(safeFeature, defaultValue);
        }

        // Old paths containing a dot, such as upgrade.diamond, are read by Bukkit as nested keys,
        // diamond under upgrade.
        String legacyFeature = legacyRealmFeaturePath(safeFeature);
        if (!legacyFeature.equals(safeFeature) && allowSection.contains(legacyFeature)) {
            return allowSection.getBoolean(legacyFeature, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Brings a feature name to its canonical form: trimmed, lower-cased, underscores and dots
     * turned into hyphens, then aliases mapped. Examples: Placement gives place, Upgrade_Diamond
     * gives upgrade-diamond, and netherite gives upgrade-netherite. Unknown names come back
     * normalised but not rejected.
     */
    private String normalizeRiftRealmFeature(String feature) {
        if (feature == null) return "";
        // Dots are turned into hyphens here, so the old upgrade.netherite form also normalises to
        // upgrade-netherite.
        String normalized = feature.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace('.', '-');
        if (normalized.isEmpty()) return "";
        if ("placement".equals(normalized)) {
            return "place";
        }
        if ("diamond".equals(normalized)
                || "upgrade-diamond".equals(normalized)
                || "diamond-upgrade".equals(normalized)) {
            return "upgrade-diamond";
        }
        if ("netherite".equals(normalized)
                || "upgrade-netherite".equals(normalized)
                || "netherite-upgrade".equals(normalized)) {
            return "upgrade-netherite";
        }
        return normalized;
    }

    /**
     * Reverse mapping to the key names used in older configs. Features without an older name map
     * to themselves, which realmFeatureValue uses to skip a second lookup.
     */
    private String legacyRealmFeaturePath(String feature) {
        String safeFeature = normalizeRiftRealmFeature(feature);
        if ("place".equals(safeFeature)) {
            return "placement";
        }
        if ("upgrade-diamond".equals(safeFeature)) {
            return "upgrade.diamond";
        }
        if ("upgrade-netherite".equals(safeFeature)) {
            return "upgrade.netherite";
        }
        return safeFeature;
    }

    /**
     * Logs a duplicate world at most once per lower-cased name, until saveRealmsConfig clears the
     * record.
     */
    private void warnDuplicateRealmWorld(String worldName) {
        if (worldName == null || worldName.isEmpty()) return;
        String key = worldName.toLowerCase(Locale.ROOT);
        if (warnedDuplicateRealmWorlds.add(key)) {
            getLogger().warning("World '" + worldName + "' is listed in more than one rift realm; the first realm wins.");
        }
    }

    /**
     * Trims the name and replaces each vertical bar with an underscore. A null or blank name
     * becomes default. Case is kept, so Nether and nether are separate realm keys.
     */
    private String normalizeRiftRealmName(String realm) {
        if (realm == null) return "default";
        String normalized = realm.trim().replace('|', '_');
        return normalized.isEmpty() ? "default" : normalized;
    }

    /**
     * Maximum Echoes per material. Zero or negative config values, a missing key, and read errors
     * all become -1, meaning no limit.
     */
    public int getPocketItemMax() {
        try {
            int configured = getConfig().getInt("pocket.item-max", -1);
            return configured <= 0 ? -1 : configured;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * How many of the requested items fit in the player's personal store under the per-material
     * cap. Example: cap 256 with 200 stored accepts 56 of 100; with 300 stored it accepts 0. With
     * no cap the full request is accepted, and a zero or negative request accepts 0.
     */
    public int getPocketAcceptedDepositAmount(UUID playerId, Material material, int requestedAmount) {
        if (playerId == null || material == null || requestedAmount <= 0) {
            return 0;
        }

        // getPocketItemMax returns -1 for no cap, which the check below treats as unlimited.
        int maxPerMaterial = getPocketItemMax();
        if (maxPerMaterial <= 0) {
            return requestedAmount;
        }

        // A missing manager or a failed lookup counts as nothing stored, so the full capacity is
        // offered.
        int stored = 0;
        try {
            if (storageManager != null) {
                stored = Math.max(0, storageManager.getAmount(playerId, material.name()));
            }
        } catch (Throwable ignored) {
        }

        if (stored >= maxPerMaterial) {
            return 0;
        }

        // The result is never negative, because the stored amount was already checked to be below
        // the cap.
        int remainingCapacity = maxPerMaterial - stored;
        return Math.max(0, Math.min(requestedAmount, remainingCapacity));
    }

    /**
     * False until the first check finishes and finds a newer version.
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestAvailableVersion() {
        return latestAvailableVersion;
    }

    /**
     * Falls back to the project page constant when no check has stored a link yet, or when the
     * stored one is blank.
     */
    public String getUpdateDownloadUrl() {
        String url = updateDownloadUrl;
        if (url == null || url.trim().isEmpty()) {
            return UPDATE_DOWNLOAD_URL;
        }
        return url;
    }

    /**
     * Enters personal placement mode for a block material. Nothing happens if the material is not
     * a block, the player lacks tomeofechoes.place, or the player's realm disallows use or place.
     * On success the material is recorded, the held tome gets its glint, the action bar loop
     * starts, and a tome in either hand shows the bar at once.
     */
    public void enablePlacementMode(Player player, Material material) {
        if (player == null || material == null) return;
        if (!material.isBlock()) return;

        try {
            if (!player.hasPermission("tomeofechoes.place")) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        // The realm check uses the player's current world at the moment of enabling.
        if (!isRealmPlacementAllowed(player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Recording the material must come before the loop starts, because
        // ensurePlacementActionBarLoop requires placement mode to be on already.
        pocketModeManager.setPlacementMaterial(playerId, material);

        cleanupLegacyGhostItems(player);
        applyPlacementGlint(player, true);
        // showPlacementActionBar calls ensurePlacementActionBarLoop again, which returns early
        // since the loop now exists, and then sends the bar right away.
        ensurePlacementActionBarLoop(player);
        try {
            ItemStack mainNow = player.getInventory().getItemInMainHand();
            ItemStack offNow = player.getInventory().getItemInOffHand();
            if (PocketItem.isPocketItem(mainNow) || PocketItem.isPocketItem(offNow)) {
                showPlacementActionBar(player);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves placement mode. It clears the mode, stops the loop, returns any snapshot tome to the
     * player, removes the glint and restores the appearance of tomes in the inventory, and clears
     * the action bar.
     */
    public void disablePlacementMode(Player player) {
        if (player == null) return;
        UUID playerId = player.getUniqueId();
        pocketModeManager.clearPlacementMode(playerId);
        stopPlacementActionBarLoop(playerId);
        // Both maps are emptied together, so a snapshot is returned at most once.
        ItemStack snapshot = placementPocketSnapshot.remove(playerId);
        EquipmentSlot snapshotHand = placementPocketSnapshotHand.remove(playerId);

        PlayerInventory inv = player.getInventory();
        ItemStack mainNow = inv.getItemInMainHand();
        ItemStack offNow = inv.getItemInOffHand();

        // The snapshot goes back into its recorded hand when that hand is empty. Otherwise it is
        // added to the inventory, and whatever does not fit is dropped at the player's location,
        // so it is not lost.
        if (snapshot != null && snapshotHand != null) {
            if (snapshotHand == EquipmentSlot.OFF_HAND) {
                ItemStack offCurrent = inv.getItemInOffHand();
                if (offCurrent != null && offCurrent.getType() != Material.AIR) {
                    // addItem returns the stacks that could not be placed, keyed by argument
                    // index, and an empty map when everything fit.
                    HashMap<Integer, ItemStack> leftovers = inv.addItem(snapshot);
                    for (ItemStack leftover : leftovers.values()) {
                        if (leftover == null || leftover.getType() == Material.AIR) continue;
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                } else {
                    inv.setItemInOffHand(snapshot);
                }
            } else {
                ItemStack mainCurrent = inv.getItemInMainHand();
                if (mainCurrent != null && mainCurrent.getType() != Material.AIR) {
                    HashMap<Integer, ItemStack> leftovers = inv.addItem(snapshot);
                    for (ItemStack leftover : leftovers.values()) {
                        if (leftover == null || leftover.getType() == Material.AIR) continue;
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                } else {
                    inv.setItemInMainHand(snapshot);
                }
            }
        }

        // The glint removal runs after the snapshot is returned, so the returned tome is also
        // swept.
        cleanupLegacyGhostItems(player);
        applyPlacementGlint(player, false);
        clearActionBar(player);
    }

    /**
     * Party counterpart of enablePlacementMode. It requires the riftlink placement permissions and
     * the realm's use and place flags, and records the party id with the material, so
     * getValidatedPlacementState can later check membership and tracking.
     */
    public void enablePartyPlacementMode(Player player, String partyId, Material material) {
        if (player == null || partyId == null || material == null) return;
        if (!material.isBlock()) return;
        try {
            // Both tomeofechoes.place and tomeofechoes.riftlink.place are needed, through
            // hasRiftlinkPlacementPermission.
            if (!hasRiftlinkPlacementPermission(player)) {
                return;
            }
        } catch (Throwable ignored) {
            return;
        }
        if (!isRealmPlacementAllowed(player)) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // The party id stored here is what later validation compares against the player's current
        // party.
        pocketModeManager.setPartyPlacementMaterial(playerId, partyId, material);
        cleanupLegacyGhostItems(player);
        applyPlacementGlint(player, true);
        ensurePlacementActionBarLoop(player);
        try {
            ItemStack mainNow = player.getInventory().getItemInMainHand();
            ItemStack offNow = player.getInventory().getItemInOffHand();
            if (PocketItem.isPocketItem(mainNow) || PocketItem.isPocketItem(offNow)) {
                showPlacementActionBar(player);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * May be null if the party manager was never created. Callers in this class check for that
     * before use.
     */
    public PartyManager getPartyManager() {
        return partyManager;
    }

    public PocketGUI getPocketGUI() {
        return pocketGUI;
    }

    public PartyTomeGUI getPartyTomeGUI() {
        return partyTomeGUI;
    }

    public void cleanupLegacyGhostItems(Player player) {
        if (player == null) return;
        PlayerInventory inv;
        try {
            inv = player.getInventory();
        } catch (Throwable t) {
            return;
        }
        boolean hasPocket = false;
        try {
            for (ItemStack stack : inv.getContents()) {
                if (PocketItem.isPocketItem(stack)) {
                    hasPocket = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        if (!hasPocket) {
            try {
                Inventory ender = player.getEnderChest();
                if (ender != null) {
                    for (ItemStack stack : ender.getContents()) {
                        if (PocketItem.isPocketItem(stack)) {
                            hasPocket = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private ItemStack createPocketItemFor(UUID playerId) {
        ItemStack pocket = PocketItem.create();
        try {
            int baseSlots = Math.max(1, getConfig().getInt("pocket.slots.base", 1));
            int maxSlots = Math.max(1, getConfig().getInt("pocket.slots.max", 9));
            int stored = (storageManager == null || playerId == null) ? 0 : storageManager.getUpgradedSlots(playerId);
            int desired = Math.min(maxSlots, Math.max(baseSlots, stored));
            PocketItem.setSlots(pocket, desired);
        } catch (Throwable ignored) {
        }
        return pocket;
    }

    /**
     * Sets every normal tome the player owns to the current page count: min(max, max(base, stored
     * upgrades)). Example: base 1, max 9, stored 12 gives 9, and stored 0 gives 1. It updates the
     * placement snapshot, then the inventory and the ender chest when the player is online.
     */
    public void syncPocketItemsToStoredSlots(UUID playerId) {
        if (playerId == null) return;
        if (storageManager == null) return;

        int baseSlots = 1;
        int maxSlots = 9;
        try {
            baseSlots = Math.max(1, getConfig().getInt("pocket.slots.base", 1));
            maxSlots = Math.max(1, getConfig().getInt("pocket.slots.max", 9));
        } catch (Throwable ignored) {
        }

        int stored;
        try {
            stored = Math.max(0, storageManager.getUpgradedSlots(playerId));
        } catch (Throwable ignored) {
            stored = 0;
        }

        // The same formula is used for the player-mode metrics, so tomes and charts agree on a
        // player's page count.
        int desired = Math.min(maxSlots, Math.max(baseSlots, stored));
        if (desired <= 0) return;

        // The snapshot is updated even for an offline player, so a tome returned later by
        // disablePlacementMode carries the current count.
        try {
            ItemStack snapshot = placementPocketSnapshot.get(playerId);
            if (snapshot != null && PocketItem.isPocketItem(snapshot) && PocketItem.isNormalPocket(snapshot)) {
                PocketItem.setSlots(snapshot, desired);
            }
        } catch (Throwable ignored) {
        }

        // An offline player's inventory is not touched; only the snapshot was updated.
        Player player;
        try {
            player = Bukkit.getPlayer(playerId);
        } catch (Throwable ignored) {
            player = null;
        }
        if (player == null) return;

        // Items in the copied contents array are changed in place, and the array is written back
        // only when at least one count changed.
        boolean changed = false;
        try {
            ItemStack[] contents = player.getInventory().getContents();
            for (ItemStack item : contents) {
                if (!PocketItem.isPocketItem(item)) continue;
                if (!PocketItem.isNormalPocket(item)) continue;
                int current = PocketItem.getSlots(item);
                if (current == desired) continue;
                PocketItem.setSlots(item, desired);
                changed = true;
            }
            if (changed) {
                player.getInventory().setContents(contents);
            }
        } catch (Throwable ignored) {
        }

        // The ender chest is handled the same way under its own guard, so an inventory failure
        // does not skip it.
        try {
            Inventory ender = player.getEnderChest();
            if (ender != null) {
                ItemStack[] enderContents = ender.getContents();
                boolean changedEnder = false;
                for (ItemStack item : enderContents) {
                    if (!PocketItem.isPocketItem(item)) continue;
                    if (!PocketItem.isNormalPocket(item)) continue;
                    int current = PocketItem.getSlots(item);
                    if (current == desired) continue;
                    PocketItem.setSlots(item, desired);
                    changedEnder = true;
                }
                if (changedEnder) {
                    ender.setContents(enderContents);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void snapshotPocketIfNeeded(Player player, EquipmentSlot hand, ItemStack current) {
        if (player == null || hand == null) return;
        UUID playerId = player.getUniqueId();
        if (playerId == null) return;
        if (placementPocketSnapshot.containsKey(playerId)) {
            return;
        }
        if (current == null || current.getType() == Material.AIR) {
            return;
        }
        if (!PocketItem.isPocketItem(current)) {
            return;
        }

        placementPocketSnapshot.put(playerId, current.clone());
        placementPocketSnapshotHand.put(playerId, hand);
    }

    public void refreshGhostItem(Player player) {
        refreshGhostItem(player, null);
    }

    public void refreshGhostItem(Player player, EquipmentSlot preferredHand) {
        if (player == null) return;
        cleanupLegacyGhostItems(player);
    }

    public void updateGhostItemIfPresent(Player player) {
        if (player == null) return;
        // getValidatedPlacementState can itself turn off placement mode for a party state that no
        // longer holds.
        PocketModeManager.PlacementState state = getValidatedPlacementState(player);
        if (state == null || state.material() == null) return;

        int stored = getPlacementStoredAmount(player, state);
    }

}
