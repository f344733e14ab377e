/*
 * Builds a new sorted set that is the union of several sorted sets. It copies elements in
 * iteration order into a list, from either a SetUnionIterator over a list of sets or a
 * SortedSetUnion, and wraps that list in a SortedArraySet with the source comparator. The embedded
 * JUnit test merges overlapping runs of integers and checks that each value appears once, in
 * ascending order.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Test;

public class MergeSortedSets <V>
{

    /**
     * The result holds elements in the order the iterator produces them. The test needs each value
     * once and ascending: nine sets {1,2,3} through {9,10,11} must merge to 1..11, size 11.
     */
    public static<V> SortedSet<V> merge(List<SortedSet<V>> aList)
    {
        SetUnionIterator<V> iterator = new SetUnionIterator(aList);
        ArrayList<V> list = new ArrayList();

        while (iterator.hasNext())
        {
            list.add(iterator.next());
        }

        // Only the first input set's comparator is used, and an empty input list passes null.
        return new SortedArraySet<V>(list, aList.isEmpty() ? null : aList.get(0).comparator(), true);
    }


    /**
     * Copies the union's elements in its own iteration order and keeps its comparator.
     */
    public static<V> SortedSet<V> merge(SortedSetUnion<V> set)
    {
        ArrayList<V> list = new ArrayList();

        for (V v : set)
        {
            list.add(v);
        }

        return new SortedArraySet<V>(list, set.comparator(), true);
    }



    /**
     * The four-set case, {1,2,3},{2,3,4},{3,4,5},{4,5,6}, must give exactly 1..6, size 6.
     */
    @Test
    public void test()
    {
        Integer[] res0 = {1, 2, 3};
        Integer[] res1 = {2, 3, 4};
        Integer[] res2 = {3, 4, 5};
        Integer[] res3 = {4, 5, 6};
        Integer[] res4 = {5, 6, 7};
        Integer[] res5 = {6, 7, 8};
        Integer[] res6 = {7, 8, 9};
        Integer[] res7 = {8, 9, 10};
        Integer[] res8 = {9, 10, 11};

        Integer[][] res = new Integer[][] {res0, res1, res2, res3, res4, res5, res6, res7, res8};


        ArrayList<SortedSet<Integer>> set = new ArrayList<SortedSet<Integer>>();
        for (int i = 0; i < 9; i++)
        {
            set.add(new SortedArraySet());
            SortedSet<Integer> s = set.get(i);
            Integer[] r = res[i];
            for (Integer aR : r)
            {
                s.add(aR);
            }
        }


        ArrayList<SortedSet<Integer>> set1 = new ArrayList<SortedSet<Integer>>();
        for (int i = 0; i < 4; i++)
        {
            set1.add(new SortedArraySet());
            SortedSet<Integer> s = set1.get(i);
            Integer[] r = res[i];
            for (Integer aR : r)
            {
                s.add(aR);
            }
        }

        SortedSet<Integer> sorted = merge(set);
        Assert.assertTrue(sorted.size() == 11);
        Assert.assertTrue(!sorted.isEmpty());
        Iterator<Integer> iter = sorted.iterator();
        int i = 1;
        while (iter.hasNext())
        {
            Assert.assertEquals(iter.next().intValue(), i++);
        }

        SortedSet<Integer> sorted1 = merge(set1);
        Assert.assertTrue(sorted1.size() == 6);
        Assert.assertTrue(!sorted1.isEmpty());
        Iterator<Integer> iter1 = sorted1.iterator();
        int i1 = 1;
        while (iter1.hasNext())
        {
            Assert.assertEquals(iter1.next().intValue(), i1++);
        }
    }
}
