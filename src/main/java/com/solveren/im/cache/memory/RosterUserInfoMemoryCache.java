/*
 * Eagerly created, process-wide single cache of SEIMUserInfo values; getInstance() always returns
 * the same object, so all callers share its contents.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMUserInfo;

/**
 * 用于缓存好友的信息（key为好友jid）
 */
public class RosterUserInfoMemoryCache extends MapMemoryCache<SEIMUserInfo> {

    private static RosterUserInfoMemoryCache instance = new RosterUserInfoMemoryCache();

    public synchronized static RosterUserInfoMemoryCache getInstance() {
        return instance;
    }
}
