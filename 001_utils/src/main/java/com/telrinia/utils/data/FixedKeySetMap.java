package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * This is a very specific Map implementation for cases when a) the set of keys is known ahead of time and b) the number of insertions
 * will never exceed the number of values. Both the number of values and the set of possible keys is specified at construction time.
 * <p/>
 * The usage of this map will be in situations where performance, particularly operations addressed in ms, are important and where
 * memory constraints are fixed. This map provides performance equivalent to an array but with indexing by a Key value. So the
 * only methods that are not constant time are containsValue(), keySet(), values() and entrySet().
 */
public class FixedKeySetMap<Key, Type> implements Map<Key, Type> {
        
    /**
     * Each key maps to its slot in values. Slots must run from 0 to values.length - 1, or put and
     * get throw ArrayIndexOutOfBoundsException.
     */
    private Map<Key, Integer> keyset;
    /**
     * A null slot means the key has no value. Storing null therefore behaves as a removal, and
     * null can never be held as a value.
     */
    private Object[] values;
    /**
     * Counts non-null slots only. It is kept in step by put, remove and clear rather than
     * recounted.
     */
    private int size;

    /**
     * Creates a fixed key set map with no keys and no values. Only for deserialization.
     */
    public FixedKeySetMap() {
        // keyset and values stay null here, so every method except size and isEmpty throws
        // NullPointerException.
        size = 0;
    }

    /**
     * Creates a fixed key set with all possible keys in an ordered way specified by the passed
     * in Map. Values will map to the correct index in this map.
     * @param keyset A key set, presumably a sub-set of the values map, with a mapping from each key to an index.
     */
    public FixedKeySetMap(Map<Key, Integer> keyset) {
        size = 0;
        this.keyset = keyset;
        // The array is sized by the number of keys, so the passed indices must be exactly
        // 0..size-1.
        values = new Object[keyset.size()];
    }

    /**
     * Retrieve the map for external reference.
     * @return the keyset
     */
    public final Map<Key, Integer> getKeyset() {
        return keyset;
    }

    /**
     * Creates a fixed key set map with all possible keys in a specified order.
     * @param keys
     */
    public FixedKeySetMap(Key[] keys) {
        HashMap<Key, Integer> kmap = new HashMap<Key, Integer>();
        int i = 0;
        for(Key k : keys) {
            // Each key takes its array position, e.g. keys {A,B,C} give A→0, B→1, C→2. Keys must
            // be distinct for every index to stay below the array length.
            kmap.put(k, i++);
        }
        size = 0;
        this.keyset = kmap;
        values = new Object[keyset.size()];
    }

    /**
     * Creates a fixed key set map with all possible keys in a specified order.
     * @param keys
     */
    public FixedKeySetMap(Collection<Key> keys) {
        HashMap<Key, Integer> kmap = new HashMap<Key, Integer>();
        int i = 0;
        for(Key k : keys) {
            kmap.put(k, i++);
        }
        size = 0;
        this.keyset = kmap;
        values = new Object[keyset.size()];
    }

    public int size() { return size; }

    public boolean isEmpty() { return size == 0; }

    public boolean containsKey(Object o) {
        // A key outside the keyset and a known key with an empty slot both answer false.
        Integer i = keyset.get(o); return (i == null ? false : values[i] != null);
    }

    /**
     * Linear scan over every slot, including empty ones.
     */
    public boolean containsValue(Object o) {
        for(Object v : values){
            if(v != null && v.equals(o)) return true;
        } return false;
    }

    public Type get(Object o) {
        Integer i = keyset.get(o);
        // An unknown key returns null, the same as a known key with no value. Only put throws for
        // keys outside the keyset.
        return i == null ? null : (Type)values[i];
    }

    public Type put(Key aKey, Type aType) {
        Integer index = keyset.get(aKey);
        // Only keys fixed at construction can be stored. Any other key throws
        // IndexOutOfBoundsException instead of growing the map.
        if(index != null) {
            int i = index;
            Type t = (Type)values[i];
            values[i] = aType;
            // size changes only when a slot goes between null and non-null, so replacing a value
            // leaves size unchanged.
            if(t == null && aType != null) size++;
            if(t != null && aType == null) size--;
            return t;
        } else throw new IndexOutOfBoundsException("FixedKeySetMap key exceeds bounds of keyset " + aKey.toString());
    }

