/*
 * Presents several sorted sets as one read view. Members are kept in m_sets and also handed to
 * SetUnion. Iteration merges them through SetUnionIterator, and each range view builds a new union
 * from every member's own subSet, headSet or tailSet. comparator() and last() use the first
 * member's comparator for all members.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * The union of sorted sets, seen as one sorted set: it iterates the values of all its sets in
 * order, each value once.
 */
public class SortedSetUnion<V> extends SetUnion<V> implements SortedSet<V>
{
  protected List<SortedSet<V>> m_sets = new ArrayList<SortedSet<V>>();


  public SortedSetUnion()
  {
  }


  public SortedSetUnion(List<SortedSet<V>> aList)
  {
    for (SortedSet<V> set : aList)
    {
      add(set);
    }
  }


  /**
   * A null set is skipped, so neither m_sets nor the parent receives it.
   */
  @Override
  public void add(SortedSet<V> set)
  {
    if (set != null)
    {
      super.add(set);
      m_sets.add(set);
    }
  }


  /**
   * A union with no members first gets a fresh SortedArraySet member, so the value has a set to go
   * into; adding 5 then 3 to a new union iterates as 3, 5.
   */
  @Override
  public boolean add(V aV)
  {
    if (m_sets.isEmpty())
    {
      add(new SortedArraySet<V>());
    }
    return super.add(aV);
  }


  /**
   * Counted by walking the merged iterator, so a value held by several members counts once, and
   * the cost grows with the size of all members together.
   */
  @Override
  public int size()
  {
    int count = 0;
    for (Iterator<V> iter = iterator(); iter.hasNext(); iter.next())
    {
      count++;
    }
    return count;
  }


  @Override
  public Iterator<V> iterator()
  {
    return new SetUnionIterator<V>(m_sets);
  }


  @Override
  public Object[] toArray()
  {
    return MergeSortedSets.merge(this).toArray();
  }


  @Override
  public <T> T[] toArray(T[] aTs)
  {
    return MergeSortedSets.merge(this).toArray(aTs);
  }


  public Comparator<? super V> comparator()
  {
    // Null with no members, which compare treats as natural ordering.
    return m_sets.isEmpty() ? null : m_sets.get(0).comparator();
  }


  public V first()
  {
    return iterator().next();
  }


  /**
   * Looks only at each non-empty member's last value and keeps the highest under compare; with
   * every member empty, ret stays null and NoSuchElementException is thrown.
   */
  public V last()
  {
    V ret = null;
    for (SortedSet<V> set : m_sets)
    {
      if (!set.isEmpty() && (ret == null || compare(set.last(), ret) > 0))
      {
        ret = set.last();
      }
    }
    if (ret == null)
    {
      throw new NoSuchElementException();
    }
    return ret;
  }


  /**
   * Each member's own subSet result becomes a member of a new union; headSet and tailSet below
   * work the same way.
   */
  public SortedSet<V> subSet(V aFrom, V aTo)
  {
    SortedSetUnion<V> union = new SortedSetUnion<V>();
    for (SortedSet<V> set : m_sets)
    {
      union.add(set.subSet(aFrom, aTo));
    }
    return union;
  }


  public SortedSet<V> headSet(V aTo)
  {
    SortedSetUnion<V> union = new SortedSetUnion<V>();
    for (SortedSet<V> set : m_sets)
    {
      union.add(set.headSet(aTo));
    }
    return union;
  }


  public SortedSet<V> tailSet(V aFrom)
  {
    SortedSetUnion<V> union = new SortedSetUnion<V>();
    for (SortedSet<V> set : m_sets)
    {
      union.add(set.tailSet(aFrom));
    }
    return union;
  }


  /**
   * With no comparator the values are cast to Comparable, so they must implement it.
   */
  private int compare(V aV, V aV1)
  {
    Comparator<? super V> c = comparator();
    return (c == null) ? ((Comparable)aV).compareTo(aV1) : c.compare(aV, aV1);
  }
}
