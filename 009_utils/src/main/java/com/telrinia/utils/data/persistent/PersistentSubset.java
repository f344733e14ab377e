/*
 * Presents one subset's data file as a read-only sorted set, keeping only one block's values in
 * memory at a time. The block index holds a record per block with its bounding values, record
 * count and position. read() seeks the shared channel to a block, fills the shared buffer and
 * decodes the block's records with the dictionary. The first block is loaded into currentSet at
 * once, and contains, tailSet, headSet, size and the iterator read later blocks on demand. Views
 * from tailSet and headSet share the channel, buffer and dictionary of the set that opened the
 * file, so reads through any of them reuse one buffer and one channel position.
 */
package com.telrinia.utils.data.persistent;

import com.sun.jdi.InternalException;
import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * PersistentSubset is a read-only view of a subset of data
 * backed by a SubsetFile
 */


public class PersistentSubset <V> implements SortedSet<V> {
    /**
     * Only a set built from a SubsetFile owns the stream; views built from another set hold null
     * here.
     */
    private FileInputStream fis;
    private FileChannel channel;
    private IDictionary<String> dictionary;
    /**
     * Blocks still in range; the values of its first block are the ones held in currentSet.
     */
    private SortedSet<BlockRecord<V>> blockSet;
    /**
     * One block-sized direct buffer, cleared and refilled by every read, including reads made
     * through views.
     */
    private ByteBuffer buffer;
    private V first; // first item in this set
    private V last; // last item in this set
    /**
     * Values of the first block in range, kept so lookups in that block need no disk read; in a
     * view it is already trimmed to the view's bounds.
     */
    private SortedSet<V> currentSet;

    protected PersistentSubset(SubsetFile<V> recfile) throws IOException {
        fis = new FileInputStream(recfile.getDataFile());
        channel = fis.getChannel();
        dictionary = recfile.getDictionary();
        blockSet = recfile.getBlockSet();
        // Sized to one block so a single channel read fills at most one block.
        buffer = ByteBuffer.allocateDirect(recfile.getBlockSize());
        // With an empty index, first and last stay null and currentSet is an empty set.
        if (!blockSet.isEmpty()) {
            first = blockSet.first().getFirst();
            last = blockSet.last().getLast();
            // The constructor reads the first block at once, so it can throw InternalException
            // from read().
            currentSet = new SortedArraySet<V>(read(blockSet.first()), true);
        } else {
            currentSet = new SortedArraySet<V>();
        }
    }

    /**
     * Builds a view: head and tail become first() and last(), bset is the blocks still in range,
     * and cset is the trimmed in-memory part of the first of them.
     */
    protected PersistentSubset(PersistentSubset<V> other, V head, V tail,
                               SortedSet<BlockRecord<V>> bset, SortedSet<V> cset) {
        fis = null; // a view leaves the file to the set that opened it
        channel = other.channel;
        dictionary = other.dictionary;
        blockSet = bset;
        currentSet = cset;
        buffer = other.buffer;
        this.first = head;
        this.last = tail;
        currentSet = cset;
    }

    public V first() {
        return first;
    }

    public V last() {
        return last;
    }

    /**
     * Starts from currentSet, which stands for the first block, and adds the stored record count
     * of every block between the first and the last without reading them, e.g. currentSet of 5 and
     * a middle block of 10 give 15 before the last block is handled.
     */
    public int size() {
        int sz = currentSet.size();
        if (!blockSet.isEmpty()) {
            BlockRecord<V> fbr = blockSet.first();
            BlockRecord<V> lbr = blockSet.last();
            for (BlockRecord<V> br : blockSet) {
                if (br == fbr) {
                    continue;
                } else if (br == lbr) {
                    break;
                } else {
                    sz += br.getRecordCount();
                }
            }
            // The last block adds its full count when its last value does not pass this set's
            // last; otherwise it is read and only values up to last are counted.
            if (fbr != lbr) {
                if (((Comparable) lbr.getLast()).compareTo(last) <= 0) {
                    sz += lbr.getRecordCount();
                } else {
                    SortedArraySet<V> set = new SortedArraySet<V>(read(lbr), true);
                    SortedSet<V> tailSet = set.tailSet(last);
                    // E.g. a last block of 8 records whose 3 highest values are at or above last
                    // adds 5, plus 1 when the lowest of those 3 equals last, giving the 6 values
                    // up to and including last.
                    sz += (lbr.getRecordCount() - tailSet.size()); // exclude the items in the tailSet
                    if (!tailSet.isEmpty() && ((Comparable) tailSet.first()).compareTo(last) == 0) {
                        sz += 1; // count the boundary item
                    }
                }
            }
        }
        return sz;
    }

