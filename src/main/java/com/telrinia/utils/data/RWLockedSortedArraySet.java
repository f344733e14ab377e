/*
 * Adds a ReentrantReadWriteLock to SortedArraySet; the lock methods only lock and unlock, and
 * callers wrap each use of the set in them. Subsets made by createSubset carry the same lock
 * object, so locking any view locks the whole backing list.
 */
package com.telrinia.utils.data;

import java.util.SortedSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A SortedArraySet with a read-write lock; its subsets share the set's list and lock.
 */
public class RWLockedSortedArraySet<V> extends SortedArraySet<V> implements RWLockedSortedSet<V> {
    private ReentrantReadWriteLock m_lock;

    public RWLockedSortedArraySet() {
        m_lock = new ReentrantReadWriteLock();
    }

    /**
     * The copy takes the source's lock object rather than a new one, so a writer on the parent
     * excludes readers of every subset over the same list.
     */
    protected RWLockedSortedArraySet(RWLockedSortedArraySet<V> set) {
        super(set);
        m_lock = set.m_lock;
    }

    public void readerLock() {
        m_lock.readLock().lock();
    }

    public void readerUnlock() {
        m_lock.readLock().unlock();
    }

    public void writerLock() {
        m_lock.writeLock().lock();
    }

    public void writerUnlock() {
        m_lock.writeLock().unlock();
    }

    /**
     * When the requested range equals this view's whole range, the view itself is returned instead
     * of a new subset.
     */
    @Override
    protected SortedSet<V> createSubset(int start, int end) {
        return (start != start() || end != end())
                ? new RWLockedSortedArraySubset<V>(this, start, end)
                : this;
    }
}
