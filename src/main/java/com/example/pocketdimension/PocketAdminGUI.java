/*
 * Runs a chest-style admin screen for viewing and editing one target player's stored block amounts
 * in a chosen realm and ledger. open() works out the layout, stores every piece of view state in a
 * PocketAdminInventoryHolder and calls fill(), which draws page icons from the tracking and
 * storage managers plus a tool row of controls. The click and drag handlers read that holder back
 * to decide what to do, change storage or page bindings, write an admin audit entry and then
 * redraw by calling open() again with the updated state. The server ledger uses a fixed
 * slot-to-material map loaded once. The player ledger uses per-page bound materials and a
 * per-realm count of unlocked pages.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-viewer state of its own: mode, tool, ledger, realm and layout for each open screen
 * live only in its PocketAdminInventoryHolder, so every redraw must pass them all back into
 * open().
 */
public class PocketAdminGUI implements Listener {

    private static final int TOOL_ROWS = 1;
    /**
     * The tool row is one chest row of nine slots, placed directly after the pocket area at the
     * holder's toolRowStart rather than at a fixed inventory index.
     */
    private static final int TOOL_SIZE = 9 * TOOL_ROWS;

    // Bottom row controls in the 1-row tool area (aligned to slot positions).
    private static final int SLOT_UNLOCK_TOOL = 0;
    private static final int SLOT_DELETE_TOOL = 1;
    private static final int SLOT_LOCK_TOOL = 2;
    /**
     * Offsets 3 and 8 of the tool row get no item. Clicks there reach the catch-all tool-row check
     * in onClick and are ignored.
     */
    private static final int SLOT_INFO = 4;
    private static final int SLOT_REALM = 5;
    private static final int SLOT_VIEW_SERVER = 6;
    private static final int SLOT_VIEW_PLAYER = 7;

    /**
     * PERM_ADJUST gates binding, offering, withdrawing and deleting. PERM_SLOTS gates only the
     * unlock and seal page tools in handleSlotToolClick.
     */
    private static final String PERM_ADJUST = "tomeofechoes.admin.adjust";
    private static final String PERM_SLOTS = "tomeofechoes.admin.slots";

    private final PocketPlugin plugin;
    /**
     * Key under which fill() writes the material name into each Echo icon's persistent data
     * container.
     */
    private final NamespacedKey keyMaterial;
    /**
     * Set of server-ledger materials, built once at construction. isOfferAllowed checks
     * shift-click offers against it when the server ledger is shown, so later changes from the
     * plugin are not seen by this instance.
     */
    private final Set<Material> trackedMaterials;
    /**
     * Fixed page-index-to-material layout for the server ledger, read once at construction. Its
     * size sets how many slots the server view shows, and only indices present as keys get an
     * icon.
     */
    private final Map<Integer, Material> slotMaterialMap;

    /**
     * Both loaders fall back to an empty collection if the plugin call throws, so a failure gives
     * an empty server view rather than a failed construction.
     */
    public PocketAdminGUI(PocketPlugin plugin) {
        this.plugin = plugin;
        this.keyMaterial = new NamespacedKey(plugin, "pocket_admin_mat");
        this.trackedMaterials = loadTrackedMaterials(plugin);
        this.slotMaterialMap = loadSlotMaterialMap(plugin);
    }

    /**
     * Opens in VIEW mode with no page tool, the tracking manager's configured ledger and the
     * target's live realm. Every overload funnels into the six-argument open().
     */
    public void open(Player viewer, UUID targetUuid, int page) {
        // 'page' is unused; the inventory layout is single-page without pagination.
        open(viewer, targetUuid, PocketAdminGuiMode.VIEW, PocketAdminSlotToolMode.NONE, resolveDefaultStorageMode(), resolveInitialRealm(targetUuid));
    }

    public void open(Player viewer, UUID targetUuid, PocketAdminGuiMode mode) {
        open(viewer, targetUuid, mode, PocketAdminSlotToolMode.NONE, resolveDefaultStorageMode(), resolveInitialRealm(targetUuid));
    }

    private void open(Player viewer, UUID targetUuid, PocketAdminGuiMode mode, PocketAdminSlotToolMode slotToolMode) {
        open(viewer, targetUuid, mode, slotToolMode, resolveDefaultStorageMode(), resolveInitialRealm(targetUuid));
    }

    private void open(Player viewer, UUID targetUuid, PocketAdminGuiMode mode, PocketAdminSlotToolMode slotToolMode, PocketTrackingManager.TrackingMode storageMode) {
        open(viewer, targetUuid, mode, slotToolMode, storageMode, resolveInitialRealm(targetUuid));
    }

