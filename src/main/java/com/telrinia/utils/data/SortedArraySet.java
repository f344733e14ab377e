/*
 * Keeps a sorted set as an ArrayList held in ascending order without duplicates, under a given
 * comparator or the elements' natural ordering. Single-element lookups, insertions and removals go
 * through search, a binary search whose negative result encodes the insertion point; range methods
 * decode that point and clamp it to the window [start(), end()). Bulk construction relies on
 * sorting followed by a pass that drops neighbours comparing equal, and addAll sorts its new
 * elements the same way before merging them in. The protected start and end let a subclass narrow
 * what size, iteration and contains see.
 */
package com.telrinia.utils.data;

import java.lang.reflect.Array;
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

/**
 * An implementation of a sorted Set using a sorted array
 *
 * The Naive implementation will be to maintain a sorted order and to perform a binary
 * search for contains().
 *
 *
 * @param <V> The type of the objects maintained in the SortedSet
 */
public class SortedArraySet<V>  implements SortedSet<V>, IRandom<V>
{
    /**
     * Must stay sorted by the active ordering with no two elements comparing equal, or binary
     * search breaks. sortAndDeDup and removeAll replace this reference with a new list instead of
     * editing it.
     */
    List<V>               m_list;
    private Comparator<? super V> m_comparator = null;


    public SortedArraySet () {
        m_list = new ArrayList<V>();
    }

    protected SortedArraySet (SortedArraySet<V> set) {
        // Shares the other set's list object rather than copying it.
        m_list = set.m_list;
        m_comparator = set.m_comparator;
    }

    public SortedArraySet (Comparator<? super V> aComparator) {
        m_list = new ArrayList<V>();
        m_comparator = aComparator;
    }

    public
    SortedArraySet (ArrayList<V> aList) {
        // Collections.sort reorders the caller's list in place before the deduplicated copy
        // becomes the storage; natural ordering is used.
        m_list = aList;
        sortAndDeDup();
    }

    @Override
    public V random(Random rand) {
        // Picks a uniform index inside the window; null when empty.
        return (size() > 0) ? m_list.get(start() + rand.nextInt(size())) : null;
    }
    @Override
    public SortedSequence<V> getSortedSequence() {
        return new SortedListSequence<V>(m_list, start(), end(), m_comparator);
    }

    /**
     * Perform a fast lookup for the item. This is the wrapper for java.util.collections search
     * @param v The object to find
     * @return The object found if any and null otherwise
     */
    public V find(V v) {
        int index = search(v);
        // Returns the stored element that compares equal to v, which may be a different object
        // from v.
        return (index >= 0) ? m_list.get(index) : null;
    }

    public
    SortedArraySet (ArrayList<V> aList, boolean presorted) {
        m_list = aList;

        // With presorted true the caller's list becomes the storage as is, so it must already be
        // ascending and free of duplicates.
        if (!presorted) {
            sortAndDeDup();
        }
    }

    public
    SortedArraySet (Collection<V> aList) {
        m_list = new ArrayList<V>();
        m_list.addAll(aList);
        sortAndDeDup();
    }


    public
    SortedArraySet (Collection<V> aList, Comparator<? super V> comparator) {
        this(aList, comparator, false);
    }

    public
    SortedArraySet (Collection<V> aList, Comparator<? super V> comparator, boolean sorted) {
        m_list = new ArrayList<V>();
        m_comparator = comparator;
        m_list.addAll(aList);

        if (!sorted) {
            sortAndDeDup();
        }
    }

    @Override
    public Comparator<? super V> comparator () {
        return m_comparator;
    }

