// Stand-in for the Bukkit 1.21 API (not the real server): a shulker box state with its 27-slot inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface ShulkerBox extends BlockState, InventoryHolder {
}
