// Stand-in for the Bukkit 1.21 API (not the real server): something identified by a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
