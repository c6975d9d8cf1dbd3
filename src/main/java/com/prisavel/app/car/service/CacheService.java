/*
 * Key-to-object cache contract with single-key and full eviction.
 */
package com.prisavel.app.car.service;

public interface CacheService {
    void put(String key, Object value);

    Object get(String key);

    void evict(String key);

    void evictAll();
}
