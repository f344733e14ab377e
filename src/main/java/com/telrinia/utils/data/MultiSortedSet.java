package com.telrinia.utils.data;

/**
 * A sorted set union whose locks take the locks of its member sets.
 */
public class MultiSortedSet<V> extends SortedSetUnion<V> implements RWLockedSortedSet<V>
{
  /**
   * Takes the reader lock of every member set through RWLockedUtils; readerUnlock releases them.
   */
  public void readerLock()
  {
    RWLockedUtils.rLock(m_sets);
  }

  public void readerUnlock()
  {
    RWLockedUtils.rUnlock(m_sets);
  }

  public void writerLock()
  {
    RWLockedUtils.wLock(m_sets);
  }

  public void writerUnlock()
  {
    RWLockedUtils.wUnlock(m_sets);
  }
}
