package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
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
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Internal sorted index of block records, written back to its file on close when modified.
 *
 * @param <V> type of the keys bounding each block
 */
class BlockIndex<V> implements SortedSet<BlockRecord<V>>,  Serializable, Externalizable, Closeable
{
    public static final long serialVersionUID = 6904401586207779477L;
    protected SortedSet<BlockRecord<V>> sortedBlockSet;
    protected int blockSize;
    private static final int BUFFER_SIZE = 4096;
    protected transient Comparator<? super V> comparator = null;
    protected transient Comparator<BlockRecord<V>> bComparator = null;
    private transient IFile file;
    private transient boolean modified = false;
    // the index this one is a view of: a change through the view is a change of it too
    private transient BlockIndex<V> parent;

    private static Logger log = Logger.getLogger(PersistentDictionary.class);



    public BlockIndex() {
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>();
    }

    public int getBlockSize() {
        return blockSize;
    }

    BlockIndex(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize)
    {
        this.blockSize = blockSize;
        this.sortedBlockSet = set;
        this.file = index.file;
        // The flag is copied once when the view is made; later changes reach the parent only
        // through setModified.
        this.modified = index.modified;
        this.parent = index;
        this.comparator = index.comparator;
        this.bComparator = index.bComparator;
    }

    private BlockIndex(BlockIndex<V> bindex, Comparator<? super V> comparator)
    {
        this.blockSize = bindex.blockSize;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(comparator);
        this.sortedBlockSet =  new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, bComparator, true);
    }


    private BlockIndex(Comparator<? super V> comparator, int size) {
        blockSize = size;
        this.comparator = comparator;
        bComparator = new BlockRecord.Comparator<V>(this.comparator);
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bComparator);
    }

    public BlockRecord<V> first() {
        return sortedBlockSet.first();
    }

    public BlockRecord<V> last() {
        return sortedBlockSet.last();
    }

    public int lastBlockNumAdded()
    {
        // Gives the block number of the last record in key order, or -1 when the index is empty.
        if (!sortedBlockSet.isEmpty())
            return sortedBlockSet.last().getBlockNum();
        else
            return -1;
    }

    public BlockIndex<V> reorder(Comparator<? super V> c)
    {
        // The result holds its own copy of the records with no file and no parent, so changes to
        // it never mark this index modified.
        return new BlockIndex(this, c);
    }



    public final SortedSet<BlockRecord<V>> getBlockRecords()
    {
        return this.sortedBlockSet;
    }

    /**
     *  Returns a view of the portion of this set whose elements are strictly less than toElement.
     *  The returned set is backed by this set, so changes in the returned set are reflected in this set,
     *  and vice-versa. The returned set supports all optional set operations that this set supports.
     *  The returned set will throw an IllegalArgumentException on an attempt to insert an element outside
     *  its range.
     *  
     * @param block elements of the returned set will be strictly -less- than block
     * @return a view of the portion of this set whose elements are strictly less than block
     */
    public final SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block) 
    {
        // Some records may chunk across boundaries. 
        // The semantics of headSet are that the block must not chunk across the boundary
        // Rather than searching for less than in the arrayset, we first will search to find
        // exactly the boundary.
        SortedSet<BlockRecord<V>> tail = sortedBlockSet.tailSet(block);
        // Records at or after block are in tail, records before it are in head; head is widened
        // below when the first tail record starts before block ends.
        SortedSet<BlockRecord<V>> head = sortedBlockSet.headSet(block);
        if (!tail.isEmpty())
        {
            BlockRecord<V> nextblock = tail.first();
            // With a null comparator, V must be Comparable, or the cast in compare throws
            // ClassCastException.
            if (compare(nextblock.getFirst(), block.getLast()) < 0)
            {
                // the nextblock overlaps the block in question. Now replace that block
                // in question with the smaller block that is the same as the block in question
                // including the next block, but not overlapping with the next block
                // Note done this way so that comparator() provides something expected
                Iterator<BlockRecord<V>> iter = tail.iterator();
                iter.next();
                // The only record in tail overlaps block, so the view covers the whole set.
                if (!iter.hasNext())
                {
                    // Note tail set was a single element, and that element intersects with the
                    // block in question
                    return createInstance(this,this.sortedBlockSet,this.blockSize);                
                }
                // Otherwise the bound moves to the last key of the second tail record, and head is
                // recomputed against that bound.
                block = new BlockRecord<V>(iter.next().getLast());

                head = sortedBlockSet.headSet(block);

            }
        }

        return createInstance(this,head,this.blockSize);
    }


    /**
     * Subclasses can override this to return views of their own type.
     */
    BlockIndex<V> createInstance(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize)
    {
        return new BlockIndex<V>(this,set,blockSize);
    }

    /**
     *  Returns a view of the portion of this set whose elements are greater than or equal to fromElement.
     *  The returned set is backed by this set, so changes in the returned set are reflected in this set,
     *  and vice-versa. The returned set supports all optional set operations that this set supports.
     *  The returned set will throw an IllegalArgumentException on an attempt to insert an element outside its range.
     */
    public final SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block) 
    {
        return createInstance(this,this.sortedBlockSet.tailSet(block),this.blockSize);
    }




    /**
     *  Returns a view of the portion of this set whose elements range from fromElement, inclusive, to toElement,
     * exclusive. (If fromElement and toElement are equal, the returned set is empty.) The returned set is backed
     * by this set, so changes in the returned set are reflected in this set, and vice-versa. The returned set
     * supports all optional set operations that this set supports.
     *
     * The returned set will throw an IllegalArgumentException on an attempt to insert an element outside its range.
     */
    public final SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1, BlockRecord<V> v2) 
    {
        // The upper bound is applied through headSet, so its boundary widening also applies to
        // subSet.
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

    public boolean add(BlockRecord<V> aBlockRecord) 
    {
        setModified();
        return sortedBlockSet.add(aBlockRecord);
    }

    public boolean remove(Object o) {
        setModified();
        return sortedBlockSet.remove(o);
    }

    public boolean containsAll(Collection<?> aObjects) {
        return sortedBlockSet.containsAll(aObjects);
    }

    public boolean addAll(Collection<? extends BlockRecord<V>> aBlockRecords) {
        setModified();
        return sortedBlockSet.addAll(aBlockRecords);
    }

    public boolean retainAll(Collection<?> aObjects) {
        setModified();
        return sortedBlockSet.retainAll(aObjects);
    }

    public boolean removeAll(Collection<?> aObjects) {
        setModified();
        return sortedBlockSet.removeAll(aObjects);
    }

    public void clear() {
        sortedBlockSet.clear();
        this.modified = false;
    }

    private void setModified() {
        // Walks up the parent chain, so a change made through a headSet, tailSet or subSet view
        // also marks the root index dirty, and closing the root writes it.
        for (BlockIndex<V> index = this; index != null; index = index.parent) {
            index.modified = true;
        }
    }


    /**
     * Opens the index stored in the given file, or an empty index if the file does not exist.
     *
     * @param f the file holding the index
     * @param comparator the comparator to be used for comparing objects
     * @param blockSize the block size
     * @return the opened index
     * @throws IOException
     */
    public static <V> BlockIndex<V> open(IFile f, Comparator<? super V> comparator, int blockSize) throws IOException
    {
        BlockIndex<V> bl = new BlockIndex<V>(comparator,blockSize);
        // The file is set before reading so that close writes back to the same file.
        bl.file = f;
        // A missing file gives an empty, unmodified index, so close writes nothing until a record
        // is added or removed.
        if (f.exists())
        {
            InputStream fis = null;
            try {
                    fis = FileManager.getInstance().getInputStream(f);
                    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis, BUFFER_SIZE));
                    bl.readExternal(ois);
            } catch (ClassNotFoundException e) 
            {
                throw new RuntimeException("Class not found error " + e.toString(), e);
            } finally {
                FDUtils.close(fis);
            }
        }
        return bl;
    }

    public void close() throws IOException {
        if (modified)
        {
            OutputStream fos = null;
            try {
                    fos = FileManager.getInstance().getOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
                    this.writeExternal(oos);
                    // The ObjectOutputStream sits on a buffer, and only fos is closed below, so
                    // without this flush the buffered bytes would never reach the file.
                    oos.flush();
                    if (fos instanceof FSDataOutputStream) {
                        FSDataOutputStream hdfsos = (FSDataOutputStream)fos;
                        try {
                            // A sync failure is logged and not rethrown; the data has already been
                            // flushed to the stream.
                            hdfsos.sync();
                        } catch (IOException e)
                        {
                            // Note Hadoop throws sync not supported exception - silently handle error by logging it
                            log.error("Exception caught during the sync operation", e);
                        }
                    }
                    // Cleared only after writing and flushing succeed; if either throws, the flag
                    // stays set and a later close tries again.
                    modified = false;
            } finally {
                FDUtils.close(fos);
            }
        }
    }

    public void readExternal(java.io.ObjectInput stream) throws java.io.IOException, ClassNotFoundException
    {
        //Obtain the block size of the streamed index
        blockSize = stream.readInt();
        ArrayList<BlockRecord<V>> list = (ArrayList<BlockRecord<V>>) stream.readObject();
        // Records are sorted with bComparator; open sets it from its comparator argument before
        // this runs.
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>(list,bComparator);
    }

    public void writeExternal(java.io.ObjectOutput stream) throws java.io.IOException 
    {
        stream.writeInt(blockSize);
        ArrayList<BlockRecord<V>> list = new ArrayList<BlockRecord<V>>();
        // Copied into a plain ArrayList so the stream always holds that type, whatever set
        // implementation backs the index.
        list.addAll(sortedBlockSet);
        stream.writeObject(list);
    }

    private int compare(V v1, V v2)
    {
        return (comparator==null) ? ((Comparable<V>)v1).compareTo(v2) : comparator.compare(v1, v2);
    }




    @Test
    public void test() throws IOException
    {
        IFile f = FileManager.getInstance().createFile("/tmp/bset");
        BlockIndex<Integer> bset = open(f,null, 64);
        // Each row is first key, last key, record count; the blocks leave gaps between keys, for
        // example 9 to 11.
        int td[][] = new int[][] {
                { 0, 9, 8 },
                { 11, 19, 8 } ,
                { 22, 32, 8 } , 
                { 43, 48, 4 } , 
        };

        // Arguments are block number, block size, record count, first key, last key, as the
        // asserts below check.
        bset.add(new BlockRecord<Integer>(0,64,td[0][2],td[0][0],td[0][1]));
        bset.add(new BlockRecord<Integer>(1,64,td[1][2],td[1][0],td[1][1]));
        bset.add(new BlockRecord<Integer>(2,64,td[2][2],td[2][0],td[2][1]));
        bset.add(new BlockRecord<Integer>(3,64,td[3][2],td[3][0],td[3][1]));
        // The adds set modified, so this close writes the file that open reads back next.
        bset.close();
        assertFalse(bset.isEmpty());
        BlockIndex<Integer> bbset = open(f, null, 64);


        assertTrue(bbset.size() == 4);
        assertFalse(bbset.isEmpty());
        Iterator<BlockRecord<Integer>> iter = bbset.iterator();
        assertTrue(iter.hasNext());
        int i = 0;
        Object[] blocks = bbset.toArray();
        while (iter.hasNext())
        {
            BlockRecord<Integer> b = iter.next();

            assertNotNull(b);
            assertTrue(b.getBlockNum() == i);
            assertTrue(b.getBlockSize() == 64);
            assertTrue(b.getFirst() == td[i][0]);
            assertTrue(b.getLast() == td[i][1]);
            assertTrue(b.getRecordCount() == td[i][2]);
            // Identity check: toArray and the iterator return the same record objects.
            assertTrue(blocks[i] == b);
            assertTrue(bbset.contains(b));
            if (i == 0)
                assertTrue(b == bbset.first());
            if (i == 3)
                assertTrue(b == bbset.last());

            // Probes every key from first up to but not including last inside each block.
            for (int j = b.getFirst(); j < b.getLast();j++)
            {
                BlockRecord<Integer> bj = new BlockRecord<Integer>(j);

                SortedSet<BlockRecord<Integer>> tset = bbset.tailSet(bj);
                SortedSet<BlockRecord<Integer>> hset = bbset.headSet(bj);
                assertFalse(tset.isEmpty());
                assertTrue(tset.first() == b);
                assertTrue(tset.last().getLast() >= j);

                if (j <= td[0][0])
                    assertTrue(hset.isEmpty());
                else
                    assertTrue(hset.last().getFirst() < j);
            }

            i++;
        }
        f.delete();
    }


}
