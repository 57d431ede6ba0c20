// Stand-in for the Bukkit 1.21 API (not the real server): the hand an action was made with.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
