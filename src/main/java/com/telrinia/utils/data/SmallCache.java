package com.telrinia.utils.data;

import com.telrinia.utils.LRUCache;

/**
 * A small cache of strings by their integer id, dropping the least recently used.
 */
public class SmallCache extends LRUCache<Integer, String> {
}
