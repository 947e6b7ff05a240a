package com.raldanor.cache;

public class CacheManager {

    public Cache get() {
        throw new UnsupportedOperationException();
    }
}
