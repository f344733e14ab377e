/*
 * Maps strings to dense integer ids and back, backed by two on-disk set files that hold the same
 * (id, term) pairs, one ordered by id and one by term. A lookup tries a small primary cache, then
 * the LRU maps, then a sorted-set search of the matching file. A string found nowhere gets the
 * next id, nId, and is appended to both files. getValue also keeps a forward iterator over the
 * id-ordered set, with cId as its position, so rising ids are read in sequence. Instances come
 * from open or create, and close must be called to close the writers and merge the set files.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.LRUCache;
import com.telrinia.utils.data.SmallCache;
import com.telrinia.utils.data.SmallStringCache;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 *  A Persistent Dictionary implementation.
 *  Unlike other dictionary implementations,
 * this does not store the entire dictionary in memory by default.
 * Instate a Least Recently Used cache is used to keep most recently
 * used terms in memory.
 *
 */
public class PSSDictionary implements IDictionary<String>, Closeable {
    private static Logger log = Logger.getLogger(PSSDictionary.class);
    /**
     * Caps the candidate map: the constructor uses min(count, this), so with INMEMORYSIZE the cap
     * is 32768 entries.
     */
    private static final int CANDIDATESIZE = 32 * 1024;
    /**
     * Returned by suggestId when no id is assigned yet; it is compared by reference before
     * caching, so the same instance must be returned.
     */
    private static final Integer NEGATIVEONE = Integer.valueOf(-1);
    private static final String IS = "is";
    private static final String SI = "si";
    /**
     * suggestId assigns no id until this count is reached: the first call stores 1, the second and
     * third raise it to 2 and 3, and the fourth call assigns an id.
     */
    private static final int SKIP_COUNT = 3;
    /**
     * Capacity that open gives the LRU maps.
     */
    static public final int INMEMORYSIZE = 100 * 1000;
    /**
     * Number of id-ordered entries the constructor preloads into the maps.
     */
    static public final int LAZY_INMEMORYSIZE = 1024;

    private int inMemorySize;
    /**
     * Next id to assign; ids run from 0 to nId - 1, so maxId is nId - 1 and an empty dictionary
     * reports -1.
     */
    private int nId = 0;
    /**
     * Id of the last entry taken from isiter; -1 means the iterator is at its start.
     */
    private int cId = -1;

    /**
     * Id-ordered file and set, in DictionaryTerm's natural order, searched by getValue.
     */
    private SetFile<DictionaryTerm> isf;
    private SortedSet<DictionaryTerm> iss;

    /**
     * Term-ordered file and set, sorted by DictionaryTerm.compare, searched to find a string's id.
     */
    private SetFile<DictionaryTerm> sif;
    private SortedSet<DictionaryTerm> sis;

    //Caches for lookups.
    private Map<String, Integer> simap;
    private Map<Integer, String> ismap;
    //This size is for how many frequent terms maps we hold
    private Map<String, IntCounter> candidates;

    /**
     * Shared forward cursor over iss; readString(int) and getValue move it together with cId.
     */
    private Iterator<DictionaryTerm> isiter;
    /**
     * writeString appends each new term to both writers, so the two sets stay in step.
     */
    private Writer<DictionaryTerm> isw;
    private Writer<DictionaryTerm> siw;

    /* Counters for the statistics printed on close.
    */
    transient int getValueRequests = 0;
    transient int getValueCacheMisses = 0;
    transient int getIdRequests = 0;
    transient int getIdCacheMisses = 0;
    transient long timeTaken = 0;
    transient long primaryCacheHits = 0;
    transient long timeCache = 0;
    transient long timePCache = 0;
    transient SmallCache primaryCache = new SmallCache();

