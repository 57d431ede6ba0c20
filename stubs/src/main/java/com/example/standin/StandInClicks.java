// Stand-in server: clicks and drags in the open view (the inventory screen when none is open), with the plain vanilla
// effect when nobody cancels them.
package com.example.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

final class StandInClicks {
    private StandInClicks() {}

    static void click(StandInServer server, StandInPlayer player, int rawSlot, String clickType) {
        StandInView view = player.getOpenViewOrInventoryScreen();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) throw new IllegalArgumentException("no raw slot " + rawSlot + " in the view");
        ClickType click = ClickType.valueOf(clickType.toUpperCase());
        // A click on a crafting or smithing result fires a plain InventoryClickEvent here, whereas
        // a real server fires its CraftItemEvent or SmithItemEvent subclass.
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(view, rawSlot), rawSlot, click, action(view, player, rawSlot, click));
        server.getPluginManager().callEvent(event);
        // Listeners may have changed the slot or the cursor: the click acts on what is there now.
        if (!event.isCancelled()) apply(view, player, rawSlot, action(view, player, rawSlot, click));
        server.print("[" + player.getName() + "] clicked raw slot " + rawSlot + " (" + click + ")" + (event.isCancelled() ? " cancelled" : ""));
    }

    /** A left drag: the cursor stack is split evenly over the slots that can take it, the rest stays on the cursor. */
    static void drag(StandInServer server, StandInPlayer player, int[] rawSlots) {
        // Only left drags exist here; a real server also has right drags, which put one item into
        // each slot.
        StandInView view = player.getOpenViewOrInventoryScreen();
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null) throw new IllegalArgumentException(player.getName() + " has nothing on the cursor");
        List<Integer> slots = new ArrayList<>();
        for (int raw : rawSlots) {
            if (raw < 0 || raw >= view.countSlots() || slots.contains(raw) || isResult(view, raw)) continue;
            ItemStack there = view.getItem(raw);
            if (there == null || there.isSimilar(cursor) && there.getAmount() < there.getMaxStackSize()) slots.add(raw);
        }
        int each = slots.isEmpty() ? 0 : cursor.getAmount() / slots.size();
        if (each == 0) throw new IllegalArgumentException("cannot spread " + Console.describe(cursor) + " over " + slots.size() + " slots");
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int left = cursor.getAmount();
        for (int raw : slots) {
            ItemStack there = view.getItem(raw);
            int before = there == null ? 0 : there.getAmount();
            int put = Math.min(each, cursor.getMaxStackSize() - before);
            newItems.put(raw, withAmount(cursor, before + put));
            left -= put;
        }
        ItemStack newCursor = left > 0 ? withAmount(cursor, left) : null;
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), false, newItems);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            newItems.forEach(view::setItem);
            player.setItemOnCursor(newCursor);
        }
        server.print("[" + player.getName() + "] dragged " + Console.describe(cursor) + " over raw slots " + slots + (event.isCancelled() ? " cancelled" : ""));
    }

    private static boolean isResult(StandInView view, int rawSlot) {
        Inventory top = view.getTopInventory();
        return top instanceof CraftingInventory && rawSlot == 0 || top instanceof SmithingInventory && rawSlot == 3;
    }

    private static SlotType slotType(StandInView view, int rawSlot) {
        Inventory top = view.getTopInventory();
        if (isResult(view, rawSlot)) return SlotType.RESULT;
        if (rawSlot < top.getSize()) return top instanceof CraftingInventory || top instanceof SmithingInventory ? SlotType.CRAFTING : SlotType.CONTAINER;
        return view.convertSlot(rawSlot) < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    /** What vanilla does for this click on the slot with the cursor as they are. A result slot can only be taken from. */
    private static InventoryAction action(StandInView view, StandInPlayer player, int rawSlot, ClickType click) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        boolean result = isResult(view, rawSlot);
        if (click.isShiftClick()) return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        // Only left, right and shift clicks act here: number keys, drop, middle and double clicks
        // give NOTHING, whereas vanilla swaps with the hotbar, drops, clones or collects to the
        // cursor.
        if (click != ClickType.LEFT && click != ClickType.RIGHT) return InventoryAction.NOTHING;
        if (cursor == null) {
            if (current == null) return InventoryAction.NOTHING;
            return click == ClickType.LEFT || result ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        }
        if (result) return InventoryAction.NOTHING;
        if (current == null) return click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = current.getMaxStackSize() - current.getAmount();
        if (room <= 0) return InventoryAction.NOTHING;
        if (click == ClickType.RIGHT) return InventoryAction.PLACE_ONE;
        return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private static void apply(StandInView view, StandInPlayer player, int rawSlot, InventoryAction action) {
        ItemStack current = view.getItem(rawSlot);
        ItemStack cursor = player.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                player.setItemOnCursor(withAmount(current, half));
                current.setAmount(current.getAmount() - half);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int before = current == null ? 0 : current.getAmount();
                int moved = action == InventoryAction.PLACE_ONE ? 1 : Math.min(cursor.getAmount(), cursor.getMaxStackSize() - before);
                view.setItem(rawSlot, withAmount(cursor, before + moved));
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, other.addItem(current).get(0));
            }
            default -> {}
        }
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }
}
