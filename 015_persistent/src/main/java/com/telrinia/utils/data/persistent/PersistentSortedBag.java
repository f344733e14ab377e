/*
 * A read-only sorted bag whose elements live in numbered, fixed-size blocks of a block file,
 * described by a block index that records each block's first and last element and record count.
 * Only one block, the first of the current view, is held in memory as currentBag; other blocks are
 * read on demand at block number times block size. tailBag, headBag and subBag build new instances
 * that share the reader but narrow the block set and the inclusive bounds first and last, which
 * next(), size() and the iterator use to cut off later elements. Mutating methods throw, and close
 * releases the reader and clears the index and the in-memory block.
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

public class PersistentSortedBag<V> implements SortedBag<V> {

    private static final Logger log = Logger.getLogger(PersistentSortedBag.class);

    /**
     * A null comparator means natural ordering, applied through Comparable in compare().
     */
    private Comparator<? super V> comparator;
    private Reader<V> reader;
    private BlockIndex<V> blockIndex;
    /**
     * first and last are the inclusive bounds of this view; both are null when the view is empty.
     */
    private V first;
    private V last;

    /**
     * Elements of the first block in this view, already restricted to the view's lower bound, so
     * size() counts it directly and lookups landing in that block need no read.
     */
    private SortedBag<V> currentBag;

    public PersistentSortedBag(CollectionBlockFile<V> recfile)  throws IOException {
        this.comparator = recfile.comparator();
        this.reader = recfile.getReader();
        this.blockIndex = recfile.getBlockIndex();
        if(!blockIndex.isEmpty()) {
            this.first = blockIndex.first().getFirst();
            this.last = blockIndex.last().getLast();
            // The first block is loaded eagerly so that queries falling into it are answered from
            // memory.
            currentBag = new SortedListBag(read(blockIndex.first()), comparator, true);
        } else {
            currentBag = new SortedListBag<V>(comparator);
        }
    }

    /**
     * View constructor used by tailBag and headBag; bset is cast to BlockIndex, so the head and
     * tail sets those methods pass in must themselves be BlockIndex instances.
     */
    private PersistentSortedBag(PersistentSortedBag<V> rs, V head, V tail, SortedSet<BlockRecord<V>> bset, SortedBag<V> cset) {
        this.comparator = rs.comparator;
        this.reader = rs.reader;
        this.blockIndex = (BlockIndex<V>) bset;
        this.first = head;
        this.last = tail;
        this.currentBag = cset;
    }

    private PersistentSortedBag(PersistentSortedBag<V> rs, Comparator<? super V> c) {
        this.comparator = c;
        this.reader = rs.reader;
        // Both the index and the in-memory block are re-sorted with the new comparator so that
        // block lookups and element lookups agree.
        this.blockIndex = rs.blockIndex.reorder(c);
        this.first = rs.first;
        this.last = rs.last;
        this.currentBag = rs.currentBag != null ? rs.currentBag.reorder(c) : null;
    }

    public void useMemory(int sz) {
        this.reader.useMemory(sz);
    }

    public V first() {
        return first;
    }

    public V last() {
        return last;
    }
    
    /**
     * Counts the in-memory block, adds the record counts of every index block strictly between the
     * first and the last entry, then handles the last block: its whole count if its last element
     * is not beyond the bound, otherwise it is read and counted up to the bound. Example: blocks
     * of 100, 100 and 100 records with the bound at position 40 of the third block and 2 copies of
     * it gives currentBag + 100 + 40 + 2.
     */
    public int size() {
    	int sz = currentBag.size();
    	if (!blockIndex.isEmpty()) {
        	BlockRecord<V> fbr = blockIndex.first();
        	BlockRecord<V> lbr = blockIndex.last();
	    	for(BlockRecord<V> br : blockIndex) {
	        	if(br ==  fbr || (br != null && compare(br, fbr) == 0)) {
	        		// skip the first record
	        		continue;
	        	}
	        	
	    		if(br == lbr || (br != null && compare(br, lbr) == 0)) {
		            break;
	    		}
	    		
	            sz += br.getRecordCount();
	        }
		    // With a single block every element is already in currentBag, so nothing is added.
		    if(fbr == lbr || fbr == null || compare(fbr, lbr) == 0) {
                // only one block, already counted in currentBag
            }
            else if(compare(lbr.getLast(), last) <= 0) {
                sz += lbr.getRecordCount();
            }
            else {
                // hard, slow case, have to iterate
				SortedListBag<V> bag = new SortedListBag(read(lbr), comparator, true);
				// headBag(last) holds only elements strictly below last, so the group of elements
				// equal to last is added to keep the bound inclusive.
				SortedBag<V> headBag = bag.headBag(last);
				sz += headBag.size() + groupSize(bag.getGroup(last));
            }
        }
        return sz;
    }
    
    /**
     * Counts a group by draining it, so the group cannot be reused afterwards.
     */
    private int groupSize(Group<V> grp) {
    	int size = 0;
		while (grp.hasNext()) {
			grp.next();
			size++;
		}
		return size;
    }
    

    public boolean contains(Object aO) {
        // A probe record built from the element selects the index blocks from the candidate
        // onward; the first of them is the block read, unless it is the in-memory first block,
        // which answers from currentBag.
        SortedSet<BlockRecord<V>> set = blockIndex.tailSet(new BlockRecord<V>((V)aO));
        if(!set.isEmpty()) {
            if(compare(set.first(), blockIndex.first()) == 0) {
                return currentBag.contains((V) aO);
            }
            SortedBag<V> nbag = new SortedListBag(read(set.first()),comparator, true);
            return nbag.contains((V) aO);		
        }
        return false;
    }

    public boolean add(V aV) {
        throw new NotImplementedException();
    }

    public boolean remove(Object aO) {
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

    /**
     * Narrows only when aV is above the current lower bound, otherwise returns this unchanged. The
     * in-memory block is tried first; if it has nothing at or above aV, the index locates the next
     * candidate block, which is read and cut to start at aV. A null head marks an empty view, so
     * tail is nulled as well.
     */
    public SortedBag<V> tailBag(V aV) {
        if(first != null &&  compare(first, aV) < 0) {
            SortedSet<BlockRecord<V>> bset = blockIndex;
            SortedBag<V> cbag = currentBag.tailBag(aV);
            V head = cbag.isEmpty() ? null : cbag.first();
            V tail = last;
            if(head == null) {
                bset = blockIndex.tailSet(new BlockRecord<V>(aV));
                if(!bset.isEmpty() && compare(bset.first(), blockIndex.first()) != 0) {
                    cbag = new SortedListBag<V>(read(bset.first()),comparator, true);
                    V nextElem = null;
                    // When the read block runs past the upper bound, it is cut at the element
                    // after last, which keeps every copy of last while dropping what lies beyond.
                    if(last != null && cbag.contains(last) && (nextElem = cbag.next(last)) != null) {
                        cbag = cbag.subBag(aV, nextElem);
                    }
                    else {
                        cbag = cbag.tailBag(aV);
                    }
                    head = cbag.first();
                }
            }
            if(head == null) {
                tail = null;
            }
            return new PersistentSortedBag(this, head, tail, bset, cbag);
        }
        return this;
    }

    /**
     * Narrows only when aV is not above the upper bound. The largest element below aV, taken from
     * the last index block before aV when that differs from the first block and otherwise from the
     * cut in-memory block, becomes the new tail.
     */
    public SortedBag<V> headBag(V aV) {
        if(last != null && compare(last, aV) >= 0) {
            SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord<V>(aV));
            SortedBag<V> cbag = currentBag.headBag(aV);
            V head = first;
            V tail = null;
            SortedBag<V> lset = cbag;
            if(!bset.isEmpty() && compare(blockIndex.first(), bset.last()) != 0) {
                lset = new SortedListBag(read(bset.last()),comparator, true).headBag(aV);
            }
            if(!lset.isEmpty()) {
                tail = lset.last();
            }
            // No element below aV means an empty view, so both bounds are nulled.
            if(tail == null) {
                head = null;
            }
            return new PersistentSortedBag(this, head, tail, bset, cbag);
        }
        return this;
    }

    /**
     * Lower bound inclusive and upper bound exclusive, because it composes tailBag and headBag.
     */
    public SortedBag<V> subBag(V aV, V aV1) {
        return this.tailBag(aV).headBag(aV1);
    }

    /**
     * Looks for the successor in the in-memory block first, then reads each later candidate block
     * whose last element is above the given one until one yields a successor; a successor beyond
     * the view's upper bound counts as none.
     */
    public V next(V element) {
        if(last == null) {
            return null;
        }
        V ret = currentBag.next(element);
        if(ret == null) {
            SortedSet<BlockRecord<V>> bset = blockIndex.tailSet(new BlockRecord<V>(element));
            for(BlockRecord<V> br : bset) {
                if(compare(element, br.getLast()) >= 0) {
                    continue;
                }
                SortedBag<V>  cbag = new SortedListBag(read(br), comparator, true);
                ret = cbag.next(element);
                if (ret != null) {
                    break;
                }
            }
        }

        if(ret != null && compare(last, ret) < 0) {
            return null;
        }

        return ret;
    }

    public V prev(V element) {
        V ret = currentBag.prev(element);
        // Only when the in-memory block's answer is its own last element (an identity check) is
        // the last index block before the element read and asked instead.
        if(ret != null && ret == currentBag.last()) {
            SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord<V>(element));
            if(!bset.isEmpty() && compare(blockIndex.first(), bset.last())!= 0 ) {
                ret = new SortedListBag(read(bset.last()),comparator, true).prev(element);
            }
        }
        return ret;
     }

    /**
     * Clearing closes the bag, which also releases the reader.
     */
    public void clear() {
        this.close();
    }

    public Iterator<V> iterator() {
        // The iterator stops at the upper bound last, keeping all copies of it.
        return  new PersistentSortedBagIterator(currentBag, blockIndex, last);
    }

    /**
     * Walks every block in the index with no bounds, logging numbering and ordering problems and
     * skipping unreadable blocks.
     */
    public Iterator<V> rawIterator() {
        return  new PersistentSortedBagRawIterator(blockIndex);
    }


    public PersistentSortedBag<V> reorder(Comparator<? super V> c) {
        return new PersistentSortedBag(this, c);
    }

    public int getCount(V element) {
        int count = 0;
        // Counts by draining the group that getGroup builds from tailBag(key).
        Group<V> grp = getGroup(element);
        if(grp != null) {
            while(grp.hasNext()) {
                grp.next();
                count++;
            }
        }
        return count;
    }

    public Group<V> getGroup(V key) {
        // The group reads from the view starting at key and ends at the first element that does
        // not compare equal to key.
        return new PSBGroup(key, tailBag(key).iterator());
    }

    public Iterator<Group<V>> groupBy(Comparator<? super V> c) {
        // A null comparator groups by this bag's own ordering.
        if(c == null) {
            c = comparator;
        }
        return new GroupIterator<V>(this.iterator(), c);
    }

    class PersistentSortedBagIterator implements Iterator<V> {
        private SortedBag<V> cbag;
        private V tail;
        private Iterator<V> citer;
        private Iterator<BlockRecord<V>> biter;
        private BlockRecord<V> nextBlock;

        PersistentSortedBagIterator(SortedBag<V> aCbag, SortedSet<BlockRecord<V>> aBset, V aTail) {
            cbag = aCbag;
            tail = aTail;
            citer = cbag.iterator();
            biter = aBset.iterator();
            // The first index entry is skipped because its elements are already in cbag; the
            // second call fetches the following block and starts a read-ahead of it.
            nextBlock();
            readAhead(nextBlock());
        }

        public boolean hasNext() {
            return citer.hasNext() || hasNextBlock();
        }

        private boolean hasNextBlock() {
            return nextBlock != null;
        }

        private BlockRecord<V> nextBlock() {
            nextBlock = biter.hasNext() ? biter.next() : null;
            return nextBlock;
        }

        public V next() {
            if(citer.hasNext()) {
                return citer.next();
            }
            if(!hasNextBlock()) {
                throw new NoSuchElementException();
            }

            BlockRecord<V> blockRecord = nextBlock;
            cbag = new SortedListBag(read(blockRecord),comparator, true);
            // A freshly read block that extends past tail is cut to end just after the run of
            // elements equal to tail.
            if (!cbag.isEmpty() &&  compare(cbag.last(), tail) > 0) {
                // cut the block after the group of elements equal to tail
                SortedBag<V> tailBag = cbag.tailBag(tail);
                // If the first group at or above tail equals tail and another group follows,
                // everything before that next key is kept, so all copies of tail stay. Example:
                // block [5,7,7,9] with tail 7 gives groups 7 and 9, then headBag(9) = [5,7,7];
                // without a following group, the block is cut before tail.
                Iterator<Group<V>> iter = tailBag.groupBy(null);
                int cmp = compare(iter.next().key(), tail);
                if (cmp == 0 && iter.hasNext()) {
                    cbag = cbag.headBag(iter.next().key());
                }
                else {
                    cbag = cbag.headBag(tail);
                }
            }
            citer = cbag.iterator();
            // The index moves on one block and prefetches it while the current block is being
            // consumed.
            readAhead(nextBlock());
            return citer.next();
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }

    class PersistentSortedBagRawIterator implements Iterator<V> {
        private Iterator<V> citer = null;
        private Iterator<BlockRecord<V>> biter;
        /**
         * blockId is the block number expected next; an index entry with a different number is
         * replaced by one carrying the expected number, so the read uses position blockId times
         * block size.
         */
        private int blockId = 0;
        private V last = null;
        private int recordCount = 0;

        PersistentSortedBagRawIterator(SortedSet<BlockRecord<V>> aBset) {
            biter = aBset.iterator();
            readNextBlock();

        }

        public boolean hasNext() {
            return citer.hasNext() || biter.hasNext();
        }

        private void readNextBlock() {
            BlockRecord<V> nextBlock = null;
            // An unreadable block is logged and skipped, and the loop goes on to the next block
            // until one can be read.
            while((nextBlock = (biter.hasNext() ? biter.next() : null)) != null) {
                if (nextBlock.getBlockNum() != blockId) {
                    log.warn("Block number " + blockId + " is incorrectly recorded as " + nextBlock.getBlockNum());
                    nextBlock = new BlockRecord<V>(blockId,
                                                   nextBlock.getBlockSize(),
                                                   nextBlock.getRecordCount(),
                                                   nextBlock.getFirst(),
                                                   nextBlock.getLast());
                }
                blockId++;
                SortedListBag<V> cbag = null;
                try {
                    cbag = new SortedListBag(read(nextBlock), comparator, true);
                    citer = cbag.iterator();
                    break;
                }
                catch(Exception e) {
                    log.warn("Block number " + nextBlock.getBlockNum() + " could not be read. Skipping!");
                }
                
            }
        }

        public V next() {
            if(!citer.hasNext()) {
                if (!biter.hasNext()) {
                    throw new NoSuchElementException();
                }
                readNextBlock();
            }

            V next = citer.next();
            // An out-of-order record is only logged and is still returned.
            if (last != null && compare(last , next) > 0) {
                log.warn("Record number "  + recordCount + " is incorrectly Sorted ");
            }
            recordCount++;
            last = next;
            return next;
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }


    /**
     * Yields elements from the iterator one at a time while they compare equal to the key. The
     * first non-equal element is consumed and drops the iterator, so the group ends for good.
     */
    class PSBGroup implements Group<V> {
        private V first;
        private V next = null;
        private Iterator<V> viter;

        public PSBGroup(V aFirst, Iterator<V> iter) {
            viter = iter;
            first = aFirst;
        }

        public boolean hasNext() {
            if(next == null) {
                if(viter != null && viter.hasNext()) {
                    V v = viter.next();
                    if(compare(v, first) == 0) {
                        next = v;
                    }
                    else {
                        viter = null;
                    }
                }
           }

            return next != null;
        }

        public V next() {
            if(next == null) {
                if(!hasNext()) {
                    throw new NoSuchElementException();
                }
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

    private int compare(V aV, V aV1) {
        // With no comparator, elements must implement Comparable, or the cast throws
        // ClassCastException.
        return comparator == null ? ((Comparable)aV).compareTo(aV1): comparator.compare(aV, aV1);
    }

    /**
     * Block records are ordered by the index's comparator, so that probes built from a single
     * element line up with index entries.
     */
    private final int compare(BlockRecord<V> aV, BlockRecord<V> aV1) {
        Comparator<? super BlockRecord<V>> c = blockIndex.comparator();
        return c == null ? ((Comparable)aV).compareTo(aV1): c.compare(aV, aV1);
    }


    private List<V> read(BlockRecord<V> record) {
        // The long cast keeps the product from overflowing int. Example: block 3 with size 4096
        // gives offset 12288.
        long pos = (long)record.getBlockNum() * record.getBlockSize();
        return this.reader.read(pos);
    }
    
    private void readAhead(BlockRecord<V> record) {
    	// Read-ahead happens only with a ConcurrentReader; for other readers this does nothing.
    	if (record != null && this.reader instanceof ConcurrentReader) {
	        long pos = (long)record.getBlockNum() * record.getBlockSize();
	        ((ConcurrentReader)this.reader).readAhead(pos);
    	}
    }

    public boolean isEmpty() {
        return currentBag.isEmpty();
    }

    public Comparator<? super V> comparator() {
        return this.comparator;
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
    }

    public <T> T[] toArray(T[] aTs) {
        throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
    }

    public void close() {
        try {
            // The reader is nulled after closing, so a second close skips it; an IOException from
            // closing is ignored.
            if(reader != null) {
                reader.close();
                reader = null;
            }
        }
        catch (IOException ignore) {}

        blockIndex.clear();
        currentBag.clear();
        first = null;
        last =  null;
    }
}
