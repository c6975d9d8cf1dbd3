package com.solveren.im.cache.memory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 用于缓存好友所在的分组名（key为好友jid）
 */
public class UserGroupMapCache implements MemoryCacheAware<String, String> {

    private Map<String, String> cacheMap = Collections.synchronizedMap(new HashMap<String, String>());

    private static UserGroupMapCache instance = new UserGroupMapCache();

    public synchronized static UserGroupMapCache getInstance() {
        return instance;
    }

    @Override
    public boolean put(String key, String value) {
        cacheMap.put(key, value);
        return true;
    }

    @Override
    public String get(String key) {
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
