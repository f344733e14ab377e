/*
 * Presents records stored in fixed-size file blocks as a read-only SortedSet that loads blocks on
 * demand. The constructor opens the data file, takes the block records and the dictionary from a
 * SubsetFile, allocates one direct buffer of block size and decodes the first block into
 * currentSet at once. tailSet and headSet return views that share the channel, buffer and
 * dictionary but have a narrower block set, bounds and current set. read decodes one block by
 * seeking to its offset and letting each record readExternal itself. Because every view shares one
 * buffer and one channel position, reads through different views must not run at the same time.
 */
package com.telrinia.utils.data.persistent;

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
 * Represents a subset of RecordFile records that are serialized into it.
 * The subset is only persistent if input data persistent.
 *
 */
public class PersistentSubset<V> implements SortedSet<V>
{
    /**
     * Only the set built from a SubsetFile holds the stream; views keep it null.
     */
    private FileInputStream fis;
    private FileChannel channel;
    private IDictionary<String> dictionary;
    private SortedSet<BlockRecord<V>> blockSet;
    /**
     * Holds one block; every read, in this set and in all its views, clears and reuses it.
     */
    private ByteBuffer buffer;
    /**
     * Bounds of this set or view; both are null for an empty view.
     */
    private V first;
    private V last;
    /**
     * Already decoded records of the first block in range, so first-block lookups need no read.
     */
    private SortedSet<V> currentSet;

    protected PersistentSubset(SubsetFile<V> recfile) throws IOException
    {
        fis = new FileInputStream(recfile.getDataFile());
        this.channel = fis.getChannel();
        this.dictionary = recfile.getDictionary();
        this.blockSet = recfile.getBlockSet();
        // Sized to one block so a single channel read can fill a whole block.
        this.buffer = ByteBuffer.allocateDirect(recfile.getBlockSize());
        if (!blockSet.isEmpty())
        {
            this.first = blockSet.first().getFirst();
            this.last = blockSet.last().getLast();
            this.currentSet = new SortedArraySet<V>(read(blockSet.first()),true);
        }
        else
        {
            this.currentSet = new SortedArraySet<V>();
        }
    }

    /**
     * Builds a view that shares channel, buffer and dictionary with rs and takes its bounds and
     * sets from the caller.
     */
    protected PersistentSubset(PersistentSubset<V> rs, V head, V tail, SortedSet<BlockRecord<V>> bset, SortedSet<V> cset)
    {
        this.fis = null; // a view leaves the file to the set that opened it
        this.channel = rs.channel;
        this.dictionary = rs.dictionary;
        this.blockSet = bset;
        this.currentSet = cset;
        this.buffer = rs.buffer;
        this.first = head;
        this.last = tail;
        this.currentSet = cset;
    }

    @Override
    public V first()
    {
        return first;
    }

    @Override
    public V last()
    {
        return last;
    }

    @Override
    public int size()
    {
        // Starts with the decoded first block, adds the full counts of the blocks strictly between
        // the first and last block, and then counts the last block against the last bound.
        int sz = currentSet.size();
        if (!blockSet.isEmpty())
        {
            BlockRecord<V> fbr = blockSet.first();
            BlockRecord<V> lbr = blockSet.last();
            for (BlockRecord<V> br : blockSet)
            {
                // The first block is already counted through currentSet, and the last one is
                // handled after the loop.
                if (br==fbr) continue;
                if (br==lbr) break;
                sz += br.getRecordCount();
            }
            if (fbr!=lbr)
            {
                if (((Comparable) lbr.getLast()).compareTo(last)<=0)
                {
                    sz += lbr.getRecordCount();
                    return sz;
                }
                // Example: a last block holding 43, 44, 47 and 48 with last = 47 gives a tailSet
                // of {47, 48}, so 4 - 2 = 2 is added, plus 1 because 47 itself is present, for 3.
                SortedArraySet<V> set = new SortedArraySet<V>(read(lbr),true);
                SortedSet<V> tailSet = set.tailSet(last);
                sz += (lbr.getRecordCount() - tailSet.size());
                if (!tailSet.isEmpty() && ((Comparable) tailSet.first()).compareTo(last)==0)
                    ++sz;
            }
        }
        return sz;
    }

    @Override
    public boolean contains(Object o)
    {
        // Picks the first block record at or after a probe built from o; the first block is
        // answered from currentSet, and any other block is read from the file.
        SortedSet<BlockRecord<V>> set = blockSet.tailSet(new BlockRecord<V>(o));
        if (!set.isEmpty())
        {
            if (set.first()==blockSet.first())
            {
                return currentSet.contains(o);
            }
            SortedSet<V> nset = new SortedArraySet<V>(read(set.first()),true);
            return nset.contains(o);
        }
        return false;
    }

    @Override
    public SortedSet<V> tailSet(V aV)
    {
        // Narrows the block set and slices the current set; if the tail starts in a later block,
        // that block is read and sliced in place of currentSet.
        SortedSet<BlockRecord<V>> bset = blockSet.tailSet(new BlockRecord<V>(aV));
        SortedSet<V> cset = currentSet.tailSet(aV);
        V head = cset.isEmpty() ? null : cset.first();
        V tail = last;
        if (!bset.isEmpty() && bset.first()!=blockSet.first())
        {
            cset = new SortedArraySet<V>(read(bset.first()),true).tailSet(aV);
            head = cset.first();
        }
        // A null head marks an empty view, so the tail bound is cleared too.
        if (head==null) tail=null;
        return new PersistentSubset<V>(this, head, tail, bset, cset);
    }

