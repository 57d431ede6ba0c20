/*
 * Gates pocket item upgrades on the crafting table and the smithing table, and records each
 * player's upgrade level. The prepare handlers build the result the player sees. The base recipe
 * raises a new pocket to the player's stored level. The diamond-block ring and the netherite
 * smithing recipe add configured slots to that stored level, capped at the configured maximum.
 * Permission and realm checks clear the result before it can be taken. Completion handlers at
 * MONITOR then record the taken item's slot count for the player's UUID and rewrite the normal
 * pockets in their inventory and ender chest, so that stored level is the state all paths share.
 */
package com.example.pocketdimension;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/**
 * Detects shaped recipe results and smithing upgrades that produce pocket items.
 *
 * <p>- Upgrades: diamond-block ring shaped recipe, and netherite smithing (upgrade template)
 */
public final class PocketUpgradeListener implements Listener {

    /**
     * Supplies the config, the storage manager and the realm checks; every handler returns at once
     * when it is null.
     */
    private final PocketPlugin plugin;

    /**
     * Gates the base pocket craft, both when the result is prepared and when it is taken.
     */
    private static final String PERM_USE = "tomeofechoes.use";
    /**
     * Both upgrade paths require this general node together with their own diamond or netherite
     * node.
     */
    private static final String PERM_UPGRADE = "tomeofechoes.upgrade";
    private static final String PERM_UPGRADE_DIAMOND = "tomeofechoes.upgrade.diamond";
    private static final String PERM_UPGRADE_NETHERITE = "tomeofechoes.upgrade.netherite";

