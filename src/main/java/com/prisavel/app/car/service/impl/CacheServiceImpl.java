/*
 * Keeps values by string key in one HashMap, with every method synchronized on the instance so
 * threads can share it. Null keys and values are accepted, and get cannot tell a stored null from
 * a missing key.
 */
package com.prisavel.app.car.service.impl;

import com.prisavel.app.car.service.CacheService;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of the process: entries live until evicted or the process ends.
 */
public class CacheServiceImpl implements CacheService {

    private final Map<String, Object> cache = new HashMap<String, Object>();

    @Override
    public synchronized void put(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public synchronized Object get(String key) {
        return cache.get(key);
    }

    @Override
    public synchronized void evict(String key) {
        cache.remove(key);
    }

    @Override
    public synchronized void evictAll() {
        cache.clear();
    }
}
