/*
 * Combines the groups that several bags hold for one key into a single group. The public
 * constructor drains member groups one after another in their original list order, prefetching one
 * element into next. The comparator constructor keeps members in a sorted set and always yields
 * the smallest pending element. A null m_set selects the first mode in hasNext and next.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

class BUGroup<V> implements SortedBag.Group<V> {
  private List<SortedBag.Group<V>> glist;
  private V next;
  private V first;
  private SortedSet<BUGroupMember<V>> m_set;

  public BUGroup(V first, List<SortedBag.Group<V>> aGlist) {
    next = null;
    glist = new ArrayList<SortedBag.Group<V>>(aGlist.size());
    // Stored in reverse and drained from the end, so dropping a spent group is cheap and the first
    // list entry is read first.
    for (int j = aGlist.size() - 1; j >= 0; j--) {
      SortedBag.Group<V> g = aGlist.get(j);
      if (g.hasNext())
        glist.add(g);
    }
    this.first = first;
  }
  BUGroup(V key, List<SortedBag.Group<V>> groups, Comparator<? super V> c) {
    m_set = (groups.size() < 8) ? new SortedArraySet<BUGroupMember<V>>() : new TreeSet<BUGroupMember<V>>();
    first = key;
    int index = 0;
    for (SortedBag.Group<V> group : groups) {
      if (group.hasNext()) m_set.add(new BUGroupMember<V>(group, c, index++));
    }
  }

  public boolean hasNext() {
    if (m_set != null) return !m_set.isEmpty();
    if (next == null && !glist.isEmpty()) {
      int last = glist.size() - 1;
      SortedBag.Group<V> g = glist.get(last);
      next = g.next();
      if (!g.hasNext()) {
        glist.remove(last);
      }
    }
    return next != null;
  }

  public V next() {
    if (m_set != null) return nextMember();
    if (next == null && !hasNext()) {
      throw new NoSuchElementException();
    }
    V ret = next;
    next = null;
    return ret;
  }

  // the lowest next value of the members, in the order of their comparator
  private V nextMember() {
    if (m_set.isEmpty()) {
      throw new NoSuchElementException();
    }
    BUGroupMember<V> bm = m_set.first();
    V ret = bm.getNext();
    m_set.remove(bm);
    if (null != bm.advance()) m_set.add(bm);
    return ret;
  }

  public V key() {
    return first;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