    /**
     * Builds a brand-new inventory on every call, so each toggle or edit in the handlers replaces
     * the viewer's open screen. A null viewer or target makes it do nothing.
     */
    private void open(Player viewer, UUID targetUuid, PocketAdminGuiMode mode, PocketAdminSlotToolMode slotToolMode, PocketTrackingManager.TrackingMode storageMode, String realm) {
        if (viewer == null || targetUuid == null) return;

        String selectedRealm = normalizeRealmName(realm);
        // Page locking, binding and sealed pages exist only when the PLAYER ledger is shown. The
        // server ledger always uses the fixed slot map.
        boolean playerSelect = storageMode == PocketTrackingManager.TrackingMode.PLAYER;

        int unlockedSlots;
        final int displaySlots;

        if (playerSelect) {
            // Show the player's real page situation in the selected realm,
            // capped to at most 45 pages so a tool row still fits below.
            unlockedSlots = getDesiredSlotCount(selectedRealm, targetUuid);
            // Player view always shows at most 45 pages, so a tool row still fits in a 54-slot
            // chest. Example: configured max 9 and 12 stored unlocked pages give maxDisplay 9 and
            // unlockedSlots 9; a max of 0 or less becomes 1.
            int maxDisplay = Math.min(getConfiguredMaxSlots(), 45);
            if (maxDisplay < 1) maxDisplay = 1;
            unlockedSlots = Math.min(unlockedSlots, maxDisplay);
            displaySlots = maxDisplay;
        } else {
            // In server view every displayed slot counts as unlocked, so no sealed panes are drawn
            // there.
            unlockedSlots = slotMaterialMap.size();
            displaySlots = slotMaterialMap.size();
        }
        // Rounds the displayed count up to whole chest rows. For example, 10 slots become 18.
        int pocketSize = computePocketSize(displaySlots);

        // The tool row starts right after the pocket rows. Example: pocketSize 18 fits under the
        // 45-slot limit, so the chest is 27 slots with tools at 18 to 26. pocketSize 54 gives a
        // 54-slot chest with toolRowStart 54, and no tool row is drawn.
        int toolRowStart = Math.min(54, pocketSize);
        int invSize;
        if (pocketSize <= 54 - TOOL_SIZE) {
            invSize = Math.min(54, pocketSize + TOOL_SIZE);
        } else {
            // Too many slots to append a full tool row below a 54-slot chest.
            invSize = pocketSize;
        }

        String targetName = resolveName(targetUuid);
        String title = ChatColor.LIGHT_PURPLE + "Tome" + ChatColor.GRAY + ": " + targetName;

        // The holder is the only record of this screen's state. onClick and onDrag recognise the
        // GUI by holder type and read all decisions back from it.
        PocketAdminInventoryHolder holder = new PocketAdminInventoryHolder(targetUuid, mode, storageMode, selectedRealm, playerSelect, unlockedSlots, displaySlots, pocketSize, toolRowStart, slotToolMode);
        Inventory inv = Bukkit.createInventory(holder, invSize, title);
        // The holder has to exist before createInventory, so the inventory is attached to it
        // afterwards. fill() and the handlers rely on both links being set.
        holder.setInventory(inv);
        fill(inv, holder);
        viewer.openInventory(inv);
    }

    private void fill(Inventory inv, PocketAdminInventoryHolder holder) {
        // fill() redraws the whole screen from scratch, so stale icons from an earlier state must
        // not survive.
        inv.clear();

        UUID targetUuid = holder.getTargetUuid();
        String realm = holder.getRealm();
        boolean playerSelect = holder.isPlayerSelect();
        int unlockedSlots = holder.getSlotCount();
        int displaySlots = holder.getDisplaySlots();
        int pocketSize = holder.getPocketSize();
        boolean deleteMode = holder.getMode() == PocketAdminGuiMode.DELETE;
        PocketAdminSlotToolMode slotToolMode = holder.getSlotToolMode();

        // Walks only the pocket area. Slots at or past displaySlots stay empty, as do server-view
        // slots missing from the map.
        for (int i = 0; i < pocketSize && i < 54; i++) {
            if (i >= displaySlots) continue;

            if (!playerSelect && !slotMaterialMap.containsKey(i)) {
                continue;
            }

            // Pages beyond the unlocked count show a sealed pane whose lore depends on which page
            // tool is active. They are drawn even though they hold no material.
            if (playerSelect && i >= unlockedSlots) {
                inv.setItem(i, sealedSlotItem(slotToolMode == PocketAdminSlotToolMode.UNLOCK, slotToolMode == PocketAdminSlotToolMode.LOCK));
                continue;
            }

            // In player view the default is AIR, so a page with no bound material falls through to
            // the Unbound Page pane. Server view uses the fixed map entry directly.
            Material defaultMat = playerSelect ? Material.AIR : slotMaterialMap.get(i);
            Material mat = playerSelect
                ? plugin.getPocketTrackingManager().getSlotMaterial(realm, targetUuid, i, defaultMat)
                : defaultMat;

            if (mat != null && mat != Material.AIR) {
                // The amount shown comes from the holder's ledger and realm, so switching ledger
                // or realm shows a different count for the same material.
                int count = plugin.getStorageManager().getAmount(holder.getStorageMode(), realm, targetUuid, mat.name());

                ItemStack icon = new ItemStack(mat, 1);
                ItemMeta meta = icon.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RESET + "" + ChatColor.LIGHT_PURPLE + "Echo of " + prettyName(mat));

                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "A remembered shape drifts beyond the page.");
                    lore.add(ChatColor.GRAY + "Echoes adrift: " + ChatColor.AQUA + count);

                    if (deleteMode) {
                        lore.add(ChatColor.DARK_PURPLE + "Delete mode: click to delete");
                    } else {
                        lore.add(ChatColor.GRAY + "Left-click: " + ChatColor.WHITE + "withdraw a stack");
                        if (playerSelect) {
                            lore.add(ChatColor.GRAY + "When empty: " + ChatColor.WHITE + "release the Echo");
                            lore.add(ChatColor.GRAY + "Click w/ item: " + ChatColor.WHITE + "bind the page");
                        }
                        lore.add(ChatColor.GRAY + "Shift-left inventory: " + ChatColor.WHITE + "offer Echoes");
                    }
                    meta.setLore(lore);

                    // Stamps the material name onto the icon so it travels with the item's data.
                    meta.getPersistentDataContainer().set(keyMaterial, PersistentDataType.STRING, mat.name());
                    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    icon.setItemMeta(meta);
                }

                // In delete mode every Echo icon glows, as a warning that clicking it deletes.
                if (deleteMode) {
                    PocketItem.setGlint(icon, true);
                }

