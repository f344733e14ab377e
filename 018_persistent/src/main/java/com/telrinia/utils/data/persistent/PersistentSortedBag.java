/*
 * Presents a read-only sorted bag over records stored in fixed-size blocks of a file. Blocks are
 * loaded on demand through a Reader and located with a BlockIndex of per-block first and last
 * records and record counts. Only the first block of a view is held in memory, as currentBag;
 * later blocks are read when size, contains, next, prev or iteration reaches them. tailBag and
 * headBag return views that share the reader and narrow the block set and the first/last bounds,
 * and iteration stops at the view's last value. Adding, removing and toArray throw instead of
 * working.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.GroupIterator;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.SortedListBag;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import org.apache.log4j.Logger;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * size and the iterator skip the index's first block because its records are reached through
 * currentBag, so currentBag must always hold that block's part of the view.
 */
public class PersistentSortedBag<V> implements SortedBag<V> {

    /**
     * Logger for the class
     */
    private static final Logger log = Logger.getLogger(PersistentSortedBag.class);
    /**
     * Comparator used for comparing the V's in the collection
     */
    private Comparator<? super V> comparator;
    /**
     * Reader used for reading the V records
     */
    private Reader<V> reader;
    /**
     * Index used for searching for blocks containing the V records.
     */
    private BlockIndex<V> blockIndex;
    /**
     * First element in the collection
     */
    private V first;
    /**
     * Last element in the collection
     */
    private V last;
    /**
     * Sorted bag of inmemory V records.
     */
    private SortedBag<V> currentBag;

    /**
     * With an empty index, first and last stay null and currentBag is an empty bag, which every
     * null check on first or last below relies on.
     */
    public PersistentSortedBag(CollectionBlockFile<V> recfile) throws IOException {
        comparator = recfile.comparator();
        reader = recfile.getReader();
        blockIndex = recfile.getBlockIndex();
        if (!blockIndex.isEmpty()) {
            first =  blockIndex.first().getFirst();
            last = blockIndex.last().getLast();
            // Eagerly reads the first block so that first-block lookups never touch the file
            // again.
            currentBag = new SortedListBag<V>(read(blockIndex.first()), comparator, true);
        } else {
            currentBag = new SortedListBag<V>(comparator);
        }
    }

    /**
     * Builds a view and shares the source's reader; blocks is cast, so it must be a BlockIndex
     * even when it comes from tailSet or headSet.
     */
    private PersistentSortedBag(PersistentSortedBag<V> source, V head, V tail, SortedSet<BlockRecord<V>> blocks, SortedBag<V> current) {
        comparator = source.comparator;
        reader = source.reader;
        blockIndex = (BlockIndex<V>) blocks;
        first = head;
        last = tail;
        currentBag = current;
    }

    /**
     * Re-sorts the index and the in-memory block by c, but keeps first and last as they were under
     * the old ordering.
     */
    private PersistentSortedBag(PersistentSortedBag<V> source, Comparator<? super V> c) {
        comparator = c;
        reader = source.reader;
        blockIndex = source.blockIndex.reorder(c);
        first = source.first;
        last = source.last;
        currentBag = source.currentBag == null ? null : source.currentBag.reorder(c);
    }

    public void useMemory(int sz) {
        // Send a hint to the reader about how much memory is available.
        reader.useMemory(sz);
    }

    public V first() {
        return first;
    }

    public V last() {
        return last;
    }

    public int size() {
        // Calculate the size of this collection by summing the size of data from all the relevant blocks
        int sz = currentBag.size();
        if (!blockIndex.isEmpty()) {
            BlockRecord<V> fbr = blockIndex.first();
            BlockRecord<V> lbr = blockIndex.last();
            for(BlockRecord<V> br:blockIndex) {
                // The first block's records were already counted through currentBag.
                if(br == fbr || (br != null && compare(br, fbr) == 0)) continue; // we are at the beginning - nothing to add
                if(br == lbr || (br != null && compare(br, lbr) == 0)) break; // we are at the end
                sz += br.getRecordCount();
            }
            // A single-block view is fully counted by currentBag.
            if(fbr == lbr || (fbr == null) || (compare(fbr, lbr) == 0)) return sz;
            // If the last block ends at or before the view's last value, it lies wholly inside the
            // view.
            if (compare(lbr.getLast(),last) <= 0) {
               sz += lbr.getRecordCount(); // we included in the count the last block fully
               return sz;
            }
            // Otherwise count only the part up to last, including duplicates of last: for a block
            // [5,7,7,9] with last 7, headBag(7) gives 1 and the group of 7 gives 2, adding 3.
            SortedListBag<V> bag = new SortedListBag<V>(read(lbr), comparator, true);
            SortedBag<V> headBag = bag.headBag(last);
            sz += headBag.size() + groupSize(bag.getGroup(last));
        }
        return sz;
    }

