// Stand-in server: an open view; raw slots number the top inventory first, then the player's main inventory
// (inventory slots 9-35) and the hotbar (0-8), as a server does.
package com.example.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandInView implements InventoryView {
    private final StandInPlayer player;
    private final Inventory top;
    private final String title;

    StandInView(StandInPlayer player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return player.getInventory(); }

    @Override
    public HumanEntity getPlayer() { return player; }

    @Override
    public String getTitle() { return title; }

    /**
     * Only the top and 36 player slots count; a server's view of the player's own 2x2 grid also
     * has armour and off-hand raw slots, which never appear here.
     */
    public int countSlots() { return top.getSize() + 36; }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }

    @Override
    public ItemStack getCursor() { return player.getItemOnCursor(); }

    @Override
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
}