                inv.setItem(i, icon);
            } else {
                inv.setItem(i, emptySlotItem());
            }
        }

        int toolRowStart = holder.getToolRowStart();
        // Tools are placed only if the whole nine-slot row fits after toolRowStart. A full 54-slot
        // server view therefore has no tool row and no way to switch ledger, realm or mode from
        // the screen.
        if (inv.getSize() >= toolRowStart + TOOL_SIZE) {
            inv.setItem(toolRowStart + SLOT_UNLOCK_TOOL, slotToolItem(PocketAdminSlotToolMode.UNLOCK, holder.getSlotToolMode(), holder.isPlayerSelect()));
            inv.setItem(toolRowStart + SLOT_DELETE_TOOL, deleteToolItem(holder.getMode()));
            inv.setItem(toolRowStart + SLOT_LOCK_TOOL, slotToolItem(PocketAdminSlotToolMode.LOCK, holder.getSlotToolMode(), holder.isPlayerSelect()));
            inv.setItem(toolRowStart + SLOT_INFO, navItem(Material.BOOK, ChatColor.WHITE + "Info", infoLore(holder.getTargetUuid(), holder.getMode(), holder.getStorageMode(), realm)));
            inv.setItem(toolRowStart + SLOT_REALM, realmItem(realm, holder.getTargetUuid()));
            inv.setItem(toolRowStart + SLOT_VIEW_SERVER, storageModeItem(PocketTrackingManager.TrackingMode.SERVER, holder.getStorageMode()));
            inv.setItem(toolRowStart + SLOT_VIEW_PLAYER, storageModeItem(PocketTrackingManager.TrackingMode.PLAYER, holder.getStorageMode()));
        }
    }

    /**
     * Returns every non-zero amount for one target and ledger, sorted by material name in plain
     * case-sensitive string order. The query takes no realm.
     */
    private List<Map.Entry<String, Integer>> getSortedEntries(UUID uuid, PocketTrackingManager.TrackingMode storageMode) {
        Map<String, Integer> amounts = plugin.getStorageManager().getAllNonZeroAmounts(storageMode, uuid);
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(amounts.entrySet());
        entries.sort(Comparator.comparing(Map.Entry::getKey));
        return entries;
    }

    private ItemStack navItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Shows both the ledger being viewed and the tracking manager's configured one. These differ
     * once the ledger buttons have been clicked.
     */
    private List<String> infoLore(UUID target, PocketAdminGuiMode mode, PocketTrackingManager.TrackingMode storageMode, String realm) {
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Target: " + ChatColor.WHITE + resolveName(target));
        lore.add(ChatColor.GRAY + "Mode: " + ChatColor.WHITE + (mode == PocketAdminGuiMode.DELETE ? "DELETE" : "VIEW"));
        lore.add(ChatColor.GRAY + "Realm: " + ChatColor.WHITE + normalizeRealmName(realm));
        lore.add(ChatColor.GRAY + "Viewing ledger: " + ChatColor.WHITE + prettyTrackingMode(storageMode));
        lore.add(ChatColor.GRAY + "Configured mode: " + ChatColor.WHITE + prettyTrackingMode(resolveDefaultStorageMode()));
        lore.add(ChatColor.DARK_GRAY + "Delete tool toggles click-to-delete");
        lore.add(ChatColor.DARK_GRAY + "Shift-click from your inventory offers Echoes");
        return lore;
    }

    /**
     * Compares the selected realm with the target's current realm, ignoring case. The compass
     * glows only when they match and otherwise carries a note that stored data from another realm
     * is shown.
     */
    private ItemStack realmItem(String realm, UUID targetUuid) {
        String selectedRealm = normalizeRealmName(realm);
        String liveRealm = resolveInitialRealm(targetUuid);
        boolean active = selectedRealm.equalsIgnoreCase(liveRealm);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Selected realm: " + ChatColor.WHITE + selectedRealm);
        lore.add(ChatColor.GRAY + "Target's live realm: " + ChatColor.WHITE + liveRealm);
        lore.add(ChatColor.GRAY + "Left-click: " + ChatColor.WHITE + "next realm");
        lore.add(ChatColor.GRAY + "Right-click: " + ChatColor.WHITE + "previous realm");
        if (!active) {
            lore.add(ChatColor.DARK_GRAY + "Viewing stored data outside the target's live realm.");
        }
        ItemStack item = navItem(Material.RECOVERY_COMPASS, ChatColor.LIGHT_PURPLE + "Realm: " + ChatColor.WHITE + selectedRealm, lore);
        if (active) {
            PocketItem.setGlint(item, true);
        }
        return item;
    }

    /**
     * Builds one of the two ledger buttons: an ender chest for PLAYER and a chest for SERVER. The
     * one matching the current ledger glows.
     */
    private ItemStack storageModeItem(PocketTrackingManager.TrackingMode mode, PocketTrackingManager.TrackingMode current) {
        boolean active = mode == current;
        Material material = mode == PocketTrackingManager.TrackingMode.PLAYER ? Material.ENDER_CHEST : Material.CHEST;
        String name = mode == PocketTrackingManager.TrackingMode.PLAYER ? ChatColor.AQUA + "Player Ledger" : ChatColor.GOLD + "Server Ledger";
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Click to inspect the " + prettyTrackingMode(mode).toLowerCase(Locale.ROOT) + " Rift ledger.");
        lore.add(active ? ChatColor.GREEN + "Currently selected." : ChatColor.DARK_GRAY + "Stored separately from the other mode.");
        ItemStack item = navItem(material, name, lore);
        if (active) {
            PocketItem.setGlint(item, true);
        }
        return item;
    }

    /**
     * The barrier shows ON/OFF in its name and glows when delete mode is on. Clicking it flips
     * VIEW and DELETE in onClick.
     */
    private ItemStack deleteToolItem(PocketAdminGuiMode mode) {
        boolean active = mode == PocketAdminGuiMode.DELETE;
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(active ? ChatColor.DARK_PURPLE + "Delete Tool " + ChatColor.GRAY + "(ON)" : ChatColor.DARK_PURPLE + "Delete Tool " + ChatColor.GRAY + "(OFF)");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Click to toggle delete mode");
            lore.add(ChatColor.DARK_GRAY + "When ON, entries glow and click deletes");
            meta.setLore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }

        if (active) {
            PocketItem.setGlint(item, true);
        }

        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();

        Inventory top = e.getView().getTopInventory();
        if (top == null) return;

        if (!(top.getHolder() instanceof PocketAdminInventoryHolder)) return;
        PocketAdminInventoryHolder holder = (PocketAdminInventoryHolder) top.getHolder();

        int topSize = top.getSize();
        int rawSlot = e.getRawSlot();
        // Raw slots below the top inventory's size belong to the GUI. Higher raw slots are the
        // viewer's own inventory, and negative ones are outside both.
        boolean clickedTop = rawSlot >= 0 && rawSlot < topSize;

        // A double-click gathers matching items onto the cursor from both inventories, which could
        // pull GUI icons out, so it is always cancelled.
        if (e.getClick() == ClickType.DOUBLE_CLICK) {
            e.setCancelled(true);
            return;
        }

        // --- Top (GUI) ---
        if (clickedTop) {
            // Every top click is cancelled so icons never move. All effects come from the code
            // below, not from vanilla item movement.
            e.setCancelled(true);

            int toolRowStart = holder.getToolRowStart();
            // When there is no tool row, these slot numbers do not exist in the chest, and clicks
            // go straight to page handling.
            if (topSize >= toolRowStart + TOOL_SIZE) {
                if (rawSlot == toolRowStart + SLOT_UNLOCK_TOOL) {
                    PocketAdminSlotToolMode next = holder.getSlotToolMode() == PocketAdminSlotToolMode.UNLOCK
                        ? PocketAdminSlotToolMode.NONE
                        : PocketAdminSlotToolMode.UNLOCK;
                    open(player, holder.getTargetUuid(), holder.getMode(), next, holder.getStorageMode(), holder.getRealm());
                    return;
                }
                if (rawSlot == toolRowStart + SLOT_DELETE_TOOL) {
                    PocketAdminGuiMode next = holder.getMode() == PocketAdminGuiMode.DELETE
                        ? PocketAdminGuiMode.VIEW
                        : PocketAdminGuiMode.DELETE;
                    open(player, holder.getTargetUuid(), next, holder.getSlotToolMode(), holder.getStorageMode(), holder.getRealm());
                    return;
                }
                if (rawSlot == toolRowStart + SLOT_LOCK_TOOL) {
                    PocketAdminSlotToolMode next = holder.getSlotToolMode() == PocketAdminSlotToolMode.LOCK
                        ? PocketAdminSlotToolMode.NONE
                        : PocketAdminSlotToolMode.LOCK;
                    open(player, holder.getTargetUuid(), holder.getMode(), next, holder.getStorageMode(), holder.getRealm());
                    return;
                }

                if (rawSlot == toolRowStart + SLOT_REALM) {
                    // Left-click steps forward and right-click steps back through the configured
                    // realms. Changing realm, like changing ledger below, also turns off any page
                    // tool.
                    String nextRealm = cycleRealm(holder.getRealm(), e.getClick().isRightClick() ? -1 : 1);
                    open(player, holder.getTargetUuid(), holder.getMode(), PocketAdminSlotToolMode.NONE, holder.getStorageMode(), nextRealm);
                    return;
                }

                if (rawSlot == toolRowStart + SLOT_VIEW_SERVER) {
                    open(player, holder.getTargetUuid(), holder.getMode(), PocketAdminSlotToolMode.NONE, PocketTrackingManager.TrackingMode.SERVER, holder.getRealm());
                    return;
                }
                if (rawSlot == toolRowStart + SLOT_VIEW_PLAYER) {
                    open(player, holder.getTargetUuid(), holder.getMode(), PocketAdminSlotToolMode.NONE, PocketTrackingManager.TrackingMode.PLAYER, holder.getRealm());
                    return;
                }

                // Ignore other tool-row clicks.
                if (rawSlot >= toolRowStart && rawSlot < toolRowStart + TOOL_SIZE) {
                    return;
                }
            }

            int pocketSize = holder.getPocketSize();
            // Clicks past the pocket area or past the displayed pages are ignored.
            if (rawSlot < 0 || rawSlot >= pocketSize) return;
            if (rawSlot >= holder.getDisplaySlots()) return;

            // Sealed pages: only the page tools act on them.
            if (holder.isPlayerSelect() && rawSlot >= holder.getSlotCount()) {
                if (holder.getSlotToolMode() != PocketAdminSlotToolMode.NONE) {
                    handleSlotToolClick(player, holder, rawSlot);
                }
                return;
            }

            UUID targetUuid = holder.getTargetUuid();
            String realm = holder.getRealm();
            PocketTrackingManager tracking = plugin.getPocketTrackingManager();

            // With a page tool on, unlocked pages also go to the tool handler. This lets the seal
            // tool choose an unlocked page as the first one to seal.
            if (holder.getSlotToolMode() != PocketAdminSlotToolMode.NONE) {
                handleSlotToolClick(player, holder, rawSlot);
                return;
            }

            // In server view a slot missing from the map gives null, and such a click ends at the
            // null check further down.
            Material defaultMat = holder.isPlayerSelect() ? Material.AIR : slotMaterialMap.get(rawSlot);
            Material mat = (holder.isPlayerSelect() && tracking != null)
                ? tracking.getSlotMaterial(realm, targetUuid, rawSlot, defaultMat)
                : defaultMat;

            // PLAYER MODE: allow binding a slot by clicking the empty page with an item on the cursor.
            if (holder.isPlayerSelect() && (mat == null || mat == Material.AIR)) {
                ItemStack cursor = e.getCursor();
                if (cursor == null || cursor.getType() == Material.AIR) return;

                if (!player.hasPermission(PERM_ADJUST)) {
                    player.sendMessage(ChatColor.DARK_PURPLE + "You cannot rewrite this Tome.");
                    return;
                }
                if (PocketItem.isPocketItem(cursor)) {
                    player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
                    return;
                }

                Material newMat = cursor.getType();
                if (!plugin.isPocketStorableMaterial(newMat)) {
                    player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
                    return;
                }

                tracking.setSlotMaterial(realm, targetUuid, rawSlot, newMat);

                int cursorAmount = cursor.getAmount();
                // Right-click offers one item, and any other click offers the whole cursor.
                // Example: a cursor of 10 with a right-click offers 1 and leaves 9 on the cursor.
                int offerAmount = e.getClick().isRightClick() ? 1 : cursorAmount;
                offerAmount = Math.max(0, Math.min(cursorAmount, offerAmount));
                if (offerAmount > 0) {
                    plugin.getStorageManager().addAmount(holder.getStorageMode(), realm, targetUuid, newMat.name(), offerAmount);
                    plugin.getStorageManager().logAdminAudit(targetUuid, "GUI_OFFER", newMat.name(), offerAmount, player.getUniqueId(), player.getName());

                    int remaining = cursorAmount - offerAmount;
                    if (remaining <= 0) {
                        e.setCursor(null);
                    } else {
                        ItemStack leftover = cursor.clone();
                        leftover.setAmount(remaining);
                        e.setCursor(leftover);
                    }
                }

                // The reopen is deferred one tick, so the cursor change made on this event is
                // applied before the view is replaced.
                Bukkit.getScheduler().runTask(plugin, () -> open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm));
                return;
            }

            // PLAYER MODE: allow overwriting a slot by clicking an occupied page with an item on the cursor.
            if (holder.isPlayerSelect() && e.getClick().isLeftClick()) {
                ItemStack cursor = e.getCursor();
                if (cursor != null && cursor.getType() != Material.AIR) {
                    if (!player.hasPermission(PERM_ADJUST)) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "You cannot rewrite this Tome.");
                        return;
                    }
                    if (PocketItem.isPocketItem(cursor)) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
                        return;
                    }
                    if (!plugin.isPocketStorableMaterial(cursor.getType())) {
                        player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
                        return;
                    }

                    tracking.setSlotMaterial(realm, targetUuid, rawSlot, cursor.getType());
                    Bukkit.getScheduler().runTask(plugin, () -> open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm));
                    return;
                }
            }

            if (mat == null || mat == Material.AIR) return;

            if (!player.hasPermission(PERM_ADJUST)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "You cannot rewrite this Tome.");
                return;
            }

            // Delete clears the whole amount for this material, ledger and realm, and logs it as a
            // negative change. Example: 120 stored is logged as -120. The page keeps its binding.
            if (holder.getMode() == PocketAdminGuiMode.DELETE) {
                int prev = plugin.getStorageManager().getAmount(holder.getStorageMode(), realm, targetUuid, mat.name());
                plugin.getStorageManager().clearMaterialAmount(holder.getStorageMode(), realm, targetUuid, mat.name());
                plugin.getStorageManager().logAdminAudit(targetUuid, "GUI_DELETE", mat.name(), -prev, player.getUniqueId(), player.getName());
                player.sendMessage(ChatColor.GREEN + "Deleted " + ChatColor.WHITE + mat.name() + ChatColor.GREEN + " from " + ChatColor.WHITE + resolveName(targetUuid) + ChatColor.GREEN + ".");
                open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm);
                return;
            }

            int currentAmount = plugin.getStorageManager().getAmount(holder.getStorageMode(), realm, targetUuid, mat.name());
            // With nothing stored, a player page is unbound so it can take a new material. Server
            // pages keep their fixed material and only show a message.
            if (currentAmount <= 0) {
                // PLAYER MODE: allow freeing a tracked slot by clicking an empty page.
                if (holder.isPlayerSelect() && tracking != null) {
                    tracking.setSlotMaterial(realm, targetUuid, rawSlot, null);
                    player.sendMessage(ChatColor.GRAY + "That Echo has been released from the Rift.");
                    open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm);
                    return;
                }
                player.sendMessage(ChatColor.DARK_PURPLE + "The Rift answers with silence.");
                open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm);
                return;
            }

            // firstEmpty() returns -1 when the viewer has no free slot. Requiring an empty slot
            // guarantees room for the single stack withdrawn below.
            if (player.getInventory().firstEmpty() == -1) {
                player.sendMessage(ChatColor.DARK_PURPLE + "Your inventory has no space for the Echo.");
                return;
            }

            // At most one stack is withdrawn per click. Example: 100 cobblestone with a max stack
            // size of 64 gives 64, while 20 stored gives all 20.
            int withdrawAmount = Math.min(mat.getMaxStackSize(), currentAmount);
            player.getInventory().addItem(new ItemStack(mat, withdrawAmount));
            // The withdrawal is stored as a negative addAmount, so the ledger drops by exactly
            // what was handed out.
            plugin.getStorageManager().addAmount(holder.getStorageMode(), realm, targetUuid, mat.name(), -withdrawAmount);
            plugin.getStorageManager().logAdminAudit(targetUuid, "GUI_WITHDRAW", mat.name(), -withdrawAmount, player.getUniqueId(), player.getName());
            open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm);
            return;
        }

        // --- Bottom (Player inventory) ---
        if (e.getClick().isShiftClick()) {
            e.setCancelled(true);

            if (!player.hasPermission(PERM_ADJUST)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "You cannot rewrite this Tome.");
                return;
            }

            // For a bottom click, getSlot() is the index in the player's inventory, so the stack
            // is read straight from there.
            ItemStack clicked = player.getInventory().getItem(e.getSlot());
            if (clicked == null || clicked.getType() == Material.AIR) return;
            if (PocketItem.isPocketItem(clicked)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
                return;
            }

            Material mat = clicked.getType();
            UUID targetUuid = holder.getTargetUuid();
            String realm = holder.getRealm();
            if (!plugin.isPocketStorableMaterial(mat)) {
                player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
                return;
            }

            // The material must belong to the current view, checked against the fixed server set
            // or the target's bound player pages.
            if (!isOfferAllowed(realm, targetUuid, mat, holder.getStorageMode())) {
                player.sendMessage(ChatColor.DARK_PURPLE + "That Echo is not named in this Tome.");
                return;
            }

            int amount = clicked.getAmount();
            if (amount <= 0) return;

            plugin.getStorageManager().addAmount(holder.getStorageMode(), realm, targetUuid, mat.name(), amount);
            plugin.getStorageManager().logAdminAudit(targetUuid, "GUI_OFFER", mat.name(), amount, player.getUniqueId(), player.getName());

            // The whole stack was credited above, so its slot is emptied rather than reduced.
            player.getInventory().clear(e.getSlot());
            open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Inventory top = e.getView().getTopInventory();
        if (top == null) return;
        if (!(top.getHolder() instanceof PocketAdminInventoryHolder)) return;

        PocketAdminInventoryHolder holder = (PocketAdminInventoryHolder) top.getHolder();
        int topSize = top.getSize();

        boolean affectsTop = false;
        // Raw slots below the top inventory's size are GUI slots. One such slot is enough to
        // cancel the drag.
        for (Integer rawSlot : e.getRawSlots()) {
            if (rawSlot == null) continue;
            if (rawSlot >= 0 && rawSlot < topSize) {
                affectsTop = true;
                break;
            }
        }
        if (!affectsTop) return;

        // Always cancel drags that touch the top inventory.
        // We only do slot-binding when it's a single-slot place drag on an unlocked PLAYER page.
        e.setCancelled(true);

        // The drag is cancelled before any check on the sender or permission. A drag without
        // PERM_ADJUST is refused with no message.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        if (!player.hasPermission(PERM_ADJUST)) return;

        if (!holder.isPlayerSelect()) return;
        if (holder.getMode() == PocketAdminGuiMode.DELETE) return;
        if (holder.getSlotToolMode() != PocketAdminSlotToolMode.NONE) return;
        // Exactly one new item means the drag placed into a single slot. Since the drag touches
        // the top inventory, that slot is in the GUI.
        if (e.getNewItems() == null || e.getNewItems().size() != 1) return;

        Map.Entry<Integer, ItemStack> entry = e.getNewItems().entrySet().iterator().next();
        Integer rawSlot = entry.getKey();
        ItemStack stack = entry.getValue();
        if (rawSlot == null || stack == null) return;

        int toolRowStart = holder.getToolRowStart();
        // Rejects the tool row, then anything outside the displayed, unlocked pages.
        if (topSize >= toolRowStart + TOOL_SIZE && rawSlot >= toolRowStart) return;
        if (rawSlot < 0 || rawSlot >= holder.getPocketSize()) return;
        if (rawSlot >= holder.getDisplaySlots()) return;
        // Because the drag is cancelled, the dragged items return to the cursor. Only the page
        // binding changes, and no amount is offered.
        if (rawSlot >= holder.getSlotCount()) return;

        if (stack.getType() == Material.AIR) return;
        if (PocketItem.isPocketItem(stack)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "The Rift will not take the Tome.");
            return;
        }
        if (!plugin.isPocketStorableMaterial(stack.getType())) {
            player.sendMessage(ChatColor.DARK_PURPLE + "Only placeable blocks can become Echoes.");
            return;
        }

        // Binds the page even if it already had a material, replacing the old binding.
        plugin.getPocketTrackingManager().setSlotMaterial(holder.getRealm(), holder.getTargetUuid(), rawSlot, stack.getType());

        Bukkit.getScheduler().runTask(plugin, () -> open(player, holder.getTargetUuid(), holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), holder.getRealm()));
    }

    /**
     * Applies the unlock or seal tool to one page by rewriting the realm's stored unlocked-page
     * count. It then resyncs, writes an audit entry and unbinds pages that became sealed.
     */
    private void handleSlotToolClick(Player player, PocketAdminInventoryHolder holder, int rawSlot) {
        if (player == null || holder == null) return;
        if (!holder.isPlayerSelect()) return;
        if (!player.hasPermission(PERM_SLOTS)) {
            player.sendMessage(ChatColor.DARK_PURPLE + "You cannot change the Tome's sealed pages.");
            return;
        }

        UUID targetUuid = holder.getTargetUuid();
        String realm = holder.getRealm();
        int displaySlots = Math.max(0, holder.getDisplaySlots());
        if (rawSlot < 0 || rawSlot >= displaySlots) return;

        PocketAdminSlotToolMode toolMode = holder.getSlotToolMode();
        if (toolMode == PocketAdminSlotToolMode.NONE) return;

        // Example with 3 unlocked pages: unlock on page index 5 stores max(3, 6) = 6. Seal on
        // index 1 stores min(3, 1) = 1, and seal on index 4 leaves 3.
        int beforeDesired = getDesiredSlotCount(realm, targetUuid);
        int newStored;
        if (toolMode == PocketAdminSlotToolMode.UNLOCK) {
            // Unlock every page up to and including the clicked one.
            newStored = Math.max(beforeDesired, rawSlot + 1);
        } else {
            // The clicked page becomes the first sealed one.
            newStored = Math.min(beforeDesired, rawSlot);
        }
        // The stored count is kept between 0 and the number of pages on screen.
        newStored = Math.max(0, Math.min(displaySlots, newStored));
        plugin.getStorageManager().setUpgradedSlotsExact(realm, targetUuid, newStored);
        // Re-reading applies the configured base floor and max cap. Example: with base 1, sealing
        // at index 0 stores 0 but afterDesired is still 1.
        int afterDesired = getDesiredSlotCount(realm, targetUuid);

        // The plugin is resynced only when the edited realm is the target's current realm. Any
        // error from the sync is ignored.
        if (realm.equalsIgnoreCase(resolveInitialRealm(targetUuid))) {
            try {
                plugin.syncPocketItemsToStoredSlots(targetUuid);
            } catch (Throwable ignored) {
            }
        }

        // Logs the change in effective unlocked pages, which can be 0 if the base or max absorbed
        // the edit.
        plugin.getStorageManager().logAdminAudit(targetUuid, "GUI_SLOTS_SET", null, afterDesired - beforeDesired, player.getUniqueId(), player.getName());

        // Pages that became sealed lose their bound material.
        if (afterDesired < beforeDesired && plugin.getPocketTrackingManager() != null) {
            // Every page from the new unlocked count to the end of the display is reset, not just
            // the ones that were unlocked before. Failures are ignored page by page.
            for (int i = afterDesired; i < displaySlots; i++) {
                try {
                    plugin.getPocketTrackingManager().clearSlotToDefault(realm, targetUuid, i);
                } catch (Throwable ignored) {
                }
            }
        }

        // The screen is rebuilt on the next tick with the same tool still active, so several pages
        // can be set in a row.
        Bukkit.getScheduler().runTask(plugin, () -> open(player, targetUuid, holder.getMode(), holder.getSlotToolMode(), holder.getStorageMode(), realm));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
    }

    /**
     * Decides whether a shift-click offer fits the current view. The server ledger uses the fixed
     * material set. The player ledger accepts a material bound to any page in the realm, then also
     * checks each unlocked page's effective material.
     */
    private boolean isOfferAllowed(String realm, UUID targetUuid, Material material, PocketTrackingManager.TrackingMode storageMode) {
        if (targetUuid == null || material == null) return false;
        PocketTrackingManager tracking = plugin.getPocketTrackingManager();

        boolean playerSelect = storageMode == PocketTrackingManager.TrackingMode.PLAYER;
        if (!playerSelect) {
            return trackedMaterials.contains(material);
        }

        // PLAYER MODE: allow any block type that is bound to a page in this realm.
        try {
            // Stored bindings are names, so they are compared with the material name ignoring
            // case. Errors here are swallowed and the second check still runs.
            Map<Integer, String> tracked = tracking.getAllSlotMaterials(realm, targetUuid);
            if (tracked != null && !tracked.isEmpty()) {
                String name = material.name();
                for (String v : tracked.values()) {
                    if (v == null) continue;
                    if (name.equalsIgnoreCase(v)) return true;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: check the effective material of each unlocked page.
        int slotCount = getDesiredSlotCount(realm, targetUuid);
        // Checks only unlocked pages, asking for each page's material with null as the default.
        for (int slot = 0; slot < slotCount; slot++) {
            Material effective = tracking.getSlotMaterial(realm, targetUuid, slot, null);
            if (effective == material) return true;
        }

        return false;
    }

    /**
     * Falls back to the SERVER ledger when the plugin has no tracking manager.
     */
    private PocketTrackingManager.TrackingMode resolveDefaultStorageMode() {
        PocketTrackingManager tracking = plugin.getPocketTrackingManager();
        return tracking != null ? tracking.getTrackingMode() : PocketTrackingManager.TrackingMode.SERVER;
    }

    private String prettyTrackingMode(PocketTrackingManager.TrackingMode mode) {
        return mode == PocketTrackingManager.TrackingMode.PLAYER ? "Player" : "Server";
    }

    /**
     * Effective unlocked pages are the stored upgrade count, floored at base and capped at max,
     * with both at least 1. Example: base 1, max 9, stored 4 gives 4, stored 12 gives 9, and
     * stored 0 or a failed read gives 1.
     */
    private int getDesiredSlotCount(String realm, UUID targetUuid) {
        FileConfiguration cfg = plugin.getConfig();
        Configuration defs = null;
        try {
            defs = cfg.getDefaults();
        } catch (Throwable ignored) {
            defs = null;
        }
        // Values missing from the config come from its defaults. Without defaults they fall back
        // to base 1 and max 9.
        int baseSlots = cfg.getInt("pocket.slots.base", defs == null ? 1 : defs.getInt("pocket.slots.base"));
        int maxSlots = cfg.getInt("pocket.slots.max", defs == null ? 9 : defs.getInt("pocket.slots.max"));
        baseSlots = Math.max(1, baseSlots);
        maxSlots = Math.max(1, maxSlots);

        int stored = 0;
        try {
            stored = plugin.getStorageManager().getUpgradedSlots(realm, targetUuid);
        } catch (Throwable ignored) {}
        int desired = Math.max(baseSlots, stored);
        return Math.min(maxSlots, desired);
    }

    /**
     * Uses the same config key as getDesiredSlotCount, but falls back to 45 rather than 9 when
     * there are no defaults.
     */
    private int getConfiguredMaxSlots() {
        FileConfiguration cfg = plugin.getConfig();
        Configuration defs = null;
        try {
            defs = cfg.getDefaults();
        } catch (Throwable ignored) {
            defs = null;
        }
        int maxSlots = cfg.getInt("pocket.slots.max", defs == null ? 45 : defs.getInt("pocket.slots.max"));
        return Math.max(1, maxSlots);
    }

    /**
     * Result is a multiple of 9 between 9 and 54. Examples: 0 becomes 9, 9 stays 9, 10 becomes 18,
     * and 60 becomes 63, capped to 54.
     */
    private int computePocketSize(int slotCount) {
        int itemCount = Math.max(1, slotCount);
        int rows = Math.max(1, (itemCount + 8) / 9);
        int size = rows * 9;
        return Math.min(54, Math.max(9, size));
    }

    /**
     * Any failure looking up the target's realm gives the default realm.
     */
    private String resolveInitialRealm(UUID targetUuid) {
        try {
            return normalizeRealmName(plugin.getRiftRealmName(targetUuid));
        } catch (Throwable ignored) {
            return normalizeRealmName(null);
        }
    }

    /**
     * A null or blank name becomes the plugin's default realm, or "default" if that call throws.
     * Other names are trimmed and every '|' becomes '_'.
     */
    private String normalizeRealmName(String realm) {
        if (realm == null || realm.trim().isEmpty()) {
            try {
                return plugin.getDefaultRiftRealmName();
            } catch (Throwable ignored) {
                return "default";
            }
        }
        return realm.trim().replace('|', '_');
    }

    /**
     * Realm names are normalized and sorted case-insensitively, so the realm button cycles in a
     * stable alphabetical order. An empty config yields just the default realm.
     */
    private List<String> configuredRealmNames() {
        List<String> out = new ArrayList<>(plugin.getConfiguredRiftRealmNames());
        if (out.isEmpty()) {
            out.add(normalizeRealmName(null));
        }
        out.replaceAll(this::normalizeRealmName);
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Moves one step with wrap-around. Example with [a, b, c]: c forward gives (2 + 1 + 3) % 3 =
     * 0, so a. a backward gives (0 - 1 + 3) % 3 = 2, so c. A realm not in the list counts as index
     * 0.
     */
    private String cycleRealm(String currentRealm, int direction) {
        List<String> realms = configuredRealmNames();
        if (realms.isEmpty()) return normalizeRealmName(currentRealm);
        String current = normalizeRealmName(currentRealm);
        int index = realms.indexOf(current);
        if (index < 0) index = 0;
        int step = direction < 0 ? -1 : 1;
        int nextIndex = (index + step + realms.size()) % realms.size();
        return realms.get(nextIndex);
    }

    /**
     * Pane for an unlocked player page with no bound material.
     */
    private ItemStack emptySlotItem() {
        ItemStack icon = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + "" + ChatColor.GRAY + "Unbound Page");

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "No Echo is named here.");
            lore.add(ChatColor.GRAY + "Offer a block to write its mark.");
            lore.add(ChatColor.DARK_GRAY + "Click with an item on cursor to bind.");
            meta.setLore(lore);
            icon.setItemMeta(meta);
        }

        return icon;
    }

    /**
     * Uses the same pane material as an unbound page. A sealed page is told apart by its name and
     * by a hidden unbreaking enchantment that makes it glow. If adding the enchant fails, the pane
     * simply has no glow.
     */
    private ItemStack sealedSlotItem(boolean canUnlock, boolean lockMode) {
        ItemStack icon = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE, 1);
        ItemMeta meta = icon.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RESET + "" + ChatColor.DARK_PURPLE + "Sealed Page");
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "" + ChatColor.ITALIC + "The page resists the hand.");
            if (canUnlock) {
                lore.add(ChatColor.GREEN + "Page tool active: " + ChatColor.WHITE + "click to unlock");
            } else if (lockMode) {
                lore.add(ChatColor.DARK_PURPLE + "Page tool active: " + ChatColor.WHITE + "click to set lock point");
            } else {
                lore.add(ChatColor.GRAY + "A stronger Tome may remember more.");
            }
            meta.setLore(lore);
            try {
                Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
                if (glint != null) {
                    meta.addEnchant(glint, 1, true);
                }
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (Throwable ignored) {
            }
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Any tool other than UNLOCK is drawn as the seal tool. It shows as ON and glows only when it
     * matches the current non-NONE tool. Outside player view it carries a note that it needs
     * player tracking.
     */
    private ItemStack slotToolItem(PocketAdminSlotToolMode tool, PocketAdminSlotToolMode current, boolean enabled) {
        boolean active = tool != null && tool == current && current != PocketAdminSlotToolMode.NONE;
        Material mat;
        String name;
        List<String> lore = new ArrayList<>();
        if (tool == PocketAdminSlotToolMode.UNLOCK) {
            mat = Material.LIME_DYE;
            name = active ? ChatColor.GREEN + "Unlock Pages Tool " + ChatColor.GRAY + "(ON)" : ChatColor.GREEN + "Unlock Pages Tool";
            lore.add(ChatColor.GRAY + "Click to toggle.");
            lore.add(ChatColor.GRAY + "When ON: click a sealed page to unlock");
            lore.add(ChatColor.GRAY + "up to that page.");
        } else {
            mat = Material.RED_DYE;
            name = active ? ChatColor.DARK_PURPLE + "Seal Pages Tool " + ChatColor.GRAY + "(ON)" : ChatColor.DARK_PURPLE + "Seal Pages Tool";
            lore.add(ChatColor.GRAY + "Click to toggle.");
            lore.add(ChatColor.GRAY + "When ON: click the first page you");
            lore.add(ChatColor.GRAY + "want to become locked.");
        }
        if (!enabled) {
            lore.add(ChatColor.DARK_GRAY + "(Requires tracking.mode=player)");
        }

        ItemStack item = navItem(mat, name, lore);
        if (active) {
            PocketItem.setGlint(item, true);
        }
        return item;
    }

    /**
     * Title-cases each word of the enum name. Example: OAK_LOG becomes "Oak Log".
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
            out.append(upperNext ? Character.toUpperCase(c) : c);
            upperNext = false;
        }
        return out.toString();
    }

    /**
     * Copies the plugin's server material collection into a set for fast lookups. Any failure
     * leaves it empty.
     */
    private static Set<Material> loadTrackedMaterials(PocketPlugin plugin) {
        if (plugin == null) return Collections.emptySet();
        try {
            return new HashSet<>(plugin.getServerPageMaterials());
        } catch (Throwable ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * The plugin's map is kept as returned, not copied.
     */
    private static Map<Integer, Material> loadSlotMaterialMap(PocketPlugin plugin) {
        if (plugin == null) return Collections.emptyMap();
        try {
            return plugin.getServerPageMaterialMap();
        } catch (Throwable ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Tries the online player, then the offline record's name, and finally the UUID text, or
     * "unknown" for a null UUID.
     */
    private String resolveName(UUID uuid) {
        try {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) return online.getName();
        } catch (Throwable ignored) {
        }

        try {
            OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
            if (off != null && off.getName() != null) return off.getName();
        } catch (Throwable ignored) {
        }

        return uuid == null ? "unknown" : uuid.toString();
    }
}