    public boolean contains(Object o) {
        // A probe record built from o selects the blocks the index orders at or after it; if none
        // remain, the result is false.
        SortedSet<BlockRecord<V>> set = blockSet.tailSet(new BlockRecord<V>((V)o));
        if (!set.isEmpty()) {
            // Identity with the first block means the answer comes from currentSet with no read;
            // any other block is read and searched.
            if (set.first() == blockSet.first()) { // first in this subset
                return currentSet.contains(o);
            } else {
                SortedSet<V> nset = new SortedArraySet<V>(read(set.first()), true);
                return nset.contains(o);
            }
        }
        return false;
    }

    public SortedSet<V> tailSet(V aV) {
        // Cuts both the block index and the in-memory values at aV; head becomes the lowest
        // remaining value and tail stays this set's last.
        SortedSet<BlockRecord<V>> bset = blockSet.tailSet(new BlockRecord<V>(aV));
        SortedSet<V> cset = currentSet.tailSet(aV);
        V head = cset.isEmpty() ? null : cset.first();
        V tail = last;

        // When aV lies past the first block, the first remaining block is read, cut at aV and
        // becomes the view's currentSet.
        if (!bset.isEmpty() && bset.first() != blockSet.first()) { // in one of later blocks
            cset = new SortedArraySet<V>(read(bset.first()), true).tailSet(aV);
            head = cset.first();
        }

        // No value at or above aV is marked by making both bounds null.
        if (head == null) {
            tail = null;
        }

        return new PersistentSubset<V>(this, head, tail, bset, cset);
    }

    public SortedSet<V> headSet(V aV) {
        // Keeps the blocks before aV and this set's first as head; tail is the highest value below
        // aV.
        SortedSet<BlockRecord<V>> bset = blockSet.headSet(new BlockRecord<V>(aV));
        SortedSet<V> cset = currentSet.headSet(aV);
        V head = first;
        V tail = null;

        SortedSet<V> lset = cset; // last set in list
        // When the last kept block is not the first block, that block is read and cut at aV only
        // to find the tail; the view's currentSet is still the trimmed first block.
        if (!bset.isEmpty() && !blockSet.first().equals(bset.last())) { // in one of later blocks
            lset = new SortedArraySet<V>(read(bset.last()), true).headSet(aV);
        }

        if (!lset.isEmpty()) {
            tail =  lset.last();
        }

        // No value below aV leaves both bounds null, as in tailSet.
        if (tail == null) {
            head = null;
        }

        return new PersistentSubset<V>(this, head, tail, bset, cset);
    }

    public SortedSet<V> subSet(V aV, V aV1) {
        // Applies the lower bound first, then the upper bound to the resulting view; each step may
        // read a block.
        return this.tailSet(aV).headSet(aV1);
    }

    public Iterator<V> iterator() {
        // Walks currentSet, then the later blocks, stopping at this set's last.
        return new RecordSetIterator(currentSet, blockSet, last);
    }

    public boolean isEmpty() {
        // Only the in-memory values are consulted; no block is read.
        return currentSet.isEmpty();
    }

    public Comparator<? super V> comparator() {
        // Null means natural ordering, which the Comparable casts in size and the iterator rely
        // on.
        return null;
    }

    public void clear() {
        // Releases the file and drops references; no data is removed from disk.
        close();
    }

    public boolean add(V aV) {
        // Mutators throw because the set is read-only.
        throw new NotImplementedException();
    }

    public boolean remove(Object o) {
        throw new NotImplementedException();
    }

    public boolean containsAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public boolean addAll(Collection<? extends V> aVs) {
        throw new NotImplementedException();
    }

    public boolean retainAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public boolean removeAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public Object[] toArray() {
        // Goes through the iterator, so every block in range is read.
        ArrayList<V> list = new ArrayList<V>();
        for (V v : this) list.add(v);
        return list.toArray();
    }

