// Stand-in for the event bus of the ad library com.smart.adlibrary, which is not served by any
// registry: keeps the registered handlers.
package com.smart.adlibrary.event;

import java.util.ArrayList;
import java.util.List;

public class EventManager {

    private static final EventManager instance = new EventManager();

    private final List<EventHandler> handlers = new ArrayList<>();

    public static EventManager getInstance() {
        return instance;
    }

    /**
     * Removes handler and drops its pending callbacks and messages.
     */
    public synchronized void unregister(EventHandler handler) {
        handlers.remove(handler);
        handler.removeCallbacksAndMessages(null);
    }
}
