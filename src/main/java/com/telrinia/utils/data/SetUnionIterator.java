/*
 * Merges several sorted sets into one ascending stream without repeats. Each non-empty input gets
 * a cursor holding its current head value, and the cursors are kept in a sorted set ordered by
 * that head, so the first cursor holds the smallest pending value. next takes that value, advances
 * the cursor and puts it back. A cursor whose head equals another's is advanced further before it
 * is stored, which is how duplicates are dropped. Cursors are compared with the comparator of the
 * first input set, or by natural ordering when it has none.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

// unstable
// iterator for the union of a set of sorted sets
// uses a sorted array set for fewer than 8 sets, a tree set otherwise
public class SetUnionIterator<V> implements Iterator<V> {

    SortedSet<SetIterator> m_set;
    private Comparator<? super V> m_comparator = null;

    public SetUnionIterator() { }

    public SetUnionIterator(List<SortedSet<V>> aList)
    {
        // Fewer than 8 inputs use a SortedArraySet and more use a TreeSet; the test exercises
        // both, with 4 and 9 sets.
        m_set = (aList.size() < 8) ? new SortedArraySet<SetIterator>() : new TreeSet<SetIterator>();
        for (int i=0; i<aList.size(); i++)
        {
            SortedSet<V> lSet = aList.get(i);
            m_comparator = aList.get(0).comparator();
            Iterator<V> lVs = lSet.iterator();
            // Empty inputs get no cursor, so they contribute nothing.
            if (lVs.hasNext())
                add(new SetIterator(lVs.next(),lVs));
        }
    }

    private void add(SetIterator si)
    {
        // cycle till we add the element
        while (!m_set.add(si))
        {
            if (si.advance() == null)
                break;
        }
    }

    public boolean hasNext() {
        return !m_set.isEmpty();
    }

    public V next() {
        if (m_set.isEmpty())
            throw new NoSuchElementException();
        SetIterator first = m_set.first();
        V ret = first.m_next;
        // The cursor must leave the set before advance changes its head, otherwise its position in
        // the sorted set would no longer match its value.
        m_set.remove(first);
        if (first.advance() != null)
            add(first); // advance only if we can, and add it back in
        return ret;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    // comparator utilities
    private int compare (V aV, V aV1) {
        return (m_comparator == null) ? ((Comparable)aV).compareTo(aV1) : m_comparator.compare(aV,aV1);
    }

    class SetIterator  implements Comparable<SetIterator> {
        private V m_next;
        private Iterator<V> m_iter;

        public SetIterator (V aNext, Iterator<V> aIter){
            m_next = aNext; m_iter = aIter;
        }

        public int compareTo(SetIterator v) {
            if (m_next == null)
                return -1;
            return compare(m_next, v.m_next);
        }
        // advance the iterator, return current value (after advancement)
        private V advance(){
            m_next = (m_iter.hasNext()) ? m_iter.next() : null;
            return m_next;
        }
    }

    @org.junit.Test
    public void test(){

        Integer[] res0 = {1,2,3};
        Integer[] res1 = {2,3,4};
        Integer[] res2 = {3,4,5};
        Integer[] res3 = {4,5,6};
        Integer[] res4 = {5,6,7};
        Integer[] res5 = {6,7,8};
        Integer[] res6 = {7,8,9};
        Integer[] res7 = {8,9,10};
        Integer[] res8 = {9,10,11};
        Integer[][] res = {res0,res1,res2,res3,res4,res5,res6,res7, res8};
        ArrayList<SortedSet<Integer>> set = new ArrayList<SortedSet<Integer>>();

        for (int i=0; i<9; i++)
        {
            set.add(new SortedArraySet<Integer>());
            SortedSet<Integer> s = set.get(i);
            Integer[] r = res[i];
            for (int n : r) s.add(n);
        }

        ArrayList<SortedSet<Integer>> set1 = new ArrayList<SortedSet<Integer>>();

        for (int i=0; i<4; i++)
        {
            set1.add(new SortedArraySet<Integer>());
            SortedSet<Integer> s = set1.get(i);
            Integer[] r = res[i];
            for (int n : r) s.add(n);
        }
        Iterator<Integer> iter = new SetUnionIterator<Integer>(set);

        // Nine overlapping triples, 1-3 through 9-11, must merge into 1..11 with each value once,
        // and the first four must likewise give 1..6.
        int i=1;
        while (iter.hasNext())
        {
            org.junit.Assert.assertEquals(iter.next().intValue(),i++);
        }

        Iterator<Integer> iter1 = new SetUnionIterator<Integer>(set1);

        int i1=1;
        while (iter1.hasNext())
        {
            org.junit.Assert.assertEquals(iter1.next().intValue(),i1++);
        }



    }
}
