/*
 * Presents a list of sorted bags as one sorted bag without copying their elements. Queries visit
 * every member bag and combine the answers: counts and sizes are summed, first, last, next and
 * prev keep the smallest or largest candidate, and iteration merges the bags through
 * BagUnionIterator. Mutating calls reach every bag, except add and addAll, which put new elements
 * into the first bag. Comparisons use getOrder, which is the first bag's comparator unless the
 * union came from reorder.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BagUnion<V> implements SortedBag<V>
{
    /**
     * Member bags in insertion order; the first one supplies the comparator and receives added
     * elements.
     */
    private List<SortedBag<V>> m_list = new ArrayList<SortedBag<V>>();
    private Comparator<? super V> m_comparator = null;
    private Comparator<? super V> m_order = null;
    private boolean reordered = false;

    public BagUnion()
    {
    }

    public BagUnion(List<SortedBag<V>> bags)
    {
        m_list.addAll(bags);
        // The union takes the first bag's comparator, and the other bags' comparators are not
        // checked.
        if (m_list.size() > 0) m_comparator = m_list.get(0).comparator();
    }

    /**
     * Add another bag to union.
     * @param bag bag to add to the union.
     */
    public void add(SortedBag<V> bag)
    {
        m_list.add(bag);
        // The list is non-empty after adding, so this always resets the comparator to the first
        // bag's, and later bags never change it.
        if (m_list.size() > 0) m_comparator = m_list.get(0).comparator();

    }

    public Comparator<? super V> comparator()
    {
        return m_comparator;
    }


    public SortedBag<V> reorder(Comparator<? super V> c)
    {
        // Each member is reordered on its own. The new union's m_comparator then comes from its
        // first reordered bag, while setOrder keeps this union's element order for its
        // comparisons.
        BagUnion<V> union = new BagUnion<V>();
        for(SortedBag<V> bag:m_list)
        {
            union.add(bag.reorder(c));
        }
        union.reordered = true;
        union.setOrder(getOrder());
        return union;
    }



    public int getCount(V element)
    {
        int count = 0;
        for(SortedBag<V> bag:m_list)
        {
            count += bag.getCount(element);
        }
        return count;
    }

    public Group<V> getGroup(V key)
    {
        List<Group<V>> list = new ArrayList<Group<V>>(m_list.size());
        for(SortedBag<V> bag: m_list)
        {
            list.add(bag.getGroup(key));
        }
        // Elements of the combined group come out merged by this union's order.
        return new BUGroup<V>(key, list, getOrder());
    }



    public Iterator<Group<V>> groupBy(Comparator<? super V> c)
    {
        // A null grouping comparator falls back to the first bag's comparator; elements inside
        // each group are still merged by getOrder.
        if (null == c) c = m_comparator;
        return new GroupIterator<V>(new BagUnionIterator<V>(m_list, c, getOrder()), c);
    }







    public V first()
    {
        V ret = null;
        for(SortedBag<V> bag:m_list)
        {
            // Empty bags are skipped before first is called on them.
            if (bag.isEmpty()) continue;
            V candidate = bag.first();
            // A candidate replaces the current pick only if it is strictly smaller, so on ties the
            // earlier bag's element wins. For example, firsts 5, 3, 3 pick the 3 from the second
            // bag.
            if (candidate != null && ((ret == null) || (compare(ret, candidate) > 0))) ret = candidate;

        }
        return ret;
    }

    public V last()
    {
        V ret = null;
        for(SortedBag<V> bag:m_list)
        {
            if (bag.isEmpty()) continue;
            V candidate = bag.last();
            if (candidate != null && ((ret == null) || (compare(ret, candidate) < 0))) ret = candidate;

        }
        return ret;

    }


    public SortedBag<V> subBag(V from,
                               V to)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s:m_list)
        {
            bag.add(s.subBag(from, to));
        }
        // The sub-union keeps the reordered flag and the order, so it compares elements the same
        // way as this union.
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;

    }

    public SortedBag<V> headBag(V toElement)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s:m_list)
        {
            bag.add(s.headBag(toElement));
        }
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;
    }

    public SortedBag<V> tailBag(V fromElement)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s:m_list)
        {
            bag.add(s.tailBag(fromElement));
        }
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;

    }

    public V next(V element)
    {
        V next = null;
        for(SortedBag<V> bag:m_list)
        {
            V bnext = bag.next(element);
            // The smallest of the bags' successors is kept; a null from a bag means that bag has
            // none.
            if((bnext != null) && ((next == null) || (compare(bnext, next) < 0))) next = bnext;

        }
        return next;

    }

    public V prev(V element)
    {
        V prev = null;
        for(SortedBag<V> bag:m_list)
        {
            V bprev = bag.prev(element);
            if((bprev != null) && ((prev == null) || (compare(bprev, prev) > 0))) prev = bprev;

        }
        return prev;

    }

    public int size() {
        int count = 0;
        for(SortedBag<V> bag:m_list)
        {
            // Sizes are summed, so an element held by two bags counts twice.
            count += bag.size();
        }
        return count;
    }

    public boolean isEmpty() {
        for(SortedBag<V> bag:m_list)
        {
            if (!bag.isEmpty()) return false;
        }
        return true;
    }

    public boolean contains(Object o)
    {
        for(SortedBag<V> bag:m_list)
        {
            if (bag.contains(o)) return true;
        }
        return false;
    }

    public Iterator<V> iterator()
    {
        return new BagUnionIterator<V>(m_list, m_comparator, getOrder());
    }

    public Object[] toArray()
    {
        // With several bags the elements are gathered through the merging iterator, so the array
        // is sorted across bags; a single bag handles the call itself.
        if (m_list.size() > 1)
        {
            ArrayList<V> list = new ArrayList<V>(size());
            for(V v:this)
            {
                list.add(v);
            }
            return list.toArray();
        }
        else
        {
            if (m_list.size() == 1)
            {
                return m_list.get(0).toArray();

            }
            else
            {
                return (new Object[0]);
            }
        }
    }

    public <T> T[] toArray(T[] array)
    {
        if (m_list.size() > 1)
        {
            ArrayList<V> list = new ArrayList<V>(size());
            for(V v:this)
            {
                list.add(v);
            }
            return list.toArray(array);
        }
        else
        {
            if (m_list.size() == 1)
            {
                return m_list.get(0).toArray(array);
            }
            else
            {
                // With no bags, the given array is returned unchanged.
                return array;
            }
        }
    }

    public boolean add(V element)
    {
        // An empty union creates a SortedListBag to hold added elements.
        if(m_list.size() == 0) m_list.add(new SortedListBag<V>());
        m_list.get(0).add(element);
        return true;
    }

    public boolean remove(Object element)
    {
        boolean ret = false;
        for(SortedBag<V> bag:m_list)
        {
            // The non-short-circuit |= makes every bag process the removal; the result is true if
            // any bag changed.
            ret |= bag.remove(element);
        }
        return ret;
    }

    public boolean containsAll(Collection<?> objects)
    {
        for(Object object:objects)
        {
            if (! contains(object)) return false;
        }
        return true;
    }

    public boolean addAll(Collection<? extends V> elements)
    {
        if(m_list.size() == 0) m_list.add(new SortedListBag<V>(elements, null));
        else m_list.get(0).addAll(elements);
        // Returns true even when nothing was added.
        return true;
    }

    public boolean retainAll(Collection<?> objects)
    {
        boolean ret = false;
        for(SortedBag<V> bag:m_list)
        {
            ret |= bag.retainAll(objects);
        }
        return ret;
    }

    public boolean removeAll(Collection<?> objects)
    {
        boolean ret = false;
        for(SortedBag<V> bag:m_list)
        {
            ret |= bag.removeAll(objects);
        }
        return ret;
    }

    public void clear()
    {
        for(SortedBag<V> bag:m_list)
        {
            bag.clear();
        }
    }

    private int compare(V first, V second)
    {
        Comparator<? super V> c = getOrder();
        // With no order, the elements must be Comparable.
        return (c == null)?((Comparable) first).compareTo(second):c.compare(first,second);
    }

     private void setOrder(Comparator<? super V> order)
     {
        this.m_order = order;
     }


    private Comparator<? super V> getOrder()
    {
        if (reordered) return this.m_order;
        else return this.m_comparator;

    }


}
