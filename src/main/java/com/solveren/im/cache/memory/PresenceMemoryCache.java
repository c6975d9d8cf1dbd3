package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMPresence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 用于缓存联系人的在线状态（key为联系人的bare jid）
 */
public class PresenceMemoryCache implements MemoryCacheAware<String, SEIMPresence> {

    private Map<String, SEIMPresence> cacheMap = Collections.synchronizedMap(new HashMap<String, SEIMPresence>());

    private static PresenceMemoryCache instance = new PresenceMemoryCache();

    public synchronized static PresenceMemoryCache getInstance() {
        return instance;
    }

    @Override
    public boolean put(String key, SEIMPresence value) {
        cacheMap.put(key, value);
        return true;
    }

    @Override
    public SEIMPresence get(String key) {
        return cacheMap.get(key);
    }

    @Override
    public void remove(String key) {
        cacheMap.remove(key);
    }

    @Override
    public Collection<String> keys() {
        synchronized (cacheMap) {
            return new HashSet<String>(cacheMap.keySet());
        }
    }

    @Override
    public void clear() {
        cacheMap.clear();
    }
}
