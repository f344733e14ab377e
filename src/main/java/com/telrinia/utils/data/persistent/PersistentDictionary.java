/*
 * Assigns integer ids to values and keeps them across restarts by Java-serializing the value-to-id
 * map to an IFile. getId and suggestId assign ids from a shared counter and record each value both
 * in map and in list, which is indexed by id. lookupId only reads, and all three check
 * primaryStringCache before map. open either deserializes a saved instance and calls setState to
 * rebuild the transient list, counter and caches from map, or starts empty; either way it then
 * attaches the file. close writes the object back only when something changed, so changes persist
 * only if open came first and close follows them.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.LRUCache;
import com.telrinia.utils.data.SmallStringCache;
import com.telrinia.utils.data.persistent.fs.LocalFile;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * A dictionary that is persistent across a cold reboot.
 */

public class PersistentDictionary<Type> implements IDictionary<Type>, Serializable, Closeable {

    /**
     * Capacity given to the cache of values that have been suggested once.
     */
    private static final int CANDIDATESIZE = 32 * 1024;

    /**
     * Returned by suggestId for a value on its first suggestion; such a result is never cached.
     */
    private static final Integer NEGATIVEONE = -1;

    /**
     * Next id to hand out; after setState it is one past the highest stored id.
     */
    private transient int id;

    /**
     * The only instance field written by close; list, counter and caches are rebuilt from it on
     * open.
     */
    private Map<Type, Integer> map;
    /**
     * Values suggested once and not yet promoted; the second suggestId for a value takes it out of
     * here and assigns an id.
     */
    transient Map<Type, Type> candidates;

    /**
     * Values indexed by id; a removed id keeps a null slot, so the indexes of later values never
     * shift.
     */
    private transient ArrayList<Type> list;

    /**
     * Set by any assignment or removal; close skips writing while it is false.
     */
    private transient boolean modified = false;

    /**
     * Checked before map by getId, suggestId and lookupId, and filled with each id they resolve.
     */
    private transient SmallStringCache primaryStringCache = new SmallStringCache();

    private transient IFile file;

    private static Logger log = Logger.getLogger(PersistentDictionary.class);

    public PersistentDictionary() {
        // ids start at 0; use negative ids if an undefined value is needed
        id = 0;
        map = new HashMap<Type, Integer>();
        list = new ArrayList<Type>();
        candidates = new LRUCache<Type, Type>(CANDIDATESIZE);
    }

    /**
     * Only an unknown value takes the next counter value: on an empty dictionary getId("a") then
     * getId("b") give 0 and 1, and a repeated getId("a") gives 0 again without marking the object
     * modified. t is cast to String for the cache, so callers pass String values.
     */
    public Integer getId(Type t) {
        Integer id;
        if ((id = primaryStringCache.get((String) t)) != null)
            return id;
        if ((id = map.get(t)) == null) {
            modified = true;
            id = getNextId(t);
            map.put(t, id);
            // Keeps list indexed by id: a slot already inside the list is overwritten, otherwise
            // the value is appended.
            if(id < list.size())
                list.set(id, t);
            else
                list.add(t);
        }
        primaryStringCache.put(id, (String) t);
        return id;
    }

    /**
     * An id beyond the loaded list goes through verifyIndex before a second read; a removed id
     * yields null.
     */
    public Type getValue(int index) {
        if(index < list.size())
            return list.get(index);
        verifyIndex(index);
        // attempt to fetch the index again
        // if verifyIndex has loaded more items the needed
        // item should now be available
        return list.get(index);
    }

    /**
     * Hook for subclasses to load entries up to index; here it does nothing, so getValue then
     * fails with IndexOutOfBoundsException from the list.
     */
    protected void verifyIndex(int index) {
        // by default do nothing
    }

    /**
     * A suggested id does not become a real id unless it is called more than once.
     */
    public Integer suggestId(Type t) {
        // Example: the first suggestId("x") stores x in candidates and returns -1; the second
        // takes it out and assigns the next id, e.g. 7 if ids 0 to 6 exist; later calls find x in
        // the cache or in map.
        Integer id;
        if ((id = primaryStringCache.get((String) t)) != null)
            return id;

        if ((id = map.get(t)) == null) {
            Type term = candidates.remove(t);
            if (term == null) {
                candidates.put(t, t);
                id = NEGATIVEONE;
            } else {
                modified = true;
                id = getNextId(t);
                map.put(t, id);
                if(id < list.size())
                    list.set(id, t);
                else
                    list.add(t);
            }
        }
        // -1 is not cached, so the next call for the same value still reaches candidates.
        if (id != NEGATIVEONE) primaryStringCache.put(id, (String) t);
        return id;
    }

    /**
     * A value without an id is ignored.
     */
    public void remove(Type t) {
        Integer id = map.get(t);
        if(id != null)
            remove(id.intValue());
    }

    /**
     * The counter is not lowered, so getNextId never hands out a removed id again; an index at or
     * beyond list.size() is ignored.
     */
    public void remove(int index) {
        if(index < list.size()) {
            modified = true;
            Type t = list.get(index);
            list.set(index, null);
            map.remove(t);
            primaryStringCache.remove(t);
        }
    }

