// Stand-in for the Bukkit 1.21 API (not the real server): a player swung an arm.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAnimationEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    // The animation type is not read by the plugin, so it is not kept.
    public PlayerAnimationEvent(Player player, PlayerAnimationType playerAnimationType) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