    public PocketUpgradeListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    /* ===========================
    // Base crafting interception (bundle in center)
    // - Gate crafting by permission
    // - Raise the result's slots to the player's stored upgrade level
    // =========================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareBasePocketCraft(PrepareItemCraftEvent event) {
        if (plugin == null) {
            return;
        }

        CraftingInventory inv = event.getInventory();
        if (inv == null) {
            return;
        }

        // The matrix is matched before any viewer lookup, so every other recipe leaves this
        // handler without touching the result.
        ItemStack[] matrix = inv.getMatrix();
        if (!isBasePocketMatrix(matrix)) {
            return;
        }

        // The first Player among the viewers is taken as the crafter; an exception while iterating
        // leaves it null.
        Player viewer = null;
        try {
            for (HumanEntity he : inv.getViewers()) {
                if (he instanceof Player p) {
                    viewer = p;
                    break;
                }
            }
        } catch (Throwable ignored) {}

        // With no player viewer, the recipe's own result stays as it is, with no permission check
        // and no slot raise.
        if (viewer == null) {
            return;
        }
        // A permission check that throws is treated as a denial, and the result is cleared.
        try {
            if (!viewer.hasPermission(PERM_USE)) {
                inv.setResult(null);
                return;
            }
        } catch (Throwable ignored) {
            inv.setResult(null);
            return;
        }

        ItemStack result = inv.getResult();
        if (!PocketItem.isPocketItem(result)) {
            return;
        }

        // getDesiredSlots returns 0 only for a missing player or UUID, and otherwise returns at
        // least 1; for example, base 1, stored 4 and max 9 give 4.
        int desired = getDesiredSlots(viewer);
        if (desired <= 0) {
            return;
        }

        // This only ever raises the count: a result of 5 slots against a desired 4 is left at 5.
        int current = PocketItem.getSlots(result);
        if (current >= desired) {
            return;
        }

        // The result is cloned with amount 1 and set back, rather than edited in place.
        ItemStack fixed = result.clone();
        fixed.setAmount(1);
        PocketItem.setSlots(fixed, desired);
        inv.setResult(fixed);
    }

    /**
     * Blocks the actual base craft for players without the use node, including results the prepare
     * handler left alone because it found no viewer. It runs at HIGHEST and cancels, so
     * onCraftPocketOrUpgrade, which skips cancelled events, never records this craft.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onCraftBasePocketPermissionGate(CraftItemEvent event) {
        if (plugin == null) {
            return;
        }

        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }

        // A permission check that throws falls through to the blocking code below, just like a
        // denial.
        try {
            if (p.hasPermission(PERM_USE)) {
                return;
            }
        } catch (Throwable ignored) {}

        CraftingInventory inv = event.getInventory();
        if (inv == null) {
            return;
        }

        ItemStack[] matrix = inv.getMatrix();
        if (!isBasePocketMatrix(matrix)) {
            return;
        }

        // The clicked result-slot item must be a pocket; other results from the same layout are
        // not blocked here.
        ItemStack current = event.getCurrentItem();
        if (!PocketItem.isPocketItem(current)) {
            return;
        }

        // Prevent the craft from happening at all
        inv.setResult(null);
        // Clearing the result and cancelling the event together stop the result from being taken.
        event.setCancelled(true);
        p.sendMessage("§5You cannot open the Tome.");
    }

    /* ===========================
    // Diamond ring recipe
    // =========================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareDiamondBlockCraft(PrepareItemCraftEvent event) {
        if (plugin == null) {
            return;
        }

        FileConfiguration cfg = plugin.getConfig();
        if (cfg == null) {
            return;
        }

        CraftingInventory inv = event.getInventory();
        if (inv == null) {
            return;
        }

        ItemStack[] matrix = inv.getMatrix();
        // This length check guards isDiamondUpgradeMatrix, which reads indices 0 to 8 without
        // checking length itself.
        if (matrix == null || matrix.length < 9) {
            return;
        }

        // Pattern: all slots are DIAMOND_BLOCK except the center, which must be non-empty
        if (!isDiamondUpgradeMatrix(matrix)) {
            return;
        }

        Player viewer = null;
        try {
            for (HumanEntity he : inv.getViewers()) {
                if (he instanceof Player p) {
                    viewer = p;
                    break;
                }
            }
        } catch (Throwable ignored) {}

        // Realm and permission gating
        try {
            // Gating runs only when a player viewer exists; without one, the upgrade is still
            // computed, starting from the center item's own slot count.
            if (viewer != null) {
                // The realm check comes first, and then the player needs both the general and the
                // diamond-specific permission.
                if (!plugin.isRealmDiamondUpgradeAllowed(viewer)) {
                    inv.setResult(null);
                    return;
                }
                if (!viewer.hasPermission(PERM_UPGRADE)
                        || !viewer.hasPermission(PERM_UPGRADE_DIAMOND)) {
                    inv.setResult(null);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Any exception from the realm or permission checks clears the result.
            inv.setResult(null);
            return;
        }

        if (!cfg.getBoolean("pocket.upgrades.diamond-block-craft.enabled", true)) {
            // If disabled, ensure they can't craft it accidentally
            inv.setResult(null);
            return;
        }

        ItemStack center = matrix[4];
        if (!PocketItem.isPocketItem(center) || !PocketItem.isNormalPocket(center)) {
            // Only the normal pocket can be upgraded via the ring
            inv.setResult(null);
            return;
        }
        // A negative configured value is floored to 0 and then rejected, so a recipe set to add
        // nothing shows no result.
        int add =
                Math.max(
                        0,
                        cfg.getInt("pocket.upgrades.diamond-block-craft.add-slots", 1));
        if (add <= 0) {
            inv.setResult(null);
            return;
        }

        // maxSlots is clamped to the range 1 to 45: a configured 60 becomes 45, and 0 becomes 1.
        int baseSlots = Math.max(1, cfg.getInt("pocket.slots.base", 1));
        int maxSlots = Math.min(45, Math.max(1, cfg.getInt("pocket.slots.max", 9)));
        // When a viewer is known, the starting point is the player's stored level, not the slot
        // count on the center item.
        int current = viewer != null ? getDesiredSlots(viewer) : PocketItem.getSlots(center);
        if (current <= 0) {
            current = baseSlots;
        }
        // For example, with max 9, stored 3 and add 1, the new count is 4. At stored 9, 9 plus 1
        // clamps back to 9, which is not above the current count, so the result is cleared at the
        // cap.
        int newSlots = Math.min(maxSlots, current + add);
        if (newSlots <= current) {
            inv.setResult(null);
            return;
        }

        // The center item is cloned with amount 1, so the result is a single pocket that keeps the
        // center item's other data.
        ItemStack result = center.clone();
        result.setAmount(1);
        PocketItem.setSlots(result, newSlots);
        inv.setResult(result);
    }

    /**
     * Records the level only after a craft actually goes through. At MONITOR with ignoreCancelled,
     * it sees only crafts that no earlier handler cancelled, including the permission gate above.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onCraftPocketOrUpgrade(CraftItemEvent event) {
        if (plugin == null) {
            return;
        }

        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }

        // A click that takes nothing, such as one with another item on the cursor, writes no upgrade.
        if (event.getAction() == InventoryAction.NOTHING) {
            return;
        }

        // The slot count is read from the taken result, which the prepare handlers have already
        // set.
        ItemStack result = event.getCurrentItem();
        if (!PocketItem.isPocketItem(result)) {
            return;
        }

        CraftingInventory inv = event.getInventory();
        if (inv == null) {
            return;
        }

        ItemStack[] matrix = inv.getMatrix();
        if (matrix == null || matrix.length < 9) {
            return;
        }

        if (isDiamondUpgradeMatrix(matrix)) {
            // persistAndSyncUpgrades returns early for pockets that are not normal, so only normal
            // pockets write a level.
            persistAndSyncUpgrades(p, result);

            // The sound and the message are scheduled with runTask, so they run on a later server
            // tick, after this event has finished.
            plugin.getServer()
                    .getScheduler()
                    .runTask(
                            plugin,
                            () -> {
                                PocketSounds.playUpgrade(p);
                                p.sendMessage(
                                        "§dThe Tome widens; the Rift remembers more.");
                            });
            return;
        }

        if (isBasePocketMatrix(matrix)) {
            // A fresh base craft also writes its slot count, which the prepare step may have
            // raised to the stored level.
            persistAndSyncUpgrades(p, result);

            plugin.getServer()
                    .getScheduler()
                    .runTask(
                            plugin,
                            () -> {
                                p.sendMessage(
                                        "§dA thin Rift opens between the pages.");
                                p.sendMessage(
                                        "§7The Tome hums with unsounded Echoes.");
                                p.sendMessage(
                                        "§8§oShift-left-click to open.");
                            });
            return;
        }

        // Normal craft results should not write upgrades.
    }

    /* ===========================
    // Netherite upgrade via SmithingInventory
    // =========================== */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareNetheriteSmithing(PrepareSmithingEvent event) {
        if (plugin == null) {
            return;
        }

        FileConfiguration cfg = plugin.getConfig();
        if (cfg == null) {
            return;
        }

        SmithingInventory inv = event.getInventory();
        if (inv == null) {
            return;
        }

        // Each input is first read through a reflective getter; a getter that is not found or
        // throws leaves the value null. Null inputs then fall back to fixed slots: 0 for the
        // template, 1 for the base and 2 for the addition.
        ItemStack template = null;
        ItemStack base = null;
        ItemStack addition = null;
        try {
            Method m = inv.getClass().getMethod("getInputTemplate");
            Object t = m.invoke(inv);
            if (t instanceof ItemStack it) {
                template = it;
            }
        } catch (Throwable ignored) {}
        try {
            Method m = inv.getClass().getMethod("getInputEquipment");
            Object b = m.invoke(inv);
            if (b instanceof ItemStack it) {
                base = it;
            }
        } catch (Throwable ignored) {}
        try {
            Method m = inv.getClass().getMethod("getInputMineral");
            Object a = m.invoke(inv);
            if (a instanceof ItemStack it) {
                addition = it;
            }
        } catch (Throwable ignored) {}

        if (template == null) {
            template = inv.getItem(0);
        }
        if (base == null) {
            base = inv.getItem(1);
        }
        if (addition == null) {
            addition = inv.getItem(2);
        }

        // Bases that are not pockets return without touching the result, so smithing anything else
        // is unaffected.
        if (base == null || base.getType() == Material.AIR) {
            return;
        }
        boolean isPocket = PocketItem.isPocketItem(base);
        if (!isPocket) {
            return;
        }

        Player viewer = null;
        try {
            for (HumanEntity he : inv.getViewers()) {
                if (he instanceof Player p) {
                    viewer = p;
                    break;
                }
            }
        } catch (Throwable ignored) {}

        // Realm and permission gating
        try {
            // The same realm and two-permission gating as the diamond ring, checked against the
            // netherite nodes.
            if (viewer != null) {
                if (!plugin.isRealmNetheriteUpgradeAllowed(viewer)) {
                    event.setResult(null);
                    return;
                }
                if (!viewer.hasPermission(PERM_UPGRADE)
                        || !viewer.hasPermission(PERM_UPGRADE_NETHERITE)) {
                    event.setResult(null);
                    return;
                }
            }
        } catch (Throwable ignored) {
            event.setResult(null);
            return;
        }

        // When the recipe is disabled, the result is cleared only for the full template, ingot and
        // pocket pattern; any other pocket-base combination keeps whatever result was already
        // prepared.
        if (!cfg.getBoolean("pocket.upgrades.netherite-smithing.enabled", true)) {
            // If disabled, block crafting entirely for upgrade recipe
            if (template != null
                    && template.getType() == Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE
                    && addition != null
                    && addition.getType() == Material.NETHERITE_INGOT
                    && PocketItem.isPocketItem(base)) {
                event.setResult(null);
            }
            return;
        }

        // Pattern requires: template=upgrade template, addition=netherite ingot, base=pocket
        if (template == null
                || template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            // With the recipe enabled, a pocket base with the wrong template or the wrong addition
            // gets no result.
            event.setResult(null);
            return;
        }
        if (addition == null || addition.getType() != Material.NETHERITE_INGOT) {
            event.setResult(null);
            return;
        }

        // Only the normal pocket can be upgraded via netherite smithing
        if (!PocketItem.isNormalPocket(base)) {
            event.setResult(null);
            return;
        }

        int add =
                Math.max(
                        0,
                        cfg.getInt(
                                "pocket.upgrades.netherite-smithing.add-slots", 1));
        if (add <= 0) {
            event.setResult(null);
            return;
        }

        int baseSlots = Math.max(1, cfg.getInt("pocket.slots.base", 1));
        int maxSlots = Math.min(45, Math.max(1, cfg.getInt("pocket.slots.max", 9)));
        // This uses the same arithmetic as the ring, with its own add-slots key; for example, add
        // 2, stored 8 and max 9 give min(9, 10) = 9.
        int current = viewer != null ? getDesiredSlots(viewer) : PocketItem.getSlots(base);
        if (current <= 0) {
            current = baseSlots;
        }
        int newSlots = Math.min(maxSlots, current + add);
        if (newSlots <= current) {
            event.setResult(null);
            return;
        }

        // The base is cloned with amount 1, so the result keeps the base pocket's other data and
        // carries the new count.
        ItemStack result = base.clone();
        result.setAmount(1);
        PocketItem.setSlots(result, newSlots);
        event.setResult(result);
    }

