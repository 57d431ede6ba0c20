// Stand-in server: a crafting table or the inventory screen's grid: slot 0 the result, then the 3x3 or 2x2 grid row by row.
package com.example.standin;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {
    public StandInCraftingInventory(InventoryHolder holder) {
        this(holder, InventoryType.WORKBENCH);
    }

    StandInCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, "Crafting");
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    /**
     * Filling the grid works out no result; slot 0 changes only through setResult, while a running
     * server rechecks recipes when the grid changes.
     */
    @Override
    public void setMatrix(ItemStack[] contents) {
        if (contents.length > getSize() - 1) throw new IllegalArgumentException("Invalid matrix size (" + contents.length + ")");
        for (int i = 1; i < getSize(); i++) setItem(i, i - 1 < contents.length ? contents[i - 1] : null);
    }
}
