/*
 * Keeps an ordered set of BlockRecord entries and persists it to an IFile. The records are sorted
 * by a BlockRecord comparator built from a value comparator, or by natural ordering when that
 * comparator is null. open builds an empty index with its comparators in place and then reads the
 * file if it exists. Mutators set a modified flag, and close writes the set back only when that
 * flag is set. The stored form is the block size as an int followed by a serialized ArrayList of
 * the records in set order. tailSet, headSet and subSet return BlockIndex views over ranges of the
 * inner set that share the file and comparators.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * SortedSet implementation for BlockRecord
 *
 */
class BlockIndex<V> implements SortedSet<BlockRecord<V>>, Serializable, Externalizable,Closeable {

    public static final long serialVersionUID = 6904401586207779477L;

    /**
     * Backing set that every SortedSet method delegates to; the views from tailSet and headSet
     * wrap a range of it.
     */
    protected SortedSet<BlockRecord<V>> sortedBlockSet;
    /**
     * Written first in the stored form and restored by readExternal, which replaces the value
     * passed to open whenever the file exists.
     */
    protected int blockSize;

    private static final int BUFFER_SIZE = 4*1024;

    // Comparator is not been serialized
    protected transient Comparator<? super V> comparator = null;
    /**
     * Transient, so it must be built before readExternal runs, because the loaded records are
     * wrapped in a set ordered by it.
     */
    protected transient Comparator<BlockRecord<V>> bComparator = null;
    private transient IFile file;
    /**
     * Set by each mutator except clear and reset after a write in close succeeds; each view keeps
     * its own copy, taken when the view is built.
     */
    private transient boolean modified = false;

    private static Logger log = Logger.getLogger(PersistentDictionary.class);

    /**
     * Public no-arg constructor that Externalizable needs; it leaves blockSize zero and both
     * comparators null.
     */
    public BlockIndex() {
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>();
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Builds a view over a range of another index's set, taking over that index's file, its
     * current modified value and its comparators.
     */
    private BlockIndex(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize) {
        this.blockSize = blockSize;
        sortedBlockSet = set;
        file = index.file;
        modified = index.modified;
        this.comparator = index.comparator;
        this.bComparator = index.bComparator;
    }


    // Copy of the given index's blocks, ordered by a new comparator
    private BlockIndex(BlockIndex<V> bindex, Comparator<? super V> comparator) {
        // The copy gets no file and starts unmodified, so close on it writes nothing until it is
        // changed.
        this.blockSize = bindex.blockSize;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(comparator);
        this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, bComparator, true);
    }