    @Override
    public SortedSet<V> subSet (V aV, V aV1) {
        //Find the indices of the values
        int     pos = search(aV);
        // A negative search result is -(insertion point) - 1, so -1-pos recovers the insertion
        // point. Example: in {1,5,9,23,24}, subSet(4, 23) gets -2 for 4, so pos is 1, and pos1 is
        // 3, giving {5,9}.
        pos = (pos < 0) ? -1-pos : pos;
        int     pos1 = search(aV1);
        pos1 = (pos1 < 0) ? -1-pos1 : pos1;

        int newStart = Math.max(pos, start());
        if (newStart > end()) newStart = end();

        int newEnd = Math.min(pos1, end());
        // If aV1 sorts before aV, the end is raised to the start, giving an empty range instead of
        // a negative one.
        if (newEnd < newStart) newEnd = newStart;

        //now construct the subset
        return createSubset(newStart, newEnd);
    }

    @Override
    public SortedSet<V> headSet (V aV) {
        int     pos = search(aV);
        pos = (pos < 0) ? -1-pos : pos;

        int newEnd = Math.min(pos, end());
        if (newEnd < start()) newEnd = start();

        return createSubset(start(), newEnd);
    }

    @Override
    public SortedSet<V> tailSet (V aV) {
        int     pos = search(aV);
        pos = (pos < 0) ? -1-pos : pos;

        int newStart = Math.max(pos, start());
        if (newStart > end()) newStart = end();

        return createSubset(newStart, end());
    }

    @Override
    public
    V first () {
        // With the base window on an empty list, get throws IndexOutOfBoundsException.
        return m_list.get(start());
    }

    @Override
    public
    V last () {
        return m_list.get(end() - 1);
    }

    @Override
    public
    int size () {
        return end() - start();
    }

    @Override
    public
    boolean isEmpty () {
        return start() == end();
    }

    @Override
    public
    boolean contains (Object o) {
        // search covers the whole list, so the found index must also fall inside the window; a
        // negative result fails the first test.
        int     s = search((V) o);
        return (s >= start()) && (s < end());
    }


    class SortedArraySetIterator implements Iterator<V> {
        int current;

        public SortedArraySetIterator() {
            current = start();
        }
        @Override
        public
        boolean hasNext () {
            return current < end();
        }

        @Override
        public
        V next () {
            return m_list.get(current++);
        }

        @Override
        public
        void remove () {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public
    Iterator<V> iterator () {
        return new SortedArraySetIterator();
    }

    @Override
    public
    Object[] toArray () {
        Object[]    ar = new Object[end() - start()];
        int         j = 0;
        for (int i = start(); i < end(); ++i) {
            ar[j++] = m_list.get(i);
        }

        return ar;
    }

    @Override
    public
    <T> T[] toArray (T[] aTs) {
        // Reuses the given array when it is large enough, otherwise allocates one of the same
        // component type sized to the set.
        if (aTs.length < size()) {
            aTs = (T[]) Array.newInstance(aTs.getClass().getComponentType(), size());
        }
        int         j = 0;
        for (int i = start(); i < end(); ++i) {
            aTs[j++] = (T) m_list.get(i);
        }

        return aTs;
    }

    // NOTE: Maybe we need to perform insertion sort for adding one object - we will see
    @Override
    public
    boolean add (V aV) {
        // A duplicate gives a non-negative index and is rejected; otherwise inserting at the
        // decoded point keeps the order. Example: adding 23 to {1,24} gives -2, so 23 goes in at
        // index 1.
        int insertionPoint = search(aV);
        if (insertionPoint < 0) {
            m_list.add(-1-insertionPoint, aV);
            return true;
        }

        return false;
    }

    @Override
    public
    boolean remove (Object o) {
        V item = (V) o;
        int insertionPoint = search(item);
        if (insertionPoint >= 0) {
            m_list.remove(insertionPoint);
            return true;
        }

        return false;
    }

    @Override
    public
    boolean containsAll (Collection<?> aObjects) {
        Iterator<?> iter = aObjects.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (!contains(o)) return false;
        }

        return true;
    }

