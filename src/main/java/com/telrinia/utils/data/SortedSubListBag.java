package com.telrinia.utils.data;

/**
 * A view of the range [start, end) of a SortedListBag, sharing its list.
 */
class SortedSubListBag<V> extends SortedListBag<V> {
    private int m_start;
    private int m_end;

    public SortedSubListBag(SortedListBag<V> bag, int aStart, int aEnd) {
        // The view shares the bag's list; start and end index into that shared list.
        super(bag);
        m_start = aStart;
        m_end = aEnd;
    }

    @Override
    protected int start() {
        return m_start;
    }

    @Override
    protected int end() {
        return m_end;
    }
}
