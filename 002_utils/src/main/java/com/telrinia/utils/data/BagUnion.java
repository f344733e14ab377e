/*
 * Presents a list of sorted bags as one SortedBag without merging them up front. Queries such as
 * size, getCount, contains, first and next ask every member bag and combine the answers. Iteration
 * merges the bags in key order through BagUnionIterator, and range views and reorder build a new
 * union from each member's own view. The comparator is taken from the first bag and used for every
 * comparison; when it is null, elements are cast to Comparable.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class BagUnion will lazily union a list of SortedBag&lt;V&gt; to implement the SortedBag interface.
 * Assume in this class that all the underlying bags have the same comparator. If the comparator is null and V extends Comparable&lt;V&gt;
 * then the keys are compared using the Comparable.compareTo(V) method.
 */
public class BagUnion<V> implements SortedBag<V> {
  /**
   * Member bags in the order they were added; index 0 matters because single adds and addAll go to
   * that bag.
   */
  private java.util.List<SortedBag<V>> m_list = new ArrayList<SortedBag<V>>();
  /**
   * Taken from the first bag; null means elements are compared by their natural ordering.
   */
  private Comparator<? super V> m_comparator = null;

  /**
   * Create an empty union.
   */
  public BagUnion() {
  }

  /**
   * Create the union of a list of bags.
   * @param aList - the list of bags. The comparator function of the bags in the list are assumed to be the same.
   */
  public BagUnion(java.util.List<SortedBag<V>> aList) {
     m_list.addAll(aList);
     // An empty input list leaves the comparator null.
     if (m_list.size() > 0) {
       m_comparator = m_list.get(0).comparator();
     }
   }


  public void add(SortedBag<V> bag) {
    m_list.add(bag);
    // Always true after the add, so the comparator is re-read from index 0 and only changes when
    // the first bag joins an empty union.
    if (m_list.size()>0) {
      m_comparator = m_list.get(0).comparator();
    }
  }

  public Comparator<? super V> comparator() {
    return m_comparator;
  }

  /**
   * Each member is reordered separately, and the new union takes its comparator from the first
   * reordered bag.
   */
  public SortedBag<V> reorder(Comparator<? super V> c) {
    BagUnion<V> union = new BagUnion<V>();
    for (SortedBag<V> bag : m_list) {
      union.add(bag.reorder(c));
    }
    return union;
  }

  /**
   * Counts are summed across bags, so an element held twice in one bag and three times in another
   * gives 5.
   */
  public int getCount(V element) {
    int count = 0;
    for(SortedBag<V> bag : m_list) {
      count += bag.getCount(element);
    }
    return count;
  }

  /**
   * Every bag's group is collected, including empty ones; BUGroup drops the empty ones and yields
   * the rest one after another, first bag first.
   */
  public SortedBag.Group<V> getGroup(V key) {
    List<SortedBag.Group<V>> list = new ArrayList<SortedBag.Group<V>>(m_list.size());
    for(SortedBag<V> bag : m_list) {
      list.add(bag.getGroup(key));
    }
    return new BUGroup<V>(key,list);
  }

  public Iterator<SortedBag.Group<V>> groupBy(Comparator<? super V> c) {
    // Falls back to the union's comparator, which may itself be null.
    c = (c == null) ? m_comparator : c;
    return new GroupIterator<V>(new BagUnionIterator<V>(m_list, c), c);
  }

  public V first() {
    V ret = null;
    for (SortedBag<V> bag : m_list) {
      if (bag.isEmpty()) {
        continue;
      }
      V lV = bag.first();
      // Keeps the smallest first element; for bags starting at 5, 3 and 7 the result is 3, and on
      // ties the earlier bag's value is kept.
      if ((lV != null) && ((ret == null) || ((compare(ret,lV)) > 0))) {
        ret = lV;
      }
    }
    return ret;
  }

  public V last() {
    V ret = null;
    for (SortedBag<V> bag : m_list) {
      if (bag.isEmpty()) {
        continue;
      }
      V lV = bag.last();
      // Mirror of first(): keeps the largest last element.
      if ((lV != null) && ((ret==null) || ((compare(ret,lV)) < 0))) {
        ret = lV;
      }
    }
    return ret;
  }

  public SortedBag<V> subBag(V aV, V aV1) {
    BagUnion<V> bag = new BagUnion<V>();
    for (SortedBag<V> s: m_list) {
      bag.add(s.subBag(aV,aV1));
    }
    return bag;
  }

