// Stand-in server: the plugin manager; events go through StandInEvents.
package com.example.standin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;

    StandInPluginManager(StandInServer server) { this.server = server; }

    /**
     * Listeners go through static StandInEvents methods instead of being kept by this manager as
     * Bukkit's are.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) { StandInEvents.registerEvents(listener, plugin); }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        StandInEvents.registerEvent(event, listener, priority, executor, plugin, ignoreCancelled);
    }

    @Override
    public void callEvent(Event event) { StandInEvents.callEvent(event); }

    @Override
    public void disablePlugin(Plugin plugin) { server.disable(plugin); }
}
