/*
 * Runs the personal "Tome of Echoes" chest view. Sneak-left-clicks and inventory right-clicks on
 * the Tome item open it, and clicks inside it deposit, withdraw, bind, release or attune stored
 * block materials, while drags and creative actions on it are blocked. Every view is built from
 * scratch by openPersonalPocket. It sizes the item area either from the server's slot-to-material
 * map or, when player-selectable tracking is on and the player carries a Tome, from a per-player
 * slot count clamped to configured bounds; the click and drag handlers recompute that layout from
 * the same inputs so their slot numbers match the icons. Amounts live in the plugin's storage
 * manager and page bindings in the tracking manager. After a change the view is reopened through
 * refreshPocket, usually one tick later, which marks the player so the close event fired by
 * reopening plays no sound.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every player. The only per-player state it keeps itself is the close-sound
 * suppression set; stored amounts, page bindings and placement mode are read from the plugin's
 * managers on each event.
 */
public class PocketGUI implements Listener {
    /**
     * Every handler here tells the Tome view apart from other inventories only by comparing the
     * view title with this string.
     */
    private static final String GUI_TITLE = "Tome of Echoes";
    /**
     * Width of one chest row. The control row always takes the last nine slots of the view, so its
     * start is the top size minus this.
     */
    private static final int BOTTOM_ROW_SIZE = 9;
    /**
     * These two are offsets within the control row, not raw slots: in an 18-slot view the party
     * button sits at raw slot 17 and the book at raw slot 13.
     */
    private static final int BOTTOM_ROW_PARTY_SLOT = 8;
    private static final int BOTTOM_ROW_BOOK_SLOT = 4;
    /**
     * Ten pattern items, one drawn at random for each decorative control-row slot on every build,
     * so the row changes between opens and refreshes.
     */
    private static final List<Material> TOME_BANNER_PATTERNS = List.of(
            Material.FLOW_BANNER_PATTERN,
            Material.GUSTER_BANNER_PATTERN,
            Material.GLOBE_BANNER_PATTERN,
            Material.CREEPER_BANNER_PATTERN,
            Material.SKULL_BANNER_PATTERN,
            Material.FLOWER_BANNER_PATTERN,
            Material.MOJANG_BANNER_PATTERN,
            Material.PIGLIN_BANNER_PATTERN,
            Material.FIELD_MASONED_BANNER_PATTERN,
            Material.BORDURE_INDENTED_BANNER_PATTERN
    );
    /**
     * A sealed page's lore is one line from this list followed by one hint chosen by
     * buildSealedPageSecondaryHint.
     */
    private static final List<String> SEALED_PAGE_DORMANT_LINES = List.of(
            "§8§oThe page lies dormant behind the seal.",
            "§8§oThis page remains dormant.",
            "§8§oThe seal keeps this page dormant.",
            "§8§oA dormant page waits to be stirred.",
            "§8§oThe page sleeps beneath the ward.",
            "§8§oThe page remains dormant until the Tome stirs."
    );
    /**
     * Hints usable on every sealed page; for upgradeable pages the diamond and netherite lines
     * below join this pool when their config switches are on.
     */
    private static final List<String> SEALED_PAGE_GENERIC_HINT_LINES = List.of(
            "§7This space is still sealed.",
            "§7The Tome has not yet opened this page.",
            "§7This page waits for the Tome to deepen."
    );
    private static final List<String> DIAMOND_UPGRADE_HINT_LINES = List.of(
            "§7Surround the Tome with diamond blocks to wake this page.",
            "§7Diamond blocks around the Tome may stir this page awake.",
            "§7Ring the Tome in diamond blocks to rouse this page."
    );
    private static final List<String> NETHERITE_UPGRADE_HINT_LINES = List.of(
            "§7Netherite can wake this page where upgrades are worked.",
            "§7A netherite upgrade may stir this page awake.",
            "§7Netherite may rouse this page beyond its seal."
    );

    /**
     * Created once in the constructor and reached from the book slot, openInstructions and
     * getInstructionsGUI.
     */
    private TomeInstructionsGUI instructionsGUI;

    private final PocketPlugin plugin;
    private final PocketModeManager modeManager;
    /**
     * Server page layout keyed by raw top-inventory slot. It is filled once in the constructor and
     * only read afterwards; in fixed mode its size is the slot count used for the view.
     */
    private final Map<Integer, Material> slotMaterialMap;
    /**
     * Players whose next close of a Tome view should make no sound. refreshPocket adds the id and
     * onInventoryClose removes it, and the concurrent backing map lets both run without outside
     * locking.
     */
    private final Set<UUID> suppressNextCloseSound;

    /**
     * The server layout's materials, used by shift-click deposits in fixed mode to test whether a
     * material has any page; a duplicate entry makes no difference to contains().
     */
    private List<Material> trackedMaterials;

    public PocketGUI(PocketPlugin plugin) {
        this.plugin = plugin;
        this.modeManager = plugin.getPocketModeManager();
        this.slotMaterialMap = new HashMap<>();
        this.suppressNextCloseSound = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.trackedMaterials = new ArrayList<>();
        this.instructionsGUI = new TomeInstructionsGUI(plugin);

        // putAll copies the plugin's map, so later changes to that map are not seen here. If
        // loading throws, the error is logged and construction still completes; with an empty map
        // the fixed layout shows one row of nine sealed pages.
        try {
            slotMaterialMap.putAll(plugin.getServerPageMaterialMap());
            trackedMaterials.addAll(slotMaterialMap.values());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load server Page materials: " + e.getMessage());
        }
    }

    /**
     * True when any slot of the player's inventory contents holds a Tome item. This gates dynamic
     * slots and every bind or deposit made from inside the view.
     */
    private boolean hasNormalPocket(Player player) {
        if (player == null) return false;
        for (ItemStack invItem : player.getInventory().getContents()) {
            if (PocketItem.isPocketItem(invItem)) return true;
        }
        return false;
    }

    private List<ItemStack> getCapacityScanContents(Player player) {
        List<ItemStack> contents = new ArrayList<>(Arrays.asList(player.getInventory().getContents()));

        try {
            ItemStack snapshot = plugin.getPlacementPocketSnapshot(player.getUniqueId());
            if (snapshot != null && snapshot.getType() != Material.AIR) {
                contents.add(snapshot);
            }
        } catch (Throwable ignored) {
        }

        return contents;
    }

    /**
     * Returns the stored upgraded slot count when it is positive, otherwise baseSlots raised to at
     * least 1; a lookup that throws falls back the same way. For example stored 0 with base 3
     * gives 3, while stored 12 gives 12 even above the max, which every caller clamps afterwards.
     */
    private int getPlayerSlotCount(Player player, int baseSlots) {
        if (player == null) return Math.max(1, baseSlots);

        try {
            int stored = plugin.getStorageManager().getUpgradedSlots(player.getUniqueId());
            if (stored > 0) return stored;
        } catch (Throwable ignored) {
            // Fall back to base slots.
        }

        return Math.max(1, baseSlots);
    }

