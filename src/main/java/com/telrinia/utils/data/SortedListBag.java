/*
 * Keeps a sorted bag: an ArrayList in ascending order under a Comparator or natural order, where
 * equal elements may repeat and sit next to each other. search() binary-searches to some equal
 * element, and searchFirst() and searchLast() walk outward from it to the ends of its run;
 * counting, ranges, neighbours and removal build on these. Range views come from createBag() as
 * SortedSubListBag and are bounded by start() and end(). checkUpdate() lets a mutator run only
 * when those bounds span the whole list.
 */
package com.telrinia.utils.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Assert;
import org.junit.Test;

public class SortedListBag<V> implements SortedBag<V>
{
   /**
    * Ascending between calls, with duplicates allowed; the protected copy constructor and
    * reorder() can produce bags that use this same list object.
    */
   private List<V> m_list;
   private Comparator<? super V>  m_comparator=null;

   public SortedListBag() {
      m_list = new ArrayList<V>();
   }

   public SortedListBag(Comparator<? super V>  c) {
      m_list = new ArrayList<V>();
      m_comparator = c;
   }

   public Comparator<? super V>  comparator() {
      return m_comparator;
   }

   protected SortedListBag(SortedListBag<V> set) {
      m_list = set.m_list;
      m_comparator = set.m_comparator;
   }


   public SortedListBag(List<V> aList, boolean  presorted) {
      // Uses the caller's list itself as the backing store; sort() orders it in place and keeps
      // repeats, so the caller sees the sorted result.
      m_list = aList;
      if (!presorted) {
         sort();
      }
   }

  public SortedListBag(List<V> aList, Comparator<? super V>  aComparator, boolean  presorted) {
     m_list = aList;
     m_comparator = aComparator;
     // With presorted true the list must already be in order under aComparator, or in natural
     // order when that is null.
     if (!presorted) {
       sort();
     }
  }

  public SortedListBag(Collection<? extends V> aList, Comparator<? super V>  comparator) {
     this(comparator);
     // A null collection gives an empty bag.
     if (aList != null) {
        for (V v:aList) {
           m_list.add(v);
        }
        sort();   
     }


  }

  public SortedListBag<V> reorder(Comparator<? super V>  c)
  {
    // The result covers the same range with comparator c, but nothing is re-sorted, so its lookups
    // work only if c orders the list the way it is already arranged.
    SortedListBag<V> bag = start() == 0 && end() == m_list.size() ? new SortedListBag<V>(this) : new SortedSubListBag<V>(this, start(), end());
    bag.m_comparator = c;
    return bag;
  }


  public int getCount(V v)
  {
    // Counts forward from the first equal element: in [1,1,1,5,5], getCount(1) starts at 0 and
    // counts 3. A miss, or a first match outside start()..end(), gives 0.
    int index = searchFirst(v);
    int count = 0;
    if (index >= start() && index < end()) {
       for(int i = index; i < end() && compare(m_list.get(i), v)==0; i++) {
         count++;
       }

    }
    return count;
  }

  //size
  public int size()
  {
    return end() - start();
  }

  public boolean isEmpty()
  {
     return start() == end();
  }

   //content

   public boolean contains(Object o)
   {
      int s = search((V)o);
      return s >=start() && s < end();
   }


   public Iterator<V> iterator()
   {
    return new SortedListBagIterator();
   }
   public Object[] toArray()
   {
      Object []ar = new Object[end() - start()];
      int j=0;
      for (int i = start() ; i < end(); i++)
        ar[j++] = m_list.get(i);
      return ar;
   }

   public <T> T[] toArray(T[] aTs)
   {
      if (aTs.length < size()) aTs = (T[]) Array.newInstance(aTs.getClass().getComponentType(), size());
      int j=0;
      for (int i = start() ; i < end(); i++)
        aTs[j++] = (T) m_list.get(i);
      return aTs;
   }


   public V first()
   {
      // Returns null for an empty bag instead of throwing.
      return isEmpty() ? null : m_list.get(start());
   }

   public V last()
   {
     return isEmpty() ? null : m_list.get(end()-1);
   }

