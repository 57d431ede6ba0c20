// Stand-in for the Bukkit 1.21 API (not the real server): a click in an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;
    private final ClickType click;
    private final InventoryAction action;

    // slot is the raw slot of the view.
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.clickedInventory = slot < 0 ? null : view.getInventory(slot);
        this.whichSlot = clickedInventory == null ? slot : view.convertSlot(slot);
        this.click = click;
        this.action = action;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ClickType getClick() {
        return click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return whichSlot;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /**
     * With no clicked inventory this always gives null, unlike Bukkit, which for an OUTSIDE slot
     * returns the stack last passed to setCurrentItem.
     */
    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    /**
     * With no clicked inventory the stack is dropped here, whereas Bukkit keeps it for
     * getCurrentItem.
     */
    public void setCurrentItem(ItemStack stack) {
        if (clickedInventory != null) {
            clickedInventory.setItem(whichSlot, stack);
        }
    }

    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public void setCursor(ItemStack stack) {
        getView().setCursor(stack);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
