/*
 * Keeps a set as an ArrayList in ascending order where no two elements compare equal, ordered by
 * the given Comparator or, when there is none, by natural Comparable order. Every lookup,
 * insertion and removal goes through search(), a binary search over the list, so the list must
 * stay sorted and unique after each change. Bulk operations restore that with sort(), which sorts
 * and then drops equal neighbours. Size, iteration and range queries see only positions start() to
 * end(); createSubset() returns this set when a range covers everything and otherwise passes the
 * bounds to SortedArraySubset.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

public class SortedArraySet<V>  implements SortedSet<V>, IRandom<V>
{
   //internals
   List<V> m_list;

   /**
    * Null means natural ordering, and compare() and search() then cast elements to Comparable, so
    * non-Comparable elements throw ClassCastException.
    */
   private Comparator<? super V>  m_comparator=null;

   public SortedArraySet()
   {
     m_list = new ArrayList<V>();
   }

   /**
    * Shares the other set's list object, so in-place changes through either set show in both until
    * one of them installs a new list.
    */
   protected SortedArraySet(SortedArraySet<V> set)
   {
     m_list = set.m_list;
     m_comparator = set.m_comparator;
   }

   public SortedArraySet(Comparator<? super V>  aComparator)
   {
     m_list = new ArrayList<V>();
     m_comparator = aComparator;
   }
   public SortedArraySet(ArrayList<V> aList)
   {
     // The caller's list is sorted in place, then sort() installs a new de-duplicated list, so
     // afterwards the set no longer uses aList.
     m_list = aList;
     sort();
   }
   public V random(Random rand)
   {
       // Picks uniformly from the whole backing list and returns null when it is empty.
       return (m_list.size() > 0) ? m_list.get(rand.nextInt(m_list.size())) : null;
   }

   public V find(V v) {
      int index = search(v);
      // Returns the stored element that compares equal to v, which may be a different object, or
      // null when there is none.
      return (index >= 0) ? m_list.get(index) : null;
   }


   public SortedArraySet(ArrayList<V> aList, boolean presorted)
   {
     m_list = aList;
     // With presorted true the caller's list is used as is and stays shared, so it must already be
     // ascending with no equal elements; no de-duplication happens.
     if (!presorted)
        sort();
   }

   public SortedArraySet(Collection<V> aList)
   {
     m_list = new ArrayList<V>();
     m_list.addAll(aList);
     sort();
   }

   public SortedArraySet(Collection<V> aList, Comparator<? super V>  comparator)
   {
     this(aList, comparator, false) ;
   }

  public SortedArraySet(Collection<V> aList, Comparator<? super V>  comparator, boolean  sorted)
  {
    m_list = new ArrayList<V>();
    m_comparator = comparator ;


    m_list.addAll(aList);
    if (!sorted)
       sort();
  }

  public Comparator<? super V>  comparator()
  {
    return m_comparator;
  }


  public SortedSet<V> subSet(V aV, V aV1)
  {
     
     // A hit gives its index and a miss gives the insertion point -1 - pos; bounds are then
     // clamped into start()..end(), and pos1 is raised to pos so inverted bounds give an empty
     // set. On [1,5,9,23,24], subSet(4, 23) gives pos 1 and pos1 3, holding 5 and 9.
     int pos = search(aV);
     if (pos < 0) pos = -1 - pos;
     int pos1 = search(aV1);
     if (pos1 < 0) pos1 = -1 - pos1;
     pos = Math.max(pos, start());
     if (pos > end()) pos = end();
     pos1 = Math.min(pos1, end());
     if (pos1 < pos)
        pos1 = pos;
     return createSubset(pos, pos1);
  }


  public SortedSet<V> headSet(V aV)
  {
     // A hit on aV ends the range at aV's own index, so aV itself is excluded.
     int pos = search(aV);
     if (pos < 0) pos = -1 - pos;
     pos = Math.min(pos, end());
     if (pos < start())
           pos = start();

     return createSubset(start(), pos);

  }


  public SortedSet<V> tailSet(V aV)
  {
     int pos = search(aV);
     if (pos < 0) pos = -1 - pos;
     pos = Math.max(pos, start());
     if (pos > end()) pos = end();

     return createSubset(pos, end());
  }

  //access
  public V first()
  {
     // On an empty set ArrayList.get throws IndexOutOfBoundsException; last() does the same.
     return m_list.get(start());
  }

  public V last()
  {
    return m_list.get(end()-1);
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
      // A miss returns a negative number, which fails the range check; an argument of an unrelated
      // type can throw ClassCastException here.
      int s = search((V)o);
      return s >=start() && s < end();
   }


   public Iterator<V> iterator()
   {
    return new SortedArraySetIterator();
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
      // A too-small array is replaced by a new one of the same component type; a larger one is
      // filled from index 0 and its later slots are left as they were.
      if (aTs.length < size())
        aTs = (T[]) java.lang.reflect.Array.newInstance(aTs.getClass().getComponentType(), size());
      int j=0;
      for (int i = start() ; i < end(); i++)
        aTs[j++] = (T) m_list.get(i);
      return aTs;
   }

   public boolean add(V aV)
   {

      // On a miss binarySearch returns -(insertion point) - 1, so -1 - insertionPoint recovers the
      // slot: adding 4 to [1,5,9] gives -2 and inserts at index 1. A hit means an equal element
      // exists and nothing is added.
      int insertionPoint = search(aV);
      if (insertionPoint < 0) {
          m_list.add(-1 - insertionPoint, aV);
          return true;
      }
      return false;
   }

   public boolean remove(Object o)
   {
        V item = (V ) o;
        int insertionPoint = search(item);
        if (insertionPoint >= 0) {
            m_list.remove(insertionPoint);
            return true;
        }
        return false;
   }

   public boolean containsAll(Collection<?> aObjects)
   {
      Iterator iter = aObjects.iterator();
      while (iter.hasNext()) {
         Object o = iter.next();
         if (!contains(o)) return false;
      }
      return true;
   }


   public boolean addAll(Collection<? extends V> aVs)
   {

     ArrayList<V>  list = new ArrayList<V> (aVs.size());
      int sz = m_list.size();
      //filter out elements that are already in the set
      for (V lV : aVs) {
         // Checks only against existing elements, so repeats inside aVs all pass and sort() below
         // removes them; an empty set skips the lookup.
         if (sz == 0 || !contains(lV)) {
            list.add(lV);
         }
      }
      if (list.size() > 0) {
          if (sz == 0)  {
              //just insert list
              m_list = list;
          }
          else {
             //it is probably cheaper to add all than insert separately every element
             m_list.addAll(list);
          }
          // Sorting everything and dropping equal neighbours restores the order and uniqueness
          // that search() needs.
          sort();
          return true;
      }

      return false;

   }


   public boolean retainAll(Collection<?> aObjects)
   {
     Iterator iter = aObjects.iterator();
     // A TreeSet with the same comparator, or natural order when it is null, keeps the retained
     // elements ordered and collapses repeats in aObjects.
     Set<V> list = new TreeSet<V>(m_comparator);
     while(iter.hasNext()) {
        Object o = iter.next();
          if (contains(o)) {
             list.add((V)o);   
          }
     }
      // Every retained element is already in this set, so a size difference means some element has
      // to go.
      if (size() != list.size()) {
        m_list.clear();
        m_list.addAll(list);
        sort();
        return true;
      }
      return false;
   }


   public boolean removeAll(Collection<?> aObjects)
   {
     Iterator<?> iter = aObjects.iterator();
     ArrayList<Integer>  list = new ArrayList<Integer> ();
     while(iter.hasNext()) {
        Object o = iter.next();
        // Every search finishes before any slot is nulled, since a binary search would otherwise
        // meet the null markers.
        int index = search((V) o);
        if (index >=0) {
           list.add(index);
        }
     }
      if (list.size() > 0) {
        for(Integer aList:list) {
           // Null marks a slot to drop; a value given twice just marks the same slot again.
           m_list.set(aList, null);
        }

        //still have to compact it!
        ArrayList<V> nlist = new ArrayList<V>();
        // Copying the non-null entries keeps their order, so the result stays sorted.
        for(V lV:m_list) {
           if (lV != null)
              nlist.add(lV);
        }
        m_list = nlist;
        return true;
      }
      return false;
   }


   public void clear()
   {
     m_list.clear();
   }

  /**
   * Sorts, then keeps only the first of each run of equal elements in a new list: [9,1,1,5]
   * becomes [1,1,5,9] and then [1,5,9].
   */
  private void sort()
  {
     if (m_list != null) {
       if (m_comparator == null)
        Collections.sort((ArrayList)m_list);
       else
         Collections.sort(m_list, m_comparator);
      //make unique
       ArrayList<V> list = new ArrayList<V>(m_list.size());
        V prev = null;
        for (V lV : m_list)
        {
            if (prev == null || compare(prev, lV) != 0)
            {
                list.add(lV);
            }
            prev = lV;
        }
       m_list = list;
     }
  }

  private int compare(V aV, V aV1)
  {
    return m_comparator == null ? ((Comparable)aV).compareTo(aV1) : m_comparator.compare(aV,aV1);
  }


  private int search(V v)
  {
    // Returns the index of an equal element or -(insertion point) - 1, and is only valid while
    // m_list is sorted by the same ordering.
    if (m_comparator == null)
      return Collections.binarySearch((ArrayList)m_list, (Comparable)v);
    else
      return Collections.binarySearch(m_list, v, m_comparator);
  }


  protected int start()
  {
     // start() and end() bound what size, iteration, first/last and range queries see; here they
     // span the whole list.
     return 0;
  }

  protected int end()
  {
    return m_list.size();
  }

  protected SortedSet<V> createSubset(int start, int end )
  {
     // A full-range request returns this set rather than a new view.
     if (start == start() && end == end())
          return this;
      else
         return new SortedArraySubset(this,start,end);
  }

   /**
    * Reads positions start() to end() directly, re-reading end() on each hasNext(); remove()
    * throws UnsupportedOperationException.
    */
   class SortedArraySetIterator implements Iterator<V>
   {
      int current;

      public SortedArraySetIterator()
      {
        current = start();
      }

      public boolean hasNext()
      {
        return current < end();
      }

      public V next()
      {
        return m_list.get(current++);
      }

      public void remove()
      {
          throw new UnsupportedOperationException();
      }
   }
   
   @Test
   public void test() {
     // res1 is set1 sorted without repeats, res2 is the same for the values added to set2, and
     // res3 is their union.
     Integer [] res1 = new Integer[] {1,5,9,23,24};
     Integer [] res2 = new Integer[] {1,4,8,23,24};
     Integer [] res3 = new Integer[] {1,4,5,8,9,23,24};


     ArrayList<Integer> set1 = new ArrayList<Integer>();
     set1.add(9); set1.add(1); set1.add(24); set1.add(1); set1.add(5);
     set1.add(5); set1.add(9); set1.add(9); set1.add(1); set1.add(23);
     set1.add(24);set1.add(24);
     SortedArraySet<Integer>  set2 = new SortedArraySet<Integer> ();

     set2.add(24);
     set2.add(24); set2.add(1); set2.add(1); set2.add(23);
     set2.add(23);
     set2.add(4);set2.add(4); set2.add(8);set2.add(8);

     int i=0;
     SortedArraySet<Integer> set = new SortedArraySet<Integer> (set1);
     for(Integer lInteger:set) {
         Assert.assertEquals(lInteger, res1[i++]);
     }
     i = 0;
     for(Integer lInteger:set2) {
         Assert.assertEquals(lInteger, res2[i++]);
     }
     i = 0;
     set2.addAll(set1);
     for(Integer lInteger:set2) {
         Assert.assertEquals(lInteger, res3[i++]);
     } 
     int offset = 4;
     // With offset 4 the removals run 9, 23, 24, 1, 4, 5, 8, taking elements from the middle, the
     // end and the start.
     for (int j = 0; j<res3.length; ++j) {
        Assert.assertTrue(set2.remove(res3[(j+offset)% res3.length]));
     }
     Assert.assertTrue(set2.size() == 0);

     SortedArraySet<Integer> set3 = new SortedArraySet<Integer>(set1);
     int size = set3.size();
     //verify that not all elements are removed--we can just remove a chunk of the array
     ArrayList<Integer> list = new ArrayList<Integer>();
     //100 is not in the set and must be ignored
     list.add(100); 
     list.add(5);  list.add(9);
     set3.removeAll(list);
     Assert.assertFalse(set3.isEmpty());
     // Only 5 and 9 were present, so the size drops by exactly 2.
     Assert.assertTrue(set3.size() == size - 2);
     int last = -1;
     for (Iterator it = set3.iterator(); it.hasNext(); ) {
        int next = ((Integer)it.next()).intValue();
        Assert.assertTrue(last < next);
        last = next;
     }
     //the opposite wipes out everything. return a clean set
     set3.removeAll(set1);
     Assert.assertTrue(set3.isEmpty());
     Assert.assertTrue(set3.size() == 0);

     //clean new set, treat it like ListBag
     SortedSet<Integer> set4 = new SortedArraySet<Integer>();
     for (Integer i3 : set4) {
         Assert.assertTrue(false);  //should never iterate
     }
    
   }

}
