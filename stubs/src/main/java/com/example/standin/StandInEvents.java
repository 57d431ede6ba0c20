// Stand-in server: event registration and dispatch behind the PluginManager.
package com.example.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public final class StandInEvents {
    private StandInEvents() {
    }

    // Registers every public @EventHandler method (inherited ones included) that takes one event.
    public static void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers non-public handlers
        // declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe("Invalid event handler " + method + ": it must take one event");
                continue;
            }
            Class<? extends Event> type = parameters[0].asSubclass(Event.class);
            method.setAccessible(true);
            // Handler lists are shared with subclasses and superclasses, so the type is checked here.
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            };
            registerEvent(type, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    public static void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlerListOf(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    // Runs the handlers from LOWEST to MONITOR; a failing handler is logged and the rest still run.
    public static void callEvent(Event event) {
        // No thread check is made, so events run on any thread, whereas Bukkit throws when a
        // synchronous event is fired off the main thread.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                registration.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + registration.getListener().getClass().getName(), cause);
            }
        }
    }

    // The event class or its nearest superclass that declares a static getHandlerList().
    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read the handler list of " + type.getName(), e);
            }
        }
        // Bukkit throws IllegalPluginAccessException when no class up the chain declares a handler
        // list, but this stub throws IllegalArgumentException.
        throw new IllegalArgumentException("No static getHandlerList() for event " + type.getName());
    }
}