    public boolean contains(Object o) {
        // Finds the first block whose range can hold o; only that one block is searched.
        SortedSet<BlockRecord<V>> set = blockIndex.tailSet(new BlockRecord(o));
        if(!set.isEmpty()) {
            if(compare(set.first(), blockIndex.first())==0) {
                return currentBag.contains(o);
            } else {
               SortedBag<V> nbag = new SortedListBag<V>(read(set.first()), comparator, true);
               return nbag.contains(o);
            }
        }
        return false;
    }

    public SortedBag<V> tailBag(V value) {
        // When the view already starts at or after value, the whole view qualifies and no copy is
        // made.
        if(first == null || compare(first, value) >= 0 ) return this;
        SortedSet<BlockRecord<V>> bset = blockIndex;
        SortedBag<V> cbag = currentBag.tailBag(value);
        V head = cbag.isEmpty() ? null : cbag.first();
        V tail = last;
        // Nothing in the in-memory block reaches value, so move to the first indexed block at or
        // after value and load it.
        if(head == null) {
            bset = blockIndex.tailSet(new BlockRecord(value));
            if(!bset.isEmpty() && compare(bset.first(), blockIndex.first()) != 0) {
               cbag = new SortedListBag<V>(read(bset.first()), comparator, true);
                V nextElem = null;
               // If the view's last value lies in this block with a successor, cutting at that
               // successor keeps duplicates of last while dropping records past it.
               if(last != null && cbag.contains(last)  && (nextElem = cbag.next(last)) != null) {// this for optimization only.
                   cbag = cbag.subBag(value,nextElem);
               } else {
                   cbag = cbag.tailBag(value);
               }
               head = cbag.first();
            }
        }
        // No head means the view is empty, so tail is cleared too, keeping first and last both
        // null or both set.
        if(head == null) tail = null;
        return new PersistentSortedBag<V>(this, head, tail, bset, cbag) ;
    }

