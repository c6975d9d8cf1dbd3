/*
 * Puts one synchronized HashMap behind the MemoryCacheAware interface. Each single-key call locks
 * the map by itself, so a containsKey followed by a get can see two different states of the map.
 */
package com.solveren.im.cache.memory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A thread-safe in-memory cache keyed by jid.
 */
public class MapMemoryCache<V> implements MemoryCacheAware<String, V> {

    private final Map<String, V> cacheMap = Collections.synchronizedMap(new HashMap<String, V>());

    public boolean containsKey(String key) {
        return cacheMap.containsKey(key);
    }

    @Override
    public boolean put(String key, V value) {
        cacheMap.put(key, value);
        // Always reports success; a put on an existing key replaces its value.
        return true;
    }

    @Override
    public V get(String key) {
        return cacheMap.get(key);
    }

    @Override
    public void remove(String key) {
        cacheMap.remove(key);
    }

    @Override
    public Collection<String> keys() {
        // Iterating a synchronized map's key set needs the map's own lock. The copy lets callers
        // iterate without holding that lock, and later changes to the map do not affect it.
        synchronized (cacheMap) {
            return new HashSet<String>(cacheMap.keySet());
        }
    }

    @Override
    public void clear() {
        cacheMap.clear();
    }
}
