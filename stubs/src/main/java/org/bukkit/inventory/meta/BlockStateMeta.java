// Stand-in for the Bukkit 1.21 API (not the real server): item meta carrying a block state (shulker boxes).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
