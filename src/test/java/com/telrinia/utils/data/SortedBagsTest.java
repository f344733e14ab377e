/*
 * Tests SortedListBag, BagUnion and CrossProduct through the SortedBag interface: order, groups of
 * equal elements, counts, next and prev, range views, reordering, and the joins CrossProduct
 * builds between two bags on equal keys. Most data is "key:value" strings under BY_KEY, so
 * elements that differ only in value are equal and fall into one group.
 */
package com.telrinia.utils.data;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SortedBagsTest {

    /** Orders "key:value" strings by their key alone. */
    static final Comparator<String> BY_KEY = new Comparator<String>() {
        // Everything after the first colon is ignored, so "b" and "b:9" both equal "b:1", and bare
        // keys serve as probes.
        public int compare(String a, String b) {
            return a.split(":")[0].compareTo(b.split(":")[0]);
        }
    };

    /**
     * A null comparator groups by the bag's own comparator.
     */
    static List<String> groups(SortedBag<?> bag) {
        return groups(bag.groupBy(null));
    }

    static List<String> groups(Iterator<? extends SortedBag.Group<?>> it) {
        List<String> out = new ArrayList<String>();
        while (it.hasNext()) {
            SortedBag.Group<?> g = it.next();
            // Each group is drained before the outer iterator moves on, and becomes "key=v v v".
            StringBuilder sb = new StringBuilder().append(g.key()).append('=');
            while (g.hasNext()) sb.append(g.next()).append(' ');
            out.add(sb.toString().trim());
        }
        return out;
    }

    static <V> List<V> list(Iterable<V> values) {
        List<V> out = new ArrayList<V>();
        for (V v : values) out.add(v);
        return out;
    }

    @Test
    public void sortedListBagGroupsCountsAndSubBags() {
        SortedListBag<Integer> bag = new SortedListBag<Integer>(
                new ArrayList<Integer>(Arrays.asList(9, 1, 24, 1, 5, 5, 9, 9, 1, 23)), false);
        assertEquals(Arrays.asList("1=1 1 1", "5=5 5", "9=9 9 9", "23=23", "24=24"), groups(bag));
        assertEquals(3, bag.getCount(9));
        assertEquals(0, bag.getCount(7));
        assertEquals(Integer.valueOf(1), bag.first());
        assertEquals(Integer.valueOf(24), bag.last());
        assertEquals(Integer.valueOf(9), bag.next(5));
        assertEquals(Integer.valueOf(5), bag.prev(9));
        assertNull(bag.next(24));

        SortedBag<Integer> sub = bag.subBag(5, 23);
        assertEquals(Arrays.asList(5, 5, 9, 9, 9), list(sub));
        assertEquals(5, sub.size());
        assertEquals(2, sub.getCount(5));
        assertEquals(0, sub.getCount(1));
        // Probes outside the sub-bag still resolve within it: next(0) gives its lowest value, 5,
        // and prev(30) gives 9 rather than the full bag's 24.
        assertEquals(Integer.valueOf(5), sub.next(0));
        assertEquals(Integer.valueOf(9), sub.prev(30));
        assertEquals(Arrays.asList("9=9 9 9"), groups(sub.tailBag(6)));
        assertEquals(Arrays.asList(1, 1, 1), list(bag.headBag(5)));
        assertTrue(bag.headBag(0).isEmpty());
        try {
            sub.add(7);
            fail("a sub-bag is a read-only view");
        } catch (UnsupportedOperationException expected) {
        }
        // Removing 9 drops all three equal copies, as getCount and the listing show.
        assertTrue(bag.remove(9));
        assertEquals(0, bag.getCount(9));
        assertEquals(Arrays.asList(1, 1, 1, 5, 5, 23, 24), list(bag));
    }

    @Test
    public void bagUnionMergesEqualKeysIntoGroups() {
        SortedListBag<String> left = new SortedListBag<String>(Arrays.asList("a:1", "b:1", "b:3", "d:1"), BY_KEY);
        SortedListBag<String> right = new SortedListBag<String>(Arrays.asList("b:2", "c:1", "d:2", "d:0"), BY_KEY);
        List<SortedBag<String>> bags = new ArrayList<SortedBag<String>>();
        bags.add(left);
        bags.add(right);
        BagUnion<String> union = new BagUnion<String>(bags);

        // Groups gather elements from both bags, left bag first, each in its input order; b
        // collects b:1 b:3 from the left and then b:2 from the right.
        assertEquals(Arrays.asList("a:1=a:1", "b:1=b:1 b:3 b:2", "c:1=c:1", "d:1=d:1 d:2 d:0"), groups(union));
        assertEquals(8, union.size());
        assertEquals(3, union.getCount("b:9"));
        assertEquals("a:1", union.first());
        // "b:0" equals every b element, so next skips the whole b group and returns c:1.
        assertEquals("c:1", union.next("b:0"));
        assertEquals(Arrays.asList("b:1", "b:3", "b:2", "c:1"), list(union.subBag("b", "d")));
    }

    @Test
    public void bagUnionKeepsItsBagsDescendingOrder() {
        List<SortedBag<Integer>> bags = new ArrayList<SortedBag<Integer>>();
        // Under reverseOrder the union descends and keeps all three 5s, since a bag holds
        // duplicates.
        bags.add(new SortedListBag<Integer>(Arrays.asList(1, 5, 9, 5), Comparator.<Integer>reverseOrder()));
        bags.add(new SortedListBag<Integer>(Arrays.asList(7, 5, 2), Comparator.<Integer>reverseOrder()));
        BagUnion<Integer> union = new BagUnion<Integer>(bags);
        assertEquals(Arrays.asList(9, 7, 5, 5, 5, 2, 1), list(union));
        assertArrayEquals(new Object[] {9, 7, 5, 5, 5, 2, 1}, union.toArray());
    }

    /**
     * The timeout fails the test if a join loops instead of ending.
     */
    @Test(timeout = 10000)
    public void crossProductJoinsEqualKeysUnderConstraint() {
        SortedListBag<String> left = new SortedListBag<String>(Arrays.asList("a:1", "b:1", "b:5", "c:2"), BY_KEY);
        SortedListBag<String> right = new SortedListBag<String>(Arrays.asList("b:3", "b:4", "c:1", "d:9"), BY_KEY);
        CrossProduct<String> cp = new CrossProduct<String>(left, right, new CrossProduct.Combine<String>() {
            public String combine(String l, String r) {
                return l + "+" + (r == null ? "-" : r.split(":")[1]);
            }
        });
        // Only keys present on both sides join, each left element with each right one: b gives 2 ×
        // 2 pairs, c gives one, and a:1 and d:9 give none.
        assertEquals(Arrays.asList("b:1+3", "b:1+4", "b:5+3", "b:5+4", "c:2+1"), list(cp));
        assertEquals("c:2+1", cp.last());
        // The four b results are equal under BY_KEY, so prev("c") answers with the first of them,
        // b:1+3.
        assertEquals("b:1+3", cp.prev("c"));

        cp.setConstraint(new CrossProduct.Constraint<String>() {
            public boolean eval(String l, String r) {
                return r != null && Integer.parseInt(l.split(":")[1]) < Integer.parseInt(r.split(":")[1]);
            }
        });
        // The constraint keeps a pair only when the left value is below the right one: 1<3 and 1<4
        // pass, while 5<3, 5<4 and 2<1 fail; size counts only the kept pairs.
        assertEquals(Arrays.asList("b:1+3", "b:1+4"), list(cp));
        assertEquals(2, cp.size());

        cp.setConstraint(null);
        // With no constraint and include(true, false), a left element without a partner is kept
        // and combined with a null right (printed as -), while the unmatched right d:9 still is
        // not.
        cp.include(true, false);
        assertEquals(Arrays.asList("a:1+-", "b:1+3", "b:1+4", "b:5+3", "b:5+4", "c:2+1"), list(cp));
        assertEquals("a:1+-", cp.prev("b"));
    }

    static final CrossProduct.Combine<String> PAIR = new CrossProduct.Combine<String>() {
        public String combine(String l, String r) {
            return l + "*" + r;
        }
    };

    static SortedListBag<String> byKey(String... records) {
        return new SortedListBag<String>(Arrays.asList(records), BY_KEY);
    }

    @Test(timeout = 10000)
    public void joinsAndUnionsAtTheirEdges() {
        // Bags with no common key join to nothing, so counts are zero and groups are empty.
        CrossProduct<String> inner = new CrossProduct<String>(byKey("a:1"), byKey("b:2"), PAIR);
        assertEquals(0, inner.getCount("a:0"));
        assertFalse(inner.getGroup("b:0").hasNext());
        assertEquals(Arrays.asList("a:1*a:3=a:1*a:3 a:2*a:3"),
                groups(new CrossProduct<String>(byKey("a:1", "a:2"), byKey("a:3"), PAIR)));
        // Only key a joins here, and "a:0" equals the a results, so nothing lies after it.
        assertNull(new CrossProduct<String>(byKey("a:1"), byKey("a:2", "b:3"), PAIR).next("a:0"));
        assertNull(new CrossProduct<String>(byKey("a:1", "b:1"), byKey("a:2", "c:2"), PAIR).next("a:0"));
        // Likewise, nothing lies before a when a is the only key.
        assertNull(new CrossProduct<String>(byKey("a:1"), byKey("a:2"), PAIR).prev("a:0"));

        // Reordering a sub-bag keeps only its range: [2, 3) of 1, 2, 3 is just 2.
        assertEquals(Arrays.asList(2), list(new SortedListBag<Integer>(Arrays.asList(1, 2, 3), null).subBag(2, 3).reorder(null)));
        // The left bag starts at "b:", so a:1 is cut off and only b joins; BY_KEY is passed as the
        // fourth argument.
        assertEquals(Arrays.asList("b:1*b:2"),
                list(new CrossProduct<String>(byKey("a:1", "b:1").tailBag("b:"), byKey("a:2", "b:2"), PAIR, BY_KEY)));

        List<SortedBag<Integer>> bags = new ArrayList<SortedBag<Integer>>();
        bags.add(new SortedListBag<Integer>(Arrays.asList(0, 3), null));
        assertArrayEquals(new Integer[] {0, 3}, new BagUnion<Integer>(bags).toArray(new Integer[0]));
        bags.add(new SortedListBag<Integer>(Arrays.asList(2), null));
        BagUnion<Integer> union = new BagUnion<Integer>(bags);
        // x / 2 puts 0 under key 0 and both 2 and 3 under key 1.
        Comparator<Integer> half = Comparator.comparing(x -> x / 2);
        assertEquals(Arrays.asList("0=0", "2=2 3"), groups(union.groupBy(half)));
        SortedBag<Integer> halves = union.reorder(half);
        assertEquals(Arrays.asList(0, 2, 3), list(halves));
        // getGroup(3) finds key 1, so both 2 and 3 come back; the lambda lets the Group iterator
        // be listed as an Iterable.
        assertEquals(Arrays.asList(2, 3), list(() -> halves.getGroup(3)));
        // Ranges compare by half too: subBag(2, 4) spans keys 1 up to 2, headBag(4) takes keys
        // below 2, and tailBag(2) takes keys from 1.
        assertEquals(Arrays.asList(2, 3), list(halves.subBag(2, 4)));
        assertEquals(Arrays.asList(0, 2, 3), list(halves.headBag(4)));
        assertEquals(Arrays.asList(2, 3), list(halves.tailBag(2)));
    }
}
