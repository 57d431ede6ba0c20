// Stand-in server: a smithing table: 0 template, 1 base, 2 addition, 3 result.
package com.example.standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

public class StandInSmithingInventory extends StandInInventory implements SmithingInventory {
    public StandInSmithingInventory(InventoryHolder holder) {
        super(holder, InventoryType.SMITHING, "Upgrade Gear");
    }

    @Override
    public ItemStack getInputTemplate() {
        return getItem(0);
    }

    @Override
    public ItemStack getInputEquipment() {
        return getItem(1);
    }

    @Override
    public ItemStack getInputMineral() {
        return getItem(2);
    }

    @Override
    public ItemStack getResult() {
        return getItem(3);
    }

    /**
     * Slot 3 changes only here; placing inputs works out no result, unlike a running server.
     */
    @Override
    public void setResult(ItemStack newResult) {
        setItem(3, newResult);
    }
}
