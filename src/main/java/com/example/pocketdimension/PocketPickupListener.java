/*
 * Diverts players' pickups of block items into pocket storage, either personal or party, instead
 * of letting them go straight to the inventory. onPickup first filters by entity type, block
 * material, realm rules and the autodeposit permission, and then picks party or personal storage.
 * It then checks that the material is tracked under one of three rules: party tracking, per-player
 * selectable tracking limited by a slot count, or the default set built once in the constructor. A
 * pocket item must be present in the inventory, ender chest or placement snapshot. Storage then
 * reports how much it accepts, that amount is recorded, and the rest either goes back to the
 * inventory or ground, or is culled.
 */
package com.example.pocketdimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public class PocketPickupListener implements Listener {
    private final PocketPlugin plugin;
    /**
     * Materials accepted for personal storage when neither party storage nor selectable tracking
     * applies; filled from the server page map, or from the fallback list when that yields
     * nothing.
     */
    private final Set<Material> defaultTrackedMaterials;
    /**
     * Only used to seed defaultTrackedMaterials; its slot keys are not read anywhere else in this
     * class.
     */
    private final Map<Integer, Material> defaultSlotMaterialMap;

    public PocketPickupListener(PocketPlugin plugin) {
        this.plugin = plugin;
        this.defaultTrackedMaterials = new HashSet<>();
        this.defaultSlotMaterialMap = new HashMap<>();
        // An exception while loading is logged and leaves the set empty or partly filled, so the
        // fallback check below still runs.
        try {
            defaultSlotMaterialMap.putAll(plugin.getServerPageMaterialMap());
            defaultTrackedMaterials.addAll(defaultSlotMaterialMap.values());
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load server Page materials for pickup storage: " + e.getMessage());
        }
        // The fallback also applies when the server page map loads without error but holds no
        // materials.
        if (defaultTrackedMaterials.isEmpty()) {
            // fallback server Page
            defaultTrackedMaterials.addAll(Arrays.asList(
                    Material.COBBLESTONE,
                    Material.COBBLED_DEEPSLATE,
                    Material.DIORITE,
                    Material.ANDESITE,
                    Material.GRANITE,
                    Material.GRAVEL,
                    Material.DIRT,
                    Material.SAND,
                    Material.NETHERRACK
            ));
        }
    }

    /**
     * HIGHEST priority with ignoreCancelled false means pickups already cancelled by other
     * listeners still arrive here; they are handled by the fit check further down.
     */
    @EventHandler(ignoreCancelled = false, priority = EventPriority.HIGHEST)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        Item itemEntity = event.getItem();
        ItemStack itemStack = itemEntity.getItemStack();
        Material material = itemStack.getType();
        if (material == null || material == Material.AIR) return;
        // Non-block items such as tools are never stored and pass through to the normal pickup.
        if (!material.isBlock()) return;

        if (!plugin.isRealmAutodepositAllowed(player)) return;

        // feature gate: require tomeofechoes.autodeposit permission
        try {
            // A permission check that throws is treated as denied.
            if (!player.hasPermission("tomeofechoes.autodeposit")) return;
        } catch (Throwable ignored) {
            return;
        }
        UUID uuid = player.getUniqueId();

        // use party storage when the player is in a party and party deposit applies, otherwise personal pocket storage
        boolean isPartyStorage = false;
        PartyManager partyManager = plugin.getPartyManager();
        PartyManager.PartyRecord partyRecord = null;

        // Party storage needs the party manager, the riftlink autodeposit permission and
        // shouldOpenPartyTome all at once; if no party record is found, personal storage is used.
        if (partyManager != null && plugin.hasRiftlinkAutodepositPermission(player) && partyManager.shouldOpenPartyTome(player)) {
            partyRecord = partyManager.getPartyForMember(uuid);
            if (partyRecord != null) {
                isPartyStorage = true;
            }
        }

        boolean isFlexibleMode = plugin.getPocketTrackingManager() != null
                && plugin.getPocketTrackingManager().isPlayerSelectableTrackingEnabled();

        if (isPartyStorage) {
            if (!partyManager.isTrackedMaterial(partyRecord.id(), material)) {
                return; // untracked
            }
        } else if (isFlexibleMode) {
            int baseSlots = 1;
            int maxSlots = 9;
            try {
                // Both values are clamped to at least 1; if reading the config throws, the
                // defaults of 1 and 9 stand.
                baseSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.base", 1));
                maxSlots = Math.max(1, plugin.getConfig().getInt("pocket.slots.max", 9));
            } catch (Throwable ignored) {}
            // collect inventory contents to scan
            List<ItemStack> normalPockets = new ArrayList<>(Arrays.asList(player.getInventory().getContents()));
            // include placement pocket snapshot if present
            try {
                ItemStack placementSnap = plugin.getPlacementPocketSnapshot(uuid);
                if (placementSnap != null && placementSnap.getType() != Material.AIR) {
                    normalPockets.add(placementSnap);
                }
            } catch (Throwable ignored) {}
            // consider ender chest
            try {
                normalPockets.addAll(Arrays.asList(player.getEnderChest().getContents()));
            } catch (Throwable ignored) {}

            int slotCount = 0;
            try { slotCount = plugin.getStorageManager().getUpgradedSlots(uuid); } catch (Throwable ignored) {}
            // Zero, negative or failed slot lookups fall back to the base count; e.g. base 1, max
            // 9 and 12 upgraded slots gives min(max(1, 12), 9) = 9.
            if (slotCount <= 0) slotCount = baseSlots;

            slotCount = Math.min(Math.max(1, slotCount), maxSlots);

            if (!plugin.getPocketTrackingManager().isTracked(uuid, material, slotCount)) {
                return;
            }
        } else {
            if (!defaultTrackedMaterials.contains(material)) {
                return; // untracked
            }
        }

        // ensure player has a normal pocket in inv, ender chest or placement snapshot to allow storage (if not, ignore pickup)
        boolean has = hasAnyNormalPocket(player, uuid);
        // With no pocket item anywhere, the event is left untouched and vanilla pickup proceeds.
        if (!has) return;

        // A pickup cancelled elsewhere is left cancelled when the whole stack would fit in the
        // inventory; if it would not fit, it continues into storage.
        if (event.isCancelled() && canInventoryFit(player, itemStack)) {
            return;
        }

        int amount = itemStack.getAmount();
        // accepted is how many items of this stack storage takes, which can be fewer than the
        // stack size or zero.
        int accepted = isPartyStorage
                ? partyManager.getAcceptedDepositAmount(player, partyRecord.id(), material, amount)
                : plugin.getPocketAcceptedDepositAmount(uuid, material, amount);
        boolean cullOverflow = shouldCullOverflow(player, uuid);
        // With nothing accepted and no culling the event is left as it stands; with culling the
        // ground item is deleted and the full amount is reported.
        if (accepted <= 0) {
            if (!cullOverflow) return;

            // Clear overflow off the ground while keeping normal pickup storage intact.
            event.setCancelled(true);
            itemEntity.remove();
            plugin.showCullActionBar(player, material, amount);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, SoundCategory.PLAYERS, 0.35f, 1.3f);
            return;
        }

        // The lifetime count is increased for party and personal deposits alike, by the accepted
        // amount only.
        plugin.getStorageManager().recordLifetimeCollected(material.name(), accepted);

        if (isPartyStorage) {
            partyManager.addPartyAmount(player, partyRecord.id(), material.name(), accepted);
        } else {
            plugin.getStorageManager().addAmount(uuid, material.name(), accepted);
        }

        // Partial acceptance without culling sends the rest to the inventory and leaves what does
        // not fit on the ground; e.g. 64 picked up, 40 accepted, 24 offered, addItem returns 10,
        // so the ground entity is resized to 10.
        if (accepted < amount && !cullOverflow) {
            event.setCancelled(true);
            ItemStack overflow = itemStack.clone();
            overflow.setAmount(amount - accepted);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(overflow);

            int remainingOnGround = 0;
            for (ItemStack leftover : leftovers.values()) {
                if (leftover == null || leftover.getType() == Material.AIR) continue;
                remainingOnGround += Math.max(0, leftover.getAmount());
            }

            if (remainingOnGround <= 0) {
                itemEntity.remove();
            } else {
                ItemStack remainingStack = itemStack.clone();
                remainingStack.setAmount(remainingOnGround);
                itemEntity.setItemStack(remainingStack);
            }
        } else {
            // Covers full acceptance and partial acceptance with culling; removing the entity
            // destroys any unaccepted part, which is then reported.
            event.setCancelled(true);
            itemEntity.remove();
            if (cullOverflow && accepted < amount) {
                plugin.showCullActionBar(player, material, amount - accepted);
            }
        }
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, SoundCategory.PLAYERS, 0.5f, 1.0f);
    }

    /**
     * Culling needs a positive pocket item max, realm permission, the cull permission and the
     * player's own cull overflow setting; a missing check or any exception yields false.
     */
    private boolean shouldCullOverflow(Player player, UUID uuid) {
        if (player == null || uuid == null) return false;
        if (plugin.getPocketItemMax() <= 0) return false;
        if (!plugin.isRealmCullAllowed(player)) return false;
        try {
            if (!player.hasPermission("tomeofechoes.cull")) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            return plugin.getStorageManager() != null && plugin.getStorageManager().isCullOverflowEnabled(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Searches the inventory, then the ender chest, then the placement snapshot; an exception in
     * one source moves on to the next.
     */
    private boolean hasAnyNormalPocket(Player player, UUID uuid) {
        if (player == null || uuid == null) return false;
        try {
            // check inventory
            for (ItemStack invItem : player.getInventory().getContents()) {
                if (PocketItem.isPocketItem(invItem)) return true;
            }
        } catch (Throwable ignored) {}
        try {
            for (ItemStack ecItem : player.getEnderChest().getContents()) {
                if (PocketItem.isPocketItem(ecItem)) return true;
            }
        } catch (Throwable ignored) {}
        // check placement snapshot
        try {
            ItemStack snap = plugin.getPlacementPocketSnapshot(uuid);
            return PocketItem.isPocketItem(snap);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Null or air stacks and non-positive amounts count as fitting. Any empty slot means a fit;
     * otherwise free room in similar stacks is subtracted, e.g. 20 items against stacks at 60/64
     * and 50/64 leaves 20 − 4 − 14 = 2, so false.
     */
    private boolean canInventoryFit(Player player, ItemStack stack) {
        if (player == null || stack == null) return true;
        if (stack.getType() == Material.AIR) return true;

        int remaining = stack.getAmount();
        if (remaining <= 0) return true;

        ItemStack[] contents;
        try {
            // Storage contents exclude armor and offhand slots; if that call throws, the full
            // contents are used instead.
            contents = player.getInventory().getStorageContents();
        } catch (Throwable ignored) {
            contents = player.getInventory().getContents();
        }

        int maxPerStack = stack.getMaxStackSize();
        for (ItemStack existing : contents) {
            if (existing == null || existing.getType() == Material.AIR) {
                return true;
            }
            if (!existing.isSimilar(stack)) {
                continue;
            }

            // The smaller of the two stack limits sets the room in an existing stack.
            int max = Math.min(maxPerStack, existing.getMaxStackSize());
            int free = max - existing.getAmount();
            if (free <= 0) {
                continue;
            }

            remaining -= free;
            if (remaining <= 0) {
                return true;
            }
        }

        return false;
    }

}
