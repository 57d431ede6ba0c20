// Stand-in for the Bukkit 1.21 API (not the real server): which arm a swing animation used.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING,
    OFF_ARM_SWING
}