    /**
     * Records the upgrade when a pocket is taken from the smithing result slot. At MONITOR with
     * ignoreCancelled, only clicks that no earlier handler cancelled reach the write.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onTakeSmithingResult(InventoryClickEvent event) {
        if (plugin == null) {
            return;
        }

        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }

        // Fall back to raw slot 3 if the slot type lookup fails.
        try {
            if (event.getSlotType() != InventoryType.SlotType.RESULT) {
                return;
            }
        } catch (Throwable ignored) {
            if (event.getRawSlot() != 3) {
                return;
            }
        }

        if (!(event.getInventory() instanceof SmithingInventory inv)) {
            return;
        }

        // A click that takes nothing, such as one with another item on the cursor, writes no upgrade.
        if (event.getAction() == InventoryAction.NOTHING) {
            return;
        }

        // The clicked result item carries the slot count that onPrepareNetheriteSmithing set.
        ItemStack clicked = event.getCurrentItem();
        if (!PocketItem.isPocketItem(clicked)) {
            return;
        }

        // The template and addition slots are rechecked, so a pocket taken from any other smithing
        // combination writes nothing.
        ItemStack template = inv.getItem(0);
        ItemStack addition = inv.getItem(2);
        if (template == null || addition == null) {
            return;
        }
        if (template.getType() != Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE) {
            return;
        }
        if (addition.getType() != Material.NETHERITE_INGOT) {
            return;
        }

        // The check that the pocket is normal happens inside persistAndSyncUpgrades.
        persistAndSyncUpgrades(p, clicked);
        plugin.getServer()
                .getScheduler()
                .runTask(
                        plugin,
                        () -> {
                            PocketSounds.playUpgrade(p);
                            p.sendMessage("§dThe Tome widens; the Rift remembers more.");
                        });
    }

    /* ===========================
    // Personal upgrade helpers
    // =========================== */