  public SortedBag<V> headBag(V aV) {
    BagUnion<V> bag = new BagUnion<V>();
    for (SortedBag<V> s: m_list) {
      bag.add(s.headBag(aV));
    }
    return bag;
  }

  public SortedBag<V> tailBag(V aV) {
    BagUnion<V> bag = new BagUnion<V>();
    for (SortedBag<V> s: m_list) {
      bag.add(s.tailBag(aV));
    }
    return bag;
  }

  public V next(V element) {
    V next = null;
    for (SortedBag<V> bag : m_list) {
      V bnext = bag.next(element);
      // A bag with no successor returns null and is skipped, so the result is the smallest
      // successor in any bag, or null if none has one.
      if ((bnext != null) && ((next == null) || (compare(bnext,next) < 0))) {
        next = bnext;
      }
    }
    return next;
  }

  public V prev(V element) {
    V prev = null;
    for (SortedBag<V> bag : m_list) {
      V bprev = bag.prev(element);
      if ((bprev != null) && ((prev == null) || (compare(bprev,prev) > 0))) {
        prev = bprev;
      }
    }
    return prev;
  }

  public int size() {
    int count = 0;
    for (SortedBag<V> bag : m_list) {
      count += bag.size();
    }
    return count;
  }

  public boolean isEmpty() {
    for (SortedBag<V> bag : m_list) {
      // Stops at the first non-empty bag.
      if (!bag.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public boolean contains(Object o) {
    for (SortedBag<V> bag : m_list) {
      if (bag.contains(o)) {
        return true;
      }
    }
    return false;
  }

  public Iterator<V> iterator() {
    return new BagUnionIterator<V>(m_list,comparator());
  }

  public Object[] toArray() {
    // With several bags the elements are gathered in merged iterator order; one bag is delegated
    // to directly, and no bags give an empty array.
    if (m_list.size() > 1) {
      ArrayList<V> list = new ArrayList<V>(size());
      for (V v : this) {
        list.add(v);
      }
      return list.toArray();
    }
    else if (m_list.size() == 1) {
      return m_list.get(0).toArray();
    }
    return new Object[0];
  }

  public <T> T[] toArray(T[] aVs) {
    if (m_list.size() > 1) {
      ArrayList<V> list = new ArrayList<V>(size());
      for (V v : this) {
        list.add(v);
      }
      return list.toArray(aVs);
    }
    else if (m_list.size() == 1) {
      return m_list.get(0).toArray(aVs);
    }
    return aVs;
  }

  public boolean add(V element) {
    // Single adds always go to the first bag, creating one when the union has none.
    if (m_list.size() == 0) {
      m_list.add(new SortedListBag()) ;
    }
    m_list.get(0).add(element);
    return true;
  }

  public boolean remove(Object element) {
    boolean ret = false;
    for (SortedBag<V> bag : m_list) {
      // Uses |= rather than || so every bag is asked, not just the first that holds the element.
      ret |= bag.remove(element);
    }
    return ret;
  }

  public boolean containsAll(Collection<?> aObjects) {
    for (Object lV : aObjects) {
      if (!contains(lV)) {
        return false;
      }
    }
    return true;
  }

  public boolean addAll(Collection<? extends V> aVs) {
    if (m_list.size() == 0) {
      // With no bags, the elements seed a new bag that becomes the first member.
      m_list.add(new SortedListBag(aVs,null)) ;
    }
    else {
      m_list.get(0).addAll(aVs);
    }
    return true;
  }

  public boolean retainAll(Collection<?> aObjects) {
    boolean ret = false;
    for (SortedBag<V> bag: m_list) {
      ret |= bag.retainAll(aObjects);
    }
    return ret;
  }

  public boolean removeAll(Collection<?> aObjects) {
    boolean ret = false;
    for (SortedBag<V> bag: m_list) {
      ret |= bag.removeAll(aObjects);
    }
    return ret;
  }

  public void clear() {
    for (SortedBag<V> bag: m_list) {
      bag.clear();
    }
  }

	private int compare(V aV, V aV1) {
     // A null comparator casts to Comparable, so elements that do not implement it raise
     // ClassCastException.
     return m_comparator == null ? ((Comparable<V>)aV).compareTo(aV1) : m_comparator.compare(aV,aV1);
   }
}