    /**
     * Returns the current counter, then advances it, so ids run consecutively from 0 in assignment
     * order.
     */
    private Integer getNextId(Type t) {
        return id++;
    }

    /**
     * The counter value, i.e. the id getNextId would hand out next.
     */
    public int maxId() {
        return id;
    }

    public int minId() {
        return 0;
    }

    /**
     * Java deserialization leaves transient fields at their defaults without running the
     * constructor, so setState must run before use; a missing file gives an empty dictionary. The
     * file is attached in both cases so close can write to it. A ClassNotFoundException is
     * rethrown unchecked.
     */
    public static <Type> PersistentDictionary<Type> open(IFile file) throws IOException {
        PersistentDictionary<Type> fd = null;
        if (file.exists()) {
            InputStream fis = null;
            try {
                fis = FileManager.getInstance().getInputStream(file);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
                fd = (PersistentDictionary) ois.readObject();
                fd.setState();
            } catch(ClassNotFoundException e) {
                throw new RuntimeException(e.toString(), e);
            } finally {
                FDUtils.close(fis);
            }
        } else {
            fd = new PersistentDictionary<Type>();
        }
        fd.file = file;
        return fd;
    }

    /**
     * Serializing this object stores only map, since every other instance field is transient or
     * static.
     */
    public void close() throws IOException {
        if (modified) {
            OutputStream fos = null;
            try {
                // the output stream comes from the file manager so that in the
                // cluster case it may be an FSDataOutputStream, which offers sync()
                fos = FileManager.getInstance().getOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
                oos.writeObject(this);

                // Only fos is closed below, never the buffered or object stream, so without this
                // flush buffered bytes would not reach fos.
                oos.flush();

                // in the cluster case also sync so the written bytes reach the server
                if (fos instanceof FSDataOutputStream) {
                    FSDataOutputStream hdfsos = (FSDataOutputStream) fos;
                    try {
                        hdfsos.hflush();
                    } catch(IOException e)
                    {
                        // A failed hflush is logged and not rethrown; the stream is still closed
                        // below.
                        log.error("Exception caught during the sync operation", e);
                    }
                }
            } finally {
                FDUtils.close(fos);
            }
        }
    }

    /**
     * Example: a saved map {a=0, c=5} gives a list of size 6 with a at 0, c at 5 and nulls at 1 to
     * 4, and a counter of 6, so new ids continue after the highest loaded one. Both caches start
     * empty.
     */
    protected void setState() {
        // rebuild the list from the map; ids may be non contiguous
        int max = 0;
        list = new ArrayList<Type>(map.size());
        for(Map.Entry<Type, Integer> e : map.entrySet()) {
            if(max < e.getValue())
                max = e.getValue();
            // Pads with nulls up to this entry's id so that set has a slot; entries arrive in hash
            // order, not id order.
            for(int i = list.size(); i <= e.getValue(); ++i) 
                list.add(null);
            list.set(e.getValue(), e.getKey());
        }
        id = list.size();
        primaryStringCache = new SmallStringCache();
        candidates = new LRUCache<Type, Type>(CANDIDATESIZE);
    }

    /**
     * Appends t at the next list index and maps it to that index.
     */
    protected void addEntry(Type t) {
        int mapIndex = list.size();
        list.add(t);
        map.put(list.get(mapIndex), mapIndex);
    }

    /**
     * Appends entries at consecutive ids starting at list.size() and moves the counter past them;
     * with 3 stored values, entries [x, y] get ids 3 and 4 and the counter becomes 5.
     */
    protected void addEntry(ArrayList<Type> entries) {
        int mapIndex = list.size();
        for(Type t : entries) {
            list.add(t);
            map.put(list.get(mapIndex), mapIndex++);
        }
        id = list.size();
    }

    /**
     * Returns the live list, not a copy, so changes to it show up in getValue.
     */
    protected ArrayList<Type> getEntries() {
        return this.list;
    }

    protected boolean isModified() {
        return this.modified;
    }

    protected IFile getFile() {
        return this.file;
    }

    protected void setFile(IFile file) {
        this.file = file;
    }

    /**
     * Read-only counterpart of getId: an unknown value gives -1 and is neither assigned nor
     * recorded as a candidate.
     */
    public Integer lookupId(Type t) {
        Integer id;
        if ((id = primaryStringCache.get((String) t)) != null)
            return id;
        id = map.get(t);
        if (id != null)
            primaryStringCache.put(id, (String) t);
        return id == null ? -1 : id.intValue();
    }

    private static final long serialVersionUID = -3451913766879233938L;

    /**
     * unit test
     */

    @Test
    public void test() throws IOException {
        // Reopening the same path after close checks that ids 0 to 3, assigned in call order, map
        // back to their strings.
        IFile f = new LocalFile("/tmp/pd");
        PersistentDictionary<String> dict = open(f);
        dict.getId("0");
        dict.getId("1");
        dict.getId("2");
        dict.getId("3");
        dict.close();

        IDictionary d = open(f);
        Assert.assertTrue(d.getValue(0).equals("0"));
        Assert.assertTrue(d.getValue(1).equals("1"));
        Assert.assertTrue(d.getValue(2).equals("2"));
        Assert.assertTrue(d.getValue(3).equals("3"));
    }
}
