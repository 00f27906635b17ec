/*
 * Process-wide string LRU cache, created once by the synchronized getInstance so all callers share
 * it. Capacity is an eighth of the VM's max heap, counted by sizeOf as the total length of values
 * in chars; past that, the least recently used entries are evicted.
 */
package com.torbelio.voice.mobile.base;

import androidx.collection.LruCache;

public class MemoryCache {

    private LruCache<String, String> cache = null;

    private static MemoryCache instance;

    public static synchronized MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    private MemoryCache() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long cacheSize = maxMemory / 8;
        cache = new LruCache<String, String>((int) cacheSize) {
            @Override
            protected int sizeOf(String key, String value) {
                return valueLength(key, value);
            }

            protected int valueLength(String key, String value) {
                return value.length();
            }
        };
    }

    public String put(String key, String value) {
        return cache.put(key, value);
    }

    public String get(String key) {
        return cache.get(key);
    }

}
