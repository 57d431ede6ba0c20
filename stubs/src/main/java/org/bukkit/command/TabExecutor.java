// Stand-in for the Bukkit 1.21 API (not the real server): an executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
