/*
 * Process-wide single cache of SEIMPresence values, created when the class loads and returned by
 * every getInstance() call.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMPresence;

/**
 * 用于缓存联系人的在线状态（key为联系人的bare jid）
 */
public class PresenceMemoryCache extends MapMemoryCache<SEIMPresence> {

    private static PresenceMemoryCache instance = new PresenceMemoryCache();

    public synchronized static PresenceMemoryCache getInstance() {
        return instance;
    }
}
