// Stand-in for the Bukkit 1.21 API (not the real server): something that owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
