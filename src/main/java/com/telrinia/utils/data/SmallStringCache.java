package com.telrinia.utils.data;

import com.telrinia.utils.LRUCache;

/**
 * A small cache of integer ids by their string, dropping the least recently used.
 */
public class SmallStringCache extends LRUCache<String, Integer> {

    /**
     * Takes the id first but stores s as the key and id as the value.
     */
    public Integer put(int id, String s) {
        return put(s, id);
    }
}