    /**
     * Used by open so the comparators exist before any data is read.
     */
    private BlockIndex(Comparator<? super V> comparator, int size) {
        this.blockSize = size;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(this.comparator);
        this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bComparator);
    }

    public BlockRecord<V> first() {
        return sortedBlockSet.first();
    }

    public BlockRecord<V> last() {
        return sortedBlockSet.last();
    }

    // Return block number of the last added block (-1 if set empty)
    public int lastBlockNumAdded() {
        // Takes the greatest record in comparator order, which need not be the one most recently
        // added.
        if(!sortedBlockSet.isEmpty()) {
            return sortedBlockSet.last().getBlockNum();
        }
        return -1;
    }

    // Make a copy of this index with another comparator (does not copy the blocks themselves)
    public BlockIndex<V> reorder(Comparator<? super V> c) {
        return new BlockIndex<V>(this, c);
    }

    public final SortedSet<BlockRecord<V>> getBlockRecords() {
        return sortedBlockSet;
    }
    public final SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block) {
        // Wrapping the range lets the view keep the file, the flag and the comparators.
        return new BlockIndex<V>(this, sortedBlockSet.tailSet(block), blockSize);
    }

    public final SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block) {
        // If the first block at or after the probe starts below the probe's last value, the bound
        // moves to a record built from the last value of the block after it, and the head is cut
        // there instead.
        SortedSet<BlockRecord<V>> tail = sortedBlockSet.tailSet(block);
        SortedSet<BlockRecord<V>> head = sortedBlockSet.headSet(block);
        if(!tail.isEmpty()) {
            BlockRecord<V> nextblock = tail.first();
            if(compare(nextblock.getFirst(), block.getLast()) < 0) {
                Iterator<BlockRecord<V>> iter = tail.iterator();
                iter.next();
                // If no block follows, the whole inner set is returned as it is, without a view
                // around it.
                if(!iter.hasNext())
                    return sortedBlockSet;
                block = new BlockRecord<V>(iter.next().getLast());
                head = sortedBlockSet.headSet(block);
            }
        }
        return new BlockIndex<V>(this, head, blockSize);
    }

    public final SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1, BlockRecord<V> v2) {
        // The upper end goes through headSet on the tail view, so it follows the same bound
        // adjustment as headSet.
        return tailSet(v1).headSet(v2);
    }


	public Comparator<? super BlockRecord<V>> comparator() {
		return bComparator;
	}

    public int size() {
        return sortedBlockSet.size();
    }

    public boolean isEmpty() {
        return sortedBlockSet.isEmpty();
    }

    public boolean contains(Object o) {
        return sortedBlockSet.contains(o);
    }

    public Iterator<BlockRecord<V>> iterator() {
        return sortedBlockSet.iterator();
    }

    public Object[] toArray() {
        return sortedBlockSet.toArray();
    }

    public <T> T[] toArray(T[] aTs) {
        return sortedBlockSet.toArray(aTs);
    }

    public boolean add(BlockRecord<V> aBlockRecord) {
        // Each mutator marks the index modified before delegating, even when the inner set ends up
        // unchanged, so close may rewrite identical data.
        modified = true;
        return sortedBlockSet.add(aBlockRecord);
    }

    public boolean remove(Object o) {
        modified = true;
        return sortedBlockSet.remove(o);
    }

    public boolean containsAll(Collection<?> aObjects) {
        return sortedBlockSet.containsAll(aObjects);
    }

    public boolean addAll(Collection<? extends BlockRecord<V>> aBlockRecords) {
        modified = true;
        return sortedBlockSet.addAll(aBlockRecords);
    }

    public boolean retainAll(Collection<?> aObjects) {
        modified = true;
        return sortedBlockSet.retainAll(aObjects);
    }

    public boolean removeAll(Collection<?> aObjects) {
        modified = true;
        return sortedBlockSet.removeAll(aObjects);
    }

    public void clear() {
        sortedBlockSet.clear();
        modified = false;
    }

    public static <V> BlockIndex<V> open(IFile f, Comparator<? super V> comparator, int blockSize) throws IOException {
        // The comparators are built before reading because readExternal orders the loaded records
        // with bComparator; a missing file leaves an empty index bound to f.
        BlockIndex<V> bl = new BlockIndex<V>(comparator, blockSize);
        bl.file = f;

        if(f.exists() ) {
            InputStream fis = null;
            try {
                fis = FileManager.getInstance().getInputStream(f);

                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis, BUFFER_SIZE));
                bl.readExternal(ois);
            }
            catch (ClassNotFoundException e) {
                // A ClassNotFoundException from deserialization is rethrown unchecked, so
                // IOException is the only checked failure callers see.
                throw new RuntimeException("Class not found error "+ e.toString(), e);
            }
            finally {
                FDUtils.close(fis);
            }
        }
        return bl;
    }
    public void close() throws IOException {
        // Nothing is written unless a mutator has run since open or since the last successful
        // close.
        if(modified) {
            OutputStream fos = null;
            try {
                fos = FileManager.getInstance().getOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
                writeExternal(oos);
                // The flush is needed because only fos is closed below; without it, bytes still
                // buffered in oos would never reach the file.
                oos.flush();
                if(fos instanceof FSDataOutputStream) {
                    // Sync HDFS streams before closing
                    FSDataOutputStream hdfsos = (FSDataOutputStream) fos;
                    try
                    {
                        hdfsos.sync();
                    }
                    catch(IOException e)
                    {
                        // A failed sync is logged, not thrown, so the close still counts as
                        // successful.
                        log.error("Exception caught during the sync operation", e);
                    }
                }
                // Reached only if writing did not throw, so a failed write leaves the index marked
                // modified for a later close.
                modified = false;
            } finally {
                FDUtils.close(fos);
            }
        }
    }

    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        blockSize = stream.readInt();
        // Unchecked cast: the stream must hold the ArrayList of BlockRecord that writeExternal
        // wrote.
        ArrayList<BlockRecord<V>> records = (ArrayList<BlockRecord<V>>) stream.readObject();
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>(records, bComparator);
    }

    public void writeExternal(ObjectOutput stream) throws IOException {
        stream.writeInt(blockSize);
        ArrayList<BlockRecord<V>> records = new ArrayList<BlockRecord<V>>();
        // Copying into an ArrayList stores the records in iteration order as one object, which
        // readExternal reads back in a single readObject call.
        records.addAll(sortedBlockSet);
        stream.writeObject(records);
    }

    private int compare(V aV, V aV1) {
        // With no comparator, the values must implement Comparable, or the cast throws
        // ClassCastException.
        return comparator == null ? ((Comparable) aV).compareTo(aV1) : comparator.compare(aV, aV1);
    }

    /**
     * Round-trip test that writes four blocks covering the values 0..9, 11..19, 22..32 and 43..48,
     * with 8, 8, 8 and 4 records. It then reopens the file and checks each block's fields, its
     * identity with first, last and toArray, and the tailSet and headSet results for values inside
     * the block.
     */
    @Test
    public void test() throws IOException {
        IFile f = FileManager.getInstance().createFile("/tmp/bset");

        BlockIndex<Integer> bset = open(f, null, 64);

        int[][] td = new int[][] {
                new int[] {0, 9, 8},
                new int[] {11,19,8},
                new int[] {22, 32, 8},
                new int[] {43,48,4},
        };

        bset.add(new BlockRecord(0, 64, td[0][2], td[0][0], td[0][1]));
        bset.add(new BlockRecord(1, 64, td[1][2], td[1][0], td[1][1]));
        bset.add(new BlockRecord(2, 64, td[2][2], td[2][0], td[2][1]));
        bset.add(new BlockRecord(3, 64, td[3][2], td[3][0], td[3][1]));

        bset.close();

        Assert.assertFalse(bset.isEmpty());
        BlockIndex<Integer> bbset = open(f, null, 64);
        Assert.assertTrue(bbset.size() == 4);
        Assert.assertFalse(bbset.isEmpty());
        Iterator<BlockRecord<Integer>> iter = bbset.iterator();
        Assert.assertTrue(iter.hasNext());
        int i = 0;
        Object[] blocks = bbset.toArray();
        while (iter.hasNext()) {
            BlockRecord<Integer> b = iter.next();
            Assert.assertNotNull(b);
            Assert.assertTrue(b.getBlockNum() == i);
            Assert.assertTrue(b.getBlockSize() == 64);
            Assert.assertTrue(b.getFirst().intValue() == td[i][0]);
            Assert.assertTrue(b.getLast().intValue() == td[i][1]);
            Assert.assertTrue(b.getRecordCount() == td[i][2]);
            Assert.assertTrue(blocks[i] == b);
            Assert.assertTrue(bbset.contains(b));
            if(i == 0) {
                Assert.assertTrue(b == bbset.first());
            }
            if(i == 3)
                Assert.assertTrue(b == bbset.last());

            // For j from a block's first value up to, but not including, its last (for example 11
            // to 18 for block 1), tailSet must start at that block, and headSet must be empty only
            // at or below 0.
            for(int j = b.getFirst(); j < b.getLast(); j++) {
                BlockRecord<Integer> bj = new BlockRecord<Integer>(j);
                SortedSet<BlockRecord<Integer>> tset = bbset.tailSet(bj);
                SortedSet<BlockRecord<Integer>> hset = bbset.headSet(bj);

                Assert.assertFalse(tset.isEmpty());
                Assert.assertTrue(tset.first() == b);
                Assert.assertTrue(tset.last().getLast() >= j);

                if(j <= td[0][0])
                    Assert.assertTrue(hset.isEmpty());
                else
                    Assert.assertTrue(hset.last().getFirst() < j);

            }
            i++;
        }
        // Deletes the file so the next run opens an empty index.
        f.delete();
    }
}
