// Stand-in server: a shulker box state, as a shulker box item's meta holds it.
package com.example.standin;

import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class StandInShulkerBox implements ShulkerBox {
    private final StandInInventory inventory = new StandInInventory(this, InventoryType.SHULKER_BOX, "Shulker Box");

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    StandInShulkerBox copy() {
        StandInShulkerBox copy = new StandInShulkerBox();
        copy.inventory.setContents(inventory.getContents());
        return copy;
    }
}
