/*
 * Presents two sorted sequences as one, iterating the head part first and then the tail part. The
 * narrowing operations treat the head part as the values at or above splitter and the tail part as
 * the values below it. A bound below splitter therefore touches only the tail part, and a bound at
 * or above it trims the head part. Each part is taken directly from an IRandom set's own sorted
 * sequence, and any other set is wrapped.
 */
package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * Implemented (not very efficiently) as two sorted sets with tree beging first and tail begin second
 * Implementaion is almost free of checkes of correctness of creation or operations with sequences
 */
public class SortedSplitSequence<V> implements SortedSequence<V> {
    private SortedSequence<V> head;
    private SortedSequence<V> tail;

    private V splitter;
    private Comparator<? super V> comparator = null;


    SortedSplitSequence(SortedSet<V> aHead, SortedSet<V> aTail, V aSplitter, Comparator<? super V> aComparator) {
        if (aTail instanceof IRandom)
            tail = ((IRandom<V>)aTail).getSortedSequence();
        else
            tail = new SortedSequenceWrapper<V>(aTail);
        if (aHead instanceof IRandom)
            head = ((IRandom<V>)aHead).getSortedSequence();
        else
            head = new SortedSequenceWrapper<V>(aHead);
        splitter = aSplitter;
        comparator = aComparator;
    }

    @Override
    public V peekFirst() {
        // Tail is first if head is empty
        return (!head.isEmpty()) ? head.peekFirst() : tail.peekFirst();
    }

    @Override
    public V peekLast() {
        // Head is last if tail is empty
        return (!tail.isEmpty()) ? tail.peekLast() : head.peekLast();
    }

    @Override
    public V first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return (!head.isEmpty()) ? head.first() : tail.first();
    }

    @Override
    public V last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return (!tail.isEmpty()) ? tail.last() : head.last();

    }

    @Override
    public void head(V v) {
        // With splitter 50, head(30) trims only the tail part and keeps the whole head part, while
        // head(70) trims the head part and drops the tail part.
        if (compare(v, splitter) < 0)
            tail.head(v);
        else { // clear tail
            head.head(v);
            tail = new SortedArraySet<V>().getSortedSequence();
        }
    }

    /**
     * With splitter 50, tail(30) drops the head part and trims the tail part, while tail(70) trims
     * only the head part.
     */
    @Override
    public void tail(V v) {
        //Can be done more efficient: could set head or tail empty
        if (compare(v, splitter) < 0)  {
            head = new SortedArraySet<V>().getSortedSequence();
            tail.tail(v);
        }
        else
            head.tail(v);
    }

    @Override
    public void subSequence(V start, V end) {
        // tail runs first, so the head call then works on parts already trimmed by start.
        tail(start);
        head(end);
    }

    @Override
    public int size() {
        return head.size() + tail.size();
    }

    @Override
    public boolean isEmpty() {
        return head.isEmpty() && tail.isEmpty();
    }

    @Override
    public Iterator<V> iterator() {
        return new SortedSplitSequenceIterator();
    }
    private int compare(V aV, V aOther) {
        // Uses natural ordering when no comparator was given.
        return (comparator==null) ? ((Comparable)aV).compareTo(aOther) : comparator.compare(aV, aOther);
    }

    // Simple implementation.... Could be faster
    class SortedSplitSequenceIterator implements Iterator<V> {
        /**
         * Starts on the head part's iterator and switches once to the tail part's iterator.
         */
        Iterator<V> current;


        boolean flip = true;

        public SortedSplitSequenceIterator() {
            current = head.iterator();
        }

        @Override
        public boolean hasNext() {
            // flip returns true only the first time, so once the tail iterator is exhausted the
            // iteration ends.
            return current.hasNext() || (flip() && current.hasNext());
        }

        @Override
        public V next() {
            // Returns null rather than throwing once both parts are exhausted.
            return hasNext() ? current.next() : null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        private boolean flip() {
            boolean ret = flip;
            if (flip) {
                current = tail.iterator();
                flip = false;
            }
            return ret;
        }
    }
}