    transient SmallStringCache primaryStringCache = new SmallStringCache();
    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#getId(java.lang.Object)
    */
    @Override
    public final Integer getId(String t) {
        getIdRequests++;
        // On a primary-cache hit, the LRU maps and the miss counter are not touched.
        Integer cachedId = primaryStringCache.get(t);
        if (cachedId !=  null) {
            return cachedId;
        } else {
            Integer id = simap.get(t);

            if (id == null) {
                getIdCacheMisses++;
                try {
                    // readString(t) caches the nearest stored term at or above t, which may be a
                    // different string, so simap is read again for an exact match.
                    readString(t);
                    id  = simap.get(t);
                } catch (IOException e) {
                    throw new RuntimeException(e.toString(), e);
                }
            }
            if (id == null) {
                try {
                    // The new term takes id nId, and nId is advanced only after both appends
                    // succeed, so a failed write leaves the counter unchanged.
                    DictionaryTerm term = new DictionaryTerm(nId, t);
                    writeString(term);
                } catch (IOException e) {
                    throw new RuntimeException(e.toString(), e);
                }
                id = nId++;
                simap.put(t, id);
                ismap.put(id, t);
            }
            primaryStringCache.put(id, t);
            return id;
        }
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public final Integer suggestId(String t) {
        getIdRequests++;
        Integer pid = null;
        Integer cachedId = primaryStringCache.get(t);
        if (cachedId !=  null) {
            return cachedId;
        } else {
            Integer id = simap.get(t);

            if (id == null) {
                getIdCacheMisses++;
                // Unknown strings are counted rather than added, so terms seen fewer times than
                // SKIP_COUNT get no id.
                IntCounter counter = candidates.get(t);
                if( counter == null) {
                    candidates.put(t, new IntCounter(1));
                    id = NEGATIVEONE;
                } else if (counter.getCount() < SKIP_COUNT) {
                    counter.increment();
                    id = NEGATIVEONE;
                } else {
                    // The count has reached SKIP_COUNT, so this follows the same path as getId;
                    // the candidate entry is dropped only when a new id is written.
                    try {
                        readString(t);
                        id  = simap.get(t);
                        if (id == null) {
                            try {
                                DictionaryTerm term = new DictionaryTerm(nId, t);
                                writeString(term);
                            } catch (IOException e) {
                                throw new RuntimeException(e.toString(), e);
                            }
                            id = nId++;
                            candidates.remove(t);
                            simap.put(t, id);
                            ismap.put(id, t);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e.toString(), e);
                    }
                }

            }
            // Reference test against the shared NEGATIVEONE, so the -1 placeholder never enters
            // the primary cache.
            if( id != NEGATIVEONE)
                primaryStringCache.put(id, t);
            return id;
        }
    }

    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#getValue(int)
    */
    @Override
    public final String getValue(int index) {
        getValueRequests++;
        String cached = primaryCache.get(index);
        if (cached != null) {
            primaryCacheHits++;
            return cached;
        }
        String value = ismap.get(index);
        if (value != null) {
            primaryCache.put(index, value);
            return value;
        }
        getValueCacheMisses++;

        // Once the cursor has reached the last id, it restarts at the first entry, so a later
        // request can walk forward again.
        if (cId == nId -1 ) {
            cId = -1;
            isiter = iss.iterator();
        }
        //Already walked up beyond this point?
        if (iss != null && index > cId) {
            try {
                readString(index);
            } catch (IOException e) {
                throw new RuntimeException(e.toString(), e);
            }
        }
        // Walking forward consumes the entry it stops on, and a request behind the cursor is not
        // walked at all, so the id-ordered set is searched directly. A probe with the wanted id
        // yields the first entry with id >= index; for example, with the cursor at 500 and index
        // 20, there is no walk and the tail set gives id 20.
        if( (iss != null) && !ismap.containsKey(index) ) {
            DictionaryTerm dictTerm = new DictionaryTerm(index, "");
            SortedSet<DictionaryTerm> tailset = iss.tailSet(dictTerm);
            if( !tailset.isEmpty() ) {
                DictionaryTerm nextTerm = tailset.first();
                if( nextTerm != null ) {
                    simap.put(nextTerm.getTerm(), nextTerm.getId());
                    ismap.put(nextTerm.getId(), nextTerm.getTerm());
                }
            }
        }
        value  = ismap.get(index);
        if( value ==  null ) {
            // The requested id is beyond what the dictionary holds.
            throw new RuntimeException("Index out of bounds for block limits");
        }
        return value;
    }

    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#remove(java.lang.Object)
    */
    @Override
    public void remove(String obj) {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#remove(int)
    */
    @Override
    public void remove(int index) {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#maxId()
    */
    @Override
    public int maxId() {
        return nId - 1;
    }

    /* (non-Javadoc)
    * @see com.telrinia.utils.dictionary.IDictionary#minId()
    */
    @Override
    public int minId() {
        return 0;
    }

    public static PSSDictionary create(IFile file, List<String> list) throws IOException {
        // add numbers the list from 0 whatever open found, so the file is expected to be empty.
        PSSDictionary fd = open(file);
        fd.add(list);
        return fd;
    }

    public static PSSDictionary open(IFile file) throws IOException {

        // The two set files live in subdirectories "si" and "is" under file, and each is created
        // if missing.
        IFile si = FileManager.getInstance().createFile(file, SI);
        IFile is = FileManager.getInstance().createFile(file, IS);
        if (!si.isDirectory() && !si.mkdirs()) {
            throw new IOException("Failed to create directories " + is.toString() + ":" + si.toString());
        }
        if (!is.isDirectory() && !is.mkdirs()) {
            throw new IOException("Failed to create directories "+is.toString()+":"+si.toString());
        }

        // A null comparator leaves the id file in DictionaryTerm's natural id order, while the
        // term file passes a DictionaryTerm, whose compare orders by term.
        SetFile<DictionaryTerm> isf =
                new SetFile<DictionaryTerm>(is.toURI(), null, true);
        SetFile<DictionaryTerm> sif =
                new SetFile<DictionaryTerm>(si.toURI(), new DictionaryTerm(), true);
        return new PSSDictionary(isf, sif, INMEMORYSIZE);
    }

    /* (non-Javadoc)
    * @see java.io.Closeable#close()
    */
    @Override
    public void close() throws IOException {
        // Each writer is closed before its set file, and only then is that file merged.
        isw.close();
        isf.close();
        isf.merge();
        siw.close();
        sif.close();
        sif.merge();
        printStats();
    }

    private void printStats() {
        log.warn("GetId: " + getIdRequests +
                " misses: " + getIdCacheMisses +
                " getValue: " + getValueRequests +
                " misses: " + getValueCacheMisses +
                " primeCache:" + primaryCacheHits +
                " Total time: " + timeTaken +
                " LRU cache: " + timeCache +
                " Primary Cache: " + timePCache);
    }

    private PSSDictionary(SetFile<DictionaryTerm> isf, SetFile<DictionaryTerm> sif,
                          int count) throws IOException {
        // The LRU maps are built first; nId is taken from the entry count, so the stored ids are
        // assumed to run from 0 to size - 1.
        this(count);
        isf.useMemory(524288);
        iss = isf.open();
        sis = sif.open();
        nId = iss.size();
        isw = isf.getWriter();
        siw = sif.getWriter();
        this.isf = isf;
        this.sif = sif;
        this.isiter = iss.iterator();
        int cnt = 0;
        //Read a chunk of the dictionary.
        while( isiter.hasNext()) {
            // cnt is tested before it is incremented, so exactly LAZY_INMEMORYSIZE entries (1024)
            // are preloaded, and cId is left at the last id read.
            if( (cnt++) >= LAZY_INMEMORYSIZE) break;
            DictionaryTerm dt = isiter.next();
            cId = dt.getId();
            String term = dt.getTerm();
            simap.put(term , cId);
            ismap.put(cId, term);
        }
    }

    private PSSDictionary(int count) {
        inMemorySize = count;
        simap = new LRUCache<String, Integer>(count);
        ismap = new LRUCache<Integer, String>(count);
        // With INMEMORYSIZE, simap and ismap hold 100000 entries while candidates holds 32768.
        candidates = new LRUCache<String, IntCounter>(Math.min(count, CANDIDATESIZE));
    }

    private void writeString(DictionaryTerm tr) throws IOException {
        // Appending needs both set files.
        if (isf == null || sif == null)
            throw new IOException("Can not append to dictionary");

        isw.append(tr);
        siw.append(tr);
    }

    private void readString(String term) throws IOException {
        if( sis == null )  {
            throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + term );
        }
        // The term file compares terms only, so the -1 id does not affect the search; the tail's
        // first element is the smallest stored term >= term.
        SortedSet<DictionaryTerm> tail = sis.tailSet(new DictionaryTerm(-1, term));
        if (!tail.isEmpty()) {
            int id = tail.first().getId();
            String t = tail.first().getTerm();
            simap.put(t, id);
            ismap.put(id, t);
        }
    }

    private void readString(int index) throws IOException {
        if( iss  == null )
            throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index );
        // readString(int) relies on this same iterator.
        if (isiter == null) {
            isiter = iss.iterator();
        }
        while (isiter.hasNext()) {

            DictionaryTerm tr = isiter.next();
            if (tr == null) {
                throw new IndexOutOfBoundsException("Index out of bounds on dictionary " + index);
            }
            cId = tr.getId();
            //Advance  to the index we are reading in for.
            if (cId < index)
                continue;

            // Only an exact id is cached; the loop stops at the first id >= index, and that entry
            // is consumed from the iterator.
            if (cId == index) {
                simap.put(tr.getTerm(), cId);
                ismap.put(cId, tr.getTerm());
            }
            break;
        }
    }

    /**
     * Set the in-memory size.
     * <code>size </code> should be set one-time only and not at a later stage.
     *
     * @param size Size to be set.
     */
    public void setInMemorySize(int size) {
        inMemorySize = size;
        // Replacement maps with the new capacity; the cached entries are copied across before the
        // fields are swapped.
        Map<String, Integer> map1 = new LRUCache<String, Integer>(size);
        Map<Integer, String> map2 = new LRUCache<Integer, String>(size);
        Map<String, IntCounter> map3 = new LRUCache<String, IntCounter>(Math.min(size, CANDIDATESIZE));
        //Set the entries into the new map.
        map1.putAll(simap);
        map2.putAll(ismap);
        map3.putAll(candidates);
        simap = map1;
        ismap = map2;
        candidates = map3;
    }

    private void add(List<String> list) {
        // Ids are assigned densely in list order and null entries are skipped: ["a", null, "b"]
        // gives a=0, b=1 and nId=2.
        int id = 0;
        for (String s : list) {
            if (s != null) {
                try {
                    writeString(new DictionaryTerm(id, s));
                } catch (IOException e) {
                    throw new RuntimeException(e.toString(), e);
                }
                simap.put(s, id);
                ismap.put(id, s);
                ++id;
            }
        }
        nId = id;
    }

    /**
     * Natural order and equals use only the id, while compare uses only the term; the two set
     * files depend on these two different orders.
     */
    public static class DictionaryTerm
            implements Comparable, Externalizable, Comparator {
        int m_id;
        String m_term;
        public DictionaryTerm() {
        }

        DictionaryTerm(int id, String term) {
            m_id = id;
            m_term = term;
        }

        @Override
        public int compareTo(Object o) {
            // Any object that is not a DictionaryTerm sorts after this term.
            if (!(o instanceof DictionaryTerm)) return -1;
            DictionaryTerm term = (DictionaryTerm)o;
            if( term.m_id == m_id ) return 0;
            return m_id < term.m_id ? -1 : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DictionaryTerm)) return false;
            DictionaryTerm term = (DictionaryTerm)o;
            return term.m_id == m_id;
        }

        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            // writeUTF accepts at most 65535 encoded bytes, so a longer term throws
            // UTFDataFormatException.
            oo.writeInt(m_id);
            //Using UTF to make for compact writing.
            oo.writeUTF(m_term);
        }

        @Override
        public void readExternal(ObjectInput oi)
                throws IOException, ClassNotFoundException {
            m_id = oi.readInt();
            m_term = oi.readUTF();
        }

        final int getId() {
            return m_id;
        }

        final String getTerm() {
            return m_term;
        }

        @Override
        public final int compare(Object first, Object second) {
            DictionaryTerm firstTerm = (DictionaryTerm) first;
            DictionaryTerm secondTerm = (DictionaryTerm) second;
            return firstTerm.m_term.compareTo(secondTerm.m_term);
        }
    }

    /**
     * The count is mutable, so suggestId can raise it in place without putting the entry back into
     * the map.
     */
    class IntCounter {
        private int count;
        IntCounter(int initial) {
            count = initial;
        }
        public void increment() {
            count++;
        }

        public int getCount() {
            return count;
        }
    }

}
