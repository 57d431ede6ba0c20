// Stand-in for the Bukkit 1.21 API (not the real server): a smithing table (template, base, addition, result).
package org.bukkit.inventory;

public interface SmithingInventory extends Inventory {
    ItemStack getResult();

    void setResult(ItemStack newResult);

    ItemStack getInputTemplate();

    ItemStack getInputEquipment();

    ItemStack getInputMineral();
}
