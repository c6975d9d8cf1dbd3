package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMUserInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 用于缓存好友的信息（key为好友jid）
 */
public class RosterUserInfoMemoryCache implements MemoryCacheAware<String, SEIMUserInfo> {

    private Map<String, SEIMUserInfo> cacheMap = Collections.synchronizedMap(new HashMap<String, SEIMUserInfo>());

    private static RosterUserInfoMemoryCache instance = new RosterUserInfoMemoryCache();

    public synchronized static RosterUserInfoMemoryCache getInstance() {
        return instance;
    }

    @Override
    public boolean put(String key, SEIMUserInfo value) {
        cacheMap.put(key, value);
        return true;
    }

    @Override
    public SEIMUserInfo get(String key) {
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
