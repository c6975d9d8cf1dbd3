package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMVCard;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 用于缓存联系人的名片（key为联系人jid）
 */
public class VCardMemoryCache implements MemoryCacheAware<String, SEIMVCard> {

    private Map<String, SEIMVCard> cacheMap = Collections.synchronizedMap(new HashMap<String, SEIMVCard>());

    private static VCardMemoryCache instance = new VCardMemoryCache();

    public synchronized static VCardMemoryCache getInstance() {
        return instance;
    }

    public boolean containsKey(String key) {
        return cacheMap.containsKey(key);
    }

    @Override
    public boolean put(String key, SEIMVCard value) {
        cacheMap.put(key, value);
        return true;
    }

    @Override
    public SEIMVCard get(String key) {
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
