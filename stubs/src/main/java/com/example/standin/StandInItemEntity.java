// Stand-in server: an item lying in a world.
package com.example.standin;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;

public final class StandInItemEntity implements Item {
    private final StandInWorld world;
    private final Location location;
    private final UUID uuid = UUID.randomUUID();
    private ItemStack stack;
    private boolean removed;

    StandInItemEntity(StandInWorld world, Location location, ItemStack stack) {
        this.world = world;
        this.location = location;
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() { return stack; }

    @Override
    public void setItemStack(ItemStack stack) { this.stack = stack; }

    @Override
    public void remove() {
        removed = true;
        if (world != null) world.getDroppedItems().remove(this);
    }

    public boolean isDead() { return removed; }

    @Override
    public Location getLocation() { return location; }

    @Override
    public World getWorld() { return world; }

    @Override
    public UUID getUniqueId() { return uuid; }

    /**
     * Always 1, whereas a real entity's count grows each tick.
     */
    @Override
    public int getTicksLived() { return 1; }

    /**
     * Empty for any key, whereas a real server returns values stored through setMetadata.
     */
    @Override
    public List<MetadataValue> getMetadata(String key) { return List.of(); }

    @Override
    public void sendMessage(String message) {}

    @Override
    public String getName() { return "Item"; }

    @Override
    public boolean hasPermission(String name) { return false; }

    @Override
    public boolean isOp() { return false; }
}
