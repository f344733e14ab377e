package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.LRUCache;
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
 * <p>The class is used to store lookup information from string to integer value.</p>
 */
public class PersistentDictionary<Type> implements IDictionary<Type>, Serializable {

    public static final long serialVersionUID = 6897467277824728086L;
    private transient int id;
    /**
     * Only the map is serialized. The list and id are transient and are rebuilt by setState after
     * loading.
     */
    private Map<Type, Integer> map;
    private transient ArrayList<Type> list;

    /**
     * If the dictionary is modified.
     */
    private transient boolean modified = false;

    private static final int MAX_CAPACITY = 1024 ;
    /**
     * Once more than MAX_CAPACITY ids exist, an unseen value gets -1 on its first request. It is
     * admitted only if it is asked for again while it is still in this LRU gate.
     */
    Map<Type, Type> gate = new LRUCache<Type, Type>(MAX_CAPACITY);
    private static final Integer NEGATIVEONE = -1;

    /**
     * Default constructor used to construct a {@link PersistentDictionary} instance.
     */
    public PersistentDictionary() {
        id = 0;
        map = new HashMap<Type, Integer>();
        list = new ArrayList<Type>();
    }

    /**
     * Used to get a unique id for a Type value.
     *
     * @param t The type for which the unique id is needed.
     * @return The unique id.
     */
    public Integer getId(Type t) {
        Integer id = map.get(t);
        if (id == null) {
            //Admission control on the number of items that enter the persistent dicitonary
            if (list.size() > MAX_CAPACITY) {
                if (!gate.containsKey(t)) {
                    gate.put(t,t);
                    return NEGATIVEONE;
                } else {
                    //if an entity qualifies for getting into the dictionary, remove the key from the gate
                    gate.remove(t);
                }
            }
            modified = true;
            id = getNextId(t);
            map.put(t, id);
            if (id < list.size()) {
                list.set(id, t);
            } else {
                list.add(t);
            }
        }
        return id;
    }

    /**
     * Used to get the value for the specified id.
     *
     * @param index The id the value is needed for.
     * @return The value.
     */
    public Type getValue(int index) {
        // Returns null for ids past the end and for ids whose value was removed.
        return (index < list.size()) ? list.get(index) : null;
    }

    /**
     * Used to remove the type from the dictionary.
     *
     * @param t The type to be removed from dictionary.
     */
    public void remove(Type t) {
        Integer id = map.get(t);
        if (id != null) {
            remove(id.intValue());
        }
    }

    /**
     * @param index The type at the index position to be removed.
     */
    public void remove(int index) {
        if (index < list.size()) {
            modified = true;
            Type t = list.get(index);
            // The slot is set to null rather than removed, so every later id keeps its position in
            // the list.
            list.set(index, null);
            map.remove(t);
        }
    }

    /**
     * Ids start at 0, increase by one per new value, and are not reused while this instance lives.
     */
    private Integer getNextId(Type t) {
        return id++;
    }

    public int maxId() {
        return id;
    }

    public int minId(){
        return 0;
    }

    /**
     * Opens the dictionary with specified File instance. If the file does not exist, returns a new {@link PersistentDictionary}
     * instance.
     *
     * @param file The file containing the dictionary persisted as java object.
     * @return File based Dictionary
     */
    public static <Type> PersistentDictionary<Type> open(File file) throws IOException {
        PersistentDictionary<Type> fd = null;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
                // The cast is unchecked. The element type is taken on trust from the caller.
                fd = (PersistentDictionary<Type>) ois.readObject();
                fd.setState(); 
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e.toString(), e);
            }
            finally {
                FDUtils.close(fis);
            }
        } else
            fd = new PersistentDictionary<Type>();
        return fd;
    }

    /**
     * Used to save a {@link PersistentDictionary} instance to a File with the specified File parameter.
     *
     * @param file The File used to persist this dicitonary.
     */
    public void save(File file) throws IOException {
        // modified is transient, so a dictionary that was just opened writes nothing until it
        // changes.
        if (modified) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(this);
                oos.flush();
            }
            finally {
                FDUtils.close(fos);
            }
        }
    }

    //Populates the transient fields of the dictionary from the deserialized map
    private void setState() {
        // Sizes the list to the highest id plus one and leaves null in the gaps left by removed
        // ids. For example, the map {a=0, c=2} gives [a, null, c], and the next id is 3.
        int max = 0;
        list = new ArrayList<Type>(map.size());
        for(Map.Entry<Type,Integer> e : map.entrySet()) {
            if (max < e.getValue()) max = e.getValue();
            for(int i = list.size(); i <= e.getValue(); i++) {
                list.add(null);
            }
            list.set(e.getValue(), e.getKey());
        }
        id = list.size();
    }

    @Test
    public void test() throws IOException {
        // Saves four values and checks that each comes back under the same id after open.
        File f = new File("/tmp/dict");
        PersistentDictionary<String> dict = new PersistentDictionary<String>();
        dict.getId("0");
        dict.getId("1");
        dict.getId("2");
        dict.getId("3");
        dict.save(f);

        IDictionary d = open(f);
        Assert.assertTrue(d.getValue(0).equals("0"));
        Assert.assertTrue(d.getValue(1).equals("1"));
        Assert.assertTrue(d.getValue(2).equals("2"));
        Assert.assertTrue(d.getValue(3).equals("3"));
    }
}
