package com.example.pocketdimension;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Ends placement mode for a player who quits, so neither the attunement nor its action bar loop
 * outlives them.
 */
public class PocketPlacementCleanupListener implements Listener {

    private final PocketPlugin plugin;

    public PocketPlacementCleanupListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getPocketModeManager().isPlacementModeEnabled(player.getUniqueId())) return;
        plugin.disablePlacementMode(player);
    }
}
