// Stand-in for the Paper 1.21 API (not the real server): a player uses pick-block on a block.
package io.papermc.paper.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

// On Paper it extends PlayerPickItemEvent, which holds the handler list and the cancel flag; the
// plugin never names that class, so this stand-in declares both here. The data flag and the slots
// are not read by the plugin, so they are not kept.
public class PlayerPickBlockEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private boolean cancelled;

    public PlayerPickBlockEvent(Player player, Block block, boolean includeData, int targetSlot, int sourceSlot) {
        super(player);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
