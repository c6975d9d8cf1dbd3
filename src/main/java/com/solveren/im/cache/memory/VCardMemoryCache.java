/*
 * Process-wide single cache of SEIMVCard values; every getInstance() call returns the one eagerly
 * created instance.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMVCard;

/**
 * 用于缓存联系人的名片（key为联系人jid）
 */
public class VCardMemoryCache extends MapMemoryCache<SEIMVCard> {

    private static VCardMemoryCache instance = new VCardMemoryCache();

    public synchronized static VCardMemoryCache getInstance() {
        return instance;
    }
}
