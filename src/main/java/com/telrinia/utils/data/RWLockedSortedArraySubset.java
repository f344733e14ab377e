/*
 * Bounds an RWLockedSortedArraySet, which is passed to super, to an index range by overriding
 * start() and end() with fixed indices.
 */
package com.telrinia.utils.data;

class RWLockedSortedArraySubset<V> extends RWLockedSortedArraySet<V> {
    private int m_start;
    private int m_end;

    public RWLockedSortedArraySubset(RWLockedSortedArraySet<V> set, int aStart, int aEnd) {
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
