// Stand-in server: a player's inventory: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand.
package com.example.standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int OFF_HAND = 40;
    private int heldSlot;

    public StandInPlayerInventory(InventoryHolder owner) {
        super(owner, InventoryType.PLAYER, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** The selected hotbar slot, 0 to 8. */
    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the field changes; Bukkit also tells the player's client which hotbar slot is held.
        heldSlot = slot;
    }

    // Like Bukkit, an empty hand is an AIR stack rather than null.
    private ItemStack inSlot(int slot) {
        ItemStack item = getItem(slot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return inSlot(heldSlot);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return inSlot(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
