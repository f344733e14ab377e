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
 * 
 * @param <Obj> The object to be indexed
 * @param <Attr> The attribute of type Key from the object to be indexed
 * @param <Key> The index key
 * @param <Value> The index value
 * 
 */  
public abstract class AbstractIndex<Obj, Attr, Key, Value> implements IIndex<Key, Value> {
	/**
	 * Each key maps to its own sorted set. The map lock guards the keys, and each set's own lock
	 * guards its values. Writers take the map lock before the set lock, and readers follow the
	 * same order.
	 */
	protected RWLockedTreeMap<Key, RWLockedSortedSet<Value>> m_map = new RWLockedTreeMap<Key, RWLockedSortedSet<Value>>();

	public abstract Attr getType();
	/**
	 * Entries with a null key are dropped when objects are added or deleted.
	 */
	public abstract List<Map.Entry<Key, Value>> getEntries(Obj aObj);

	/**
	 * Override point for the set type used for new keys.
	 */
	protected RWLockedSortedSet<Value> createSet() 
	{
		return new RWLockedSortedArraySet<Value>();
	}
	protected AbstractIndex()
	{
	}
	
	/**
	 * Adds a value under the given key
	 * @param aKey The key
	 * @param aVal The value to add
	 */
	public void put(Key aKey, Value aVal){

		RWLockedSortedSet<Value> list = null;
		try{
			m_map.writerLock();

			// The set is created under the map's writer lock, so two writers cannot create two
			// sets for the same key.
			if((list = m_map.get(aKey)) == null){
				list = createSet();
				m_map.put(aKey, list);
			}

			try
			{
				list.writerLock();
			
				list.add(aVal);
			}
			finally
			{
				list.writerUnlock();
			}
		}
		finally
		{
			m_map.writerUnlock();
		}
		return;
	}

