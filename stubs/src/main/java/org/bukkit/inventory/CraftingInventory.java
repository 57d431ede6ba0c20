// Stand-in for the Bukkit 1.21 API (not the real server): a crafting grid and its result slot.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack getResult();

    ItemStack[] getMatrix();

    void setResult(ItemStack newResult);

    void setMatrix(ItemStack[] contents);
}
