package com.telrinia.utils.data;

import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A TreeMap with a read-write lock, which its callers take around their use of it.
 */
public class RWLockedTreeMap<K, V> extends TreeMap<K, V> implements RWLocked {
    /**
     * TreeMap's own methods never take this lock, so callers must hold the reader or writer lock
     * around every access.
     */
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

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
}
