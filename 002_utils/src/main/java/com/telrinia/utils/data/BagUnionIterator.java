/*
 * Merges the groups of several sorted bags into one ascending stream of elements. Each non-empty
 * bag gets a BagIterator holding its current group, kept in a sorted set so the first one holds
 * the smallest pending group. Elements are drained from that group, then its iterator moves on and
 * is re-sorted.
 */
package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

class BagUnionIterator<V> implements Iterator<V> {
   SortedSet<BagIterator<V>> m_set;
   private SortedBag.Group<V> current;


   BagUnionIterator(List<SortedBag<V>> bags, Comparator<? super V> c) {
     m_set = (bags.size() < 8) ? new SortedArraySet<BagIterator<V>>() : new TreeSet<BagIterator<V>>();
     int index = 0;
     for (SortedBag<V> bag : bags) {
       if (!bag.isEmpty())
        m_set.add(new BagIterator<V>(bag, c, index++));
     }
     current = getFirst();
   }

   public boolean hasNext() {
     return (current != null && current.hasNext());
   }


   public V next() {
     if (!hasNext())
       throw new NoSuchElementException();

     V ret = current.next();
     if (!current.hasNext()) {
       advance();
       current = getFirst();
     }
     return ret;
   }

   private SortedBag.Group<V> getFirst() {
     SortedBag.Group<V> group = null;
     if( !m_set.isEmpty() ) {
       BagIterator<V> bi = m_set.first();
       group = bi.getNext();
     }
     return group;
   }

  private void advance() {
    BagIterator<V> bi = m_set.first();
    // Removed before advancing because advancing changes its sort position; it is added back only
    // while it still has a group.
    m_set.remove(bi);
    if(bi.advance() != null)
      m_set.add(bi);
  }

 public void remove() {
     throw new UnsupportedOperationException();

 }
}
