package com.raldanor.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A store of values by key, kept for one user session.
 */
public class Cache {

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public Object get(String key) {
        return values.get(key);
    }

    public void add(String key, Object value) {
        values.put(key, value);
    }
}
