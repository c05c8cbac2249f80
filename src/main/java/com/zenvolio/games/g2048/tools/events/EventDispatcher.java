package com.zenvolio.games.g2048.tools.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners by event type and calls them when an event of that type is dispatched. Events
 * may come from worker threads, and listeners may remove or add themselves while being called.
 */
public class EventDispatcher {

    public interface EventListener<T extends Event> {
        void onEvent(T event);
    }

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public synchronized void addEventListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        // A listener is registered once per type; adding it again is ignored.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeEventListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatchEvent(Event event) {
        // The target is set even when no listener is registered for the type.
        event.setTarget(this);
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> list = listeners.get(event.getType());
            if (list == null) {
                return;
            }
            // Listeners run on a copy outside the lock, so they may add or remove listeners and
            // other threads can dispatch meanwhile.
            copy = new ArrayList<>(list);
        }
        for (EventListener listener : copy) {
            listener.onEvent(event);
        }
    }
}
