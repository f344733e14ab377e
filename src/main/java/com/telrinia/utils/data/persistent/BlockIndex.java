package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.IDictionary;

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
 * Collection that holds BlockRecord sets. All collection methods operate on BlockRecords
 *
 */

class BlockIndex<V> implements SortedSet<BlockRecord<V>>, Serializable, Externalizable, Closeable {

    public static final long serialVersionUID = 6904401586207779477L;

    /** sorted block set */
    protected SortedSet<BlockRecord<V>> sortedBlockSet;
    /** block size */
    protected int blockSize;
    // Buffer size for reading/writing the index file
    private static final int BUFFER_SIZE=4*1024;

    /**
     * The comparators are transient and are set again by open or reorder, not by deserialization.
     */
    protected transient Comparator<? super V> comparator = null;
    protected transient Comparator<BlockRecord<V>> bComparator = null;
    private transient IFile file;
    private transient boolean modified = false;
    // the index this one is a view of: a change through the view is a change of it too
    private transient BlockIndex<V> parent;

    // Dictionary to compress contents of the block index
    private transient IDictionary<String> dictionary;
    private static Logger log = Logger.getLogger(PersistentDictionary.class);
    /**
     * Version 2 files start with a flag int. Version 1 files do not.
     */
    private int version = 2;
    /**
     * The low bit of the leading int marks a dictionary-encoded file, and the version sits in the
     * bits above it. Version 2 with the flag is written as 5.
     */
    private final static int DICTIONARY_FLAG = 1;

    /**
     * This no-arg constructor leaves the comparators null.
     */
    public BlockIndex() {
        this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>();
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    /**
     * copy
     * @param index
     * @param set
     * @param blockSize
     */
    BlockIndex(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize) {
        this.blockSize = blockSize;
        this.sortedBlockSet = set;
        this.file = index.file;
        this.modified = index.modified;
        // The parent link lets setModified reach the index this view came from.
        this.parent = index;
        this.comparator = index.comparator;
        this.bComparator = index.bComparator;
    }


    private BlockIndex(BlockIndex<V> bindex, Comparator<? super V> comparator) {
        this.blockSize = bindex.blockSize;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(comparator);
        // The records are copied into a set ordered by the new comparator. The copy has no file
        // and no parent.
        this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, this.bComparator, true);
    }

    private BlockIndex(Comparator<? super V> comparator, int size) {
        this.blockSize = size;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(this.comparator);
        this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>(this.bComparator);
    }

    public BlockRecord<V> first() {
        return sortedBlockSet.first();
    }

    public BlockRecord<V> last() {
        return sortedBlockSet.last();
    }

    /**
     * Gives the number of the last block in set order, or -1 when empty.
     */
    public int lastBlockNumAdded() {
      if (!this.sortedBlockSet.isEmpty()) {
          return this.sortedBlockSet.last().getBlockNum();
      }
      return -1;
    }

    public BlockIndex<V> reorder(Comparator<? super V> c) {
        return new BlockIndex<V>(this, c);
    }

    /**
     * return the backing set of block records
     */
     public final SortedSet<BlockRecord<V>> getBlockRecords() {
         return this.sortedBlockSet;
     }


    /**
     * Returns  sorted set of records from this set, whose first record is greater or equal to fromElement
     */

    public final SortedSet<BlockRecord<V>> tailSet(BlockRecord<V> block) {
        return createInstance(this, this.sortedBlockSet.tailSet(block), this.blockSize);
    }

    /**
     *
     * Returns sorted set of record sets in the index whose last record is less then block.
     */

    public final SortedSet<BlockRecord<V>> headSet(BlockRecord<V> block) {
        // A head normally ends before block. But the first block at or after block may begin below
        // block's last value, and then it is kept in the head too. In that case the head ends
        // before the next block, or takes the whole index when there is none.
        SortedSet<BlockRecord<V>> tail = this.sortedBlockSet.tailSet(block);
        SortedSet<BlockRecord<V>> head = this.sortedBlockSet.headSet(block);
        if (!tail.isEmpty()) {
            BlockRecord<V> nextblock = tail.first();
            if (compare(nextblock.getFirst(), block.getLast()) < 0) {
                Iterator<BlockRecord<V>> iter = tail.iterator();
                iter.next();
                if (!iter.hasNext()) {
                    return createInstance(this, this.sortedBlockSet, this.blockSize);
                }
                head = this.sortedBlockSet.headSet(iter.next());
            }
        }
        return createInstance(this, head, this.blockSize);
    }


    /**
     * Create BlockIndex functionally equivalent to the one passed.
     * Used for copiing type specific information, like serialization,
     * file access etc.
     * @param index model
     * @param set new set of BlockRecords
     * @param blockSize specific for this set.
     * @return new BlockIndex instance
     */