   public SortedBag<V> headBag(V aV)
   {
     // The first copy of aV is the exclusive upper bound, so every copy is left out: in
     // [1,1,1,5,5,9,9,9,23,24,24,24], headBag(24) ends at index 9 and its last() is 23.
     int pos = searchFirst(aV);
     if (pos < 0) pos = -1 - pos;
     pos = Math.min(pos, end());
     if (pos < start())
           pos = start();

     return createBag(start(), pos);

   }

   public SortedBag<V> tailBag(V aV)
   {
     // Starting at the first copy keeps all copies of aV, so tailBag(first()) spans everything and
     // returns this bag.
     int pos = searchFirst(aV);
     if (pos < 0) pos = -1 - pos;
     pos = Math.max(pos, start());
     if (pos > end()) pos = end();

     return createBag(pos, end());
   }

   public SortedBag<V> subBag(V fromElement, V toElement)
   {
      // Runs from the first copy of fromElement, inclusive, to the first copy of toElement,
      // exclusive, clamped to the visible range; inverted bounds give an empty bag.
      int low = searchFirst(fromElement);
      if (low < 0) low = -1 - low;
      int high = searchFirst(toElement);
      if (high < 0) high = -1 - high;
      low = Math.max(low, start());
      if (low > end()) low = end();
      high = Math.min(high, end());
      if (high < low)
         high = low;
      return createBag(low, high);
   }

   public V next(V element)
   {
     // Finds the smallest element strictly greater: in [1,1,1,5,5,9], next(5) moves from last copy
     // 4 to 5 and returns 9, and next(6) gets insertion point 5 and also returns 9. Past end() it
     // returns null.
     int pos = searchLast(element);
     //next position
     if (pos < 0) {
        pos = -1 - pos;
     }
     else {
        pos++;
     }
     pos = Math.max(pos, start());
     return pos < end() ? m_list.get(pos) : null;
   }

   public V prev(V element)
   {
     //first position
      int pos = searchFirst(element);
      if (pos < 0) {
        pos = -1 - pos;
     }
      //now from first element moves back
      pos = Math.min(pos, end()) - 1;
      return pos >= start() ? m_list.get(pos) : null;
   }




   public boolean add(V aV)
   {
      checkUpdate();

      int insertionPoint = search(aV);
      if (insertionPoint < 0) {
          m_list.add(-1 - insertionPoint, aV);
      }
      else {
          // On a hit the new element goes in front of the copy found, so the run stays contiguous;
          // the method always returns true because a bag accepts repeats.
          m_list.add(insertionPoint, aV);
      }
      return true;
   }

   public boolean addAll(Collection<? extends V> aVs)
   {

      checkUpdate();
      // Appends and re-sorts the whole list rather than inserting elements one by one; it returns
      // true whenever aVs is non-empty.
      m_list.addAll(aVs);
      sort();
      return !aVs.isEmpty();

   }

  public boolean remove(Object o)
  {
       checkUpdate();

       V item = (V ) o;
       //finds the element with lowest index the match that value
       int insertionPoint = searchFirst(item);
       if (insertionPoint >= 0) {
           int count = 0;
           //find all matches
           for(int i = insertionPoint; i < end() && compare(m_list.get(i),item)==0;i++)
           {
             count++;
             //do nothing just count
           }
           //shift down
           for (int i=insertionPoint; i < end()-count; i++) {
              m_list.set(i, m_list.get(i+count));
           }
           //all remaining positions up to end() should be removed
           for (int i=0; i < count; i++) {
              m_list.remove(m_list.size() - 1);
           }
           return true;
       }
       return false;
  }




   public boolean removeAll(Collection<?> aObjects)
   {
     checkUpdate();
     List<V>  nlist = new ArrayList<V> (m_list.size());
     // A SortedArraySet with this bag's comparator lets each element be tested by binary search,
     // and every copy of a listed value is dropped. The arguments must be comparable under that
     // ordering.
     SortedArraySet<V>  set = new SortedArraySet<V> (m_comparator);
     set.addAll((Collection<? extends V>) aObjects);
     for(V v:m_list) {
         if (!set.contains(v))   {
             nlist.add(v);
         }
     }
     boolean ret = nlist.size() != m_list.size();
     // A new list is installed, so the bag no longer shares a list passed to a constructor.
     m_list = nlist;

     return ret;
   }


