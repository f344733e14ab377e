package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

class BUGroup<V> implements SortedBag.Group<V> {
  private List<SortedBag.Group<V>> glist;
  private V next;
  private V first;

  public BUGroup(V first, List<SortedBag.Group<V>> aGlist) {
    next = null;
    glist = new ArrayList<SortedBag.Group<V>>(aGlist.size());
    for (int j = aGlist.size() - 1; j >= 0; j--) {
      SortedBag.Group<V> g = aGlist.get(j);
      if (g.hasNext())
        glist.add(g);
    }
    this.first = first;
  }
  public boolean hasNext() {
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
    if (next == null && !hasNext()) {
      throw new NoSuchElementException();
    }
    V ret = next;
    next = null;
    return ret;
  }

  public V key() {
    return first;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
