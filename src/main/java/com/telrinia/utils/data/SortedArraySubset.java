package com.telrinia.utils.data;

/**
 * A view of the range [start, end) of a SortedArraySet, sharing its list.
 */
class SortedArraySubset<V> extends SortedArraySet<V> {
    private int m_start;
    private int m_end;

    /**
     * The indices are fixed when the view is made; the list is shared with set.
     */
    public SortedArraySubset(SortedArraySet<V> set, int aStart, int aEnd) {
        super(set);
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
