/*
 * Key-value cache contract that MapMemoryCache implements over a synchronized map.
 */
package com.solveren.im.cache.memory;

import java.util.Collection;

/**
 * 内存缓存的接口
 */
public interface MemoryCacheAware<K, V> {

    boolean put(K key, V value);

    V get(K key);

    void remove(K key);

    Collection<K> keys();

    void clear();
}
