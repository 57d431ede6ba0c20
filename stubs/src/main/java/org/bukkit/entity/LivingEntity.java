// Stand-in for the Bukkit 1.21 API (not the real server): a living entity.
package org.bukkit.entity;

import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
    Block getTargetBlockExact(int maxDistance);
}
