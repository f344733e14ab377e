/*
 * Keeps an in-memory index from each key to a sorted set of values, with the map and each per-key
 * set guarded by its own read/write lock. Subclasses say how one object splits into key/value
 * entries; add and delete group those entries per key through buildMap, then merge them into or
 * subtract them from the per-key sets. Methods that change a key's set take the map's writer lock
 * first and the set's writer lock inside it, and range reads likewise take the map lock before
 * each set lock. Single-key lookups return the set held for the key, multi-key lookups wrap
 * several sets in a MultiSortedSet, and range lookups copy values into a new SortedArraySet.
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

/**
 * Obj is the indexed object type, Attr whatever getType reports, and Key and Value the index's own
 * types; subclasses supply getType and getEntries.
 */
public abstract class AbstractIndex<Obj, Attr, Key, Value> 
implements IIndex<Key, Value>
{
    public abstract Attr getType();
    
    /**
     * One object may yield several pairs; buildMap skips pairs whose key is null but keeps null
     * values.
     */
    public abstract  List<Map.Entry<Key, Value>> getEntries(Obj obj) ;
    
    /**
     * A key is present only while it has a set: delete removes a key once its set empties, and
     * put(Key, MultiSortedSet) stores a caller's set as it is.
     */
    protected RWLockedTreeMap<Key, RWLockedSortedSet<Value>> m_map = new RWLockedTreeMap<Key, RWLockedSortedSet<Value>>();
    
    /**
     * Factory for every new per-key set made by put and add, so a subclass can override it to
     * choose another RWLockedSortedSet.
     */
    protected RWLockedSortedSet<Value> createSet()
    {
        return new RWLockedSortedArraySet<Value>();
    }
    
    protected AbstractIndex()
    {}
    
    /*
     * (non-Javadoc)
     * @see com.telrinia.utils.index.IIndex#put(java.lang.Object, java.lang.Object)
     */
    public void put(Key key, Value val)
    {
        // Null keys are ignored rather than stored.
        if(key == null)
            return;
        
        RWLockedSortedSet<Value> set = null;
        try
        {
            // Holding the map writer lock across lookup and insert stops two callers from each
            // creating a set for the same key and one set being lost.
            m_map.writerLock();
            set = m_map.get(key);
            if (set == null)
            {
                set = createSet();
                m_map.put(key, set);
            }        
            try
            {
                set.writerLock();
                set.add(val);
            }
            finally
            {
                set.writerUnlock();
            } 
        }
        finally
        {
            m_map.writerUnlock();
        }
    }

    /**
     * Each key is locked and merged on its own, so other threads may see some keys of the argument
     * added before others; null keys are skipped.
     */
    public void put(Map<Key, List<Value>> map)
    {
        
        Set<Key> keysSet = map.keySet();
        Iterator<Key> keysIterator = keysSet.iterator();
        while(keysIterator.hasNext())
        {
            Key k = keysIterator.next();
            if( k ==null)
                continue;
            
            List<Value> list = map.get(k);
            
            RWLockedSortedSet<Value> set = null;
            try
            {
                m_map.writerLock();
                set = m_map.get(k);
                if (set == null)
                {
                    set = createSet();
                    m_map.put(k, set);
                }
                try
                {
                    set.writerLock();
                    set.addAll(list);
                }
                finally
                {
                    set.writerUnlock();
                } 
            }
            finally
            {
                m_map.writerUnlock();
            }
            
        }        
     }
    
    /**
     * Replaces any set the key already had rather than merging into it, and takes no set lock.
     */
    public void put(Key key, MultiSortedSet<Value> set)
    {
        if(key == null)
            return;
        
        try
        {
            m_map.writerLock();
            m_map.put(key, set); 
        }
        finally
        {
            m_map.writerUnlock();
        } 
    }
    
    public void remove(Key key)
    {
        if(key == null)
            return;
        
        m_map.writerLock();
        try
        {
            m_map.remove(key); 
        }
        finally
        {
            m_map.writerUnlock();
        } 
    }
    
    
    /**
     * Returns null for a null or unknown key rather than an empty set; getCount relies on this to
     * report 0.
     */
    public SortedSet<Value> get(Key key)
    {
        if (key == null)
            return null;
        
        SortedSet<Value> set = null;
        try
        {
            m_map.readerLock();
            set = m_map.get(key);
        }
        finally
        {
            m_map.readerUnlock();
        }
        return set;
    }
    
    public SortedSet<Value> get (List<Key> keys)
    {
        if(keys == null)
        {
            return null;
        }
        
        //If it only has one key just make a read lock per key
        if(keys.size()==1)
        {
            return get(keys.get(0));
        }
        
        //if not, make a read lock for all
        try
        {
            m_map.readerLock();        
            // All per-key sets are gathered under one reader lock, so they come from a single
            // state of the map; an empty key list yields an empty MultiSortedSet.
            MultiSortedSet<Value> set = new MultiSortedSet<Value>();
            Iterator<Key> it = keys.iterator();
            while (it.hasNext())
            {
                Key key = it.next();
                if(key == null)
                    continue;
                
                set.add(m_map.get(key));
            }            
            return set;
        }
        finally
        {
            m_map.readerUnlock();
        }
    }
    
    /**
     * Unefficient way to get count
     * @param key
     * @return
     */
    public int getCount(Key key)
    {
        SortedSet<Value> set = null;
        if (key == null)
            return 0;
        
        // For a key whose set holds three values this returns 3.
        if((set = get(key)) == null)
            return 0;
        else
            return set.size();
    }
  
    /**
     * Sums the counts per key; values under several keys are counted more than once.
     * @param keys
     * @return
     */
    public int getCount (ArrayList<Key> keys)
    {
        int count = 0;
        Iterator<Key> keysIterator = keys.iterator();
        while(keysIterator.hasNext())
        {
          Key k = keysIterator.next();
          count+=getCount(k);  
        }
        return count;
    }
    
    /**
     * Uses SortedMap range views, so low is inclusive and high exclusive: with keys 1, 2, 3 and 5,
     * low 2 and high 5 cover keys 2 and 3.
     */
    public SortedSet<Value> get(Key low, Key high)
    {
        ArrayList<Value> list = new ArrayList<Value>();
        try
        {
            m_map.readerLock();
            // With both bounds null nothing is collected and the result is empty, not the whole
            // index.
            if(low != null || high!= null)
            {
                if(low==null)
                    addElements(list, m_map.headMap(high));
                else if(high == null)
                    addElements(list, m_map.tailMap(low));
                else
                    addElements(list, m_map.tailMap(low).headMap(high));
                
            }
        }
        finally
        {
            m_map.readerUnlock();
        }
 
        // The result is built from the copied list after the lock is released, so later index
        // changes do not alter it.
        return new SortedArraySet<Value>(list);
    }
    
    /**
     * Takes the same range rules as get(low, high); a value held under two keys in the range
     * counts twice.
     */
    public int getCount(Key low, Key high)
    {
        int count = 0;
        try
        {
            m_map.readerLock();
            if(low != null || high!= null)
            {
                if(low==null)
                    count= getCount(m_map.headMap(high));
                else if(high == null)
                    count= getCount(m_map.tailMap(low));
                else
                    count= getCount(m_map.tailMap(low).headMap(high));
                
            }
        }
        finally
        {
            m_map.readerUnlock();
        }
 
        return count;
       
    }
    
    /**
     * O(# keys)
     * @param list
     * @param map
     */
    private void addElements(ArrayList<Value> list, SortedMap<Key,RWLockedSortedSet<Value>> map)
    {
        for(Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : map.entrySet())
        {
            try
            {
                // Each set is read under its own reader lock while the caller holds the map's
                // reader lock; null values are left out of the copy.
                lEntry.getValue().readerLock();
                for(Value lValue : lEntry.getValue())
                {
                    if(lValue == null)
                        continue;
                    list.add(lValue);
                }
            }
            finally
            {
                lEntry.getValue().readerUnlock();
            }
        }
    }
    
    /**
     * Sums the set sizes, O(# keys)
     * @param map
     */
    private int getCount(SortedMap<Key,RWLockedSortedSet<Value>> map)
    {
        // Sets of 2 and 3 values give 5.
        int count = 0;
        for(Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : map.entrySet())
            count+=lEntry.getValue().size();
       
        return count;
    }
    
    
    public void clear()
    {
        try
        {
            m_map.writerLock();
            m_map.clear();
        } finally{
            m_map.writerUnlock();
        }
    }
    
    public void add(ArrayList<Obj> objs)
    {
        // Grouping first means each key's values are merged in one lock cycle, e.g. two objects
        // that both yield key k add both values to k's set together.
        TreeMap<Key, ArrayList<Value>> map = buildMap(objs);
        add(map);
    }
    
    public void add(TreeMap<Key, ArrayList<Value>> aMap)
    {
        // Each key takes and releases the map writer lock separately.
        for (Key k : aMap.keySet())
        {
            ArrayList<Value> list = aMap.get(k);
            RWLockedSortedSet<Value> set = null;
            try
            {
                m_map.writerLock();
                set = m_map.get(k);
                if (set == null)
                {
                    set = createSet();
                    m_map.put(k,set);
                }
                try
                {
                    set.writerLock();
                    set.addAll(list);
                } finally
                {
                    set.writerUnlock();
                }
            } finally
            {
                m_map.writerUnlock();
            }
        }
    }

    public void delete(ArrayList<Obj> objs)
    {
        TreeMap<Key, ArrayList<Value>> map = buildMap(objs);
        delete(map);
    }
    
    /**
     * Keys with no set are skipped; a key whose set becomes empty is dropped, so get then returns
     * null for it.
     */
    public void delete(Map<Key, ArrayList<Value>> map)
    {
        for (Key k : map.keySet())
        {
            ArrayList<Value> list = map.get(k);
            RWLockedSortedSet<Value> set = null;
            try
            {
                m_map.writerLock();
                set = m_map.get(k);
                // The continue still runs the outer finally, so the map writer lock is released
                // before the next key.
                if (set == null)
                    continue;
                
                set.writerLock();
                try
                {
                    set.removeAll(list);
                    if (set.isEmpty())
                        m_map.remove(k);
                } finally
                {
                    set.writerUnlock();
                }
            } finally
            {
                m_map.writerUnlock();
            }
        }
     }
    
    
    /**
     * Objects A giving (k1,v1),(k2,v2) and B giving (k1,v3) produce {k1:[v1,v3], k2:[v2]}; null
     * objects and null keys are skipped.
     */
    private TreeMap<Key, ArrayList<Value>> buildMap(ArrayList<Obj> objs)
    {
        TreeMap<Key, ArrayList<Value>> map = new TreeMap<Key, ArrayList<Value>>();
        Iterator<Obj> it = objs.iterator();
        while (it.hasNext())
        {
            Obj aObj = it.next();
            if (aObj == null)
                continue;
            
            List<Map.Entry<Key, Value>> entries = this.getEntries(aObj);
            Iterator<Map.Entry<Key, Value>> e = entries.iterator();
            while (e.hasNext())
            {
                Map.Entry<Key, Value> entry = e.next();
                if(entry.getKey() == null)
                    continue;
                
                ArrayList<Value> list = map.get(entry.getKey());
                if (list == null)
                {
                    list = new ArrayList<Value>();
                    map.put(entry.getKey(), list);                
                }
                list.add(entry.getValue());
            }
        }
        return map;
    }
    
    public Set<Key> getKeys()
    {
        // Returns the indexed keys as read under the map's reader lock.
        m_map.readerLock();
        try
        {
            return m_map.keySet();            
        }finally
        {
            m_map.readerUnlock();
        }
    }
}