    public SortedBag<V> headBag(V value) {
        // When the view ends at or before value, the whole view qualifies.
        if(last == null || compare(last, value) <= 0 ) return this;
        SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord(value));
        SortedBag<V> cbag = currentBag.headBag(value);
        V head = first;
        V tail = null;
        SortedBag<V> lset = cbag;
        // The view's new last value comes from the last block before value, unless that block is
        // the in-memory first block, whose cut is already in cbag.
        if(!bset.isEmpty() && (compare(blockIndex.first(), bset.last()) != 0)) {
            lset = new SortedListBag<V>(read(bset.last()), comparator, true);
            lset = lset.headBag(value);
        }
        if(!lset.isEmpty()) {
            tail = lset.last();
        }
        // An empty result clears both bounds, as in tailBag.
        if(tail == null) head = null;
        return new PersistentSortedBag<V>(this, head, tail, bset, cbag) ;
    }

    public SortedBag<V> subBag(V from, V to) {
        return tailBag(from).headBag(to);
    }

    /**
     * Searches the in-memory block first, then scans blocks from element onward, skipping any
     * whose last record is not past element, and reads only the first block that yields a
     * successor.
     */
    public V next(V element) {
        if(last == null) return null;
        V ret = currentBag.next(element);
        if(ret == null) {
            SortedSet<BlockRecord<V>> bset = blockIndex.tailSet(new BlockRecord(element));
            for(BlockRecord<V> br:bset) {
                if(compare(element, br.getLast()) >= 0) continue;
                SortedBag<V> cbag = new SortedListBag<V>(read(br), comparator, true);
                ret = cbag.next(element);
                if(ret != null) break;
            }
        }

        if(ret == null) return null;
        // A successor beyond the view's last value is outside this view.
        if(compare(last, ret) < 0) return null;
        return ret;
    }

    /**
     * Asks the in-memory block first and returns null when it has no predecessor.
     */
    public V prev(V element) {

        V ret = currentBag.prev(element);
        if(ret != null) {
            // A predecessor equal to the in-memory block's last element may be beaten by a closer
            // record in a later block, so the last block before element is read and asked instead.
            if(ret == currentBag.last()) { 
               SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord(element));
               if(!bset.isEmpty() && (compare(blockIndex.first(), bset.last()) != 0)) {
                   ret = (new SortedListBag<V>(read(bset.last()), comparator, true)).prev(element);
               }
            }
        }
        return ret;
    }

    public Iterator<V> iterator() {
        // The iterator is bounded by last, so views stop at their upper bound even though the
        // block set may extend beyond it.
        return new PersistentSortedBagIterator(currentBag, blockIndex, last);
    }

    public Iterator<V> rawIterator() {
        // Walks every block in the index without regard to this view's bounds.
        return new PersistentSortedBagRawIterator(blockIndex);
    }

    public PersistentSortedBag<V> reorder(Comparator<? super V> c) {
        return new PersistentSortedBag<V>(this, c);
    }

    /**
     * Counts by walking the group of equal elements, so the cost grows with the number of
     * duplicates.
     */
    public int getCount(V element) {
        int count = 0;
        SortedBag.Group<V> grp = getGroup(element);
        if(grp != null) while(grp.hasNext()) {
            grp.next();
            ++count;
        }
        return count;
    }

    public SortedBag.Group<V> getGroup(V key) {
        // The group reads from a tail view starting at key and stops at the first unequal element.
        return new PSBGroup(key, tailBag(key).iterator());
    }


    public Iterator<SortedBag.Group<V>> groupBy(Comparator<? super V> c) {
        // A null comparator groups by the bag's own ordering.
        if(c == null) c = comparator;
        return new GroupIterator<V>(iterator(), c);
    }

    public boolean isEmpty() {
        // Decided from the in-memory block alone.
        return currentBag.isEmpty();
    }

    public Comparator<? super V> comparator() {
        return comparator;
    }


    public void clear() {
        // Clearing releases the reader and empties the index, so the bag cannot be reused
        // afterwards.
        close();
    }

    public boolean add(V value) {
        throw new NotImplementedException();
    }

    public boolean remove(Object o) {
        throw new NotImplementedException();
    }

    public boolean containsAll(Collection<?> objects) {
        throw new NotImplementedException();
    }

    public boolean addAll(Collection<? extends V> values) {
        throw new NotImplementedException();
    }

    public boolean retainAll(Collection<?> objects) {
        throw new NotImplementedException();
    }

    public boolean removeAll(Collection<?> objects) {
        throw new NotImplementedException();
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
    }

    public <T> T[] toArray(T[] array) {
        throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
    }

    public void close() {
        try {
            // The reader is shared with views made by tailBag, headBag and reorder; only this
            // instance's reference is nulled, and a failed close is ignored.
            if(reader != null) { reader.close(); reader = null; }
        } catch (IOException e) {}
        blockIndex.clear();
        currentBag.clear();
        first = null;
        last = null;
    }


    /**
     * Consumes the group to count it, so the group cannot be iterated again.
     */
    private int groupSize(SortedBag.Group<V> grp) {
        int size = 0;
        while(grp.hasNext()) {
            grp.next();
            ++size;
        }
        return size;
    }

    private int compare(V value, V other) {
        // A null comparator means elements must implement Comparable, or the cast fails.
        return comparator == null ? ((Comparable<V>) value).compareTo(other) : comparator.compare(value, other);
    }


    private final int compare(BlockRecord<V> left, BlockRecord<V> right) {
        // Blocks are compared with the index's own comparator, falling back to natural ordering
        // when it has none.
        Comparator<? super BlockRecord<V>> c = blockIndex.comparator();
        return c == null ? ((Comparable<BlockRecord<V>>) left).compareTo(right) : c.compare(left, right);
    }

    private List<V> read(BlockRecord<V> record) {
        // The byte offset is computed in long: block 70000 of size 65536 gives 4,587,520,000,
        // which would overflow an int.
        long pos = ((long)record.getBlockNum() )* ((long)record.getBlockSize());
        return reader.read(pos);
    }

    private void readAhead(BlockRecord<V> record) {
        // A null record marks the end of the blocks; prefetching is only possible when the reader
        // is a ConcurrentReader.
        if(record == null) return;
        if (reader instanceof ConcurrentReader) {
            long pos = ((long)record.getBlockNum() )* ((long)record.getBlockSize());
            ((ConcurrentReader)reader).readAhead(pos);
        }
    }

    /**
     * Returns the in-memory block, then reads the following blocks one at a time, trimming the
     * block that crosses tail and prefetching the next block while the current one is consumed.
     */
    class PersistentSortedBagIterator implements Iterator<V> {
        private SortedBag<V> cbag;
        private V tail;
        private Iterator<V> citer;
        private Iterator<BlockRecord<V>> biter;
        private BlockRecord<V> nextBlock;

        PersistentSortedBagIterator(SortedBag<V> initial, SortedSet<BlockRecord<V>> blocks, V tailValue) {
            cbag = initial;
            tail = tailValue;
            citer = cbag.iterator();
            biter = blocks.iterator();
            // The first call lands on the index's first block, whose records are already in cbag,
            // so it is skipped.
            nextBlock();
            // The second call positions nextBlock on the block to load after cbag and starts
            // prefetching it.
            readAhead(nextBlock());
        }

        public boolean hasNext() {
            // a next block counts only if it starts within the view (at or before its last record)
            return citer.hasNext() || (hasNextBlock() && tail != null && compare(nextBlock.getFirst(), tail) <= 0);
        }

        private boolean hasNextBlock() {
            return nextBlock != null;
        }

        private BlockRecord<V> nextBlock() {
            nextBlock = biter.hasNext() ? biter.next() : null;
            return nextBlock;
        }

        public V next() {
            if (citer.hasNext()) return citer.next();
            if (!hasNextBlock()) throw new NoSuchElementException();
            BlockRecord<V> blockRecord = nextBlock;
            cbag = new SortedListBag<V>(read(blockRecord), comparator, true);
            // Trims a block that goes past tail. For a block [3,5,5,8] with tail 5, the groups of
            // tailBag(5) are 5 and 8, so headBag(8) keeps [3,5,5], all duplicates of tail
            // included.
            if(!cbag.isEmpty() && compare(cbag.last(), tail) > 0) {
                // we potentially have to apply some tail bag operation based on the record that we
                // are returning
                SortedBag<V> tailBag = cbag.tailBag(tail);
                Iterator<SortedBag.Group<V>> iter = tailBag.groupBy(null);
                int cmp = compare(iter.next().key(), tail);
                if(cmp == 0 && iter.hasNext()) {
                    cbag = cbag.headBag(iter.next().key());
                } else {
                    cbag = cbag.headBag(tail);
                }
            }
            citer = cbag.iterator();
            // Prefetches the block after the one just loaded while its records are returned.
            readAhead(nextBlock());
            return citer.next();
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }

    /**
     * Diagnostic iterator over all stored records. It expects block numbers to run 0, 1, 2 in
     * index order, skips unreadable blocks and logs out-of-order records but still returns them.
     */
    class PersistentSortedBagRawIterator implements Iterator<V> {
        private Iterator<V> citer = null;
        private Iterator<BlockRecord<V>> biter;
        private int blockId = 0;
        private V last = null;
        private int recordCount = 0;


        PersistentSortedBagRawIterator(SortedSet<BlockRecord<V>> blocks) {
            biter = blocks.iterator();
            readNextBlock();
        }

        public boolean hasNext() {
            return citer.hasNext() || biter.hasNext();
        }

        private void readNextBlock() {
            while(true) {
                BlockRecord<V> nextBlock = biter.hasNext() ? biter.next() : null;
                if(nextBlock == null) return;

                // A mismatched number is replaced by the expected position, so the block is read
                // from where it should sit in the file.
                if(nextBlock.getBlockNum() != blockId) {
                    // we have an error in the index file
                    log.warn("Block number " + blockId + " is incorrectly recorded as " + nextBlock.getBlockNum() );
                    // construct a new record with proper block id
                    nextBlock = new BlockRecord<V>(blockId, nextBlock.getBlockSize(), nextBlock.getRecordCount(), nextBlock.getFirst(), nextBlock.getLast());
                }
                ++blockId;
                try {
                    // A failing block is logged and the loop moves on to the next index entry.
                    SortedListBag<V> cbag = new SortedListBag<V>(read(nextBlock), comparator, true);
                    citer = cbag.iterator();
                } catch(Exception e) {
                    log.warn("Block number " + nextBlock.getBlockNum() + " could not be read. Skipping!");
                    continue; // we skip this errored block
                }
                return;
            }
        }

        public V next() {
            if (!citer.hasNext()) {
                if(!biter.hasNext()) throw new NoSuchElementException();
                readNextBlock();
            }
            V next = citer.next();
            if(last != null) {
                // recordCount is the zero-based position of the record being returned.
                if(compare(last, next) > 0) { // out of order record!
                    log.warn("Record number " + recordCount + " is incorrectly Sorted ");
                }
            }
            ++recordCount;
            last = next;
            return next;
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }

    /**
     * Yields the elements equal to key from an iterator that starts at key; once an unequal
     * element is seen, viter is dropped and the group ends.
     */
    class PSBGroup implements SortedBag.Group<V> {

        private V first;
        private V next = null;
        private Iterator<V> viter;

        public PSBGroup(V firstValue, Iterator<V> iter) {
            viter = iter;
            first = firstValue;
        }

        public boolean hasNext() {
            if(next == null) {
                if(viter != null && viter.hasNext()) {
                    V v = viter.next();
                    // The unequal element is consumed and lost, which is harmless because the
                    // group ends there.
                    if(compare(v, first) == 0) {
                        next = v;
                    } else {
                        viter  = null;
                    }
                }
            }
            return next != null;
        }
        public V next() {
            if(next == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            V ret = next;
            next = null;
            return ret;
        }
        public V key() {
            return first;
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
    }


}
