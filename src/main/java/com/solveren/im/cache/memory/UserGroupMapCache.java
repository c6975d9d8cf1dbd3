/*
 * Process-wide single cache mapping keys to plain strings, created when the class loads.
 */
package com.solveren.im.cache.memory;

/**
 * 用于缓存好友所在的分组名（key为好友jid）
 */
public class UserGroupMapCache extends MapMemoryCache<String> {

    private static UserGroupMapCache instance = new UserGroupMapCache();

    public synchronized static UserGroupMapCache getInstance() {
        return instance;
    }
}