    @Override
    public
    boolean addAll (Collection<? extends V> aVs) {
        ArrayList<V>    list = new ArrayList<V>(aVs.size());
        int sz = m_list.size();
        int lSize = 0;
        for (V lV : aVs) {
            // When the set starts empty every element is taken; duplicates among candidates are
            // dropped after the sort below.
            if ((sz == 0) || (!contains(lV))) {
                list.add(lV);
                ++lSize;
            }
        }
        if (lSize > 0) { //there were new elements
            //Need to sort
            if (m_comparator == null) {
                Collections.sort( (List<Comparable>)(List<?>)list);
            }
            else {
                Collections.sort(list, m_comparator);
            }

            //deDup as we add
            V prev = null;
            for (V lV : list) {
                if ((prev == null) || (compare(prev, lV) != 0)) {
                    m_list.add(lV);
                }
                prev = lV;
            }
            // Appended candidates can interleave with existing elements, so the whole list is
            // sorted again; a list that started empty needs no sort. Example: {1,4,8,23,24} plus
            // {1,5,9,23,24} appends 5 and 9, then sorting gives {1,4,5,8,9,23,24}.
            if (sz != 0) {
                sort();
            }
            return true;
        }
        return false;
    }

    @Override
    public
    boolean retainAll (Collection<?> aObjects) {
        Iterator<?> iter = aObjects.iterator();
        // TreeSet with the same comparator, or natural order when it is null, drops duplicates
        // from aObjects and keeps them sorted.
        Set<V>      list = new TreeSet<V>(m_comparator); //will dedup and sort
        while (iter.hasNext()) {
            Object o = iter.next();
            if (contains(o)) list.add((V) o);
        }

        // The TreeSet holds only distinct current members, so it is smaller exactly when something
        // must go.
        if (size() != list.size()) {
            m_list.clear();
            m_list.addAll(list);
            sortAndDeDup();
            return true;
        }

        return false;
    }

    @Override
    public
    boolean removeAll (Collection<?> aObjects) {
        Iterator<?>     iter = aObjects.iterator();
        // Indices are gathered first and erased later so that no removal shifts the index found
        // for another; a value repeated in aObjects just nulls the same slot twice. Example:
        // removing [100,5,9] from {1,5,9,23,24} nulls indices 1 and 2, leaving {1,23,24}.
        ArrayList<Integer>  list = new ArrayList<Integer>();

        while (iter.hasNext()) {
            Object o = iter.next();
            int index = search((V) o);
            if (index >= 0) list.add(index);
        }

        if (list.size() > 0) {
            for (Integer position : list) {
                m_list.set(position, null);
            }

            // now selectively copy un-nulls to new list
            ArrayList<V> nlist = new ArrayList<V>();
            for (V lV : m_list) {
                if (lV != null) {
                    nlist.add(lV);
                }
            }

            m_list = nlist;
            return true;
        }

        return false;
    }

    @Override
    public
    void clear () {
        m_list.clear();
    }

    /**
     * Sorts in place, then copies into a new list only elements that differ from their
     * predecessor. Example: [9,1,24,1,5,5,9,9,1,23,24,24] becomes [1,5,9,23,24].
     */
    private void sortAndDeDup() {
        if (m_list != null) {
            if (m_comparator == null) {
                Collections.sort((List<Comparable>)(List<?>)m_list);
            }
            else {
                Collections.sort(m_list, m_comparator);
            }
            ArrayList<V> list = new ArrayList<V>(m_list.size());
            V prev = null;
            for (V lV : m_list) {
                if ((prev == null) || (compare(prev, lV) != 0)) {
                    list.add(lV);
                }
                prev = lV;
            }
            m_list = list;
        }
    }

    /**
     * Sorts without deduplication, for callers that already ensure distinct elements.
     */
    private void sort() {
        if (m_list != null) {
            if (m_comparator == null) {
                Collections.sort((List<Comparable>)(List<?>)m_list);
            }
            else {
                Collections.sort(m_list, m_comparator);
            }
        }
    }

    private int compare(V aV, V aV1) {
        return (m_comparator == null) ? ((Comparable)aV).compareTo(aV1) : m_comparator.compare(aV, aV1);
    }

