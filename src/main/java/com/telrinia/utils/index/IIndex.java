/*
 * Contract for an index from keys to sorted value sets: insertion, lookup by key, key list or key
 * range, counts, clearing and key listing.
 */
package com.telrinia.utils.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public interface IIndex<Key,Value> {

    void put(Key key, Value val);
    SortedSet<Value> get(Key key);
    SortedSet<Value> get(List<Key> keys);
    int getCount(Key key);
    int getCount(ArrayList<Key> keys);
    SortedSet<Value> get(Key low, Key high);
    int getCount(Key low, Key high);
    void clear();
    Set<Key> getKeys();

}
