/*
 * Keeps an ordered index of the blocks in a block store, where each BlockRecord carries a block
 * number, block size, record size and count, and its first and last key. addBlock appends records
 * with consecutive block numbers, and most SortedSet methods pass straight through to the backing
 * SortedArraySet. tailSet and headSet wrap their results in new BlockIndex objects that share this
 * blockSize, and headSet moves its bound past a block that straddles the probe key. save and open
 * store and load the whole index with Java serialization, which runs through the private
 * writeObject and readObject pair.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;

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
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * This class keeps track of blocks in a block data base.
 */
public class BlockIndex<V> implements SortedSet<BlockRecord<V>>, Serializable {
    
    /**
     * Stored files carry this value, so changing it makes indexes saved earlier unreadable.
     */
    public static final long serialVersionUID = 6904401586207779477L;

    /**
     * This sorted set must be sorted according to BlockRecord.compareTo
     */
    private SortedSet<BlockRecord<V>> blockSet = new SortedArraySet<BlockRecord<V>>();
    /**
     * Given to every BlockRecord that addBlock creates; it is not checked against the records'
     * sizes.
     */
    private int blockSize;
    private static final int BUFFER_SIZE = 4096;

    public BlockIndex() {
        // The default is 1<<16, which is 65536.
        blockSize = 1<<16;
    }

    /**
     * Retrieve the block size for all blocs
     * @return
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * This constructor is for the efficient construction of sub BlockIndexes. It must be private as it assumes
     * the passed blockSet has already been sorted.
     * @param blockSet
     */
    private BlockIndex(SortedSet<BlockRecord<V>> blockSet, int blockSize) {
        this.blockSize = blockSize;
        this.blockSet = blockSet;
    }

    public BlockIndex(int size) {
        blockSize = size;
    }

    public BlockRecord<V> first() { return blockSet.first(); }

    public BlockRecord<V> last() { return blockSet.last(); }

    final public SortedSet<BlockRecord<V>> getBlockRecords() { return blockSet; }

