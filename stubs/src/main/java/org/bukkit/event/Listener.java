// Stand-in for the Bukkit 1.21 API (not the real server): marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
