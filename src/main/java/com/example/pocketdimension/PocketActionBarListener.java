/*
 * Listens for hotbar slot changes and, for a player in placement mode who selects a pocket item,
 * schedules a refresh of that player's placement highlight and action bar on the next server tick.
 * Placement mode is read from the plugin's pocket mode manager both before scheduling and again
 * inside the task, so a mode switched off in between skips the refresh.
 */
package com.example.pocketdimension;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

/**
 * When placement mode is active, keep the action bar updated as the player changes hotbar selection.
 */
public class PocketActionBarListener implements Listener {

    private final PocketPlugin plugin;

    public PocketActionBarListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority with ignoreCancelled means it only reacts to slot changes that other
     * listeners let stand, and it never alters the event.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onHotbarSwitch(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        if (id == null) return;

        if (!plugin.getPocketModeManager().isPlacementModeEnabled(id)) return;

        int newSlot = event.getNewSlot();
        if (newSlot < 0) return;

        ItemStack newItem;
        try {
            newItem = p.getInventory().getItem(newSlot);
        } catch (Throwable ignored) {
            return;
        }
        if (!PocketItem.isPocketItem(newItem)) return;

        // Defer to the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                UUID pid = p.getUniqueId();
                if (!plugin.getPocketModeManager().isPlacementModeEnabled(pid)) return;
                // Refresh highlight + action bar.
                plugin.applyPlacementGlint(p, true);
                plugin.showPlacementActionBar(p);
            } catch (Throwable ignored) {}
        });
    }
}