   public boolean containsAll(Collection<?> aObjects)
   {
      for(Object o:aObjects)  {
           if (!contains(o))   return false;
      }
      return true;
   }


   public boolean retainAll(Collection<?> aObjects)
   {
      checkUpdate();
      List<V> nlist = new ArrayList<V> (m_list.size());
      // Same approach as removeAll, but it keeps every copy of the values found in aObjects.
      SortedArraySet<V> set = new SortedArraySet<V> (m_comparator);
      set.addAll((Collection<? extends V>) aObjects);
      for(V v:m_list) {
         if (set.contains(v))   {
            nlist.add(v);
         }
      }
      boolean ret = nlist.size() != m_list.size();
      m_list = nlist;
      return ret;

   }


   public void clear()
   {
     checkUpdate();
     m_list.clear();
   }

  //////////////////////////////////internals ////////////////////////////////////
  private int compare(V aV, V aV1)
  {
    return m_comparator == null ? ((Comparable)aV).compareTo(aV1) : m_comparator.compare(aV,aV1);
  }

  private void checkUpdate()
  {
     // Passes only when start() and end() span the whole backing list, as they always do in this
     // class; if they are narrowed, every mutator throws UnsupportedOperationException.
     if (start() == 0 && end() == m_list.size())
        return;
    throw new UnsupportedOperationException();
  }

  private void sort()
  {
     // Sorts in place and keeps duplicates, so the list object stays the same.
     if (m_list != null) {
       if (m_comparator == null) {
        Collections.sort((List)m_list);
       }
       else {
           Collections.sort(m_list, m_comparator);
       }
     }
  }

  private int searchFirst(V v)
  {
    // binarySearch may land on any copy in a run: searching 9 in [1,1,1,5,5,9,9,9] may hit index 6
    // and then walk back to 5. A miss passes through as -(insertion point) - 1, and the walk does
    // not stop at start().
    int index =  search(v);
    if ( index >= 0) {
      V vindex = m_list.get(index);
      int i = index - 1;
      while(i >= 0)    {
        if (compare(m_list.get(i),vindex)!=0) break;
        i--;
      }

      return i+1;
    }
    return index;
  }
  private int searchLast(V v)
  {
    int index =  search(v);
    if ( index >= 0) {
      // Walks forward from the hit to the last equal element, stopping at the end of the backing
      // list.
      int i = index + 1;
      while(i < m_list.size())    {
        if (compare(m_list.get(i),v)!=0) break;
        i++;
      }
      return i - 1;
    }
    return index;
  }

  public Iterator<Group<V>> groupBy(Comparator<? super V> c) {
    if (c==null)
       c = m_comparator;
    return new GroupIterator<V>(iterator(), c);
  }

  public Group<V> getGroup(V key) {
      int pos = searchFirst(key);
      // When key is absent, the group starts at the insertion point, whose element does not
      // compare equal, so the group yields nothing.
      if (pos < 0)
         pos = -1 - pos;
     return new SLBGroup(key, pos);
  }


  private int search(V v) {
     return m_comparator == null ? Collections.binarySearch((List)m_list, (Comparable)v):
                                   Collections.binarySearch(m_list, v, m_comparator);
  }

  protected int start()
  {
    return 0;
  }

  protected int end()
  {
    return m_list.size();
  }

  private SortedBag<V> createBag(int start, int end )
  {
     if (start == start() && end == end())
          return this;
     else
         return new SortedSubListBag<V>(this,start,end);
  }

  //////////////////////////////  inner classes/////////////////////////////////////////////////
  class SortedListBagIterator implements Iterator<V>
   {
      int current;

      public SortedListBagIterator() {
        current = start();
      }

      public boolean hasNext() {
        return current < end();
      }

      public V next() {
        return m_list.get(current++);
      }

      public void remove() {
          throw new UnsupportedOperationException();
      }
   }

  class SLBGroup implements Group<V> {
    private V first;
    private int pos;
    /**
     * One-element lookahead filled by hasNext(); null means nothing is buffered, and pos advances
     * only when an equal element is taken.
     */
    private V next = null;

    private int gStart;
    private int gEnd;

