/*
 * Holds at most one pending task per handler tree factory class, in insertion order; adding the
 * same class again replaces its arguments but keeps its place. addTaskFromCache runs only the
 * oldest entry through the client's monetizeMethod with the flag true, then removes it, all while
 * holding the map's lock.
 */
package com.belvaren.monetize.core;

import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches payment tasks so they can be run later, one at a time.
 */
class TasksCache {

    private final Map<Class<? extends HandlerTreeFactory>, Bundle> cache;
    private Monetize client;

    TasksCache(Monetize client) {
        this.client = client;
        cache = new LinkedHashMap<>();
    }

    void addTaskFromCache() {
        synchronized (cache) {
            Iterator<Map.Entry<Class<? extends HandlerTreeFactory>, Bundle>> itr = cache.entrySet().iterator();
            if (itr.hasNext()) {
                Map.Entry<Class<? extends HandlerTreeFactory>, Bundle> entry = itr.next();
                client.monetizeMethod(entry.getKey(), entry.getValue(), true);
                cache.remove(entry.getKey());
            }
        }
    }

    void addToCache(Class<? extends HandlerTreeFactory> clazz, Bundle args) {
        synchronized (cache) {
            cache.put(clazz, args);
        }
    }
}
