/*
 * Maps a fixed set of keys to values by storing each value in an array slot whose index comes from
 * a key-to-index table built once at construction. Every read and write looks up the key's index
 * in that table and then touches only the array. A null slot means the key is absent, so putting
 * null behaves as a removal. The size counter is kept in step by put, remove and clear rather than
 * recounted. keySet, values and entrySet build fresh collections from the non-null slots on each
 * call.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

// immutable keys, use for performance on small fixed size sets
public class FixedKeySetMap<Key,Type> implements Map<Key, Type> {


    /**
     * Key-to-slot table; its values must be distinct indexes from 0 to size-1 because they index
     * the values array directly.
     */
    private Map<Key,Integer> keyset;
    private Object[] values; // an Object  array of values correponding to the keys

    /**
     * Count of non-null slots, adjusted only when a slot changes between null and non-null.
     */
    private int size = 0; // size of the map

    public FixedKeySetMap() {}

    /**
     * Keeps the given table itself as the index source, so the indexes it holds decide the slots;
     * every slot starts null, so the map starts empty.
     */
    public FixedKeySetMap(Map<Key,Integer> keyset) {
        this.keyset = keyset;
        values = new Object[keyset.size()];
    }

    public final Map<Key,Integer> getKeyset () {
        return keyset;
    }

    /**
     * Each key's index is its position in the array, e.g. {"A","B"} gives A to slot 0 and B to
     * slot 1.
     */
    public FixedKeySetMap(Key[] keys) {
        HashMap<Key,Integer> kmap = new HashMap<Key,Integer>();
        for (int i=0; i<keys.length; i++) {
            kmap.put(keys[i], i);
        }
        keyset = kmap;
        values = new Object[keyset.size()];
    }

    public FixedKeySetMap(Collection<Key> keys) {
        HashMap<Key,Integer> kmap = new HashMap<Key,Integer>();
        int i=0;
        for (Key k : keys) {
            kmap.put(k,i++);
        }
        keyset = kmap;
        values = new Object[keyset.size()];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size==0;
    }

    public boolean containsKey(Object o) {
        // first look for it in the keyset
        Integer i = keyset.get(o);
        // A known key whose slot is still null counts as absent; an unknown key gives false
        // without touching the array.
        return (i != null) ? (values[i] != null) : false;
    }

    public boolean containsValue(Object o) {
        // unset slots hold null
        for (Object v : values) {
            if (v != null && v.equals(o))
                return true;
        }
        return false;
    }

    public Type get(Object o) {
        Integer i = keyset.get(o);
        // Unknown keys and unset slots both give null, so a null result alone cannot tell them
        // apart.
        return (i != null) ? (Type)values[i] : null;
    }

    public Type put(Key aKey, Type aType) {
        Integer index = keyset.get(aKey);
        if (index != null) {
            int i = index;
            Type t = (Type)values[i];
            values[i] = aType;
            // Size changes only on a null/non-null transition: replacing one value with another,
            // or null with null, leaves it unchanged.
            if (t == null && aType != null)
                size ++;
            if (t != null && aType == null)
                size --;
            return t;
        }
        // Keys outside the fixed set cannot be added; put throws instead of growing the map.
        throw new IndexOutOfBoundsException("FixedKeySetMap key exceeds bounds of keyset " + aKey.toString());
    }

    public Type remove(Object o) {
        Integer index = keyset.get(o);
        Type ret = null;
        if (index != null) {
            int i = index;
            ret =  (Type)values[i];
            values[i] = null;
            if (ret != null)
                size--;
        }
        return ret;
    }

    /**
     * Each entry goes through put, so a key outside the keyset throws after the earlier entries
     * have already been stored.
     */
    public void putAll(Map<? extends Key, ? extends Type> aMap) {
        for (Map.Entry<? extends Key,? extends Type> entry : aMap.entrySet()) {
            put(entry.getKey(),entry.getValue());
        }
    }

    /**
     * Empties the slots but keeps the keyset, so the same keys can be filled again.
     */
    public void clear() {
        for (int i=0; i<values.length; i++)
            values[i] = null;
        size = 0;
    }

    /**
     * Holds only keys whose slot is set, in a new set, so later puts are not reflected in it.
     */
    public Set<Key> keySet() {
        Set<Key> set = new HashSet<Key>();
        for (Map.Entry<Key,Integer> entry : keyset.entrySet()) {
            if (values[entry.getValue()] != null)
                set.add(entry.getKey());
        }
        return set;
    }

    public Collection<Type> values() {
        List<Type> list = new ArrayList<Type>();
        for (Object o : values) {
            if (o != null)
                list.add((Type)o);
        }
        return list;
    }

    public Set<Map.Entry<Key,Type>> entrySet() {
        Set<Map.Entry<Key, Type>> set = new HashSet<Map.Entry<Key, Type>>();
        for (Map.Entry<Key,Integer> entry : keyset.entrySet()) {
            int i = entry.getValue();
            if (values[i] != null)
                set.add(new Entry(entry.getKey(),(Type)values[i]));
        }
        return set;
    }

    /**
     * Snapshot of one key and value taken by entrySet; setValue throws, so values can only be
     * changed through put.
     */
    class Entry implements Map.Entry<Key,Type> {
        Key key;
        Type value;
        public Entry(Key aKey, Type aValue) {
            key = aKey;
            value = aValue;
        }
        public Key getKey() {
            return key;
        }
        public Type getValue() {
            return value;
        }
        public Type setValue(Type aType) {
            throw new NotImplementedException();
        }
    }

    @org.junit.Test
    public void test() {
        String[] header = {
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
                "UNKNOWN"
        };
                FixedKeySetMap<String,String> map = new FixedKeySetMap<String,String>(header);

        org.junit.Assert.assertTrue(map.size() == 0);
        org.junit.Assert.assertTrue(map.isEmpty());
        org.junit.Assert.assertTrue(map.keySet().size() == 0);
        org.junit.Assert.assertTrue(map.values().size() == 0);
        org.junit.Assert.assertTrue(map.entrySet().size() == 0);

        // Each put fills one more slot, so size and every view grow by exactly one per pass,
        // ending at 19 after the last header.
        for (int i=0; i<header.length; i++) {
            map.put(header[i],""+i);
            org.junit.Assert.assertTrue(map.size() == i+1);
            org.junit.Assert.assertTrue(map.containsKey(header[i]));
            org.junit.Assert.assertTrue(map.get(header[i]).equals(""+i));
            org.junit.Assert.assertTrue(map.containsValue(""+i));
            org.junit.Assert.assertTrue(map.entrySet().size() == i+1);
            org.junit.Assert.assertTrue(map.keySet().size() == i+1);
            org.junit.Assert.assertTrue(map.values().size() == i+1);
            org.junit.Assert.assertTrue(map.entrySet().size() == i+1);
        }
        map.clear();

        org.junit.Assert.assertTrue(map.entrySet().size() == 0);
    }

}
