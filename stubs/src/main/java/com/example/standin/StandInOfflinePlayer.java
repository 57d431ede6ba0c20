// Stand-in server: the record of a player who is not online.
package com.example.standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;
    /**
     * Fixed when the record is made, while Bukkit reads it from the saved player data.
     */
    private final boolean playedBefore;

    StandInOfflinePlayer(StandInServer server, UUID uuid, String name, boolean playedBefore) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return getPlayer() != null; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    @Override
    public Player getPlayer() { return server.getPlayer(uuid); }
}
