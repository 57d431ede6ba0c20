package com.example.pocketdimension;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * In placement mode, a right-click on a block with the Tome in either hand calls one Echo of the
 * attuned block into shape against the clicked face.
 */
public class PocketPlacementListener implements Listener {

    private final PocketPlugin plugin;

    public PocketPlacementListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fires once per hand. Both events are cancelled so the clicked block and the other hand do not
     * react, and only the main-hand event places, so each click places at most one block.
     */
    @EventHandler(ignoreCancelled = true)
    public void onRightClickBlock(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        if (!plugin.getPocketModeManager().isPlacementModeEnabled(player.getUniqueId())) return;

        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        if (!PocketItem.isPocketItem(main) && !PocketItem.isPocketItem(off)) return;

        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        placeEcho(player, clicked.getRelative(event.getBlockFace()));
    }

    private void placeEcho(Player player, Block target) {
        // A party state that no longer matches the player's party ends placement mode here.
        PocketModeManager.PlacementState state = plugin.getValidatedPlacementState(player);
        if (state == null || state.material() == null) return;
        boolean party = state.sourceType() == PocketModeManager.PlacementSourceType.PARTY;

        boolean permitted = party ? plugin.hasRiftlinkPlacementPermission(player) : player.hasPermission("tomeofechoes.place");
        if (!permitted) {
            player.sendMessage("§5You don't have permission to do that.");
            return;
        }
        if (!plugin.isRealmPlacementAllowed(player)) {
            player.sendMessage("§5The Rift will not answer placement in this realm.");
            return;
        }
        if (plugin.getPlacementStoredAmount(player, state) <= 0) {
            player.sendMessage("§5The Rift answers with silence.");
            return;
        }

        // Only empty space is filled; the Echo never replaces an existing block.
        Material current = target.getType();
        if (current != Material.AIR && current != Material.CAVE_AIR && current != Material.VOID_AIR) return;

        Material material = state.material();
        target.setType(material);
        if (party) {
            plugin.getPartyManager().addPartyAmount(player, state.sourceId(), material.name(), -1);
        } else {
            plugin.getStorageManager().addAmount(player.getUniqueId(), material.name(), -1);
        }
        plugin.getStorageManager().incrementMetricCounter("placements_from_echoes", 1);
        plugin.showPlacementActionBar(player);
    }
}
