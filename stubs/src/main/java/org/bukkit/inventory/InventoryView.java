// Stand-in for the Bukkit 1.21 API (not the real server): an open inventory window; raw slots number the top inventory first.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    ItemStack getCursor();

    void setCursor(ItemStack item);

    String getTitle();
}
