/*
 * Backs a collection file whose records are read as a sorted bag. The bag is opened lazily, cached
 * until close, and returned with any recorded delete ranges cut out, either as a union of the
 * remaining pieces or as a single piece. The bag and the writer are exclusive: open needs the
 * writer closed, and getWriter fails while the bag is open.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.BagUnion;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.SortedListBag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class BagBlockFile<V> extends CollectionBlockFile<V> {

    private PersistentSortedBag<V> sortedbag;
    private int maxMemory;

    protected BagBlockFile(CollectionFile<V> collfile, int subbagId, IFile datafile) {
        super(collfile, subbagId, datafile);
    }

    public SortedBag<V> open() throws IOException {
        if (writer != null) throw new IllegalStateException("Writer must be closed before open");
        if (sortedbag ==  null) {
            // open the bag over the record file and index
            sortedbag = new PersistentSortedBag<V>(this);
            sortedbag.useMemory(maxMemory);
        }
        // Delete ranges are applied on every open, so ranges added later show up in later opens.
        return applyDeleteRanges(sortedbag);
    }

    /**
     * Each range keeps the part before its start and continues with the part from its end. With
     * ranges [10,20) and [30,null), the pieces are headBag(10) and tailBag(20).headBag(30), and
     * nothing past 30 is kept.
     */
    private SortedBag<V> applyDeleteRanges(SortedBag<V> bag) throws IOException {
        Iterator<DRange.Range<V>> iter = getDRange().getRanges();
        List<SortedBag<V>> ranges = new ArrayList<SortedBag<V>>();
        while(iter.hasNext()) {
            DRange.Range<V> r = iter.next();
            SortedBag<V> head = bag.headBag(r.getStart());
            if(!(head.isEmpty())) ranges.add(head);
            // A range with no end deletes everything from its start onward.
            if(r.getEnd() == null) {
                bag = null;
                break;
            }
            bag = bag.tailBag(r.getEnd());
        }
        if(bag != null && !bag.isEmpty()) ranges.add(bag);
        // Several pieces become a union, no pieces become an empty bag with the same comparator,
        // and a single piece is returned as is.
        return ranges.size() > 1 ? new BagUnion<V>(ranges) : ranges.isEmpty() ? new SortedListBag<V>(comparator()) : ranges.get(0);
    }

    public Writer<V> getWriter() {
        if (sortedbag != null) throw new IllegalStateException("CollectionBlockFile is open for read!");
        return super.getWriter();
    }

    public void close() throws IOException {
        // Override the close method to unopen the reader and close the bag (clear all references)
        if(sortedbag != null) {
            super.close();
            sortedbag.close();
            sortedbag = null;
        }
    }

    public void useMemory(int size) {
        // Kept for bags opened later, and passed on to an open bag at once.
        maxMemory = size;
        if (sortedbag != null) sortedbag.useMemory(size);
    }

    public Iterator<V> openRawIterator() throws IOException {
        if (writer != null) throw new IllegalStateException("Writer must be closed before open");
        if (sortedbag ==  null) {
            // open the bag over the record file and index
            sortedbag = new PersistentSortedBag<V>(this);
            sortedbag.useMemory(maxMemory);
        }
        return sortedbag.rawIterator();
    }


    void removeRange(V start, Comparator<? super V> c) throws IOException {
        // Uses a fresh bag rather than the cached one, so the cached bag is not reordered.
        SortedBag<V> bag = new PersistentSortedBag<V>(this);
        if(c != null) bag = bag.reorder(c);
        SortedBag<V> tail = bag.tailBag(start);
        if(tail.isEmpty()) return;
        // A delete range is recorded only when a stored element equals start under c, the bag's
        // comparator, or natural ordering, in that order.
        if( c != null ? c.compare(start, tail.first()) == 0 :
               bag.comparator() != null ? bag.comparator().compare(start, tail.first()) == 0 :
               ((Comparable<V>)start).compareTo(tail.first()) == 0) {
            start = tail.first();
            // The range runs from the stored match to its successor; a null successor leaves the
            // range open, deleting to the end.
            V end = bag.next(start);
            getDRange().add(start, end);
        }
    }

}
