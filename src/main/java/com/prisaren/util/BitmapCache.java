/*
 * Keeps decoded bitmaps in a two-level in-memory cache keyed by URL string. putBitmap stores into
 * a bounded hard LRU; anything leaving that level, whether by eviction, replacement or evictAll,
 * is handed to an access-ordered map of soft references, where the garbage collector may reclaim
 * it. getBitmap looks in the hard level first and then in the soft level, dropping soft entries
 * whose bitmap has been collected. Each level is locked on its own object, and cleanCache recycles
 * what the soft level still holds before emptying both levels.
 */
package com.prisaren.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bitmap一级缓存
 *
 */
public class BitmapCache {
    private static final String TAG = "BitmapCache";
    /**
     * LruCache's default size is one per entry, so this caps the hard level at 20 bitmaps whatever
     * their byte size.
     */
    private static final int hardCachedSize = 20;

    private static final int SOFT_CACHE_CAPACITY = 20;

    //软引用缓存
    private static final LinkedHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_CAPACITY, 0.75f, true) {
        static final long serialVersionUID = -4589288462118700921L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
            // This is called after each put, so when a 21st entry arrives the least recently used
            // one is dropped and the soft level never holds more than 20.
            if (this.size() > SOFT_CACHE_CAPACITY) {
                LogUtils.i(TAG, "Soft Reference limit , purge one");
                return true;
            }
            return false;
        }
    };

    //硬缓存
    private static final LruCache<String, Bitmap> sHardBitmapCache = new LruCache<String, Bitmap>(hardCachedSize) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            LogUtils.i(TAG, "hard cache is full , push to soft cache");
            // This put is synchronized on sSoftBitmapCache, as getBitmap reads that map
            // under its lock.
            synchronized (sSoftBitmapCache) {
                sSoftBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
            }
            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    };

    /**
     * 直接存入一级缓存
     *
     * @param url
     * @param bitmap
     * @return 是否已存入
     */
    public static boolean putBitmap(String url, Bitmap bitmap) {
        boolean isSaved = false;
        // Returns true only when url is non-empty and bitmap is non-null. Putting an existing url
        // again replaces its bitmap and sends the old one to the soft level.
        if (!TextUtils.isEmpty(url)) {
           	LogUtils.i(TAG, "put bitmap: " + url);
            if (bitmap != null) {
                synchronized (sHardBitmapCache) {
                    sHardBitmapCache.put(url, bitmap);
                    isSaved = true;
                }
            }
        }
        return isSaved;
    }

    public static Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = null;
        // First try the hard reference cache
        synchronized (sHardBitmapCache) {
            bitmap = sHardBitmapCache.get(url);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
            	LogUtils.i(TAG, "get bitmap from hard!");
                return bitmap;
            }
        }
        // Then try the soft reference cache
        synchronized (sSoftBitmapCache) {
            SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap != null) {
                    // Bitmap found in soft cache
                	LogUtils.i(TAG, "get bitmap from soft!");
                    return bitmap;
                } else {
                    // Soft reference has been Garbage Collected
                    sSoftBitmapCache.remove(url);
                }
            }
        }
        LogUtils.i(TAG, "not bitmap, hard size: " + sHardBitmapCache.size() + ", soft size: " + sSoftBitmapCache.size());
        return null;
    }

    public static void cleanCache() {
        Set<Map.Entry<String, SoftReference<Bitmap>>> entrySet = sSoftBitmapCache.entrySet();
        Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SoftReference<Bitmap>> next = iterator.next();
            Bitmap bitmap = next.getValue().get();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // evictAll pushes every hard entry into the soft map through entryRemoved, so clear has to
        // come after it or those entries would stay cached.
        sHardBitmapCache.evictAll();
        sSoftBitmapCache.clear();
    }
}
