// Stand-in for the Bukkit 1.21 API (not the real server): a snapshot of a block's state.
package org.bukkit.block;

public interface BlockState {
}
