/*
 * Keeps a concurrent index from keys to sorted sets of values, built from domain objects whose
 * (key, value) pairs subclasses supply through getEntries. Writers take the tree map's writer lock
 * and then the target set's writer lock, creating a set through createSet when a key is new.
 * Readers take the map's reader lock and, when copying a range, each set's reader lock as well.
 * Batch add and delete first group an object list into a key-ordered map with buildMap, then apply
 * it one key at a time, and delete drops keys whose sets become empty.
 */
package com.telrinia.utils.index;

import com.telrinia.utils.data.MultiSortedSet;
import com.telrinia.utils.data.RWLockedSortedArraySet;
import com.telrinia.utils.data.RWLockedSortedSet;
import com.telrinia.utils.data.RWLockedTreeMap;
import com.telrinia.utils.data.SortedArraySet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public abstract class AbstractIndex<Obj,Attr,Key,Value> implements IIndex<Key,Value> {

    /**
     * Holds one separately locked sorted set per key; the map lock guards which keys exist and
     * each set's own lock guards its contents.
     */
    protected RWLockedTreeMap<Key, RWLockedSortedSet<Value>> m_map;

    public abstract Attr getType();

    /**
     * Pairs returned with a null key are dropped by buildMap, so an object may contribute nothing.
     */
    public abstract List<Map.Entry<Key,Value>> getEntries(Obj obj) ;

    /**
     * Override to change the set type used for keys first seen by put, batch put or add.
     */
    protected RWLockedSortedSet<Value> createSet()
    {
        return new RWLockedSortedArraySet<Value>();
    }
    protected AbstractIndex() {
        m_map = new RWLockedTreeMap<Key, RWLockedSortedSet<Value>>();
    }

    public void put(Key key, Value val) {
        // we have synchronized part only to store the set for key
        RWLockedSortedSet<Value> set = null;
        try{
            // Map lock first, then set lock: every writer here takes them in this order, which
            // keeps two threads from holding them in opposite order.
            m_map.writerLock();
            set = m_map.get(key);
            if(set == null){
                set = createSet();
                m_map.put(key, set);
            }

            try{
                set.writerLock();
                set.add(val);
            }finally{
                set.writerUnlock();
            }
        }finally {
            m_map.writerUnlock();
        }
    }

    public void put(Map<Key,List<Value>> map)
    {
        Set<Key> keysSet = map.keySet() ;
        Iterator<Key> keysIterator = keysSet.iterator() ;
        // Each key gets its own lock acquisition, so other threads can act between keys and the
        // batch is not applied as one step.
        while(keysIterator.hasNext())
        {
            Key k = keysIterator.next() ;
            List<Value> list = map.get(k) ;
            RWLockedSortedSet<Value> set = null;
            try{
                m_map.writerLock();
                set = m_map.get(k);
                if(set == null){
                    set = createSet();
                    m_map.put(k, set);
                }

                try{
                    set.writerLock();
                    set.addAll(list);
                }finally{
                    set.writerUnlock();
                }
            }finally {
                m_map.writerUnlock();
            }
        }
    }

    /**
     * Replaces any set already stored for the key instead of merging into it.
     */
    public void put(Key key, MultiSortedSet<Value> set) {
        try{
            m_map.writerLock();
            m_map.put(key, set);
        }finally {
            m_map.writerUnlock();
        }
    }

    public void remove(Key key) {
        m_map.writerLock();
        try {
            m_map.remove(key);
        } finally {
            m_map.writerUnlock();
        }
    }

    /**
     * Returns the stored set itself, or null for an unknown key; only the lookup runs under the
     * read lock.
     */
    public SortedSet<Value> get(Key key) {
        SortedSet<Value> set = null;
        try{
            m_map.readerLock();
            set = m_map.get(key);
        }finally {
            m_map.readerUnlock();
        }
        return set;
    }

    public SortedSet<Value> get(List<Key> keys) {
        if ( keys == null ) {
            return null;
        }
        // A single key returns its stored set directly; otherwise the result is a MultiSortedSet
        // fed with each key's lookup, which is null for keys not present.
        if ( keys.size() == 1 ) {
            return get(keys.get(0));
        }
        MultiSortedSet<Value> set;
        try{
            m_map.readerLock();
            set = new MultiSortedSet<Value>();
            for ( Key key: keys) {
                set.add(m_map.get(key));
            }
        }finally {
            m_map.readerUnlock();
        }
        return set;
    }

    public int getCount(Key key) {
        SortedSet<Value> set = get(key);
        return set == null ? 0 : set.size();
    }

    /**
     * Adds per-key counts, so a key listed twice is counted twice.
     */
    public int getCount(ArrayList<Key> keys) {
        int count = 0;
        for (Key k : keys) {
            count += getCount(k);
        }
        return count;
    }

    /**
     * Bounds follow tailMap and headMap: low inclusive, high exclusive, null meaning open on that
     * side; with keys 1, 2 and 3, low 1 and high 3 return the values of keys 1 and 2.
     */
    public SortedSet<Value> get(Key low, Key high) {
        ArrayList<Value> list = new ArrayList<Value>();
        try{
            m_map.readerLock();
            if (low == null) {
                addElements(list, m_map.headMap(high));
            } else if (high == null) {
                addElements(list, m_map.tailMap(low));
            }
            else {
                addElements(list, m_map.tailMap(low).headMap(high));
            }
        }finally {
            m_map.readerUnlock();
        }
        return new SortedArraySet<Value>(list);
    }

    public int getCount(Key low, Key high) {
        int count = 0;
        try{
            m_map.readerLock();

            if (low == null) {
                count = getCount(m_map.headMap(high));
            } else if (high == null) {
                count = getCount(m_map.tailMap(low));
            }
            else {
                count = getCount(m_map.tailMap(low).headMap(high));
            }
        }finally {
            m_map.readerUnlock();
        }
        return count;
    }

    /**
     * Copies each set under that set's read lock and skips null values.
     */
    private void addElements(ArrayList<Value> list, SortedMap<Key, RWLockedSortedSet<Value>> map) {
        for (Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : map.entrySet()) {
            try{
                lEntry.getValue().readerLock();
                for (Value lValue : lEntry.getValue()) {
                    if ( lValue != null) {
                        list.add(lValue);
                    }
                }
            }finally {
                lEntry.getValue().readerUnlock();
            }
        }
    }

    /**
     * Sums set sizes while only the caller's map read lock is held.
     */
    private int getCount(SortedMap<Key, RWLockedSortedSet<Value>> map) {
        int count = 0;
        for (Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : map.entrySet()) {
            count += lEntry.getValue().size();
        }
        return count;
    }

    public void clear() {
        try{
            m_map.writerLock();
            m_map.clear();
        }finally{
            m_map.writerUnlock();
        }
    }

    /**
     * Grouping first means each key's locks are taken once per batch rather than once per object.
     */
    public void add(ArrayList<Obj> objs) {
        TreeMap<Key, ArrayList<Value>> map = buildMap(objs);
        add(map);
    }
    
    public void add(TreeMap<Key, ArrayList<Value>> aMap) {
    	 for (Key k : aMap.keySet()) {
             ArrayList<Value> list = aMap.get(k);
             RWLockedSortedSet<Value> set = null;
             try{
                 m_map.writerLock();
                 set = m_map.get(k);
                 if(set == null){
                     set = createSet() ;
                     m_map.put(k, set);
                 }

                 try{
                     set.writerLock();
                     set.addAll(list);
                 }finally{
                     set.writerUnlock();
                 }
             }finally {
                 m_map.writerUnlock();
             }
         }
    }

    public void delete(ArrayList<Obj> objs) {
        TreeMap<Key, ArrayList<Value>> map = buildMap(objs);
        delete(map);
    }

    /**
     * Keys not in the index are skipped; a set emptied by the removal has its key removed, so
     * getKeys and range queries stop reporting it.
     */
    public void delete(Map<Key,ArrayList<Value>> map) {
        for (Key k : map.keySet()) {
            ArrayList<Value> list = map.get(k);
            RWLockedSortedSet<Value> set = null;
            try{
                m_map.writerLock();
                set = m_map.get(k);
                if (set == null){
                    continue;
                }

                try{
                    set.writerLock();
                    set.removeAll(list);
                }finally{
                    set.writerUnlock();
                }

                if (set == null || set.isEmpty()) {
                    remove(k);
                }
            }finally {
                m_map.writerUnlock();
            }
        }
    }

    /**
     * Groups values by key in key order, keeping duplicates and per-key arrival order: pairs
     * (a,1), (b,2), (a,3) give {a=[1,3], b=[2]}.
     */
    private TreeMap<Key, ArrayList<Value>> buildMap(ArrayList<Obj> objs) {

        TreeMap<Key, ArrayList<Value>> map = new TreeMap<Key, ArrayList<Value>>();
        for (Obj obj : objs) {
            List<Map.Entry<Key,Value>> entries = getEntries(obj);
            for (Map.Entry<Key,Value> entry : entries) {
                if (entry.getKey()!= null) {
                    ArrayList<Value> list = map.get(entry.getKey());
                    if(list == null) {
                        list = new ArrayList<Value>();
                        map.put(entry.getKey(), list);
                    }
                    list.add(entry.getValue());
                }
            }

        }
        return map;
    }

    public Set<Key> getKeys()
    {

        m_map.readerLock();
        try
        {
            return m_map.keySet();
        }
        finally
        {
            m_map.readerUnlock();
        }
    }

}
