/*
 * Handles the GUI reload command: it checks permission, calls the plugin's reloadGui and reports
 * success or failure to the sender.
 */
package com.example.pocketdimension;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Command to reload the Tome GUI config without restarting the server.
 */
public class ReloadGuiCommand implements CommandExecutor {

    private final PocketPlugin plugin;

    public ReloadGuiCommand(PocketPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Holding any one of the three nodes is enough.
        if (!sender.hasPermission("tomeofechoes.reload")
                && !sender.hasPermission("tomeofechoes.admin.reload")
                && !sender.hasPermission("pocketdimension.reload")) {
            sender.sendMessage("§5You don't have permission to do that.");
            return true;
        }

        sender.sendMessage("§eListening for the Rift... (reloading GUI)");

        // The reload's success or failure is reported back as a boolean.
        boolean ok = plugin.reloadGui();

        if (ok) {
            sender.sendMessage("§aThe Tome's sigils realign.");
        } else {
            sender.sendMessage("§5Failed to reload Tome GUI. Check console for details.");
        }

        // Returning true in every branch keeps Bukkit from printing the command's usage text.
        return true;
    }
}
