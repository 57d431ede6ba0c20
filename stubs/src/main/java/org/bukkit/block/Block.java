// Stand-in for the Bukkit 1.21 API (not the real server): a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    Block getRelative(BlockFace face);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();
}
