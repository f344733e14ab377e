package com.telrinia.utils.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A sorted sequence over the range [start, end) of a sorted list; the list itself is not changed.
 *
 * @param <V> The type of the objects in the sequence
 */
public class SortedListSequence<V> implements SortedSequence<V> {
    private List<V> m_list;
    private int m_start;
    private int m_end;
    private Comparator<? super V> m_comparator;

    public SortedListSequence(List<V> aList, int aStart, int aEnd, Comparator<? super V> aComparator) {
        m_list = aList;
        m_start = aStart;
        m_end = aEnd;
        m_comparator = aComparator;
    }

    public V peekFirst() {
        return isEmpty() ? null : m_list.get(m_start);
    }

    public V peekLast() {
        return isEmpty() ? null : m_list.get(m_end - 1);
    }

    public V first() {
        if (isEmpty()) throw new NoSuchElementException();
        // Consuming moves the range bound only; the list keeps the value.
        return m_list.get(m_start++);
    }

    public V last() {
        if (isEmpty()) throw new NoSuchElementException();
        return m_list.get(--m_end);
    }

    public void head(V v) {
        // The new end is clamped into [m_start, m_end], so head can only narrow the range. The
        // position is searched within the current range only. Example: range [2, 6) and v
        // belonging at 4 gives end 4.
        m_end = Math.max(m_start, Math.min(m_end, position(v)));
    }

    public void tail(V v) {
        // The new start is clamped into [m_start, m_end], so tail can only narrow the range, never
        // widen it.
        m_start = Math.min(m_end, Math.max(m_start, position(v)));
    }

    public void subSequence(V start, V end) {
        tail(start);
        head(end);
    }

    public int size() {
        return m_end - m_start;
    }

    public boolean isEmpty() {
        return m_start >= m_end;
    }

    public Iterator<V> iterator() {
        return Collections.unmodifiableList(m_list.subList(m_start, m_end)).iterator();
    }

    // index of v in the range, or the index where it would be inserted
    private int position(V v) {
        int pos = ExponentialSearch.binarySearch(m_list, v, m_start, m_end, m_comparator);
        // A negative result encodes the insertion point as -1-pos. Example: -3 means v would be
        // inserted at index 2.
        return (pos < 0) ? -1-pos : pos;
    }
}
