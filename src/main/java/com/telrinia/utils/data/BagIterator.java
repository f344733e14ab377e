/*
 * Wraps one bag's group iterator for a merge, exposing the current group and ordering wrappers by
 * that group's key so a sorted set keeps the smallest pending group first.
 */
package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.Iterator;

class BagIterator<V> implements Comparable<BagIterator<V>> {
  Iterator<SortedBag.Group<V>> m_groups;
  int index;
  SortedBag.Group<V> m_next = null;
  Comparator<? super V> comparator = null;

  BagIterator(SortedBag<V> bag, Comparator<? super V> c, int id) {
    this.comparator = c;
    m_groups = bag.groupBy(c);
    index = id;
    if (m_groups.hasNext()) {
      m_next = m_groups.next();
    }

  }

  SortedBag.Group<V> getNext() {
    return m_next;
  }


  public int compareTo(BagIterator<V> aBagIterator) {
    // An exhausted wrapper sorts before any other.
    if (m_next == null) {
      return -1;
    }
    if (aBagIterator.m_next == null) {
      return 1;
    }

    int ret = compare( m_next, aBagIterator.m_next);
    // Equal keys are broken by index, so wrappers from different bags at the same key never
    // compare equal and a set keeps both; bag 0 sorts ahead of bag 2.
    if (ret == 0) {
      if (index < aBagIterator.index) {
        ret = -1;
      }
      if (index > aBagIterator.index) {
        ret = 1;
      }
    }
    return ret;
  }
  int compare(SortedBag.Group<V> aV, SortedBag.Group<V> aV1) {
    return (comparator == null) ? ((Comparable<V>)aV.key()).compareTo( aV1.key() ): comparator.compare(aV.key() , aV1.key() );
	}


  public boolean equals(Object o) {
     if (this == o) return true;
     if (o == null || getClass() != o.getClass()) return false;

     @SuppressWarnings({"unchecked"})
     BagIterator<V> that = (BagIterator<V>) o;

     return index == that.index && ( m_next == that.m_next || (m_next != null && that.m_next != null && compare( m_next, that.m_next ) == 0 ) );
   }

   public int hashCode() {
     int lresult = index;
     lresult = 31 * lresult + (m_next != null ? m_next.hashCode() : 0);
     return lresult;
  }


  SortedBag.Group<V> advance() {
    // Moves to the bag's next group, or to null once its groups are exhausted.
    m_next  =(m_groups.hasNext())? m_groups.next() : null;
    return m_next;
  }
}
