// Stand-in for the Bukkit 1.21 API (not the real server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
