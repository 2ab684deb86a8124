/*
 * Holds up to 500 entries in memory and evicts the least recently used one, guarding every call
 * with the object's lock.
 */
package cn.jpush.im.android.helpers.cache.memory.impl;

import cn.jpush.im.android.helpers.cache.memory.MemoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the 500 entries used last.
 */
public class LruCache<K, V> implements MemoryCache<K, V> {
    private static final int MAX_SIZE = 500;
    /**
     * The true flag orders entries by access, so get also counts as use and reorders the map,
     * which is why get is synchronized as well. After each put, the entry used least recently is
     * dropped once the size passes 500, so the 501st distinct key evicts one.
     */
    private final Map<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > MAX_SIZE;
        }
    };

    @Override
    public synchronized V get(K key) {
        return entries.get(key);
    }

    @Override
    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    @Override
    public synchronized Collection<V> values() {
        // Copies under the lock, so callers can iterate the snapshot while other threads put.
        return new ArrayList<V>(entries.values());
    }

    @Override
    public synchronized void clear() {
        entries.clear();
    }
}
