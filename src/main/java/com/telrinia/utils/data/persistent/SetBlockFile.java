/*
 * A block file whose read side is a PersistentSortedSet, created on first open and cached until
 * close. open refuses while a writer is open, and getWriter refuses while the set is open for
 * reading. Each open applies the recorded delete ranges by cutting the set into the pieces outside
 * them.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.data.SortedSetUnion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

class SetBlockFile<V> extends CollectionBlockFile<V> {

    private PersistentSortedSet<V> sortedSet;
    private int maxMemory;

    protected SetBlockFile(CollectionFile<V> collfile, int subsetId, IFile sf) {
        super(collfile, subsetId, sf);
    }

    @Override
    public SortedSet<V> open() throws IOException {
        if (writer != null)  {
			throw new IllegalStateException("Writer must be closed before open");
		}
		
        if(sortedSet == null) {
            sortedSet = new PersistentSortedSet(this);
            sortedSet.useMemory(maxMemory);
        }
        
        return applyDeleteRanges(sortedSet);
    }
    
    
    /**
     * Ranges are taken in iterator order, each applied to what remains: the part before the start
     * is kept and the walk resumes at the end, which stays included; a null end drops the rest.
     * Example: 1..10 with [3,5) and [8,null) leaves {1,2} and {5,6,7}.
     */
    private SortedSet<V> applyDeleteRanges(SortedSet<V> set) throws IOException {

        Iterator<DRange.Range<V>> iter = this.getDRange().getRanges();
        List<SortedSet<V>> ranges = new ArrayList<SortedSet<V>>();
    		
    	while(iter.hasNext()) {
    		DRange.Range<V> r = iter.next();
    		SortedSet<V> head = set.headSet(r.getStart());
    		if(!head.isEmpty()) {
    			ranges.add(head);
    		}
    		if(r.getEnd() == null) {
    			set = null;
    			break;
    		}
    		set = set.tailSet(r.getEnd());
    	}
        	
    	if(set != null && !set.isEmpty()) ranges.add(set); 
    		
    	// No pieces give an empty set with the same comparator, one piece is returned as is, and
    	// several are joined in a union.
    	return ranges.size() > 1 ? new SortedSetUnion<V>(ranges) : ranges.isEmpty() ? new SortedArraySet<V>(comparator()) : ranges.get(0);
    }

    @Override
    public Writer<V> getWriter() {
		if (sortedSet != null) {
			throw new IllegalStateException("CollectionBlockFile is open for read!");
		}

        return super.getWriter();
    }
    @Override
    public void close() throws IOException {
		// Closing acts only when the set is open for reading, and it also resets the cached set so
		// the next open builds a new one.
		if (sortedSet != null) {
            super.close();
			sortedSet.close();
			sortedSet = null;
		}
    }

    @Override
    public void useMemory(int sz) {
        // The budget is kept so that a set opened later receives it as well.
        maxMemory = sz;
        if (sortedSet != null) {
            sortedSet.useMemory(sz);
        }
    }

    @Override
    void removeRange(V start, Comparator<? super V> c) throws IOException {
        throw new UnsupportedOperationException();
    }
}
