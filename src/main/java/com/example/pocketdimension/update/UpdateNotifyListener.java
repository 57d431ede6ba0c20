/*
 * On each join by an op, sends two chat lines, the running version beside the latest found version
 * and then the download URL, unless the config switch is off or the plugin reports no update.
 */
package com.example.pocketdimension.update;

import com.example.pocketdimension.PocketPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells an op who joins that a newer version was found by the last update check.
 */
public class UpdateNotifyListener implements Listener {

    private final PocketPlugin plugin;

    public UpdateNotifyListener(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp()) return;
        // The fallback is true, so a config without this key still notifies ops.
        if (!plugin.getConfig().getBoolean("update-check.notify-ops-on-join", true)) return;
        if (!plugin.isUpdateAvailable()) return;

        player.sendMessage("§dTome of Echoes§7: A new version is available: §f"
                + plugin.getDescription().getVersion() + "§7 -> §f" + plugin.getLatestAvailableVersion());
        player.sendMessage("§7Download: §f" + plugin.getUpdateDownloadUrl());
    }
}