    public <T> T[] toArray(T[] aTs) {
        Iterator<V> iter = iterator();
        // Fills at most aTs.length slots and returns the same array; extra values are not copied
        // and unfilled slots keep their contents.
        for (int i = 0; i < aTs.length && iter.hasNext(); i++) {
            aTs[i] = (T) iter.next();
        }
        return aTs;
    }
    /**
     * Reads the block described by the record from the data file and
     * deserializes its records as instances of the class of the block's last value.
     */
    private ArrayList<V> read(BlockRecord<V> record) {
        try {
            // The buffer is shared, so it is cleared before every read to make its whole capacity
            // available.
            buffer.clear();

            int recordCount = record.getRecordCount();
            // Each record is created with the no-argument constructor of the class of the block's
            // last value, so every record in a block must be of that class and Externalizable.
            Class valueClass = record.getLast().getClass();

            // The block starts at blockNum times blockSize, e.g. block 3 of 1 MiB blocks starts at
            // byte 3,145,728.
            channel.position(record.getBlockNum() * record.getBlockSize());
            int size = channel.read(buffer);
            assert(size >= recordCount * record.getRecordSize());
            // Flipping makes decoding start at the first byte just read.
            buffer.flip();

            BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);
            ArrayList<V> list = new ArrayList<V>();
            for(int i = 0; i < recordCount; i++) {
                V v = (V) valueClass.newInstance();
                ((Externalizable) v).readExternal(boi);
                list.add(v);
            }
            return list;

        } catch (java.lang.InstantiationException e) {
            throw new InternalException("Can not instantiate class " + e.toString());
        } catch (IllegalAccessException e) {
            throw new InternalException("Can not access class constructor" + e.toString());
        } catch (ClassNotFoundException e) {
            throw new InternalException("Can not find class " + e.toString());
        } catch (IOException e) {
            throw new InternalException("Can read data file " + e.toString());
        }
    }

    /**
     * Views made earlier still hold the channel this closes; afterwards first() and last() return
     * null and isEmpty() is true.
     */
    public void close() {
        FDUtils.close(fis);
        // the sets may be views shared with other subsets: drop them, don't clear them
        blockSet = Collections.emptySortedSet();
        currentSet = Collections.emptySortedSet();
        dictionary = null;
        first = null;
        last = null;
        channel = null;
        buffer = null;
    }

    /**
     * Yields the given in-memory values, then reads each later block in turn, trimming the block
     * that passes tail so iteration ends at tail.
     */
    class RecordSetIterator implements Iterator<V> {
        private SortedSet<V> cset;
        private SortedSet<BlockRecord<V>> bset;
        private V tail;
        private Iterator<V> citer;
        private Iterator<BlockRecord<V>> biter;

        RecordSetIterator(SortedSet<V> aCset, SortedSet<BlockRecord<V>> aBset, V aTail) {
            this.cset = aCset;
            this.bset = aBset;
            this.tail = aTail;
            citer = cset.iterator();
            biter = bset.iterator();
            if (biter.hasNext()) {
                // The first block in the index is the one already held in cset.
                biter.next(); // bset contains first so skip this
            }
        }

        public boolean hasNext() {
            // True while any in-memory value or unread block remains.
            return citer.hasNext() || biter.hasNext();
        }

        public V next() {
            if (citer.hasNext()) {
                return citer.next();
            } else {
                BlockRecord<V> blockRecord = biter.next();
                cset = new SortedArraySet<V>(read(blockRecord), true);
                // Trims a block that passes tail to values up to and including tail, e.g. block
                // [4,7,9,12] with tail 9 finds 9 then 12 and keeps [4,7,9]; with tail 8 the first
                // value at or above is 9, so it keeps [4,7].
                if (!cset.isEmpty() && ((Comparable) cset.last()).compareTo(tail) > 0) {
                    Iterator<V> iter = cset.tailSet(tail).iterator();
                    int cmp = ((Comparable) iter.next()).compareTo(tail);
                    if(cmp == 0 && iter.hasNext()) {
                        cset = cset.headSet(iter.next());
                    } else if (cmp > 0){
                        cset = cset.headSet(tail);
                    }
                }
                citer = cset.iterator();
                // Each read replaces cset, so only one block's values are held at a time.
                return citer.next();
            }
        }

        public void remove() {
            throw new NotImplementedException();

        }
    }

}