    BlockIndex<V> createInstance(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize) {
        // Here the new view's parent is always this, so its changes mark this index.
        return new BlockIndex<V>(this, set, blockSize);
    }


    /**
     * Returns aset with recordes greater or equal than first and less then last
     */

    public final SortedSet<BlockRecord<V>> subSet(BlockRecord<V> v1, BlockRecord<V> v2) {
        // The result is a view of the tail view, which is itself a view of this index, so
        // modifications climb both links.
        return tailSet(v1).headSet(v2);
    }

    /**
     *
     * @return comparator of the BlockRecords
     */
    public Comparator<? super BlockRecord<V>> comparator() {
        return this.bComparator;
    }


    public int size() {
        return this.sortedBlockSet.size();
    }

    public boolean isEmpty() {
        return this.sortedBlockSet.isEmpty();
    }

    public boolean contains(Object o) {
        return this.sortedBlockSet.contains(o);
    }

    public Iterator<BlockRecord<V>> iterator() {
        return this.sortedBlockSet.iterator();
    }

    public Object[] toArray() {
        return this.sortedBlockSet.toArray();
    }

    public <T> T[] toArray(T[] aTs) {
        return this.sortedBlockSet.toArray(aTs);
    }

    public boolean add(BlockRecord<V> aBlockRecord) {
        setModified();
        return this.sortedBlockSet.add(aBlockRecord);
    }

    public boolean remove(Object o) {
        setModified();
        return this.sortedBlockSet.remove(o);
    }

    public boolean containsAll(Collection<?> aObjects) {
        return this.sortedBlockSet.containsAll(aObjects);
    }

    public boolean addAll(Collection<? extends BlockRecord<V>> aBlockRecords) {
        setModified();
        return this.sortedBlockSet.addAll(aBlockRecords);
    }

    public boolean retainAll(Collection<?> aObjects) {
        setModified();
        return this.sortedBlockSet.retainAll(aObjects);
    }

    public boolean removeAll(Collection<?> aObjects) {
        setModified();
        return this.sortedBlockSet.removeAll(aObjects);
    }

    public void clear() {
        this.sortedBlockSet.clear();
        this.modified = false;
    }

    private void setModified() {
        // The walk goes up the whole parent chain, so the index that owns the file writes on
        // close.
        for (BlockIndex<V> index = this; index != null; index = index.parent) {
            index.modified = true;
        }
    }

    /**
     * Open block index file.
     * @param f - index file, if not exists, new one is created
     * @param comparator for index objects (not record sets)
     * @param blockSize - block size used to create data file
     * @return resurrected BlockIndex for the data file
     * @throws IOException
     */

    public static <V> BlockIndex<V> open(IFile f, Comparator<? super V> comparator, int blockSize) throws IOException
    {
        return open(f, comparator, blockSize, null);
    }

    public static <V> BlockIndex<V> open(IFile f, Comparator<? super V> comparator, int blockSize,
            IDictionary<String> dictionary) throws IOException
    {
        BlockIndex<V> bl  = new BlockIndex<V>(comparator, blockSize);

        bl.file = f;
        // A missing file gives an empty index.
        if (f.exists()) {
            InputStream fis = null;
            try {
                fis = FileManager.getInstance().getInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The first int only tells the format. Seeking back to 0 lets the chosen stream
                // read the stream header and that int again from the start.
                int dmaker = ois.readInt();
                FileManager.getInstance().seek(fis, 0);

                if ((dmaker & DICTIONARY_FLAG) == DICTIONARY_FLAG) {
                    ois = new DictionaryObjectInputStream(new BufferedInputStream(fis, BUFFER_SIZE), dictionary);
                } else {
                    // Setting version 1 first makes readExternal read no flag int.
                    bl.version = 1;
                    ois = new ObjectInputStream(new BufferedInputStream(fis, BUFFER_SIZE));
                }
                bl.readExternal((ObjectInput)ois);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Class not found error " + e.toString(), e);
            } finally {
                FDUtils.close(fis);
            }
        }

        // The dictionary is set after reading, so the next write encodes with it and writes the
        // flag int.
        bl.setDictionary(dictionary);
        return bl;
    }