    private int getDesiredSlots(Player player) {
        if (player == null) {
            return 0;
        }
        UUID id = player.getUniqueId();
        if (id == null) {
            return 0;
        }

        // The defaults 1 and 9 remain in place if reading the config throws.
        int base = 1;
        int max = 9;
        try {
            base = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
            max = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
        } catch (Throwable ignored) {}

        // A storage failure leaves 0, which then falls to the base.
        int upgraded = 0;
        try {
            upgraded = plugin.getStorageManager().getUpgradedSlots(id);
        } catch (Throwable ignored) {}

        // For example, with base 1 and max 9: stored 0 gives 1, stored 4 gives 4 and stored 12
        // gives 9.
        int desired = Math.max(base, upgraded);
        return Math.min(max, desired);
    }

    /**
     * Passes the pocket's slot count for the player to setUpgradedSlotsMax, then rewrites their
     * normal pockets to the level getDesiredSlots reads back. Items that are not pockets, or not
     * normal pockets, return before anything is written.
     */
    private void persistAndSyncUpgrades(Player player, ItemStack pocket) {
        if (player == null) {
            return;
        }
        if (!PocketItem.isPocketItem(pocket)) {
            return;
        }
        if (!PocketItem.isNormalPocket(pocket)) {
            return;
        }

        UUID id = player.getUniqueId();
        if (id == null) {
            return;
        }

        int slots = PocketItem.getSlots(pocket);
        int base = 1;
        try {
            base = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
        } catch (Throwable ignored) {}
        // A non-positive count on the item is recorded as the configured base.
        if (slots <= 0) {
            slots = base;
        }

        plugin.getStorageManager().setUpgradedSlotsMax(id, slots);
        // The sync must follow the write, since it reads the level back through getDesiredSlots.
        syncPocketItemsForPlayer(player);
    }

