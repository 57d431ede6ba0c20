// Stand-in server: recipe matching at the crafting grid and the smithing table.
package com.example.standin;

import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;

final class StandInCrafting {
    private StandInCrafting() {}

    static NamespacedKey keyOf(Recipe recipe) { return ((Keyed) recipe).getKey(); }

    /** Fills the 3x3 grid row by row, shows the matching recipe's result and takes it. */
    static void craft(StandInServer server, StandInPlayer player, String[] cells) {
        StandInCraftingInventory grid = new StandInCraftingInventory(player);
        InventoryView view = player.openInventory(grid);
        try {
            fill(player, grid, 1, cells, 9);
            ShapedRecipe recipe = null;
            // Only shaped recipes are tried, so a shapeless recipe never gives a result here,
            // while the real server matches those too.
            for (Recipe candidate : server.getRecipes()) {
                if (candidate instanceof ShapedRecipe shaped && matches(shaped, grid.getMatrix())) {
                    recipe = shaped;
                    break;
                }
            }
            grid.setResult(recipe == null ? null : recipe.getResult());
            server.getPluginManager().callEvent(new PrepareItemCraftEvent(grid, view, false));
            if (grid.getResult() == null) {
                server.print("[" + player.getName() + "] craft: no result");
                return;
            }
            CraftItemEvent event = new CraftItemEvent(recipe, view, SlotType.RESULT, 0, ClickType.LEFT, takeAction(player));
            server.getPluginManager().callEvent(event);
            take(server, player, grid, 0, event, "craft");
        } finally {
            close(player, grid);
        }
    }

    /** Fills template, base and addition, shows the matching transform's result and takes it. */
    static void smith(StandInServer server, StandInPlayer player, String[] cells) {
        StandInSmithingInventory table = new StandInSmithingInventory(player);
        InventoryView view = player.openInventory(table);
        try {
            fill(player, table, 0, cells, 3);
            ItemStack result = null;
            // Only transform recipes are tried, so a smithing trim recipe never gives a result
            // here, while the real server applies those too.
            for (Recipe candidate : server.getRecipes()) {
                if (candidate instanceof SmithingTransformRecipe transform && transform.getTemplate().test(table.getInputTemplate())
                        && transform.getBase().test(table.getInputEquipment()) && transform.getAddition().test(table.getInputMineral())) {
                    // A transform keeps the base's meta on the recipe result's type.
                    result = table.getInputEquipment().clone();
                    result.setType(transform.getResult().getType());
                    result.setAmount(transform.getResult().getAmount());
                    break;
                }
            }
            PrepareSmithingEvent prepare = new PrepareSmithingEvent(view, result);
            server.getPluginManager().callEvent(prepare);
            table.setResult(prepare.getResult());
            if (table.getResult() == null) {
                server.print("[" + player.getName() + "] smith: no result");
                return;
            }
            InventoryClickEvent event = new InventoryClickEvent(view, SlotType.RESULT, 3, ClickType.LEFT, takeAction(player));
            server.getPluginManager().callEvent(event);
            take(server, player, table, 3, event, "smith");
        } finally {
            close(player, table);
        }
    }

    /** Cell tokens from the first slot on: - is empty, a material is one new item, #N is one item taken from inventory slot N. */
    private static void fill(StandInPlayer player, Inventory station, int first, String[] cells, int max) {
        if (cells.length > max) throw new IllegalArgumentException("at most " + max + " cells");
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i];
            if (cell.equals("-")) continue;
            ItemStack item;
            if (cell.startsWith("#")) {
                ItemStack source = player.getInventory().getItem(Integer.parseInt(cell.substring(1)));
                if (source == null) throw new IllegalArgumentException("inventory slot " + cell.substring(1) + " is empty");
                item = source.clone();
                item.setAmount(1);
                source.setAmount(source.getAmount() - 1);
            } else {
                Material type = Material.matchMaterial(cell);
                if (type == null) throw new IllegalArgumentException("unknown material " + cell);
                item = new ItemStack(type);
            }
            station.setItem(first + i, item);
        }
    }

    /** The shape fits anywhere in the grid, mirrored or not; every other cell must be empty. */
    private static boolean matches(ShapedRecipe recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();
        if (shape.length == 0) return false;
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        for (int top = 0; top + shape.length <= 3; top++) {
            for (int left = 0; left + shape[0].length() <= 3; left++) {
                if (matchesAt(shape, choices, matrix, top, left, false) || matchesAt(shape, choices, matrix, top, left, true)) return true;
            }
        }
        return false;
    }

    private static boolean matchesAt(String[] shape, Map<Character, RecipeChoice> choices, ItemStack[] matrix, int top, int left, boolean mirror) {
        int width = shape[0].length();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int r = row - top;
                int c = col - left;
                boolean inside = r >= 0 && r < shape.length && c >= 0 && c < width;
                // ' ' and characters without an ingredient stand for an empty cell.
                RecipeChoice choice = inside ? choices.get(shape[r].charAt(mirror ? width - 1 - c : c)) : null;
                ItemStack cell = matrix[row * 3 + col];
                if (choice == null ? !StandInInventory.isEmpty(cell) : !choice.test(cell)) return false;
            }
        }
        return true;
    }

    /** A left click on the result takes it with an empty cursor; with an item on the cursor it does nothing, as in vanilla. */
    private static InventoryAction takeAction(StandInPlayer player) {
        return player.getItemOnCursor() == null ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
    }

    /** Gives the result to the player and uses up one item of each input slot, unless the taking was cancelled or did nothing. */
    private static void take(StandInServer server, StandInPlayer player, Inventory station, int resultSlot, InventoryClickEvent event, String verb) {
        ItemStack result = station.getItem(resultSlot);
        if (event.getAction() == InventoryAction.NOTHING) {
            server.print("[" + player.getName() + "] " + verb + ": nothing taken, the cursor holds " + Console.describe(player.getItemOnCursor()));
            return;
        }
        if (event.isCancelled() || result == null) {
            server.print("[" + player.getName() + "] " + verb + (event.isCancelled() ? " cancelled" : ": no result"));
            return;
        }
        station.clear(resultSlot);
        // The result goes straight into the player's inventory, whereas on the real server a
        // PICKUP_ALL left click puts it on the cursor.
        player.give(result);
        // Every input loses one item and nothing is left in its place, unlike vanilla, which
        // leaves a container such as an empty bucket in the grid.
        for (int slot = 0; slot < station.getSize(); slot++) {
            ItemStack input = station.getItem(slot);
            if (input != null) input.setAmount(input.getAmount() - 1);
        }
        server.print("[" + player.getName() + "] " + verb + "ed " + Console.describe(result));
    }

    private static void close(StandInPlayer player, Inventory station) {
        if (player.getOpenView() != null && player.getOpenView().getTopInventory() == station) player.closeInventory();
    }
}
