/*
 * Extends Collection with a comparator accessor and a per-element count, restating its add and
 * remove methods.
 */
package com.telrinia.utils.data;

import java.util.Collection;
import java.util.Comparator;

public interface Bag<V> extends Collection<V> {


  Comparator<? super V> comparator();

  int getCount(V element);    

  boolean add(V element);

  boolean remove(Object element);

  boolean addAll(Collection<? extends V> elements);

  boolean removeAll(Collection<?> elements);

}
