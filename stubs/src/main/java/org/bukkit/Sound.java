// Stand-in for the Bukkit 1.21 API (not the real server): the sounds the plugin names.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP
}
