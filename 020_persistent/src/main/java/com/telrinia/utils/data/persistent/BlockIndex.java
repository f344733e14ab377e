/*
 * Keeps an ordered set of block records, each describing one fixed-size block of a data file by
 * block number, block size, record size, record count and first and last key. Blocks are appended
 * through addBlock, which numbers them one after another, and the whole index is written and read
 * with Java serialization through save and open. Custom writeObject and readObject store the block
 * size followed by a plain list of records, and rebuild a SortedArraySet on load. tailSet, headSet
 * and subSet wrap views of the backing set in new indexes that share the same block size.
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

public class BlockIndex<V> implements SortedSet<BlockRecord<V>>, Serializable
{
    /**
     * Replaced by a view in the private constructor and by a rebuilt set on deserialization.
     */
    private SortedSet<BlockRecord<V>> blockSet = new SortedArraySet<BlockRecord<V>>();
    /**
     * Byte length of one block; it is copied into each record, and PersistentSubset seeks to
     * blockNum * blockSize with it.
     */
    private int blockSize;
    private static final int BUFFER_SIZE = 4096;

    public BlockIndex()
    {
        // Defaults to 64 KiB (65536 bytes) per block.
        this.blockSize = 64 * 1024;
    }

    /**
     * Wraps the given set without copying, so the result reads through to the set it came from.
     */
    private BlockIndex(SortedSet<BlockRecord<V>> set, int blockSize)
    {
        this.blockSize = blockSize;
        blockSet = set;
    }

    public BlockIndex(int size)
    {
        this.blockSize = size;
    }

    public BlockRecord<V> first()
    {
        return blockSet.first();
    }

    public BlockRecord<V> last()
    {
        return blockSet.last();
    }

    public final SortedSet<BlockRecord<V>> getBlockRecords()
    {
        return blockSet;
    }

    public final SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block)
    {
        return new BlockIndex<V>(blockSet.tailSet(block), blockSize);
    }

    public final SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block)
    {
        // Starts from the ordinary head and tail split at the probe record.
        SortedSet<BlockRecord<V>> tail = blockSet.tailSet(block);
        SortedSet<BlockRecord<V>> head = blockSet.headSet(block);
        if (!tail.isEmpty())
        {
            BlockRecord<V> nextblock = tail.first();
            // If the first block at or after the probe begins before the probe's last key, the cut
            // moves to a probe built from the last key of the block after it, which widens the
            // head; with no later block, the whole set is returned.
            if (((Comparable) nextblock.getFirst()).compareTo(block.getLast()) < 0)
            {
                Iterator<BlockRecord<V>> iter = tail.iterator();
                iter.next();
                if (!iter.hasNext())
                    return blockSet;
                block = new BlockRecord<V>(iter.next().getLast());
                head = blockSet.headSet(block);
            }
        }
        return new BlockIndex<V>(head, blockSize);
    }

    public final SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1, BlockRecord<V> v2)
    {
        // The widening in headSet is applied to the tail view, not to the full index.
        return tailSet(v1).headSet(v2);
    }

    public Comparator<? super BlockRecord<V>> comparator()
    {
        // A null comparator means the records' natural ordering decides the order.
        return null;
    }

    /**
     * This and the following collection methods delegate straight to the backing set.
     */
    public int size()
    {
        return blockSet.size();
    }

    public boolean isEmpty()
    {
        return blockSet.isEmpty();
    }

    public boolean contains(Object o)
    {
        return blockSet.contains(o);
    }

    public Iterator<BlockRecord<V>> iterator()
    {
        return blockSet.iterator();
    }

    public Object[] toArray()
    {
        return blockSet.toArray();
    }

    public <T> T[] toArray(T[] aTs)
    {
        return blockSet.toArray(aTs);
    }

    public boolean add(BlockRecord<V> aBlockRecord)
    {
        return blockSet.add(aBlockRecord);
    }

    public boolean remove(Object o)
    {
        return blockSet.remove(o);
    }

    public boolean containsAll(Collection<?> aObjects)
    {
        return blockSet.containsAll(aObjects);
    }

    public boolean addAll(Collection<? extends BlockRecord<V>> aBlockRecords)
    {
        return blockSet.addAll(aBlockRecords);
    }

    public boolean retainAll(Collection<?> aObjects)
    {
        return blockSet.retainAll(aObjects);
    }

    public boolean removeAll(Collection<?> aObjects)
    {
        return blockSet.removeAll(aObjects);
    }

    public void clear()
    {
        blockSet.clear();
    }


    /**
     * Throws IOException when the file does not exist, and wraps ClassNotFoundException in a
     * RuntimeException.
     */
    public static <V> BlockIndex<V> open(File f) throws IOException
    {
        BlockIndex<V> bl = null;
        if (f.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis,BUFFER_SIZE));
                bl = (BlockIndex<V>)ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("Class not found error " + e.toString(), e);
            }
            finally
            {
                // Closing the file stream in finally releases the descriptor on both success and
                // failure.
                FDUtils.close(fis);
            }
        }
        else
        {
            throw new IOException("File not found " + f.getPath());
        }
        return bl;
    }

    /**
     * Overwrites the file with this index in serialized form.
     */
    public void save(File file) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos,BUFFER_SIZE));
            oos.writeObject(this);
            // Only the raw file stream is closed below, so this flush is what pushes the buffered
            // bytes out before that close.
            oos.flush();
        }
        finally
        {
            FDUtils.close(fos);
        }
    }

    /**
     * The new block number is the number of the last record in set order plus one, or 0 for an
     * empty index; the test's four blocks get numbers 0, 1, 2 and 3.
     */
    public void addBlock(V first, V last, int recordSize, int recordCount)
    {
        int blockNum = 0;
        if (!blockSet.isEmpty())
        {
            blockNum = blockSet.last().getBlockNum() + 1;
        }
        BlockRecord<V> record = new BlockRecord<V>(blockNum, blockSize, recordCount, recordSize, first, last);
        blockSet.add(record);
    }

    /**
     * Reads exactly what writeObject wrote, in the same order: the int block size first, then the
     * record list.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        this.blockSize = stream.readInt();
        ArrayList<BlockRecord<V>> records = (ArrayList<BlockRecord<V>>) stream.readObject();
        blockSet = new SortedArraySet<BlockRecord<V>>(records);
    }

    /**
     * The records are copied into an ArrayList in iteration order, so the stream carries a plain
     * list that readObject can turn back into a sorted set.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        stream.writeInt(blockSize);
        ArrayList<BlockRecord<V>> records = new ArrayList<BlockRecord<V>>();
        records.addAll(blockSet);
        stream.writeObject(records);
    }


   /**
    * Builds four blocks of size 64, saves them, reopens them, checks each record's fields,
    * position and identity, and checks tailSet and headSet at every key inside each block's range.
    */
   @Test
    public void test() throws IOException
    {
        File f = new File("/tmp/bset");
        BlockIndex<Integer> bset = new BlockIndex<Integer>(64);
        // Each row holds the first key, last key, record size and record count of one block.
        int[][] td = {{0,9,8,8}, {11,19,8,8}, {22,32,8,8}, {43,48,8,4}};
        bset.addBlock(td[0][0], td[0][1], td[0][2], td[0][3]);
        bset.addBlock(td[1][0], td[1][1], td[1][2], td[1][3]);
        bset.addBlock(td[2][0], td[2][1], td[2][2], td[2][3]);
        bset.addBlock(td[3][0], td[3][1], td[3][2], td[3][3]);
        bset.save(f);
        Assert.assertFalse(bset.isEmpty());
        BlockIndex<Integer> bbset = open(f);
        Assert.assertTrue(bbset.size()==4);
        Assert.assertFalse(bbset.isEmpty());
        Iterator<BlockRecord<Integer> > iter = bbset.iterator();
        Assert.assertTrue(iter.hasNext());
        int i = 0;
        Object[] blocks = bbset.toArray();
        while (iter.hasNext())
        {
            BlockRecord<Integer> b = iter.next();
            Assert.assertNotNull(b);
            Assert.assertTrue(b.getBlockNum() == i);
            Assert.assertTrue(b.getBlockSize()==64);
            Assert.assertTrue(b.getFirst()==td[i][0]);
            Assert.assertTrue(b.getLast()==td[i][1]);
            Assert.assertTrue(b.getRecordSize()==td[i][2]);
            Assert.assertTrue(b.getRecordCount()==td[i][3]);
            // toArray returns the same instances that the iterator yields.
            Assert.assertTrue(blocks[i]==b);
            Assert.assertTrue(bbset.contains(b));
            if (i==0)
            {
                Assert.assertTrue(b==bbset.first());
            }
            if (i==3)
            {
                Assert.assertTrue(b==bbset.last());
            }
            for (int j = b.getFirst(); j < b.getLast(); ++j)
            {
                BlockRecord<Integer> bj = new BlockRecord<Integer>(j);
                SortedSet<BlockRecord<Integer>> tset = bbset.tailSet(bj);
                SortedSet<BlockRecord<Integer>> hset = bbset.headSet(bj);
                Assert.assertFalse(tset.isEmpty());
                Assert.assertTrue(tset.first()==b);
                Assert.assertTrue(tset.last().getLast() >= j);
                // Keys at or below the first block's first key must produce an empty head.
                if (j<=td[0][0])
                {
                    Assert.assertTrue(hset.isEmpty());
                }
                else
                {
                    Assert.assertTrue(hset.last().getFirst() < j);
                }
            }
            ++i;
        }
    }

}
