// Stand-in for the Bukkit 1.21 API (not the real server): a handler failed.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable throwable) {
        super(throwable);
    }
}
