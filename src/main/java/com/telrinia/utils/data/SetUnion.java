/*
 * Presents a list of member sets as one Set. Lookups such as contains, containsAll, isEmpty and
 * size walk every member, and removals apply to every member. Additions go only to the first
 * member, and one is created if the list is empty. Elements found in several members are not
 * merged: size and toArray count them once per member, and iteration yields them once per member.
 * The inner iterator walks members in list order and skips empty ones.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * Set union operator.
*/
public class SetUnion<V> implements Set<V>
{
  /**
   * The list constructor keeps the given list object itself, so later changes to that list show
   * through this union.
   */
  private List<Set<V>> m_list = new ArrayList<Set<V>>();


  public SetUnion()
  {
  }


  public SetUnion(List<Set<V>> aList)
  {
    m_list = aList;
  }


  /**
   * Appends the set as a new member, and null is ignored.
   */
  public void add(SortedSet<V> set)
  {
    if (set != null)
    {
      m_list.add(set);
    }
  }


  public boolean isEmpty()
  {
    for (Set<V> set : m_list)
    {
      if (!set.isEmpty())
      {
        return false;
      }
    }

    return true;
  }


  /**
   * Returns false if any member already holds the value, otherwise adds it to the first member.
   */
  public boolean add(V aV)
  {
    if (contains(aV))
    {
      return false;
    }

    if (m_list.size() == 0)
    {
      m_list.add(new SortedArraySet<V>());
    }
    return m_list.get(0).add(aV);
  }


   /**
    * With several members the result is the concatenation, duplicates kept. With one member it
    * delegates to it, and with none the argument comes back unchanged.
    */
   public <T> T[] toArray(T[] aVs)
  {
      if (m_list.size() > 1)
      {
          List<V> set = new ArrayList<V>();
          for (Set<V> s : m_list)
          {
              set.addAll(s);
          }
          return set.toArray(aVs);

      }
      else if (m_list.size() == 1)
      {
          return m_list.get(0).toArray(aVs);
      }
      return aVs;
  }

    public Object [] toArray()
    {
        if (m_list.size() > 1)
        {
            List<V> set = new ArrayList<V>();
            for (Set<V> s : m_list)
            {
                set.addAll(s);
            }
            return set.toArray();

        }
        else if (m_list.size() == 1)
        {
            return m_list.get(0).toArray();
        }
        return new Object[0];
    }


  /**
   * Sums member sizes: the test's three overlapping six-element sets give 18, not the 9 distinct
   * values.
   */
  public int size()
  {
    int count = 0;

    for (Set<V> set : m_list)
    {
      count += set.size();
    }

    return count;
  }


  public boolean retainAll(Collection<?> aObjects)
  {
    // A TreeSet ordered by natural order needs Comparable elements, so this uses the union's own
    // comparator only when this object is also a SortedSet.
    TreeSet<V> set = this instanceof SortedSet ? new TreeSet<V>(((SortedSet<V>) this).comparator()) : new TreeSet<V>();
    for (Object aObject : aObjects)
    {
      V v = (V) aObject;
      if (contains(v))
      {
        set.add(v);
      }
    }

    // Clears every member but keeps them in the list, so the retained elements end up in a new
    // member added after them.
    clear();

    // add(SortedSet) is chosen here, because a TreeSet is not assignable to V.
    add(set);

    return true;
  }


  public boolean removeAll(Collection<?> aObjects)
  {
    Iterator<?> iter = aObjects.iterator();
    boolean ret = false;

    while (iter.hasNext())
    {
      Object lV = iter.next();
      // Calling remove before the || keeps it from being skipped once ret is already true, so
      // every element is removed from every member.
      ret = remove(lV) || ret;
    }

    return ret;
  }


  /**
   * Removes from each member, not just the first that holds the value.
   */
  public boolean remove(Object o)
  {
    boolean ret = false;

    for (Set<V> set : m_list)
    {
      if (set.remove(o))
      {
        ret = true;
      }
    }

    return ret;
  }


  public Iterator<V> iterator()
  {
    return new SimpleSetUnionIterator();
  }


  public boolean containsAll(Collection<?> aObjects)
  {
    for (Object lV : aObjects)
    {
      if (!contains(lV))
      {
        return false;
      }
    }

    return true;
  }


  public boolean contains(Object o)
  {
    for (Set<V> set : m_list)
    {
      if (set.contains(o))
      {
        return true;
      }
    }

    return false;
  }


  public void clear()
  {
    for (Set<V> set : m_list)
    {
      set.clear();
    }
  }


  public boolean addAll(Collection<? extends V> aVs)
  {
    boolean ret = false;

    for (V lV : aVs)
    {
      // add runs first for the same reason as in removeAll, so no element is skipped after an
      // earlier success.
      ret = add(lV) || ret;
    }

    return ret;
  }


  public class SimpleSetUnionIterator implements Iterator<V>
  {
    /**
     * currSetIter is null once all members are used up, and then hasNext reports false.
     */
    Iterator<Set<V>> listSetIter = null;
    Iterator<V> currSetIter = null;


    public SimpleSetUnionIterator()
    {
      listSetIter = m_list.iterator();
      // Positions on the first non-empty member up front.
      advanceSet();
    }


    public boolean hasNext()
    {
      if (currSetIter != null)
      {
        if (!currSetIter.hasNext())
        {
          advanceSet();
        }
      }
      else
      {
        advanceSet();
      }

      return (currSetIter != null);
    }


    public V next()
    {
      if (!hasNext())
      {
        throw new NoSuchElementException();
      }

      return currSetIter.next();
    }


    /**
     * Moves past empty members: with members {1}, {}, {2}, after yielding 1 it skips {} and lands
     * on {2}. When the list runs out it sets null.
     */
    private void advanceSet()
    {
       do
       {
         currSetIter = (listSetIter.hasNext()) ? listSetIter.next().iterator() : null;
       }
       while (currSetIter != null && !currSetIter.hasNext());
    }


    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }


  /**
   * Six members, three of them empty: iteration must give 18 non-null values, overlaps included.
   */
  @Test
  public void test1()
  {
    Integer x1[] = {1, 2, 5, 6, 8, 9};
    Integer x2[] = {1, 4, 5, 7, 8, 12};
    Integer x3[] = {2, 4, 6, 7, 9, 12};

    ArrayList<Integer> y1 = new ArrayList<Integer>();
    for (int i = 0; i < x1.length; i++)
    {
      y1.add(x1[i]);
    }

    ArrayList<Integer> y2 = new ArrayList<Integer>();
    for (int i = 0; i < x2.length; i++)
    {
      y2.add(x2[i]);
    }

    ArrayList<Integer> y3 = new ArrayList<Integer>();
    for (int i = 0; i < x3.length; i++)
    {
      y3.add(x3[i]);
    }

    SetUnion<Integer> set = new SetUnion<Integer>();
    set.add(new SortedArraySet(y1));
    set.add(new SortedArraySet());
    set.add(new SortedArraySet(y2));
    set.add(new SortedArraySet(y3));
    set.add(new SortedArraySet());
    set.add(new SortedArraySet());

    for (Integer i : set)
    {
      org.junit.Assert.assertNotNull(i);
      System.out.println(i);
    }
    org.junit.Assert.assertTrue(set.size() == 18);
  }
}
