package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * PersistentDictionary is a read/write dictionary, which can be persistent via open and save.
 *
 * This dictionary is not thread safe.
 */
public class PersistentDictionary<Type> implements IDictionary<Type>, Serializable {

    /**
     * Not serialized; setState rebuilds it from the map.
     */
    private transient int id;
    /**
     * The only serialized state and the source of truth for list and id.
     */
    private Map<Type, Integer> map;
    private transient ArrayList<Type> list;  // These are fields are transient as will be populated from the map.

    /**
     * Stays false after deserialization, so a reopened dictionary is not rewritten until it
     * changes.
     */
    private transient boolean modified = false;

    public PersistentDictionary() {
        id = 0;
        map = new HashMap<Type,Integer>();
        list = new ArrayList<Type>();
    }

    /**
     * Retrieve the id for a given token.
     * @param t
     * @return
     */
    public Integer getId(Type t) {
        Integer id = map.get(t);
        // A lookup miss assigns a new id, so reads can modify the dictionary.
        if(id == null) {
            modified = true;
            id = getNextId(t);
            map.put(t, id);
            if(id < list.size()) list.set(id,t);
            else list.add(t);
        }
        return id;
    }

    /**
     * Retrieve the value for an id.
     * @param index
     * @return
     */
    public Type getValue(int index) { return index < list.size() ? list.get(index) : null; }

    /**
     * Remove an id corresponding to a token.
     * @param t
     */
    public void remove(Type t) {
        Integer id = map.get(t);
        if(id != null) remove(id.intValue());
    }

    /**
     * Remove the token stored under an id.
     * @param index
     */
    public void remove(int index) {
        // Ids are not reused in memory. The slot is nulled and getValue returns null for it, while
        // new tokens take fresh ids from the counter.
        if(index < list.size()) {
            modified = true;
            Type t = list.get(index);
            list.set(index,null);
            map.remove(t);
        }
    }

    /**
     * Allocate the next id.
     * @return
     */
    private Integer getNextId(Type t) { return id++; }

    /**
     * Retrieve the next id to be assigned by this dictionary.
     * @return
     */
    public int maxId() { return id; }

    /**
     * Retrieve the lower bound for ids used by the dictionary.
     * @return
     */
    public int minId() { return 0; }

    /**
     * Open a file in the file system which contains a serialized PersistentDictionary and return it.
     * @param file - the file to read from.
     * @return the read persistent dictionary.
     */
    public static <Type> PersistentDictionary<Type> open(File file) throws IOException {
        PersistentDictionary<Type> fd = null;
        // A missing file yields an empty dictionary, not an error.
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
                fd = (PersistentDictionary<Type>)ois.readObject();
                // Required: list is null after deserialization, and id is 0 until rebuilt.
                fd.setState();
            } catch(ClassNotFoundException e) { throw new RuntimeException(e.toString(),e); }
            finally { FDUtils.close(fis); }
        } else { fd = new PersistentDictionary<Type>(); }

        return fd;
    }

    /**
     * Save this dictionary to the given file if it was modified.
     * @throws IOException
     */
    public void save(File file) throws IOException {
        // An unmodified dictionary never touches the file, so a new empty one is never written.
        if(modified) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(this);
                // Needed because only fos is closed afterwards.
                oos.flush();
            } finally {
                FDUtils.close(fos);
            }
        }
    }

    /**
     * Generate list from map.
     */
    private void setState() {
        int max = 0;
        list = new ArrayList<Type>(map.size());
        for(Map.Entry<Type, Integer> e : map.entrySet()) {
            if(max < e.getValue()) max = e.getValue();
            // The map iterates in no set order, so the list is padded with nulls up to each id.
            // E.g. {b→2, a→0} gives [null,null,b], then [a,null,b].
            for(int i = list.size(); i <= e.getValue(); i++) { list.add(null); }
            list.set(e.getValue(), e.getKey());
        }
        // The next id becomes highest saved id + 1. E.g. with ids 0..3, removing 3 before saving
        // means 3 is handed out again after reopening.
        id = list.size();
    }

    @Test
    public void test() throws IOException {
        File f = new File("/tmp/dict");
        PersistentDictionary<String> dict = new PersistentDictionary<String>();

        dict.getId("0");
        dict.getId("1");
        dict.getId("2");
        dict.getId("3");

        dict.save(f);

        IDictionary d = PersistentDictionary.open(f);
        Assert.assertTrue(d.getValue(0).equals("0"));
        Assert.assertTrue(d.getValue(1).equals("1"));
        Assert.assertTrue(d.getValue(2).equals("2"));
        Assert.assertTrue(d.getValue(3).equals("3"));
    }
}