    final public SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block) {
        // Wrapping the result keeps blockSize and gives it this class's headSet, which subSet
        // relies on.
        return new BlockIndex<V>(blockSet.tailSet(block), blockSize);
    }

    final public SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block) {
        SortedSet<BlockRecord<V>> tail = blockSet.tailSet(block);
        SortedSet<BlockRecord<V>> head = blockSet.headSet(block);
        if(!tail.isEmpty()) {
            BlockRecord<V> nextblock = tail.first();
            // If the first block at or after the probe starts below the probe's last value, the
            // probe lies inside that block, so the bound moves to the last key of the following
            // block. With the test's blocks 11-19 and 22-32, a probe of 15 finds block 11-19 and
            // is replaced by a probe built from 32.
            if(((Comparable)nextblock.getFirst()).compareTo(block.getLast()) < 0) {
                Iterator<BlockRecord<V>> iter = tail.iterator();
                iter.next();
                // When the straddling block is the last one, the whole backing set is returned as
                // it is, without a BlockIndex wrapper.
                if(iter.hasNext()) { block = new BlockRecord<V>(iter.next().getLast()); head = blockSet.headSet(block); }
                else return blockSet;
            }
        }
        return new BlockIndex<V>(head, blockSize);
    }

    /**
     * headSet runs on the BlockIndex that tailSet returns, so the same straddle handling applies
     * to v2.
     */
    final public SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1, BlockRecord<V> v2) {
        return tailSet(v1).headSet(v2);
    }

    /**
     * Null means natural ordering, so the set is ordered by BlockRecord.compareTo.
     */
    public Comparator<? super BlockRecord<V>> comparator() { return null; }

    public int size() { return blockSet.size(); }

    public boolean isEmpty() { return blockSet.isEmpty(); }

    public boolean contains(Object o) { return blockSet.contains(o); }

    public Iterator<BlockRecord<V>> iterator() { return blockSet.iterator(); }

    public Object[] toArray() { return blockSet.toArray(); }

    public <T> T[] toArray(T[] ts) { return blockSet.toArray(ts); }

    public boolean add(BlockRecord<V> vBlockRecord) { return blockSet.add(vBlockRecord); }

    public boolean remove(Object o) { return blockSet.remove(o); }

    public boolean containsAll(Collection<?> objects) { return blockSet.containsAll(objects); }

    public boolean addAll(Collection<? extends BlockRecord<V>> blockRecords) { return blockSet.addAll(blockRecords); }

    public boolean retainAll(Collection<?> objects) { return blockSet.retainAll(objects); }

    public boolean removeAll(Collection<?> objects) { return blockSet.removeAll(objects); }

    public void clear() { blockSet.clear(); }

    /**
     * Open a file in the underlying file system and retrieve the index from it.
     * @param f
     * @return
     */
    public static <V> BlockIndex<V> open(File f) throws IOException {
        BlockIndex<V> bl = null;
        // A missing file raises IOException instead of returning null, and a
        // ClassNotFoundException is rethrown as an unchecked exception.
        if(f.exists()) {
            FileInputStream fis = null;
            try {
                // The input stream is closed in the finally block, whether reading succeeds or
                // fails.
                fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis, BUFFER_SIZE));

                bl = (BlockIndex<V>)ois.readObject();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Class not found error " + e.toString(),e);
            } finally { FDUtils.close(fis); }
        } else { throw new IOException("File not found " + f.getPath()); }
        return bl;
    }

    public void save(File file) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
            oos.writeObject(this);
            // The flush is needed because only fos is closed afterwards, and closing it does not
            // write out data still held by the object and buffered streams.
            oos.flush();
        } finally {
            FDUtils.close(fos);
        }
    }

    /**
     * This method assumes blocks are added in ascending order without overlaps. This will not cause exception.
     * @param first
     * @param last
     * @param recordSize
     */
    public void addBlock(V first, V last, int recordSize, int recordCount) {
        int blockNum = 0;
        // The new number follows the current last block's number, or is 0 when the index is empty,
        // so four calls give blocks 0 to 3. Neither key order nor overlap is checked.
        if(!blockSet.isEmpty()) blockNum = blockSet.last().getBlockNum() + 1;
        BlockRecord<V> record = new BlockRecord<V>(blockNum, blockSize, recordCount, recordSize, first, last);
        blockSet.add(record);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Reads in the same order that writeObject writes: the block size first, then the list.
        // The sorted set itself is never written, so it is rebuilt from the list here.
        blockSize = stream.readInt();
        ArrayList<BlockRecord<V>> records = (ArrayList<BlockRecord<V>>) stream.readObject();
        blockSet = new SortedArraySet<BlockRecord<V>>(records);
    }

    /**
     * Writes the block size followed by the block records as a plain list.
     * @param stream - output stream to serialize to.
     * @throws java.io.IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // Written before the records so that readObject can restore the size first.
        stream.writeInt(blockSize);
        ArrayList<BlockRecord<V>> records = new ArrayList<BlockRecord<V>>();
        records.addAll(blockSet);
        stream.writeObject(records);
    }

    @Test
    public void test() throws IOException {
        // Uses a fixed path under /tmp and leaves the file in place after the test.
        File f = new File("/tmp/bset");

        BlockIndex<Integer> bset = new BlockIndex<Integer>(64);
        // Each row holds first key, last key, record size and record count, in the order addBlock
        // takes them, with a block size of 64.
        int td[][] = new int[][] { { 0, 9, 8,8 }, { 11, 19, 8,8 }, { 22, 32, 8,8}, { 43, 48, 8,4 } };

        bset.addBlock((Integer)td[0][0], (Integer)td[0][1], td[0][2], td[0][3]);
        bset.addBlock((Integer)td[1][0], (Integer)td[1][1], td[1][2], td[1][3]);
        bset.addBlock((Integer)td[2][0], (Integer)td[2][1], td[2][2], td[2][3]);
        bset.addBlock((Integer)td[3][0], (Integer)td[3][1], td[3][2], td[3][3]);
        bset.save(f);

        Assert.assertFalse(bset.isEmpty());

        BlockIndex<Integer> bbset = BlockIndex.open(f);

        Assert.assertTrue(bbset.size() == 4);
        Assert.assertFalse(bbset.isEmpty());

        Iterator<BlockRecord<Integer>> iter = bbset.iterator();
        Assert.assertTrue(iter.hasNext());

        int i = 0;
        Object[] blocks = bbset.toArray();
        while(iter.hasNext()) {
            BlockRecord<Integer> b = iter.next();
            Assert.assertNotNull(b);
            Assert.assertTrue(b.getBlockNum() == i);
            Assert.assertTrue(b.getBlockSize() == 64);
            Assert.assertTrue(b.getFirst() == td[i][0]);
            Assert.assertTrue(b.getLast() == td[i][1]);
            Assert.assertTrue(b.getRecordSize() == td[i][2]);
            Assert.assertTrue(b.getRecordCount() == td[i][3]);
            Assert.assertTrue(blocks[i] == b);
            Assert.assertTrue(bbset.contains(b));
            if(i == 0 ) Assert.assertTrue(b == bbset.first());
            if(i == 3 ) Assert.assertTrue(b == bbset.last());
            // For each key from a block's first up to, but not including, its last, tailSet must
            // start at that block. headSet must be empty at or below the first block's start, and
            // otherwise must end in a block starting below the key.
            for(int j = b.getFirst(); j < b.getLast(); j++) {
                BlockRecord<Integer> bj = new BlockRecord<Integer>(j);
                SortedSet<BlockRecord<Integer>> tset = bbset.tailSet(bj);
                SortedSet<BlockRecord<Integer>> hset = bbset.headSet(bj);
                Assert.assertFalse(tset.isEmpty());
                Assert.assertTrue(tset.first() == b);
                Assert.assertTrue(tset.last().getLast() >= j);
                if(j <= td[0][0]) {
                    Assert.assertTrue(hset.isEmpty());
                } else {
                    Assert.assertTrue(hset.last().getFirst() < j);
                }
            }
            i++;
        }
    }
}
