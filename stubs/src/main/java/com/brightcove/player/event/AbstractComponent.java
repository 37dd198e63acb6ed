// Stand-in for the player SDK (not served by any registry): base of the components on the event bus.
package com.brightcove.player.event;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractComponent {
    protected EventEmitter eventEmitter;

    private final List<Map.Entry<String, EventListener>> addedListeners = new ArrayList<>();

    public AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = eventEmitter;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    protected void addListener(String type, EventListener listener) {
        eventEmitter.on(type, listener);
        addedListeners.add(new SimpleEntry<>(type, listener));
    }

    /** Removes every listener that this component added. */
    public void removeListeners() {
        for (Map.Entry<String, EventListener> entry : addedListeners) {
            eventEmitter.off(entry.getKey(), entry.getValue());
        }
        addedListeners.clear();
    }
}
