/*
 * Splits an iterator already sorted by a comparator into runs of equal elements, one Group per
 * run. Every group reads lazily from the single shared iterator: current is the look-ahead element
 * and prevGroup the key of the group last handed out. Only that latest group may be read, and
 * hasNext skips whatever it left unread. A null element looks the same as the end.
 */
package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class GroupIterator<V> implements Iterator<SortedBag.Group<V>>
{
  private Comparator<? super V> comparator;
  private Iterator<V> iter;
  private V current = null;
  private V prevGroup = null;

  public GroupIterator(Iterator<V> aIter, Comparator<? super V> c)
  {
    comparator = c;
    iter = aIter;
    advance();
  }

  public boolean hasNext()
  {
    if (prevGroup != null)
    {
      while (current != null && compare(prevGroup, current) == 0)
        advance();
    }
    return current != null;
  }

  public SortedBag.Group<V> next()
  {
    if (current == null || (prevGroup != null && compare(prevGroup, current) == 0 && !hasNext()))
      throw new NoSuchElementException();
    prevGroup = current;
    return new Group(current);
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private void advance()
  {
    current = iter.hasNext() ? iter.next() : null;
  }

  private int compare(V aV, V aV1)
  {
    return comparator == null ? ((Comparable) aV).compareTo(aV1) : comparator.compare(aV, aV1);
  }

  class Group implements SortedBag.Group<V>
  {
    private V first;
    private V next;

    Group(V key)
    {
      this.first = key;
    }

    public boolean hasNext()
    {
      // Identity check: once the outer iterator has moved on, this group's elements are gone from
      // the shared stream, so reading is refused.
      if (prevGroup != first)
        throw new IllegalStateException();

      if (next == null && current != null && compare(first, current) == 0)
        next = current;
      return next != null;
    }

    public V next()
    {
      if (next == null && !hasNext())
        throw new NoSuchElementException();
      if (prevGroup != first)
        throw new IllegalStateException();
      V ret = next;
      advance();
      next = null;
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public V key()
    {
      return first;
    }
  }
}