    public SLBGroup(V first,   int aPos) {
      pos = aPos;
      this.first = first;
      // The bounds are fixed when the group is created.
      gStart = start();
      gEnd = end();
    }

    public boolean hasNext() {
      if (next == null && pos >=gStart && pos < gEnd) {
        V elem = m_list.get(pos);
        // Once a non-equal element is met pos stops moving, so every later call returns false.
        if (compare(first, elem) == 0) {
          next = elem;
          pos++;
        }
      }
      return next != null;
    }

    public V next() {
      if (next != null || hasNext()) {
        V ret = next;
        next = null;
        return ret;
      }
      // Thrown once the run of equal elements is used up.
      throw new NoSuchElementException();
    }

    public V key() {
      return first;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void test()  {

     // res1 is list1 sorted with its repeats and res2 holds its distinct values; four differently
     // filled bags, and the full tailBag of each, go through the same checks.
     Integer [] res1 = new Integer[] {1,1,1,5,5, 9, 9,9,23,24, 24, 24};
     Integer [] res2 = new Integer[] {1,5, 9, 23,24};
     Integer reg1[] = new Integer[]   {3 , 2, 3, 1,3};
     //the above corresponds to the counts of the same element in res1

     ArrayList<Integer> list1 = new ArrayList<Integer>();
     list1.add(9); list1.add(1); list1.add(24); list1.add(1); list1.add(5);
     list1.add(5); list1.add(9); list1.add(9); list1.add(1); list1.add(23);
     list1.add(24);list1.add(24);

       // This bag sorts list1 in place and keeps it as its backing list, so the later bags read
       // list1 already sorted.
       SortedListBag<Integer> bag = new SortedListBag<Integer> (list1, false);
       testCheck(bag, res1,res2, reg1);
       testCheck(bag.tailBag(bag.first()), res1,res2, reg1);
       // A null argument fits only the (Collection, Comparator) constructor, giving a copy in
       // natural order.
       bag = new SortedListBag<Integer> (list1, null);
       testCheck(bag, res1,res2, reg1);
       testCheck(bag.tailBag(bag.first()), res1,res2, reg1);

       bag = new SortedListBag<Integer> ();
       for(Integer i:list1) {
         bag.add(i);
       }
       testCheck(bag, res1,res2, reg1);
       testCheck(bag.tailBag(bag.first()), res1,res2, reg1);

       bag = new SortedListBag<Integer> ();
       bag.addAll(list1);
       testCheck(bag, res1,res2, reg1);
       testCheck(bag.tailBag(bag.first()), res1,res2, reg1);

   }

   private void testCheck(SortedBag<Integer> aBag, Integer res1[], Integer []res2, Integer []reg1) {
     Assert.assertTrue(aBag.size() == res1.length);
     // Here == compares Integer references; it holds because these small values all come from the
     // Integer.valueOf cache.
     Assert.assertTrue(aBag.first() == res1[0]);
     Assert.assertTrue(aBag.last() == res1[res1.length-1]);
     Assert.assertTrue(!aBag.isEmpty());
     Assert.assertTrue(aBag.tailBag(aBag.first()).size() == res1.length);
     Assert.assertTrue(aBag.tailBag(aBag.first()).first() == aBag.first());
     Assert.assertTrue(aBag.tailBag(aBag.first()).last() == aBag.last());
     Assert.assertTrue(aBag.headBag(aBag.last()).size() < res1.length);
     Assert.assertTrue(aBag.headBag(aBag.last()).first() == aBag.first());
     Assert.assertTrue(aBag.headBag(aBag.last()).last() < aBag.last());

     int i = 0;
     for(Integer lInteger:aBag) {
       Assert.assertEquals(lInteger, res1[i++]);
     }
     Iterator<Group<Integer>> iter = aBag.groupBy(null);
     int j = 0;
     Group<Integer> g;
     while(iter.hasNext()) {
       g = iter.next();
        Assert.assertTrue(g.hasNext());
        // The first element of each group must be the next distinct value in res2.
        Assert.assertTrue(g.next().equals(res2[j++]));
     }

  }

   final void setComparator( Comparator<? super V> comp) {
    // Changes the ordering without re-sorting, so the list must already be in comp's order for
    // searches to work.
    m_comparator = comp;
   }
}