    @Override
    public SortedSet<V> headSet(V aV)
    {
        // The head keeps this set's first bound, and the last block below aV is read only to find
        // the new tail; the view still holds the slice of currentSet.
        SortedSet<BlockRecord<V>> bset = blockSet.headSet(new BlockRecord<V>(aV));
        SortedSet<V> cset = currentSet.headSet(aV);
        V head = first;
        V tail = null;
        SortedSet<V> lset = cset;
        if (!bset.isEmpty() && !blockSet.first().equals(bset.last()))
        {
            lset = new SortedArraySet<V>(read(bset.last()),true).headSet(aV);
        }
        if (!lset.isEmpty()) tail = lset.last();
        if (tail==null) head = null;
        return new PersistentSubset<V>(this, head, tail , bset, cset);
    }

    @Override
    public SortedSet<V> subSet(V aV, V aV1)
    {
        return tailSet(aV).headSet(aV1);
    }

    @Override
    public Iterator<V> iterator()
    {
        // Iteration is bounded by this set's last value.
        return new RecordSetIterator(currentSet, blockSet, last);
    }

    @Override
    public boolean isEmpty()
    {
        return currentSet.isEmpty();
    }

    @Override
    public Comparator<? super V> comparator()
    {
        return null;
    }

    @Override
    public void clear()
    {
        // Clearing closes the set: the file is released and all state is reset to empty.
        close();
    }

    @Override
    public boolean add(V aV)
    {
        throw new NotImplementedException();
    }

    @Override
    public boolean remove(Object o)
    {
        throw new NotImplementedException();
    }

    @Override
    public boolean containsAll(Collection<?> aObjects)
    {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(Collection<? extends V> aVs)
    {
        throw new NotImplementedException();
    }

    @Override
    public boolean retainAll(Collection<?> aObjects)
    {
        throw new NotImplementedException();
    }

    @Override
    public boolean removeAll(Collection<?> aObjects)
    {
        throw new NotImplementedException();
    }

    @Override
    public Object[] toArray()
    {
        ArrayList<V> list = new ArrayList<V>();
        // Goes through the iterator, so every block in range is read from the file.
        for (V v : this) list.add(v);
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] aTs)
    {
        // Fills the given array from the start and returns that same array; it never allocates a
        // larger one.
        Iterator<V> iter = iterator();
        for (int i=0; i< aTs.length && iter.hasNext(); ++i)
        {
            aTs[i] = (T)iter.next();
        }
        return aTs;
    }

    private ArrayList<V> read(BlockRecord<V> record)
    {
        try
        {
            // Resets the shared buffer, seeks to blockNum * blockSize (block 2 of size 64 starts
            // at byte 128), reads up to one buffer, and flips it for decoding.
            buffer.clear();
            int recordCount = record.getRecordCount();
            // Records are created from the class of the block's last key, so that class needs an
            // accessible no-arg constructor and must implement Externalizable.
            Class cls = record.getLast().getClass();
            channel.position(record.getBlockNum() * record.getBlockSize());
            int size = channel.read(buffer);
            // Only checked when assertions are enabled.
            assert (size >= recordCount * record.getRecordSize());
            buffer.flip();
            BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);
            ArrayList<V> list = new ArrayList<V>();
            for (int i=0; i<recordCount; ++i)
            {
                V v = (V)cls.newInstance();
                // Each record checks that at least one record size of bytes is left before
                // decoding; otherwise the resulting IOException is wrapped like the other checked
                // failures.
                if (boi.available() < record.getRecordSize()) throw new IOException("Reading beyond block limits");
                ((Externalizable)v).readExternal(boi);
                list.add(v);
            }
            return list;
        }

        catch (InstantiationException e)
        {
            throw new RuntimeException("Can not instantiate class " + e.toString(), e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Can not access class constructor" + e.toString(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Can not find class " + e.toString(), e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Can read data file " + e.toString(), e);
        }
    }

    public void close()
    {
        // Views hold no stream, so this closes the file only for the set that opened it.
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
     * Walks the decoded current block first and then reads each later block, trimming the block
     * that runs past the tail bound.
     */
    class RecordSetIterator implements Iterator<V>
    {
        private SortedSet<V> cset;
        private SortedSet<BlockRecord<V>> bset;
        private V tail;
        private Iterator<V> citer;
        private Iterator<BlockRecord<V>> biter;

        RecordSetIterator(SortedSet<V> aCset, SortedSet<BlockRecord<V>> aBset, V aTail)
        {
            this.cset = aCset;
            this.bset = aBset;
            this.tail = aTail;
            this.citer = this.cset.iterator();
            this.biter = this.bset.iterator();
            // The first block record is skipped because its records are already in cset.
            if (biter.hasNext()) biter.next();
        }

        public boolean hasNext()
        {
            // True while the current block has elements left or any later block record remains.
            return citer.hasNext() ||  biter.hasNext();
        }

        public V next()
        {
            if (citer.hasNext())
            {
                return citer.next();
            }
            BlockRecord<V> blockRecord = biter.next();
            cset = new SortedArraySet<V>(read(blockRecord),true);
            // Trims a block whose last key exceeds tail: with 43, 44, 47 and 48 and tail 47 it
            // keeps 43, 44 and 47 (headSet of 48); with tail 45 the first key at or after it is
            // 47, so headSet(45) keeps 43 and 44.
            if (!cset.isEmpty() && ((Comparable) cset.last()).compareTo(tail)>0)
            {
                Iterator<V> iter = cset.tailSet(tail).iterator();
                int cmp = ((Comparable) iter.next()).compareTo(tail);
                if (cmp==0 && iter.hasNext())
                    cset = cset.headSet(iter.next());
                else if (cmp>0)
                    cset = cset.headSet(tail);
            }
            citer =  cset.iterator();
            return citer.next();
        }

        public void remove()
        {
            throw new NotImplementedException();
        }
    }

}
