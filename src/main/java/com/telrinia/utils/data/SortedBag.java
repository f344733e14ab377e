package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A bag whose elements are kept in the order of its comparator; equal elements form a group.
 *
 * @param <V> The type of the objects in the bag
 */
public interface SortedBag<V> extends Bag<V> {

  /**
   * The elements of a bag that are equal to its key, in the bag's order.
   */
  interface Group<V> extends Iterator<V> {
    /**
     * The value the group is formed around. In SortedListBag this is the key given to getGroup,
     * which need not be an element.
     */
    V key();
  }

  /** @return the same elements, ordered by c */
  SortedBag<V> reorder(Comparator<? super V> c);

  /** @return the groups of elements equal under c (the bag's comparator when null) */
  Iterator<Group<V>> groupBy(Comparator<? super V> c);

  /** @return the group of the elements equal to key */
  Group<V> getGroup(V key);

  /** @return the lowest element, or null when empty */
  V first();

  /** @return the highest element, or null when empty */
  V last();

  /** @return the elements below toElement */
  SortedBag<V> headBag(V toElement);

  /** @return the elements from fromElement on */
  SortedBag<V> tailBag(V fromElement);

  /** @return the elements from fromElement (inclusive) to toElement (exclusive) */
  SortedBag<V> subBag(V fromElement, V toElement);

  /** @return the next element greater than element, or null */
  V next(V element);

  /** @return the next element lower than element, or null */
  V prev(V element);
}
