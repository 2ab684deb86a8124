/*
 * Contract for a keyed in-memory cache with lookup, store, a view of the values and emptying.
 */
package cn.jpush.im.android.helpers.cache.memory;

import java.util.Collection;

public interface MemoryCache<K, V> {

    V get(K key);

    void put(K key, V value);

    Collection<V> values();

    void clear();
}
