// Stand-in for the Bukkit 1.21 API (not the real server): the registered handlers of one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    // Kept in priority order; equal priorities stay in registration order.
    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    /**
     * Registering the same listener twice adds it twice here, whereas Bukkit throws
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    public static void unregisterAll(Listener listener) {
        removeAll(l -> l.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        removeAll(l -> l.getPlugin() == plugin);
    }

    private static void removeAll(Predicate<RegisteredListener> filter) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) {
                synchronized (list) {
                    list.listeners.removeIf(filter);
                }
            }
        }
    }
}
