/*
 * Keeps block records in a SetFile instead of the parent's in-memory array set. Construction opens
 * the file into the sorted set, new records are appended through the file's writer, and close
 * shuts the writer and file and then merges. Reordered copies and head/tail views share the same
 * set file and writer, so a record added through any of them goes to one file. Each copy takes the
 * last appended block number at creation and tracks later appends separately.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.util.Comparator;
import java.util.SortedSet;

class PSSBlockIndex<V> extends BlockIndex<V>
{
    private SetFile<BlockRecord<V>> sf;
    private Writer<BlockRecord<V>> sw;
    private int lastBlockNum = -1;


    /**
     * The set file's own comparator becomes bComparator, so views built by the parent's headSet
     * and tailSet order records the same way the file does.
     */
    private PSSBlockIndex(SetFile<BlockRecord<V>> setFile, Comparator<? super V> comparator, int size) throws IOException
    {
        sf = setFile;
        this.sortedBlockSet = sf.open();
        sw = sf.getWriter();
        this.blockSize = size;
        this.comparator = comparator;
        bComparator = (Comparator<BlockRecord<V>>)sf.comparator();
    }

    private PSSBlockIndex(SetFile<BlockRecord<V>> setFile, Comparator<? super V> comparator, int size, IDictionary<String> dictionary) throws IOException
    {
        this(setFile, comparator, size);
        setDictionary(dictionary);
    }

    /**
     * Leaves sf null, so add returns false on every call.
     */
    public PSSBlockIndex() {}

    public static <V>  BlockIndex<V> open(IFile file, Comparator<? super V> comparator, int blockSize) throws IOException
    {
        SetFile<BlockRecord<V>> sf = new SetFile<BlockRecord<V>>(file.toURI(),new BlockRecord.Comparator(comparator),true);
        return new PSSBlockIndex<V>(sf,comparator,blockSize);
    }

    public static <V>  BlockIndex<V> open(IFile file, Comparator<? super V> comparator, int blockSize, IDictionary<String> dictionary) throws IOException
    {
        SetFile<BlockRecord<V>> sf = new SetFile<BlockRecord<V>>(file.toURI(),new BlockRecord.Comparator(comparator),true);
        return new PSSBlockIndex<V>(sf,comparator,blockSize,dictionary);
    }


    private PSSBlockIndex(PSSBlockIndex<V> bindex, Comparator<? super V> comparator)
    {
        this.sf = bindex.sf;
        this.sw = bindex.sw;
        this.lastBlockNum = bindex.lastBlockNum;
        this.blockSize = bindex.blockSize;
        this.comparator = comparator;
        this.bComparator = new BlockRecord.Comparator<V>(comparator);
        // A PersistentSortedSet is asked to reorder itself. Any other set has its records copied
        // into a new SortedArraySet under the new comparator.
        if (bindex.sortedBlockSet instanceof PersistentSortedSet)
        {
            this.sortedBlockSet = ((PersistentSortedSet)bindex.sortedBlockSet).reorder(bComparator);
        }
        else
            this.sortedBlockSet =  new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, bComparator, true);
    }

    /**
     * Creates a view over the given subset of block records; the underlying data keeps the
     * ordering of the original index.
     *
     * @param bindex the index the view is taken from
     * @param set the block records of the view
     * @param blockSize the block size
     */
    private PSSBlockIndex(PSSBlockIndex<V> bindex, SortedSet<BlockRecord<V>> set, int blockSize)
    {
        // The parent constructor links this view to bindex. Sharing sf and sw here lets a record
        // added through the view be appended to the same file.
        super(bindex,set,blockSize);
        this.sf = bindex.sf;
        this.sw = bindex.sw;
        this.lastBlockNum = bindex.lastBlockNum;
    }



    /**
     * Unlike the parent, this runs without checking the modified flag. The writer is closed before
     * the set file, and the merge runs last.
     */
    public void close() throws IOException {
            sw.close();
            sf.close();
            sf.merge();
    }

    /**
     * A null record is skipped but still reported as true. An IOException from append, or a
     * missing set file, gives false. Records never pass through setModified.
     */
    public boolean add(BlockRecord<V> aBlockRecord)
    {
        if (sf != null)
        {
            try {
                if (aBlockRecord != null)
                {
                    sw.append(aBlockRecord);
                    lastBlockNum = aBlockRecord.getBlockNum();
                }
                return true;

            } catch (IOException e)
            {
                return false;
            }
        }
        return false;
    }    

    public int lastBlockNumAdded()
    {
        return lastBlockNum;
    }

    public PSSBlockIndex<V> reorder(Comparator<? super V> c)
    {
        return new PSSBlockIndex<V>(this, c);
    }

    /**
     * The cast assumes a PSSBlockIndex. headSet and tailSet always pass this, so views keep the
     * persistent behaviour.
     */
    BlockIndex<V> createInstance(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize)
    {
        return new PSSBlockIndex<V>((PSSBlockIndex)index,set,blockSize);
    }

}