    public Type remove(Object o) {
        Integer index = keyset.get(o);
        Type ret = null;
        // An unknown key is ignored and returns null, unlike put.
        if(index != null) {
            int i = index;
            ret = (Type) values[i];
            values[i] = null;
            if(ret != null) size--;
        }
        return ret;
    }

    public void putAll(Map<? extends Key, ? extends Type> aMap) {
        for(Map.Entry<? extends Key, ? extends Type> entry : aMap.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public void clear() {
        // Only the slots are emptied; the keyset and array length are kept for reuse.
        for(int i = 0; i < values.length; i++) {
            values[i] = null;
        }
        size = 0;
    }

    /**
     * Builds a new set on each call, costing one pass over all keys. Changes to the result do not
     * reach the map.
     */
    public Set<Key> keySet() {
        Set<Key> set = new HashSet<Key>();
        for(Map.Entry<Key, Integer> entry : keyset.entrySet()) {
            if(values[entry.getValue()] != null) {
                set.add(entry.getKey());
            }
        }
        return set;
    }

    public Collection<Type> values() {
        List<Type> list = new ArrayList<Type>();
        // Values come out in slot order, i.e. by key index.
        for(Object o : values) {
            if(o != null) list.add((Type)o);
        }
        return list;
    }

    public Set<Map.Entry<Key, Type>> entrySet() {
        Set<Map.Entry<Key, Type>> set = new HashSet<Map.Entry<Key, Type>>();
        for(Map.Entry<Key, Integer> entry : keyset.entrySet()) {
            int i = entry.getValue();
            if(values[i] != null) {
                // Entries are detached snapshots of the slot at call time.
                set.add(new Entry(entry.getKey(), (Type)values[i]));
            }
        }
        return set;
    }

    /**
     * No equals or hashCode is defined, so entries compare by identity inside the returned set.
     */
    class Entry implements Map.Entry<Key, Type> {
        Key key;
        Type value;

        public Entry(Key aKey, Type aValue) { key = aKey; value = aValue; }
        public Key getKey() { return key; }
        public Type getValue() { return value; }
        public Type setValue(Type aType) {
            // Entries do not write through to the array, so changing a value must go through put.
            throw new NotImplementedException();
        }
    }

    @Test
    public void test() {
        String[] header = new String[] {
                "TIMESTAMP(MILLISECONDS)",
                "USERID",
                "PUBLISHERID",
                "SERVICECONTROLID",
                "WIDGETSETTINGTYPE",
                "PRODUCTSTHEME",
                "EXTERNALBUYID",
                "EXTERNALPAGEID",
                "EXTERNALADID",
                "EXTERNALCREATIVEID",
                "EXTERNALSITEID",
                "PUBLISHERURL",
                "CLIENTIP",
                "ACTIONID",
                "ACTIONNAME",
                "TRANSACTIONID",
                "TRANSACTIONVALUE",
                "MERCHANTID",
                "UNKNOWN",
        };

        FixedKeySetMap<String,String> map = new FixedKeySetMap<String,String>(header);

        Assert.assertTrue(map.size() == 0);
        Assert.assertTrue(map.isEmpty());
        Assert.assertTrue(map.keySet().size() == 0);
        Assert.assertTrue(map.values().size() == 0);
        Assert.assertTrue(map.entrySet().size() == 0);

        for(int i = 0; i < header.length; i++) {
            // Values "0".."18" are all distinct, so containsValue checks the one just stored.
            map.put(header[i], "" + i);
            Assert.assertTrue(map.size() == i+1);
            Assert.assertTrue(map.containsKey(header[i]));
            Assert.assertTrue(map.get(header[i]).equals("" + i));
            Assert.assertTrue(map.containsValue("" + i));
            Assert.assertTrue(map.entrySet().size() == i+1);
            Assert.assertTrue(map.keySet().size() == i+1);
            Assert.assertTrue(map.values().size() == i+1);
            Assert.assertTrue(map.entrySet().size() == i+1);
        }

        map.clear();

        Assert.assertTrue(map.entrySet().size() == 0);

    }
}