    /**
     * Collections.binarySearch returns the index when found, else -(insertion point) - 1; it needs
     * m_list sorted under this same ordering.
     */
    private int search(V v) {
        if (m_comparator == null)
        {
            return Collections.binarySearch((List<Comparable<? super V>>)(List<?>)m_list, v);
        }
        return Collections.binarySearch(m_list, v, m_comparator);
    }

    /**
     * start and end bound the visible window [start, end) of m_list; here the window is the whole
     * list.
     */
    protected int start () {
        return 0;
    }

    protected int end () {
        return m_list.size();
    }

    /**
     * Returns this when the range matches the current window, otherwise a SortedArraySubset over
     * the requested range.
     */
    protected SortedSet<V> createSubset (int start, int end) {
        return (start != start() || end != end())
                ? new SortedArraySubset<V>(this, start, end)
                : this;
    }

    @Test
    public
    void test () {

        Integer res1[] = {1, 5, 9, 23, 24};
        Integer res2[] = {1, 4, 8, 23, 24};
        Integer res3[] = {1, 4, 5, 8, 9, 23, 24};

        ArrayList<Integer>  set1 = new ArrayList<Integer>();
        set1.add(9);
        set1.add(1);
        set1.add(24);
        set1.add(1);
        set1.add(5);
        set1.add(5);
        set1.add(9);
        set1.add(9);
        set1.add(1);
        set1.add(23);
        set1.add(24);
        set1.add(24);


        //Let us create the two sets

        SortedArraySet<Integer> set2 = new SortedArraySet<Integer>();
        set2.add(24);
        set2.add(24);
        set2.add(1);
        set2.add(1);
        set2.add(23);
        set2.add(23);
        set2.add(4);
        set2.add(4);
        set2.add(8);
        set2.add(8);

        int i = 0;
        SortedArraySet<Integer> set = new SortedArraySet<Integer>(set1);
        Iterator<Integer> iter = set.iterator();
        while (iter.hasNext()) {
            Integer lInteger = iter.next();
            Assert.assertEquals (lInteger, res1[i++]);
        }

        int index1 = 0;
        Iterator<Integer> iter1 = set2.iterator();
        while (iter1.hasNext()) {
            Integer lInteger = iter1.next();
            Assert.assertEquals(lInteger, res2[index1++]);
        }

        int index2 = 0;
        set2.addAll(set1);
        Iterator<Integer> iter2 = set2.iterator();
        while (iter2.hasNext()) {
            Integer lInteger = iter2.next();
            Assert.assertEquals(lInteger, res3[index2++]);
        }

        //Lets remove elements from random positions to ensure that the
        //SortedSet maintains order
        int offset = 4;
        for (int k = 0; k < res3.length; ++k) {
            // Index (k + 4) % 7 removes 9, 23, 24, 1, 4, 5 and 8 in that order.
            Assert.assertTrue(set2.remove(res3[(k + offset) % res3.length]));

        }

        Assert.assertTrue(set2.size() == 0);



        SortedArraySet<Integer> set3 = new SortedArraySet<Integer>(set1);
        int size = set3.size();

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(100);
        list.add(5);
        list.add(9);

        //Let us remove a few elements
        set3.removeAll(list);
        Assert.assertFalse(set3.isEmpty());
        Assert.assertTrue(set3.size() == size - 2);

        int last = -1;
        Iterator<Integer> iter3 = set3.iterator();
        while (iter3.hasNext()) {
            int next = iter3.next();
            Assert.assertTrue(last < next);
            last = next;
        }

        //now lets remove all the remaining values, passing duplicates
        set3.removeAll(set1);
        Assert.assertTrue(set3.isEmpty());
        Assert.assertTrue(set3.size() == 0);

        SortedSet<Integer> set4 = new SortedArraySet<Integer>();

        for (Integer item : set4) {
            Assert.assertTrue(false);
        }
    }

}
