// Stand-in for the player SDK (not served by any registry): a player event, its type and properties.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {
    public Map<String, Object> properties = new HashMap<>();

    private final String type;
    private boolean defaultPrevented;
    private boolean propagationStopped;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** Keeps the default listeners of this event from running. */
    public void preventDefault() {
        defaultPrevented = true;
    }

    /** Keeps the ordinary listeners still to come from running. */
    public void stopPropagation() {
        propagationStopped = true;
    }

    boolean isDefaultPrevented() {
        return defaultPrevented;
    }

    boolean isPropagationStopped() {
        return propagationStopped;
    }

    public int getIntegerProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLongProperty(String key) {
        Object value = properties.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
