/*
 * Keeps entries in access order and drops the least recently used entry once the size passes the
 * maximum. Subclasses can override removalCallback to see entries that are evicted or cleared.
 */
package com.telrinia.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LRUCache<K,V> extends LinkedHashMap<K,V> {

    private int m_MaxSize;

    public LRUCache() {
        this(1000);
    }

    public LRUCache(int maxCapacity) {
        super(maxCapacity, 0.75f, true);
        m_MaxSize = maxCapacity;
    }

    @Override
    public void clear() {
        Set<Map.Entry<K,V>> entry = entrySet();
        for (Map.Entry<K,V> anEntry : entry) {
            removalCallback(anEntry);
        }

        super.clear();
    }

    // This is used to intercept the calls from LinkedHashMap
    @Override
    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        // Runs after each insertion; returning true makes the map remove eldest.
        if (size() > m_MaxSize) {
            removalCallback(eldest);
            return true;
        }

        return false;
    }

    protected void removalCallback(Map.Entry<K,V> eldest) {
    }
}
