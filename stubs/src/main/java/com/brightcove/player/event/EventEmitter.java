// Stand-in for the player SDK (not served by any registry): the player's event bus.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches events synchronously, on the emitting thread. The listeners of a type run in the
 * order they were added; default listeners (see {@link Default}) run after the others.
 */
public class EventEmitter {
    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public void on(String type, EventListener listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Adds a listener that runs for the next event of the type only. */
    public void once(String type, EventListener listener) {
        on(type, new Once(type, listener));
    }

    public void off(String type, EventListener listener) {
        List<EventListener> typeListeners = listeners.get(type);
        if (typeListeners != null) {
            typeListeners.remove(listener);
        }
    }

    public void emit(String type) {
        emit(type, new HashMap<>());
    }

    public void emit(String type, Map<String, Object> properties) {
        Event event = new Event(type);
        event.properties = properties;
        List<EventListener> registered = listeners.getOrDefault(type, new CopyOnWriteArrayList<>());
        List<EventListener> defaults = new ArrayList<>();
        for (EventListener listener : registered) {
            if (isDefault(listener)) {
                defaults.add(listener);
            } else if (!event.isPropagationStopped() && registered.contains(listener)) {
                listener.processEvent(event);
            }
        }
        for (EventListener listener : defaults) {
            if (!event.isDefaultPrevented() && registered.contains(listener)) {
                listener.processEvent(event);
            }
        }
    }

    private static boolean isDefault(EventListener listener) {
        EventListener target = listener instanceof Once ? ((Once) listener).listener : listener;
        try {
            return target.getClass().getMethod("processEvent", Event.class).isAnnotationPresent(Default.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private final class Once implements EventListener {
        private final String type;
        private final EventListener listener;

        private Once(String type, EventListener listener) {
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void processEvent(Event event) {
            // Only the thread that removes it runs it, so it runs a single time.
            List<EventListener> typeListeners = listeners.get(type);
            if (typeListeners != null && typeListeners.remove(this)) {
                listener.processEvent(event);
            }
        }
    }
}