	/**
	 * Adds all values of the given map under their keys
	 * @param aMap The values per key
	 */
	public void put(Map<Key, List<Value>> aMap){

		// The map lock is taken per key, so other threads can see part of a batch applied.
		Set<Key> keysSet = aMap.keySet();
		Iterator<Key> keysIterator = keysSet.iterator();
		while(keysIterator.hasNext()){
			Key k = keysIterator.next();
			List<Value> list = aMap.get(k);

			RWLockedSortedSet<Value> set = null;
			try{
				m_map.writerLock();
				set = m_map.get(k);

				if(set == null){
					set = createSet();
					m_map.put(k,set);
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
		return;
	}

	/**
	 * Replaces the set stored under the given key
	 * @param aKey The key
	 * @param aVal The set to store
	 */
	public void put(Key aKey, MultiSortedSet<Value> aVal){
		try
		{
			m_map.writerLock();
			// Replaces any existing set, and the values it held are dropped.
			m_map.put(aKey, aVal);
		}
		finally
		{
			m_map.writerUnlock();
		}
		return;
	}

	/**
	 * Removes the given key and its values
	 * @param aKey The key
	 */
	public void remove(Key aKey)
	{
		m_map.writerLock();
		try
		{
			m_map.remove(aKey);
		}
		finally
		{
			m_map.writerUnlock();
		}
	}

	/**
	 * Gets objects associated with a key
	 */
	public SortedSet<Value> get(Key aKey){

		SortedSet<Value> outList=null;
		try{
			m_map.readerLock();
			// Returns the stored set itself, not a copy, and null for an unknown key. It is read
			// after the map lock is released.
			outList = m_map.get(aKey);
		}
		finally
		{
			m_map.readerUnlock();
		}
		return outList;
	}

	/**
	 * Gets objects associated with a list of keys
	 */
	public SortedSet<Value> get(List<Key> aKeys){
		if(aKeys==null)
		{
			return null;
		}
		// One key returns the stored set directly. Several keys pass each key's stored set, or
		// null when a key is absent, into a new MultiSortedSet.
		if (aKeys.size() == 1)
		{
			return get(aKeys.get(0));
		}
		try{
			m_map.readerLock();
			MultiSortedSet<Value> outSet = new MultiSortedSet<Value>();
			for(Key key : aKeys){
				outSet.add(m_map.get(key));
			}
			return outSet;
		}
		finally
		{
			m_map.readerUnlock();
		}
	}

	/**
	 * Get the count associated with a key in the index.
	 * @param aKey the key
	 * @return count
	 */
	public int getCount(Key aKey){

		int count = 0;
		SortedSet<Value> list = get(aKey);
		if(list != null){
			count = list.size();
		}
		return count;
	}

	/**
	 * Each key is counted under a separate lock, so the sum is not a single snapshot.
	 */
	public int getCount(ArrayList<Key> aKeyList){
		int count =0;
		for(Key key : aKeyList){
			count+= getCount(key);
		}
		return count;
	}

	/**
	 * A null bound is open. Otherwise the minimum is included and the maximum excluded: keys 1, 2
	 * and 3 with bounds 1 and 3 give the values of keys 1 and 2. The result is a new set, and null
	 * values are skipped.
	 */
	public SortedSet<Value> get(Key aMinKey, Key aMaxKey){

		ArrayList<Value> list = new ArrayList<Value>();
		try
		{
			m_map.readerLock();
			
			if(aMinKey==null){
				addElements(list, m_map.headMap(aMaxKey)) ;
			}else if(aMaxKey==null){
				addElements(list, m_map.tailMap(aMinKey)) ;
			}else{
				addElements(list, m_map.tailMap(aMinKey).headMap(aMaxKey)) ;
			}
		}
		finally
		{
			m_map.readerUnlock();
		}

		return new SortedArraySet<Value> (list);
	}

	/**
	 * Gets the count of objects with keys lying between 2 given keys
	 * @param aMinKey
	 * @param aMaxKey
	 * @return count
	 */
	public int getCount(Key aMinKey, Key aMaxKey){
		int count = 0;
		try
		{
			m_map.readerLock();
			
			if(aMinKey==null){
				count = getCount(m_map.headMap(aMaxKey)) ;
			}else if(aMaxKey==null){
				count = getCount(m_map.tailMap(aMinKey)) ;
			}else{
				count = getCount(m_map.tailMap(aMinKey).headMap(aMaxKey)) ;
			}
		}
		finally
		{
			m_map.readerUnlock();
		}
		return count;
	}

	/**
	 * Adds elems to aList
	 * @param aList the list to be added to.
	 * @param aMap the map whose entries are to be added
	 */
	private void addElements(ArrayList<Value> aList, SortedMap<Key, RWLockedSortedSet<Value>> aMap){
		// Each set's reader lock is held while its values are copied.
		for(Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : aMap.entrySet()){
			try{
				lEntry.getValue().readerLock();
		
				for(Value lValue : lEntry.getValue()){
					if(lValue != null){
						aList.add(lValue);
					}
				}
			}
			finally 
			{
				lEntry.getValue().readerUnlock();
			}
		}
	}
	
	/**
	 * Gets a count of elems in aMap
	 * @param aMap 
	 */
	private int getCount(SortedMap<Key, RWLockedSortedSet<Value>> aMap){
		int lcount = 0;
		for(Map.Entry<Key, RWLockedSortedSet<Value>> lEntry : aMap.entrySet()){
			lcount += lEntry.getValue().size();
		}
		return lcount;
	}

	public void clear(){
		
		try
		{
			m_map.writerLock();
			
			m_map.clear();
		}
		finally
		{
			m_map.writerUnlock();
		}
	}


	public void add(ArrayList<Obj> aObjs)
	{
		TreeMap<Key, ArrayList<Value>> map = buildMap(aObjs);
			
		add(map);
	}
	/**
	 * Merges values into existing sets. A value already in a key's sorted set is kept only once.
	 */
	public void add(TreeMap<Key, ArrayList<Value>> aMap)
	{
		for (Key k : aMap.keySet())
		{
			ArrayList<Value> list = aMap.get(k);

			RWLockedSortedSet<Value> set = null;
			try{
				m_map.writerLock();
			
				set = m_map.get(k);

				if(set == null){
					set = createSet();
					m_map.put(k,set);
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

		return;
	}
	public void delete(ArrayList<Obj> aObjs)
	{
		TreeMap<Key, ArrayList<Value>> map = buildMap(aObjs);
			
		delete(map);
	}
	public void delete(Map<Key, ArrayList<Value>> aMap)
	{
		for (Key k : aMap.keySet())
		{
			ArrayList<Value> list = aMap.get(k);

			RWLockedSortedSet<Value> set = null;
			try{
				m_map.writerLock();
			
				set = m_map.get(k);

				// Keys with no set have nothing to delete.
				if (set == null)
				{
					continue;
				}

				try
				{
					set.writerLock();

					set.removeAll(list);
				}
				finally
				{
					set.writerUnlock();
				}

				// A key left with no values is removed, so getKeys and range lookups do not list
				// it.
				if (set.isEmpty())
				{
					remove(k);
				}
			}
			finally
			{
				m_map.writerUnlock();
			}
		}
	}
	/**
	 * Groups values by key, ignoring null keys.
	 */
	private TreeMap<Key, ArrayList<Value>> buildMap(ArrayList<Obj> aObjs)
	{
		TreeMap<Key, ArrayList<Value>> map = new TreeMap<Key, ArrayList<Value>>();
		for (Obj obj : aObjs)
		{
			List<Map.Entry<Key,Value>> entries = getEntries(obj);
			for (Map.Entry<Key, Value> entry : entries)
			{
				if (entry.getKey() == null)
				{
					// do nothing for null key
				}
				else
				{
					ArrayList<Value> list = map.get(entry.getKey());
					if (list == null)
					{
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
			// Whatever keySet returns is used after the lock has been released.
			return m_map.keySet();
		}
		finally
		{
			m_map.readerUnlock();
		}
	}
}
