// Stand-in server: a world, kept as a map from block coordinates to Material (air where unset).
package com.example.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final List<StandInItemEntity> droppedItems = new ArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    Material getType(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    void setType(int x, int y, int z, Material type) {
        if (type == null || type.isAir()) blocks.remove(List.of(x, y, z)); else blocks.put(List.of(x, y, z), type);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        StandInItemEntity entity = new StandInItemEntity(this, location, item.clone());
        droppedItems.add(entity);
        server.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount() + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return entity;
    }

    public List<StandInItemEntity> getDroppedItems() { return droppedItems; }
}
