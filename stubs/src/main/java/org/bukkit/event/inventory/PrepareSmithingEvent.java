// Stand-in for the Bukkit 1.21 API (not the real server): a smithing table's inputs changed.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

// Like on Paper, it shares the handler list of PrepareInventoryResultEvent.
public class PrepareSmithingEvent extends PrepareInventoryResultEvent {
    public PrepareSmithingEvent(InventoryView inventory, ItemStack result) {
        super(inventory, result);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