    // ----------------------------
    // Events
    // ----------------------------

    @EventHandler(ignoreCancelled = true)
    public void onUsePocket(PlayerInteractEvent event) {
        // A sneaking player holding a Tome in either hand who left-clicks a block or air gets the
        // click cancelled and handled as open or placement exit.
        Player player = event.getPlayer();
        if (!player.isSneaking()) return;
        // Off-hand interact events are ignored, so one click is handled once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        boolean holdingPocket = PocketItem.isPocketItem(main) || PocketItem.isPocketItem(off);
        if (!holdingPocket) return;

        // The name test matches both LEFT_CLICK_AIR and LEFT_CLICK_BLOCK.
        String action = event.getAction().toString();
        if (action.contains("LEFT_CLICK")) {
            event.setCancelled(true);
            handleSneakLeftClickPocket(player);
        }
    }

    /**
     * Denies vanilla item use when the Tome is right-clicked.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void onPreventPocketVanillaUse(PlayerInteractEvent event) {
        // Interactions that report no hand are skipped before any hand lookup.
        if (event.getHand() == null) return;

        // Only intervene on right click actions (any world).
        String action = event.getAction().toString();
        if (!action.contains("RIGHT_CLICK")) return;

        Player player = event.getPlayer();
        if (player == null) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();

        // Only deny vanilla behavior when the Tome is the item in the hand being used.
        ItemStack used = (event.getHand() == EquipmentSlot.OFF_HAND) ? off : main;
        boolean pocketInUsedHand = PocketItem.isPocketItem(used);

        // Main hand reported but empty, and the Tome is in the off hand: still treat it as "used".
        if (!pocketInUsedHand && event.getHand() == EquipmentSlot.HAND) {
            boolean mainEmpty = (main == null || main.getType() == Material.AIR);
            if (mainEmpty && PocketItem.isPocketItem(off)) {
                pocketInUsedHand = true;
            }
        }

        // Off hand reported but empty, and the Tome is in the main hand: still treat it as "used".
        if (!pocketInUsedHand && event.getHand() == EquipmentSlot.OFF_HAND) {
            boolean offEmpty = (off == null || off.getType() == Material.AIR);
            if (offEmpty && PocketItem.isPocketItem(main)) {
                pocketInUsedHand = true;
            }
        }

        if (!pocketInUsedHand) return;

        // Only the item-use result is denied, which stops the Tome's own vanilla use. The
        // interaction with a clicked block keeps whatever result it already had.
        event.setUseItemInHand(Event.Result.DENY);

        // Clicks into air are cancelled entirely; block clicks stay uncancelled.
        if (event.getAction() == Action.RIGHT_CLICK_AIR) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSneakLeftClickAirOpen(PlayerAnimationEvent event) {
        // A sneaking swing with the Tome in either hand opens it or ends placement mode, which
        // covers left clicks into air. With a block within five blocks in view, the swing is left
        // alone so breaking works as usual.
        Player player = event.getPlayer();
        if (!player.isSneaking()) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (!PocketItem.isPocketItem(main) && !PocketItem.isPocketItem(off)) return;

        // Keep block-breaking intact when the player is actually looking at a block.
        if (player.getTargetBlockExact(5) != null) return;

        handleSneakLeftClickPocket(player);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onSneakLeftClickEntityOpen(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!player.isSneaking()) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (!PocketItem.isPocketItem(main) && !PocketItem.isPocketItem(off)) return;

        // Cancelling the damage turns a sneaking hit on an entity into opening the Tome. With no
        // block in reach, the arm swing of the same hit already opens it (onSneakLeftClickAirOpen).
        event.setCancelled(true);
        // This reach test is the inverse of the one in onSneakLeftClickAirOpen, so for a given hit
        // only one of the two handlers goes on to open the Tome.
        if (player.getTargetBlockExact(5) == null) return;
        handleSneakLeftClickPocket(player);
    }

    private void handleSneakLeftClickPocket(Player player) {
        // Shared by the three sneak-left-click paths. While placement mode is on, the click only
        // turns it off and nothing opens; only when it is off does the click open the party or
        // personal Tome.
        if (player == null) return;

        UUID playerId = player.getUniqueId();
        if (modeManager.isPlacementModeEnabled(playerId)) {
            plugin.disablePlacementMode(player);
            PocketSounds.playPlacementExit(player);
            player.sendMessage("§7The Rift falls silent.");
            return;
        }

        openPocket(player);
        PocketSounds.playPocketOpen(player);
    }

    public void openInstructions(Player player) {
        if (player == null) return;
        instructionsGUI.open(player);
    }

    // ----- Right-click inside inventory: open when Tome is clicked -----
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onRightClickPocketInInventory(InventoryClickEvent event) {
        if (GUI_TITLE.equals(event.getView().getTitle())) return; // handled by the Tome GUI listener
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks in the player's own inventory count; a Tome lying in another container is
        // not handled here.
        if (!(event.getClickedInventory() instanceof PlayerInventory)) return;

        ItemStack clicked = event.getCurrentItem();
        if (!PocketItem.isPocketItem(clicked)) return;

        // An item on the cursor turns any left or right click on the Tome into an offer of that
        // item. This check comes before the right-click test, so a left click with a full cursor
        // is still caught.
        ItemStack cursor = event.getCursor();
        if (cursor != null && cursor.getType() != Material.AIR) {
            handleInventoryPocketOffer(event, player, cursor);
            return;
        }

        // With an empty cursor, only a plain right click opens; shift, number-key and other clicks
        // are left to vanilla.
        if (event.getClick() != ClickType.RIGHT) return;

        event.setCancelled(true);
        // Switch GUIs on the next tick, after the current click has been processed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Opening from the inventory always ends placement mode first, whereas the sneak path
            // ends it without opening.
            plugin.disablePlacementMode(player);
            openPocket(player);
            PocketSounds.playPocketOpen(player);
        });
    }

    private void openPocket(Player player) {
        // The party view wins only when both party objects exist, the player has the Riftlink use
        // permission and the party manager asks for it. Otherwise the personal view opens with its
        // own permission and realm checks.
        PartyManager partyManager = plugin.getPartyManager();
        PartyTomeGUI partyTomeGUI = plugin.getPartyTomeGUI();

        if (partyManager != null
                && partyTomeGUI != null
                && plugin.hasRiftlinkUsePermission(player)
                && partyManager.shouldOpenPartyTome(player)) {
            partyTomeGUI.open(player);
            return;
        }

        openPersonalPocket(player);
    }

    /**
     * Builds a new Tome view and opens it over whatever the player has open. It is also the
     * refresh path, so every call recomputes layout, amounts and lore from storage.
     */
    public void openPersonalPocket(Player player) {
        // Permission + realm gate for opening the Tome
        try {
            if (!player.hasPermission("tomeofechoes.use")) {
                player.sendMessage("§5You cannot open the Tome.");
                return;
            }
        } catch (Throwable ignored) {
            // A permission check that throws counts as a denial and sends no message.
            return;
        }
        if (!plugin.isRealmUseAllowed(player)) {
            player.sendMessage("§5The Tome will not open in this realm.");
            return;
        }

        UUID uuid = player.getUniqueId();
        // The currently attuned placement material, if any, later marks its page as Attuned.
        Material selected = modeManager.getPlacementMaterial(uuid);

        // If player-selectable tracking is enabled and the player currently has a Tome in their inventory,
        // show a dynamic number of slots based on pocket configuration.
        boolean playerSelect = plugin.getPocketTrackingManager() != null && plugin.getPocketTrackingManager().isPlayerSelectableTrackingEnabled();
        boolean hasNormalPocket = hasNormalPocket(player);
        int slotCount = slotMaterialMap.size();
        // Dynamic mode needs both the tracking option and a Tome in the inventory. Without the
        // Tome, the fixed server layout is shown even when tracking is on.
        boolean useDynamicSlots = playerSelect && hasNormalPocket;
        if (useDynamicSlots) {
            // Read base and max slots from plugin pocket config (with safe fallbacks).
            int baseSlots = 1;
            int maxSlots = 9;
            try {
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {
                // ignore and use defaults
            }

            // Use persisted upgraded slots if available
            slotCount = getPlayerSlotCount(player, baseSlots);
            // Clamp to configured max (max is at least 1)
            slotCount = Math.min(Math.max(1, slotCount), maxSlots);
        }

        // Number of slots available for items (no padding), at least 1 to avoid a zero-size GUI and
        // at most 45 so the control row still fits below.
        int itemCount = Math.min(45, Math.max(1, slotCount));

        // Max slots per row is BOTTOM_ROW_SIZE (9)
        int rows = Math.max(1, (itemCount + BOTTOM_ROW_SIZE - 1) / BOTTOM_ROW_SIZE);
        // GUI size: item rows + one full decorative/control row
        int size = rows * BOTTOM_ROW_SIZE + BOTTOM_ROW_SIZE;

        // The holder is null, so the view can only be recognised later by its title.
        Inventory inv = Bukkit.createInventory(null, size, GUI_TITLE);

        // Fill item area: place items for available slots, fill remaining slots with sealed pages
        for (int i = 0; i < size - BOTTOM_ROW_SIZE; i++) {
            // In dynamic mode, slots past the player's count become upgradeable sealed pages. In
            // fixed mode, any slot without a server material is sealed without upgrade hints.
            if (useDynamicSlots) {
                if (i >= slotCount) {
                    inv.setItem(i, sealedSlotItem(true));
                    continue;
                }
            } else if (!slotMaterialMap.containsKey(i)) {
                inv.setItem(i, sealedSlotItem(false));
                continue;
            }

            // Dynamic slots start unbound (AIR) and get a material only from the tracking manager.
            // Fixed slots start from the server map, which the tracking manager may override when
            // player select is on.
            Material defaultMat = useDynamicSlots ? Material.AIR : slotMaterialMap.get(i);
            Material mat = playerSelect ? plugin.getPocketTrackingManager().getSlotMaterial(uuid, i, defaultMat) : defaultMat;
            // A bound page shows its stored amount; an unbound one shows a grey pane that invites
            // a block offer.
            if (mat != null && mat != Material.AIR) {
                int count = plugin.getStorageManager().getAmount(uuid, mat.name());
                ItemStack icon = new ItemStack(mat, 1);
                ItemMeta meta = icon.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName("§r§dEcho of " + prettyName(mat));
                    List<String> lore = new ArrayList<>();
                    lore.add("§7Echoes adrift: §b" + count);
                    int maxPerPage = plugin.getPocketItemMax();
                    // The overfull lines appear only when a positive per-page limit is set and the
                    // stored amount is above it, for example 70 stored with a limit of 64.
                    if (maxPerPage > 0 && count > maxPerPage) {
                        lore.add("§5§oThis Page is overfull.");
                        lore.add("§8Limit: " + maxPerPage + " Echoes");
                    }
                    if (playerSelect) {
                        lore.add("§8Empty Echoes may be released.");
                    }

                    // The selected material is compared as an enum constant, so only the page
                    // holding exactly the attuned material gets the marker.
                    if (selected != null && selected == mat) {
                        lore.add("§a§lAttuned");
                    }
                    meta.setLore(lore);
                    icon.setItemMeta(meta);
                }
                inv.setItem(i, icon);
            } else {
                ItemStack icon = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1);
                ItemMeta meta = icon.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName("§r§7Unbound Page");
                    List<String> lore = new ArrayList<>();
                    lore.add("§8§oNo Echo is named here.");
                    lore.add("§7Offer a block to write its mark.");
                    meta.setLore(lore);
                    icon.setItemMeta(meta);
                }
                inv.setItem(i, icon);
            }
        }

        // Fill bottom row: party button at slot 8 (if in a party), instructions book at slot 4, banner patterns elsewhere
        int bottomRowStart = size - BOTTOM_ROW_SIZE;
        for (int i = 0; i < BOTTOM_ROW_SIZE; i++) {
            // The party button appears only for players in a party. Otherwise slot 8 fails the
            // book test too and gets a banner pattern, like the other decorative slots.
            if (i == BOTTOM_ROW_PARTY_SLOT && plugin.getPartyManager() != null && plugin.getPartyManager().hasParty(player.getUniqueId())) {
                inv.setItem(bottomRowStart + i, buildPartyButton(player));
            } else if (i == BOTTOM_ROW_BOOK_SLOT) {
                ItemStack book = new ItemStack(Material.KNOWLEDGE_BOOK);
                ItemMeta meta = book.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName("§5Tome of Echoes");
                    List<String> lore = new ArrayList<>();
                    lore.add("§8§oThe margins remember what the pages omit.");
                    lore.add("§7Open for rites and handling.");
                    meta.setLore(lore);
                    book.setItemMeta(meta);
                }
                inv.setItem(bottomRowStart + i, book);
            } else {
                inv.setItem(bottomRowStart + i, randomTomePatternItem());
            }
        }

        // Record that this player opened the Tome
        plugin.getStorageManager().recordTomeUser(uuid);

        // Opening a new inventory closes the current Tome view and fires onInventoryClose, which
        // is where refreshPocket's suppress mark gets consumed.
        player.openInventory(inv);
    }

    TomeInstructionsGUI getInstructionsGUI() {
        return instructionsGUI;
    }

    private void refreshPocket(Player player) {
        if (player != null) {
            // The mark must be in place before reopening, because the close of the old view is
            // fired during openPersonalPocket.
            suppressNextCloseSound.add(player.getUniqueId());
        }
        openPersonalPocket(player);
    }

    private void handleInventoryPocketOffer(InventoryClickEvent event, Player player, ItemStack cursor) {
        // Deposits the cursor stack into a page that already names its material, for clicks on the
        // Tome item in an inventory; it never binds a new page. Party players are handed to the
        // party Tome's handler before the click is cancelled here.
        if (event == null || player == null || cursor == null) return;
        // Click kinds that are neither left nor right leave the event untouched and uncancelled.
        if (!event.getClick().isLeftClick() && !event.getClick().isRightClick()) return;

        PartyManager partyManager = plugin.getPartyManager();
        PartyTomeGUI partyTomeGUI = plugin.getPartyTomeGUI();
        if (partyManager != null
                && partyTomeGUI != null
                && plugin.hasRiftlinkUsePermission(player)
                && partyManager.shouldOpenPartyTome(player)) {
            partyTomeGUI.handleInventoryPocketOffer(event, player, cursor);
            return;
        }

        // Cancelled before the checks, so whatever the outcome, the cursor item never swaps places
        // with the Tome.
        event.setCancelled(true);

        if (!player.hasPermission("tomeofechoes.use")) {
            player.sendMessage("§5You cannot open the Tome.");
            return;
        }
        if (!plugin.isRealmUseAllowed(player)) {
            player.sendMessage("§5The Tome will not answer in this realm.");
            return;
        }
        if (PocketItem.isPocketItem(cursor)) {
            player.sendMessage("§5The Rift will not take the Tome.");
            return;
        }

        Material material = cursor.getType();
        if (!plugin.isPocketStorableMaterial(material)) {
            player.sendMessage("§5Only placeable blocks can become Echoes.");
            return;
        }

        UUID uuid = player.getUniqueId();
        boolean playerSelect = plugin.getPocketTrackingManager() != null
                && plugin.getPocketTrackingManager().isPlayerSelectableTrackingEnabled();
        boolean hasNormalPocket = hasNormalPocket(player);
        // Same slot-count rule as openPersonalPocket, so the pages searched are the pages the view
        // would show.
        int slotCount = slotMaterialMap.size();
        boolean useDynamicSlots = playerSelect && hasNormalPocket;
        if (useDynamicSlots) {
            int baseSlots = 1;
            int maxSlots = 9;
            try {
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {
            }

            slotCount = getPlayerSlotCount(player, baseSlots);
            slotCount = Math.min(Math.max(1, slotCount), maxSlots);
        }

        // Unlike a click on an unbound page inside the view, this path cannot bind, so the
        // material must already have a page.
        if (!hasTrackedPage(uuid, material, useDynamicSlots, slotCount)) {
            player.sendMessage("§5No page in the Tome remembers " + prettyName(material) + ".");
            return;
        }

        int cursorAmount = cursor.getAmount();
        // Right click offers one item and any left click kind offers the whole cursor; a 40-item
        // cursor gives 1 or 40. The clamp keeps the offer within 0 and the cursor amount.
        int offerAmount = event.getClick().isRightClick() ? 1 : cursorAmount;
        offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));
        // The plugin returns how many of the offer it will take; only that count is recorded and
        // removed from the cursor.
        int accepted = plugin.getPocketAcceptedDepositAmount(uuid, material, offerAmount);
        if (accepted <= 0) {
            player.sendMessage("§7That Echo cannot grow any denser.");
            return;
        }

        // Lifetime statistics and the player's stored amount both grow by the accepted count
        // before the cursor is reduced.
        plugin.getStorageManager().recordLifetimeCollected(material.name(), accepted);
        plugin.getStorageManager().addAmount(uuid, material.name(), accepted);
        PocketSounds.playRiftOffer(player);

        // The leftover is taken from the whole cursor, not the offer: right-clicking with 40 held
        // and 1 accepted leaves 39 on the cursor.
        int remaining = cursorAmount - accepted;
        if (remaining <= 0) {
            event.setCursor(null);
        } else {
            ItemStack leftover = cursor.clone();
            leftover.setAmount(remaining);
            event.setCursor(leftover);
        }

        // A partial acceptance keeps what fit and still warns; for example, 40 offered and 25
        // accepted leaves 15 on the cursor.
        if (accepted < offerAmount) {
            player.sendMessage("§7That Echo cannot grow any denser.");
        }

        // On the next tick, after the cancelled click has finished: an open Tome view is rebuilt so
        // its pages show the new amount, otherwise the inventory is resent so the client sees the
        // new cursor.
        if (GUI_TITLE.equals(event.getView().getTitle())) {
            Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
        } else {
            Bukkit.getScheduler().runTask(plugin, player::updateInventory);
        }
    }

    private ItemStack sealedSlotItem(boolean upgradeable) {
        // Sealed pages use the same grey pane as unbound pages; only the name, the glint and the
        // hint pool set them apart.
        return sealedSlotItem(upgradeable, Material.LIGHT_GRAY_STAINED_GLASS_PANE);
    }

    private ItemStack sealedSlotItem(boolean upgradeable, Material material) {
        ItemStack icon = new ItemStack(material, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§r§5Sealed Page");

            List<String> lore = new ArrayList<>();
            lore.add(randomSealedPageDormantLine());
            lore.add(buildSealedPageSecondaryHint(upgradeable));
            meta.setLore(lore);

            // An unbreaking enchantment with enchant lines hidden gives the pane a glint without
            // visible text. If either step throws, the page is still built, possibly without the
            // glint.
            try {
                Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glint != null) meta.addEnchant(glint, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {
            }

            icon.setItemMeta(meta);
        }
        return icon;
    }

    private String randomSealedPageDormantLine() {
        // Uniform pick among the six dormant lines.
        return SEALED_PAGE_DORMANT_LINES.get(ThreadLocalRandom.current().nextInt(SEALED_PAGE_DORMANT_LINES.size()));
    }

    private String buildSealedPageSecondaryHint(boolean upgradeable) {
        // The constant lists are immutable and can't be extended, so a fresh list collects the
        // pool on each call.
        List<String> availableHints = new ArrayList<>();
        availableHints.addAll(SEALED_PAGE_GENERIC_HINT_LINES);

        // Non-upgradeable pages always draw from the three generic lines.
        if (!upgradeable) {
            return availableHints.get(ThreadLocalRandom.current().nextInt(availableHints.size()));
        }

        // Both upgrade switches default to on. With both enabled the pool holds nine lines, so a
        // generic hint comes up one time in three; with one enabled it holds six.
        if (plugin.getConfig().getBoolean("pocket.upgrades.diamond-block-craft.enabled", true)) {
            availableHints.addAll(DIAMOND_UPGRADE_HINT_LINES);
        }

        if (plugin.getConfig().getBoolean("pocket.upgrades.netherite-smithing.enabled", true)) {
            availableHints.addAll(NETHERITE_UPGRADE_HINT_LINES);
        }

        return availableHints.get(ThreadLocalRandom.current().nextInt(availableHints.size()));
    }

    private ItemStack randomTomePatternItem() {
        // A new Random is made per call, and each of the ten patterns is equally likely.
        Material material = TOME_BANNER_PATTERNS.get(new Random().nextInt(TOME_BANNER_PATTERNS.size()));
        ItemStack icon = new ItemStack(material, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§5Tome of Echoes");
            meta.setLore(TomeBannerRamblings.randomLore());
            icon.setItemMeta(meta);
        }
        return icon;
    }

    // ----------------------------
    // GUI Clicks
    // ----------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Handles every click while a Tome view is open, whether in the view (top) or in the
        // player's own inventory below it. The realm check runs first and closes the view once use
        // is no longer allowed.
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        Player player = (Player) event.getWhoClicked();

        // Raw slots below the top inventory's size address the view; higher raw slots address the
        // player's inventory.
        int rawSlot = event.getRawSlot();

        // If Tome opening is not allowed in this realm, block interaction
        if (!plugin.isRealmUseAllowed(player)) {
            event.setCancelled(true);
            player.closeInventory();
            player.sendMessage("§5The Tome falls shut in this realm.");
            return;
        }

        int topSize = event.getView().getTopInventory().getSize();
        UUID uuid = player.getUniqueId();

        boolean playerSelect = plugin.getPocketTrackingManager() != null && plugin.getPocketTrackingManager().isPlayerSelectableTrackingEnabled();
        // ensure hasNormalPocket is initialized for use in several branches
        boolean hasNormalPocket = false;

        /* ---- Inventory clicks while Tome is open ---- */
        hasNormalPocket = hasNormalPocket(player);

        boolean clickedTop = (rawSlot >= 0 && rawSlot < topSize);

        // Block creative middle-click cloning and duplication-style clicks inside the Tome GUI.
        if (clickedTop && isSuppressedGuiClick(event.getClick())) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            // The cursor is cleared and the inventory is resent a tick later, so the client drops
            // any stack it shows as cloned.
            event.setCursor(null);
            Bukkit.getScheduler().runTask(plugin, player::updateInventory);
            return;
        }

        // Compute number of dynamic slots for player-select mode
        int slotCount = slotMaterialMap.size();
        // Recomputed with the same rule as openPersonalPocket, so slot checks below agree with the
        // icons placed when the view opened.
        boolean useDynamicSlots = playerSelect && hasNormalPocket;
        if (useDynamicSlots) {
            int baseSlots = 1;
            int maxSlots = 9;
            try {
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {
            }

            slotCount = getPlayerSlotCount(player, baseSlots);
            slotCount = Math.min(Math.max(1, slotCount), maxSlots);
        }

        // Every click on the view is cancelled here, so no path below lets vanilla move items. The
        // paths change storage and then redraw the view instead.
        if (clickedTop) {
            // Block manipulation inside Tome GUI
            event.setCancelled(true);

            int size = event.getView().getTopInventory().getSize();
            int bottomRowStart = size - BOTTOM_ROW_SIZE;

            if (rawSlot >= bottomRowStart && rawSlot < bottomRowStart + BOTTOM_ROW_SIZE) {
                // The party test is repeated because this slot holds a banner pattern when the
                // player has no party; a click on it then does nothing.
                if (rawSlot == bottomRowStart + BOTTOM_ROW_PARTY_SLOT) {
                    PartyManager partyManager = plugin.getPartyManager();
                    PartyTomeGUI partyTomeGUI = plugin.getPartyTomeGUI();
                    if (partyManager != null && partyTomeGUI != null && partyManager.hasParty(player.getUniqueId())) {
                        partyTomeGUI.open(player);
                    }
                    return;
                }
                if (rawSlot == bottomRowStart + BOTTOM_ROW_BOOK_SLOT) {
                    instructionsGUI.open(player);
                }
                // DECORATIVE BOTTOM ROW: ignore other clicks
                return;
            }

            // Only handle clicks on slots that are tracked (dynamic range when player-select)
            boolean isTrackedSlot = useDynamicSlots ? (rawSlot >= 0 && rawSlot < slotCount)
                    : slotMaterialMap.containsKey(rawSlot);

            // Sealed pages, and in fixed mode any slot without a server material, ignore clicks.
            if (!isTrackedSlot) return;

            Material defaultMat = useDynamicSlots ? Material.AIR : slotMaterialMap.get(rawSlot);
            Material mat = playerSelect ? plugin.getPocketTrackingManager().getSlotMaterial(uuid, rawSlot, defaultMat) : defaultMat;

            // Player-select binding: if the slot is empty and the player holds an item, bind this slot.
            if (playerSelect && (mat == null || mat == Material.AIR)) {
                ItemStack cursor = event.getCursor();
                if (cursor != null && cursor.getType() != Material.AIR) {
                    // In dynamic mode this always passes, since dynamic mode itself needs the
                    // Tome. With player select on a fixed layout, it is a real check.
                    if (!hasNormalPocket) {
                        player.sendMessage("§5You need the Tome to bind Echoes.");
                        return;
                    }

                    if (PocketItem.isPocketItem(cursor)) {
                        player.sendMessage("§5The Rift will not take that item.");
                        return;
                    }

                    Material newMat = cursor.getType();

                    // Shulker boxes are refused by tag before the general storable test.
                    if (Tag.SHULKER_BOXES.isTagged(newMat)) {
                        player.sendMessage("§5Shulker boxes cannot be bound as Echoes.");
                        return;
                    }

                    if (!plugin.isPocketStorableMaterial(newMat)) {
                        player.sendMessage("§5Only placeable blocks can become Echoes.");
                        return;
                    }

                    // Each material may be named on at most one page; the scan skips the clicked
                    // slot itself.
                    if (isMaterialBoundToOtherSlot(uuid, newMat, rawSlot, useDynamicSlots, slotCount)) {
                        player.sendMessage("§5That Echo is already named on another page.");
                        return;
                    }

                    // The binding is saved before the deposit, so the page stays bound even when
                    // none of the stack is accepted.
                    plugin.getPocketTrackingManager().setSlotMaterial(uuid, rawSlot, newMat);
                    PocketSounds.playRiftBind(player);

                    // As in the offer path, right click binds and deposits one item while other
                    // clicks use the whole cursor. When nothing is accepted, the cursor keeps its
                    // full stack.
                    int cursorAmount = cursor.getAmount();
                    int offerAmount = event.getClick().isRightClick() ? 1 : cursorAmount;
                    offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));
                    int accepted = plugin.getPocketAcceptedDepositAmount(uuid, newMat, offerAmount);
                    if (accepted > 0) {
                        plugin.getStorageManager().recordLifetimeCollected(newMat.name(), accepted);
                        plugin.getStorageManager().addAmount(uuid, newMat.name(), accepted);

                        int remaining = cursorAmount - accepted;
                        if (remaining <= 0) {
                            event.setCursor(null);
                        } else {
                            ItemStack leftover = cursor.clone();
                            leftover.setAmount(remaining);
                            event.setCursor(leftover);
                        }
                    }
                    if (accepted < offerAmount) {
                        player.sendMessage("§7That Echo cannot grow any denser.");
                    }
                    // The refresh waits a tick so the view is not replaced while this click is
                    // still being processed.
                    Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
                    return;
                }
            }

            // Reaching here with a cursor item means the page already has a material, so the click
            // is a deposit that must match it exactly.
            ItemStack cursor = event.getCursor();
            if (cursor != null && cursor.getType() != Material.AIR) {
                if (!hasNormalPocket) {
                    player.sendMessage("§5You need the Tome to offer Echoes.");
                    return;
                }

                if (PocketItem.isPocketItem(cursor)) {
                    player.sendMessage("§5The Rift will not take that item.");
                    return;
                }

                if (mat == null || mat == Material.AIR) return;

                Material offeredMat = cursor.getType();
                if (!plugin.isPocketStorableMaterial(offeredMat)) {
                    player.sendMessage("§5Only placeable blocks can become Echoes.");
                    return;
                }
                // No substitution is made: stone offered on a page bound to dirt is refused, and
                // the message names the page's material.
                if (offeredMat != mat) {
                    player.sendMessage("§5That page is bound to " + prettyName(mat) + ".");
                    return;
                }
                int cursorAmount = cursor.getAmount();
                // Right click: exactly one item. Other clicks: whole hand stack.
                int offerAmount = event.getClick().isRightClick() ? 1 : cursorAmount;
                offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));

                // Accepted counts and cursor leftovers follow the same steps as
                // handleInventoryPocketOffer.
                int accepted = plugin.getPocketAcceptedDepositAmount(uuid, offeredMat, offerAmount);
                if (accepted <= 0) {
                    player.sendMessage("§7That Echo cannot grow any denser.");
                    return;
                }

                plugin.getStorageManager().recordLifetimeCollected(offeredMat.name(), accepted);
                plugin.getStorageManager().addAmount(uuid, offeredMat.name(), accepted);
                PocketSounds.playRiftOffer(player);

                int remaining = cursorAmount - accepted;
                if (remaining <= 0) {
                    event.setCursor(null);
                } else {
                    ItemStack leftover = cursor.clone();
                    leftover.setAmount(remaining);
                    event.setCursor(leftover);
                }

                if (accepted < offerAmount) {
                    player.sendMessage("§7That Echo cannot grow any denser.");
                }

                Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
                return;
            }

            // Optional UX: allow first-left-click binding quickly.
            if (playerSelect && event.getClick().isLeftClick()) {
                cursor = event.getCursor();
                if (cursor != null && cursor.getType() != Material.AIR) {
                    if (!hasNormalPocket) {
                        player.sendMessage("§5You need the Tome to bind Echoes.");
                        return;
                    }

                    if (PocketItem.isPocketItem(cursor)) {
                        player.sendMessage("§5The Rift will not take that item.");
                        return;
                    }

                    Material newMat = cursor.getType();
                    if (!plugin.isPocketStorableMaterial(newMat)) {
                        player.sendMessage("§5Only placeable blocks can become Echoes.");
                        return;
                    }

                    if (isMaterialBoundToOtherSlot(uuid, newMat, rawSlot, useDynamicSlots, slotCount)) {
                        player.sendMessage("§5That Echo is already named on another page.");
                        return;
                    }

                    plugin.getPocketTrackingManager().setSlotMaterial(uuid, rawSlot, newMat);
                    refreshPocket(player);
                    return;
                }
            }

            // Right click flow: toggle placement attunement for this page's material
            if (event.getClick().isRightClick()) {
                // A right click on an unbound page gives only a message; binding needs an item on
                // the cursor.
                if (mat == null || mat == Material.AIR) {
                    player.sendMessage("§5That page has no Echo.");
                    return;
                }

                // Attunement needs a block material.
                if (!mat.isBlock()) {
                    player.sendMessage("§5Only block Echoes can be attuned.");
                    return;
                }

                // Toggle placement mode if current is set to this mat
                Material current = modeManager.getPlacementMaterial(uuid);
                // Right-clicking the page that is already attuned turns placement off. Any other
                // bound page switches attunement to its material, after the place permission and
                // realm checks.
                if (current == mat) {
                    plugin.disablePlacementMode(player);
                    PocketSounds.playPlacementExit(player);
                    player.sendMessage("§7The Rift falls silent.");
                } else {
                    // Enable attune for this material (if allowed)
                    if (!player.hasPermission("tomeofechoes.place")) {
                        player.sendMessage("§5You cannot attune the Tome for placement.");
                        return;
                    }
                    if (!plugin.isRealmPlacementAllowed(player)) {
                        player.sendMessage("§5The Rift will not answer placement in this realm.");
                        return;
                    }

                    plugin.enablePlacementMode(player, mat);
                    PocketSounds.playPlacementSelect(player);
                    player.sendMessage("§aThe Tome attunes to: §f" + prettyName(mat));
                    player.sendMessage("§7Right-click to call the Echo into shape.");
                    player.sendMessage("§7Shift-left-click the Tome to silence the Rift.");
                }
                // The refresh moves the Attuned marker to the right page or removes it.
                Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
                return;
            }

            // Left click: withdraw (up to a stack) OR release an empty player-bound slot back to air.
            if (event.getClick().isLeftClick()) {
                if (mat == null || mat == Material.AIR) {
                    return;
                }

                int current = plugin.getStorageManager().getAmount(uuid, mat.name());

                // With player select, a left click on an empty page unbinds it. If that material
                // was attuned, placement mode ends too, so it is not left attuned to a released
                // page.
                if (playerSelect && current <= 0) {
                    plugin.getPocketTrackingManager().setSlotMaterial(uuid, rawSlot, null);

                    Material selected = modeManager.getPlacementMaterial(uuid);
                    if (selected != null && selected == mat) {
                        plugin.disablePlacementMode(player);
                    }

                    PocketSounds.playRiftRelease(player);
                    player.sendMessage("§7That Echo has been released from the Rift.");
                    Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
                    return;
                }

                // A withdrawal needs at least one fully empty inventory slot; partly filled stacks
                // of the same item don't count. At most one full stack leaves per click: 130
                // stored stone at 64 per stack gives 64 and leaves 66.
                if (current > 0 && player.getInventory().firstEmpty() != -1) {
                    int withdrawAmount = Math.min(mat.getMaxStackSize(), current);
                    player.getInventory().addItem(new ItemStack(mat, withdrawAmount));
                    // The stored amount drops through a negative addAmount of the same count.
                    plugin.getStorageManager().addAmount(uuid, mat.name(), -withdrawAmount);
                    PocketSounds.playRiftOffer(player);
                    Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
                } else {
                    // Reached for a full inventory, or for an empty page when player select is
                    // off; neither case changes anything.
                    player.sendMessage("§5The Rift answers with silence.");
                }
            }

            // Any other click kind on the view ends here, cancelled and without effect.
            return;
        }

        /* ---- Clicks in the player's inventory while the Tome GUI is open ---- */
        if (!clickedTop) {
            ItemStack clicked = event.getCurrentItem();
            ItemStack cursor = event.getCursor();
            if (PocketItem.isPocketItem(clicked) && cursor != null && cursor.getType() != Material.AIR) {
                // Clicking the Tome while holding an item offers the held item.
                handleInventoryPocketOffer(event, player, cursor);
                return;
            }
        }

        // If player shift-clicks an item out of inventory while Tome GUI is open, offer the whole stack.
        if (!clickedTop && event.getClick() == ClickType.SHIFT_LEFT) {
            // cancel to avoid moving it around
            event.setCancelled(true);

            // The stack is read from the player inventory at the event's slot index, which is the
            // clicked position within that inventory.
            ItemStack clicked = player.getInventory().getItem(event.getSlot());
            if (clicked == null || clicked.getType() == Material.AIR) return;
            if (PocketItem.isPocketItem(clicked)) {
                player.sendMessage("§5The Rift will not take the Tome.");
                return;
            }

            if (!hasNormalPocket) {
                player.sendMessage("§5You need the Tome to offer Echoes.");
                return;
            }

            Material mat = clicked.getType();
            if (Tag.SHULKER_BOXES.isTagged(mat)) {
                player.sendMessage("§5Shulker boxes cannot be bound as Echoes.");
                return;
            }
            if (!plugin.isPocketStorableMaterial(mat)) {
                player.sendMessage("§5Only placeable blocks can become Echoes.");
                return;
            }

            // In player-select mode the stack goes to the page already naming its material,
            // otherwise to the first unbound page, which is bound on the spot. With pages [dirt,
            // empty, stone], shift-clicked stone goes to slot 2 and gravel binds slot 1. Fixed
            // mode only asks whether some server page has the material.
            boolean allowed;
            boolean boundEmptyPage = false;
            if (playerSelect) {
                // player-bound mode: accept into first matching slot or the next empty slot
                Integer depositSlot = findTrackedOrNextEmptySlot(uuid, mat, useDynamicSlots, slotCount);
                if (depositSlot != null) {
                    // For dynamic slots the default is null, so only the tracking manager's
                    // binding counts, as in the slot search.
                    Material defaultMat = useDynamicSlots ? null : slotMaterialMap.get(depositSlot);
                    Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, depositSlot, defaultMat);
                    if (effective == null || effective == Material.AIR) {
                        plugin.getPocketTrackingManager().setSlotMaterial(uuid, depositSlot, mat);
                        boundEmptyPage = true;
                    }
                    allowed = true;
                } else {
                    allowed = false;
                }
            } else {
                // Fixed mode without player select refuses silently when the material has no page.
                allowed = trackedMaterials.contains(mat);
            }

            if (!allowed) {
                if (playerSelect) {
                    player.sendMessage("§5No unbound page remains in the Tome.");
                }
                return;
            }

            // Shift-click always offers the whole stack; there is no single-item case here.
            int amount = clicked.getAmount();
            int accepted = plugin.getPocketAcceptedDepositAmount(uuid, mat, amount);
            if (accepted <= 0) {
                player.sendMessage("§7That Echo cannot grow any denser.");
                return;
            }
            plugin.getStorageManager().recordLifetimeCollected(mat.name(), accepted);
            plugin.getStorageManager().addAmount(uuid, mat.name(), accepted);
            if (boundEmptyPage) {
                PocketSounds.playRiftBind(player);
            } else {
                PocketSounds.playRiftOffer(player);
            }

            // The source slot is cleared, or shrunk to the rejected remainder: 64 offered and 50
            // accepted leaves 14 in place.
            if (accepted >= amount) {
                player.getInventory().clear(event.getSlot());
            } else {
                ItemStack remainder = clicked.clone();
                remainder.setAmount(amount - accepted);
                player.getInventory().setItem(event.getSlot(), remainder);
                player.sendMessage("§7That Echo cannot grow any denser.");
            }
            // This refresh runs at once, inside the cancelled click, rather than a tick later like
            // the top-view paths.
            refreshPocket(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryCreative(InventoryCreativeEvent event) {
        // Creative-mode actions on view slots are cancelled, and both cursor and slot are blanked;
        // actions on the player's own inventory are left alone. With ignoreCancelled false, this
        // runs even when an earlier handler already cancelled the event.
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;

        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        if (rawSlot >= 0 && rawSlot < topSize) {
            if (!(event.getWhoClicked() instanceof Player player)) return;

            // Creative inventory cloning is never allowed inside the Tome GUI.
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            event.setCursor(null);
            // Clearing the slot is best effort; if it throws, the cancellation still applies.
            try {
                event.setCurrentItem(null);
            } catch (Throwable ignored) {
            }
            Bukkit.getScheduler().runTask(plugin, player::updateInventory);
        }
    }

    private boolean isSuppressedGuiClick(ClickType clickType) {
        // Middle and creative clicks are the two suppressed kinds; a null click type counts as
        // allowed.
        if (clickType == null) return false;
        return clickType == ClickType.MIDDLE || clickType == ClickType.CREATIVE;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        if (!(event.getPlayer() instanceof Player player)) return;
        // remove returns true only when a mark from refreshPocket was pending, so each mark
        // silences exactly one close.
        if (suppressNextCloseSound.remove(player.getUniqueId())) return;

        PocketSounds.playGuiClose(player);
    }

    private boolean isMaterialBoundToOtherSlot(UUID uuid, Material material, int currentSlot, boolean useDynamicSlots, int slotCount) {
        // Dynamic mode scans slots 0 to slotCount - 1 using tracking bindings alone. Fixed mode
        // scans the server pages, where a slot with no tracking entry falls back to its server
        // material. In both modes the current slot is skipped.
        if (uuid == null || material == null) {
            return false;
        }

        if (useDynamicSlots) {
            int max = Math.max(0, slotCount);
            for (int slot = 0; slot < max; slot++) {
                if (slot == currentSlot) continue;
                Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, null);
                if (effective == material) {
                    return true;
                }
            }
            return false;
        }

        for (Integer slot : slotMaterialMap.keySet()) {
            if (slot == null || slot == currentSlot) continue;
            Material defaultMat = slotMaterialMap.get(slot);
            Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, defaultMat);
            if (effective == material) {
                return true;
            }
        }
        return false;
    }

    private boolean hasTrackedPage(UUID uuid, Material material, boolean useDynamicSlots, int slotCount) {
        // Same scan as isMaterialBoundToOtherSlot but without a skipped slot: true when any page
        // in the player's current layout names the material. The sort only fixes the scan order,
        // which doesn't change a yes or no answer.
        if (uuid == null || material == null) return false;

        if (useDynamicSlots) {
            int max = Math.max(0, slotCount);
            for (int slot = 0; slot < max; slot++) {
                Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, null);
                if (effective == material) {
                    return true;
                }
            }
            return false;
        }

        List<Integer> orderedSlots = new ArrayList<>(slotMaterialMap.keySet());
        Collections.sort(orderedSlots);
        for (Integer slot : orderedSlots) {
            if (slot == null) continue;
            Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, slotMaterialMap.get(slot));
            if (effective == material) {
                return true;
            }
        }
        return false;
    }

    private Integer findTrackedOrNextEmptySlot(UUID uuid, Material material, boolean useDynamicSlots, int slotCount) {
        // Returns the lowest page naming the material, otherwise the lowest unbound page,
        // otherwise null. A match wins even when an empty page comes before it. The sort gives a
        // defined order for the HashMap keys, which are otherwise unordered.
        if (uuid == null || material == null) return null;

        Integer nextEmpty = null;
        if (useDynamicSlots) {
            int max = Math.max(0, slotCount);
            for (int slot = 0; slot < max; slot++) {
                Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, null);
                if (effective == material) {
                    return slot;
                }
                if (nextEmpty == null && (effective == null || effective == Material.AIR)) {
                    nextEmpty = slot;
                }
            }
            return nextEmpty;
        }

        List<Integer> orderedSlots = new ArrayList<>(slotMaterialMap.keySet());
        Collections.sort(orderedSlots);
        for (Integer slot : orderedSlots) {
            if (slot == null) continue;
            Material effective = plugin.getPocketTrackingManager().getSlotMaterial(uuid, slot, slotMaterialMap.get(slot));
            if (effective == material) {
                return slot;
            }
            if (nextEmpty == null && (effective == null || effective == Material.AIR)) {
                nextEmpty = slot;
            }
        }
        return nextEmpty;
    }

    // ----- Drag: cancel drags that affect GUI slots; a single-slot drag binds that page.
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags that touch any view slot are cancelled outright; drags wholly within the player's
        // inventory pass untouched.
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;

        int topSize = event.getView().getTopInventory().getSize();
        boolean affectsTop = false;
        for (Integer rawSlot : event.getRawSlots()) {
            if (rawSlot != null && rawSlot >= 0 && rawSlot < topSize) {
                affectsTop = true;
                break;
            }
        }

        if (!affectsTop) return;

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID uuid = player.getUniqueId();

        boolean playerSelect = plugin.getPocketTrackingManager() != null && plugin.getPocketTrackingManager().isPlayerSelectableTrackingEnabled();
        // Without player select or a Tome in the inventory, cancelling is the drag's only effect.
        if (!playerSelect) return;
        boolean hasNormalPocket = false;

        hasNormalPocket = hasNormalPocket(player);
        if (!hasNormalPocket) return;

        // If dragging into exactly one slot, treat it like left-click bind.
        if (event.getNewItems() != null && event.getNewItems().size() == 1) {
            Map.Entry<Integer, ItemStack> entry = event.getNewItems().entrySet().iterator().next();
            Integer rawSlot = entry.getKey();
            ItemStack stack = entry.getValue();
            if (rawSlot == null || stack == null) return;

            // The single new item must land in the view, not in the player's inventory below.
            if (rawSlot < 0 || rawSlot >= topSize) return;

            int slotCount = slotMaterialMap.size();
            boolean useDynamicSlots = true; // playerSelect && hasNormalPocket determined above
            // Same base, max and upgraded-slot clamp as the open and click paths; dynamic mode
            // holds here because both its conditions were checked above.
            int baseSlots = 1, maxSlots = 9;
            try {
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {}
            slotCount = getPlayerSlotCount(player, baseSlots);
            slotCount = Math.min(Math.max(1, slotCount), maxSlots);

            boolean isTrackedSlot = useDynamicSlots ? (rawSlot >= 0 && rawSlot < slotCount) : slotMaterialMap.containsKey(rawSlot);
            if (!isTrackedSlot) return;

            // The same refusals as a click bind apply, in the same order: Tome items, shulker
            // boxes, then non-storable materials.
            if (stack.getType() == Material.AIR) return;
            if (PocketItem.isPocketItem(stack)) {
                player.sendMessage("§5The Rift will not take that item.");
                return;
            }
            if (Tag.SHULKER_BOXES.isTagged(stack.getType())) {
                player.sendMessage("§5Shulker boxes cannot be bound as Echoes.");
                return;
            }
            if (!plugin.isPocketStorableMaterial(stack.getType())) {
                player.sendMessage("§5Only placeable blocks can become Echoes.");
                return;
            }

            // As with the left-click bind, only an unbound page takes the material, and only when no
            // other page names it.
            Material bound = plugin.getPocketTrackingManager().getSlotMaterial(uuid, rawSlot, null);
            if (bound != null && bound != Material.AIR) return;
            if (isMaterialBoundToOtherSlot(uuid, stack.getType(), rawSlot, useDynamicSlots, slotCount)) {
                player.sendMessage("§5That Echo is already named on another page.");
                return;
            }

            // bind this slot to the single dragged material
            plugin.getPocketTrackingManager().setSlotMaterial(uuid, rawSlot, stack.getType());
            Bukkit.getScheduler().runTask(plugin, () -> refreshPocket(player));
        }
    }

    // ----------------------------
    // Helpers
    // ----------------------------

    private static String prettyName(Material mat) {
        // Turns an enum name into title-case words: OAK_PLANKS becomes "Oak Planks", and null
        // gives "Unknown".
        if (mat == null) return "Unknown";
        String raw = mat.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder out = new StringBuilder(raw.length());
        // Starts true so the first letter is capitalised, and every space sets it again for the
        // next word.
        boolean upperNext = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == ' ') {
                upperNext = true;
                out.append(c);
                continue;
            }
            out.append(upperNext ? Character.toUpperCase(c) : c);
            upperNext = false;
        }
        return out.toString();
    }

    private ItemStack buildPartyButton(Player player) {
        ItemStack icon = new ItemStack(Material.KNOWLEDGE_BOOK);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§5Riftlink Mode");
            List<String> lore = new ArrayList<>();

            PartyManager partyManager = plugin.getPartyManager();
            if (partyManager != null) {
                // Lore comes from the party manager. A missing manager or an empty result falls
                // back to one placeholder line, so the button never shows bare.
                lore.addAll(partyManager.buildPartyButtonLore(player));
            }
            if (lore.isEmpty())
                lore.add("§8§oNo linked pages answer yet.");

            meta.setLore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }
}