    /**
     * Ensure the player's normal pocket items in inventory and ender chest match their stored
     * upgrade level.
     */
    private void syncPocketItemsForPlayer(Player player) {
        if (player == null) {
            return;
        }
        int desired = getDesiredSlots(player);
        if (desired <= 0) {
            return;
        }

        // Inventory
        ItemStack[] invContents = player.getInventory().getContents();
        // applySlotsToContents edits the stacks in the returned array, and setContents writes that
        // array back only when a stack changed.
        boolean changed = applySlotsToContents(invContents, desired);
        if (changed) {
            player.getInventory().setContents(invContents);
        }

        // Ender chest
        try {
            // Exceptions from the ender chest are swallowed, so the inventory update above still
            // stands.
            Inventory ender = player.getEnderChest();
            ItemStack[] enderContents = ender.getContents();
            boolean enderChanged = applySlotsToContents(enderContents, desired);
            if (enderChanged) {
                ender.setContents(enderContents);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sets every normal pocket whose count differs to desiredSlots, lowering it as well as raising
     * it. Returns whether any stack was edited, and false for a null array.
     */
    private boolean applySlotsToContents(ItemStack[] contents, int desiredSlots) {
        if (contents == null) {
            return false;
        }
        boolean changed = false;
        for (ItemStack stack : contents) {
            if (!PocketItem.isPocketItem(stack)) {
                continue;
            }
            if (!PocketItem.isNormalPocket(stack)) {
                continue;
            }
            int current = PocketItem.getSlots(stack);
            if (current != desiredSlots) {
                PocketItem.setSlots(stack, desiredSlots);
                changed = true;
            }
        }
        return changed;
    }

    /* ===========================
    // Matrix matchers
    // =========================== */

    private static boolean isDiamondUpgradeMatrix(ItemStack[] matrix) {
        // Expects at least 9 entries, which both callers check first. Indices run row by row, so
        // index 4 is the center.
        for (int i = 0; i < 9; i++) {
            ItemStack s = matrix[i];
            if (i == 4) {
                if (s == null || s.getType() == Material.AIR) {
                    return false;
                }
                continue;
            }
            if (s == null || s.getType() != Material.DIAMOND_BLOCK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the row-by-row 3x3 grid: top row empty, eye of ender, empty; middle row obsidian,
     * bundle, obsidian; bottom row all obsidian. A null matrix or one with fewer than 9 entries is
     * rejected.
     */
    private static boolean isBasePocketMatrix(ItemStack[] matrix) {
        if (matrix == null || matrix.length < 9) {
            return false;
        }
        if (!isEmpty(matrix[0])) {
            return false;
        }
        if (!isEmpty(matrix[2])) {
            return false;
        }

        ItemStack eye = matrix[1];
        if (eye == null || eye.getType() != Material.ENDER_EYE) {
            return false;
        }

        // Eye of ender in slot 1. Obsidian around center and the rest.
        if (matrix[3] == null || matrix[3].getType() != Material.OBSIDIAN) {
            return false;
        }
        if (matrix[5] == null || matrix[5].getType() != Material.OBSIDIAN) {
            return false;
        }
        if (matrix[6] == null || matrix[6].getType() != Material.OBSIDIAN) {
            return false;
        }
        if (matrix[7] == null || matrix[7].getType() != Material.OBSIDIAN) {
            return false;
        }
        if (matrix[8] == null || matrix[8].getType() != Material.OBSIDIAN) {
            return false;
        }

        // Bundle of any dye color. Bundle item id is either "BUNDLE" or a specific colored bundle "_BUNDLE".
        ItemStack bundle = matrix[4];
        if (bundle == null) {
            return false;
        }
        String name = bundle.getType().name();
        return "BUNDLE".equals(name) || name.endsWith("_BUNDLE");
    }

    private static boolean isEmpty(ItemStack s) {
        return s == null || s.getType() == Material.AIR;
    }
}
