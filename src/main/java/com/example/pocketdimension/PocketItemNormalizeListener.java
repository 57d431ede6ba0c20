/*
 * One tick after a player joins, rewrites every pocket item in the player's inventory and ender
 * chest, including ones inside shulker boxes nested up to four levels deep. onJoin reads the base
 * and maximum slot counts from config, the player's stored slot upgrades and the party-mode flag.
 * normalizeContents then walks each item array and either replaces a pocket item built with the
 * wrong material or retags it in place through normalize. normalizeShulkerIfPresent recurses into
 * shulker contents and writes them back only on change, and single-element arrays carry the stored
 * slot count and a found-pocket flag through the recursion.
 */
package com.example.pocketdimension;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class PocketItemNormalizeListener implements Listener {

    private final PocketPlugin plugin;

    public PocketItemNormalizeListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    // Deepest shulker nesting level that is still scanned for pocket items.
    private static final int MAX_CONTAINER_DEPTH = 4;

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Normalize one tick after the join.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Stays null if the lookup throws, and a null id skips the stored-upgrade lookup and
            // forces riftlinkMode to false.
            UUID playerId = null;
            try {
                playerId = event.getPlayer().getUniqueId();
            } catch (Throwable ignored) {
            }

            // Record whether a pocket item is present in the inventory or ender chest.
            final boolean[] hasPocketRef = new boolean[]{false};
            try {
                ItemStack[] preInv = event.getPlayer().getInventory().getContents();
                hasPocketRef[0] = containsAnyPocket(preInv);
            } catch (Throwable ignored) {
            }
            // The ender chest is checked only when the main inventory held no pocket item.
            if (!hasPocketRef[0]) {
                try {
                    Inventory ender = event.getPlayer().getEnderChest();
                    hasPocketRef[0] = containsAnyPocket(ender == null ? null : ender.getContents());
                } catch (Throwable ignored) {
                }
            }

            // These defaults are kept if reading config throws, and Math.max floors zero or
            // negative config values to 1.
            int baseSlots = 1;
            int maxSlots = 9;
            try {
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {
            }

            // Pull persisted upgrades once (covers ender chest + shulkers, even if player isn't near to open).
            int storedSlots = 0;
            try {
                if (playerId != null) {
                    // Negative stored values are floored to 0, so they never lower the desired
                    // slot count below the base.
                    storedSlots = Math.max(0, plugin.getStorageManager().getUpgradedSlots(playerId));
                }
            } catch (Throwable ignored) {
            }

            final int[] storedSlotsRef = new int[]{storedSlots};

            final boolean riftlinkMode = playerId != null
                    && plugin.getPartyManager() != null
                    && plugin.getPartyManager().isPartyModeEnabled(playerId);

            // Inventory
            ItemStack[] invContents = event.getPlayer().getInventory().getContents();
            // Edits go into this array, which is written back with setContents only when some slot
            // or nested shulker reported a change.
            boolean changedAny = normalizeContents(invContents, 0, playerId, baseSlots, maxSlots, storedSlotsRef, hasPocketRef, riftlinkMode);
            if (changedAny) {
                event.getPlayer().getInventory().setContents(invContents);
            }

            // Ender chest
            try {
                // The ender chest step is wrapped on its own, so a failure here leaves the
                // inventory changes already applied.
                Inventory ender = event.getPlayer().getEnderChest();
                ItemStack[] enderContents = ender.getContents();
                boolean changedEnder = normalizeContents(enderContents, 0, playerId, baseSlots, maxSlots, storedSlotsRef, hasPocketRef, riftlinkMode);
                if (changedEnder) {
                    ender.setContents(enderContents);
                }
            } catch (Throwable ignored) {
            }
        }, 1L);
    }

    /**
     * Returns true if any entry, or any shulker nested inside one, was changed in place, and it
     * never goes deeper than MAX_CONTAINER_DEPTH.
     */
    private boolean normalizeContents(ItemStack[] contents, int depth, UUID playerId, int baseSlots, int maxSlots, int[] storedSlotsRef, boolean[] hasPocketRef, boolean riftlinkMode) {
        if (contents == null) return false;
        if (depth > MAX_CONTAINER_DEPTH) return false;
        boolean changedAny = false;

        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() == Material.AIR) continue;

            // Non-pocket items are only checked for being shulker boxes that may hold pocket
            // items.
            if (!PocketItem.isPocketItem(item)) {
                changedAny |= normalizeShulkerIfPresent(item, depth, playerId, baseSlots, maxSlots, storedSlotsRef, hasPocketRef, riftlinkMode);
                continue;
            }

            // It's a pocket item.
            if (PocketItem.isPocketItem(item)) {
                if (hasPocketRef != null && hasPocketRef.length > 0) {
                    hasPocketRef[0] = true;
                }

                int itemSlots = PocketItem.getSlots(item);
                if (itemSlots <= 0) itemSlots = baseSlots;

                // Normalize to the canonical display item for the current dimension mode.
                // Items built with the wrong display material are replaced with a fresh one.
                int desired = clampSlots(Math.max(baseSlots, storedSlotsRef == null ? 0 : storedSlotsRef[0]), maxSlots);

                // A mismatched material is not patched: a fresh item from PocketItem.create
                // replaces the slot, so nothing from the old item's meta carries over except the
                // slot count set here.
                if (item.getType() != PocketItem.getDisplayMaterial(riftlinkMode)) {
                    ItemStack created = PocketItem.create(riftlinkMode);
                    if (desired > 0) {
                        PocketItem.setSlots(created, desired);
                    }
                    contents[i] = created;
                    // Reassigning item lets the display-mode and glint steps below act on the
                    // replacement rather than the discarded stack.
                    item = created;
                    changedAny = true;
                } else {
                    changedAny |= normalize(item, desired, riftlinkMode);
                }

                if (PocketItem.applyDisplayMode(item, riftlinkMode)) {
                    changedAny = true;
                }

                // Always clear the enchantment glint.
                try {
                    if (PocketItem.setGlint(item, false)) {
                        changedAny = true;
                    }
                } catch (Throwable ignored) {
                }
            }

            // Even if this item is a pocket item, it could also be a shulker containing pocket items (unlikely but safe).
            changedAny |= normalizeShulkerIfPresent(item, depth, playerId, baseSlots, maxSlots, storedSlotsRef, hasPocketRef, riftlinkMode);
        }

        return changedAny;
    }

    /**
     * Identifies a shulker by the shulker tag, falling back to a name ending in SHULKER_BOX, then
     * normalizes its stored inventory one level deeper.
     */
    private boolean normalizeShulkerIfPresent(ItemStack item, int depth, UUID playerId, int baseSlots, int maxSlots, int[] storedSlotsRef, boolean[] hasPocketRef, boolean riftlinkMode) {
        if (item == null) return false;
        try {
            if (!Tag.SHULKER_BOXES.isTagged(item.getType())) return false;
        } catch (Throwable ignored) {
            // fall back to naming if Tag API isn't available
            String name = item.getType().name();
            if (!name.endsWith("SHULKER_BOX")) return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof BlockStateMeta bsm)) return false;

        BlockState state;
        try {
            state = bsm.getBlockState();
        } catch (Throwable ignored) {
            return false;
        }
        if (!(state instanceof ShulkerBox box)) return false;

        ItemStack[] inner = box.getInventory().getContents();
        boolean changedInner = normalizeContents(inner, depth + 1, playerId, baseSlots, maxSlots, storedSlotsRef, hasPocketRef, riftlinkMode);
        if (!changedInner) return false;

        // The write-back must go inventory, then block state into the meta, then meta onto the
        // item, and skipping any step leaves the item's contents unchanged.
        box.getInventory().setContents(inner);
        bsm.setBlockState(box);
        item.setItemMeta(bsm);
        return true;
    }

    /**
     * Looks only at the top level of the array, not inside shulker boxes, and returns at the first
     * pocket item found.
     */
    private static boolean containsAnyPocket(ItemStack[] contents) {
        if (contents == null) return false;
        for (ItemStack stack : contents) {
            if (PocketItem.isPocketItem(stack)) return true;
        }
        return false;
    }

    /**
     * Collects tag and appearance changes on one meta object and writes it once, then runs the
     * item-level display and slot steps.
     */
    private boolean normalize(ItemStack item, int desiredSlots, boolean riftlinkMode) {
        boolean changed = false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        if (PocketItem.tryTagPocket(meta)) {
            changed = true;
        }

        if (PocketItem.tryTagGeneration(meta, 2)) {
            changed = true;
        }

        // The slot tag is written with at least 1, while the check further down applies
        // desiredSlots only when it is positive.
        int desired = Math.max(1, desiredSlots);
        if (PocketItem.tryTagSlots(meta, desired)) {
            changed = true;
        }

        if (PocketItem.applyCurrentAppearance(meta, riftlinkMode)) {
            changed = true;
        }

        // Hide the additional tooltip when the flag is available.
        try {
            // valueOf throws IllegalArgumentException when this constant does not exist in the
            // running API, which the catch below absorbs.
            ItemFlag flag = ItemFlag.valueOf("HIDE_ADDITIONAL_TOOLTIP");
            if (!meta.getItemFlags().contains(flag)) {
                meta.addItemFlags(flag);
                changed = true;
            }
        } catch (IllegalArgumentException ignored) {
            // Older API
        }

        // The meta is written back before the item-level calls below, and if no tag step changed
        // anything the item's meta is left untouched.
        if (changed) {
            item.setItemMeta(meta);
        }

        if (PocketItem.applyDisplayMode(item, riftlinkMode)) {
            changed = true;
        }

        // Keep slot tag consistent with desired.
        if (desiredSlots > 0) {
            int currentSlots = PocketItem.getSlots(item);
            if (currentSlots != desiredSlots) {
                PocketItem.setSlots(item, desiredSlots);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Negative input becomes 0, and a maxSlots of 0 or less means no upper bound: (12, 9) gives 9,
     * (-3, 9) gives 0, (12, 0) gives 12.
     */
    private static int clampSlots(int slots, int maxSlots) {
        int clamped = Math.max(0, slots);
        if (maxSlots > 0) {
            clamped = Math.min(maxSlots, clamped);
        }
        return clamped;
    }
}
