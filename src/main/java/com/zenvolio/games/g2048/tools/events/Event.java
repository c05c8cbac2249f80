package com.zenvolio.games.g2048.tools.events;

/**
 * An event of a named type; the dispatcher that sends it becomes its target.
 */
public class Event {

    private final String type;
    private Object target;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Package-private: only EventDispatcher sets it, and the last dispatcher to send the event
     * wins.
     */
    void setTarget(Object target) {
        this.target = target;
    }
}
