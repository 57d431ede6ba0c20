// Stand-in for the Bukkit 1.21 API (not the real server): a recipe and what it makes.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