     public void close() throws IOException {
         //
         // Only write the file out if relevant parameters have changed.
         //
         if (modified) {
             OutputStream fos = null;
             try {
                 fos = FileManager.getInstance().getOutputStream(this.file);
                 ObjectOutputStream oos = null;
                 if (dictionary != null) {
                     oos = new DictionaryObjectOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE), dictionary);
                 } else {
                    oos = new ObjectOutputStream(new BufferedOutputStream(fos, BUFFER_SIZE));
                 }
                 writeExternal((ObjectOutput)oos);
                 oos.flush();
                 if (fos instanceof FSDataOutputStream) {
                     FSDataOutputStream hdfsos = (FSDataOutputStream) fos;
                     try {
                         // On HDFS the data is flushed so that readers can see it. A failure here
                         // is logged, not thrown.
                         hdfsos.hflush();
                     } catch (IOException e) {
                         log.error("Exception caught during the sync operation", e);
                     }
                 }
                 // The flag is cleared only after a successful write, so a failed close leaves it
                 // set.
                 modified = false;
             }  finally {
                 // null this out to close up any references.
                 dictionary = null;
                 FDUtils.close(fos);
             }
        }
    }


    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        if (version != 1) {
            int dmaker = stream.readInt();
            // The version is taken from the bits above the flag: 5 gives 2.
            version = dmaker >>> 1;
        }
        blockSize = stream.readInt();
        ArrayList<BlockRecord<V>> records = (ArrayList<BlockRecord<V>>)stream.readObject();
        // The records are sorted again with bComparator, which open sets before reading.
        sortedBlockSet = new SortedArraySet<BlockRecord<V>>(records, this.bComparator);
    }

    public void writeExternal(ObjectOutput stream) throws IOException {
        if (dictionary != null) {
            // The flag int is written only with a dictionary. Without one, the file starts with
            // the block size, which is the version 1 layout.
            stream.writeInt((version << 1) | DICTIONARY_FLAG);
        }
        stream.writeInt(blockSize);
        ArrayList<BlockRecord<V>> records = new ArrayList<BlockRecord<V>>();
        // Records are copied into an ArrayList, so the stored form is a plain list whatever the
        // set class is.
        records.addAll(sortedBlockSet);
        stream.writeObject(records);
    }

    /**
     * Compare two objects taking into account are the comparators are present or not
     * @param aV  object  to be compared
     * @param aV1 object to be compared
     * @return the value 0 if x is equal to y; a value less than 0 if x < y; and a value
     * greater than 0 if x > y.
     */
    @SuppressWarnings("unchecked")
        private int compare(V aV, V aV1) {
            // With no comparator the values must be Comparable.
            return (this.comparator == null)?((Comparable<V>)aV).compareTo(aV1):this.comparator.compare(aV, aV1);
        }

    /**
     * Writes four blocks to a file, reopens it, and checks order, fields, and tail and head
     * lookups for each value in each block's range. Each td row is {first, last, record count}.
     */
    @Test
    /**
     * Test Block Set
     */
    public void test() throws IOException {
        IFile f = FileManager.getInstance().createFile("/tmp/bset");
        PersistentDictionary<String> dictionary = new PersistentDictionary<String>();

        BlockIndex<Integer> bset = BlockIndex.<Integer>open(f, null, 64, dictionary);

        int td[][] = {{0, 9, 8}, {11, 19, 8}, {22, 32, 8}, {43, 48, 4}};
        bset.add(new BlockRecord<Integer>(0, 64, td[0][2], td[0][0], td[0][1]) );
        bset.add(new BlockRecord<Integer>(1, 64, td[1][2], td[1][0], td[1][1]) );
        bset.add(new BlockRecord<Integer>(2, 64, td[2][2], td[2][0], td[2][1]) );
        bset.add(new BlockRecord<Integer>(3, 64, td[3][2], td[3][0], td[3][1]) );

        // The adds marked the index modified, so this close writes the file.
        bset.close();

        Assert.assertFalse(bset.isEmpty());

        bset = BlockIndex.<Integer>open(f, null, 64, dictionary);

        Assert.assertTrue(bset.size() == 4);
        Assert.assertFalse(bset.isEmpty());

        Iterator<BlockRecord<Integer>> iter = bset.iterator();
        Assert.assertTrue(iter.hasNext());
        int i = 0;
        Object [] blocks = bset.toArray();
        while(iter.hasNext()) {
            BlockRecord<Integer> b = iter.next();
            Assert.assertNotNull(b);
            Assert.assertTrue(b.getBlockNum() == i);
            Assert.assertTrue(b.getBlockSize() == 64);
            Assert.assertTrue(b.getFirst().intValue() == (td[i][0]));
            Assert.assertTrue(b.getLast().intValue() == td[i][1]);
            Assert.assertTrue(b.getRecordCount() == td[i][2]);
            // toArray must hand back the same record instances that the iterator does.
            Assert.assertTrue(blocks[i] == b);
            Assert.assertTrue(bset.contains(b));

            if(i == 0) {
                Assert.assertTrue(b == bset.first());
            }
            if(i == 3) {
                Assert.assertTrue(b == bset.last());
            }

            for(int j = b.getFirst(); j < b.getLast(); j++) {
                BlockRecord<Integer> bj = new BlockRecord<Integer>(j);

                SortedSet<BlockRecord<Integer>> tset = bset.tailSet(bj);
                SortedSet<BlockRecord<Integer>> hset = bset.headSet(bj);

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

        f.delete();
    }

    void setDictionary(IDictionary dictionary) {
        this.dictionary = dictionary;
    }

}
