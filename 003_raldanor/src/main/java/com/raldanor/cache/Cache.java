package com.raldanor.cache;

public interface Cache {

    Object get(String key);

    void add(String key, Object value);
}
