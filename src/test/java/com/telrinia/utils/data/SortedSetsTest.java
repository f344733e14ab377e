/*
 * Tests the sorted-set toolkit: SortedArraySet and its range views, SortedSetUnion,
 * MergeSortedSets and SetDifference in both orders, FixedSortedSet, FixedKeySetMap, the
 * SortedSequence family, ExponentialSearch, ArrayQueue, and RWLockedSortedArraySet under two
 * threads. Several cases mix SortedArraySet members with TreeSet ones.
 */
package com.telrinia.utils.data;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

import com.telrinia.utils.SortedSequenceUnion;

public class SortedSetsTest {

    static <V> List<V> list(Iterable<V> values) {
        List<V> out = new ArrayList<V>();
        for (V v : values) out.add(v);
        return out;
    }

    /**
     * Duplicates in the input are dropped and the rest is sorted by natural order, so 9, 1, 5, 5,
     * 3, 7 becomes 1, 3, 5, 7, 9.
     */
    static SortedArraySet<Integer> set(Integer... values) {
        return new SortedArraySet<Integer>(Arrays.asList(values));
    }

    @Test
    public void sortedArraySetKeepsOrderAndViews() {
        SortedArraySet<String> s = new SortedArraySet<String>(Collections.<String>reverseOrder());
        assertTrue(s.add("b"));
        assertTrue(s.add("d"));
        assertTrue(s.add("a"));
        // A value already present is not added again, and add returns false.
        assertFalse(s.add("d"));
        assertEquals(Arrays.asList("d", "b", "a"), list(s));
        assertTrue(s.remove("b"));
        assertFalse(s.remove("x"));
        assertEquals("d", s.first());
        assertEquals("a", s.last());

        SortedArraySet<Integer> n = set(9, 1, 5, 5, 3, 7);
        assertEquals(Arrays.asList(1, 3, 5, 7, 9), list(n));
        // Ranges are half-open: 2 to 7 gives 3 and 5, headSet(5) excludes 5, and tailSet(6) starts
        // at 7.
        assertEquals(Arrays.asList(3, 5), list(n.subSet(2, 7)));
        assertEquals(Arrays.asList(1, 3), list(n.headSet(5)));
        assertEquals(Arrays.asList(7, 9), list(n.tailSet(6)));
        SortedSet<Integer> sub = n.subSet(3, 9);
        // Views of views narrow further: 3 to 9 gives 3, 5, 7, and then from 4 and below 8 leaves
        // 5, 7.
        assertEquals(Arrays.asList(5, 7), list(sub.tailSet(4).headSet(8)));
        assertTrue(sub.contains(5));
        assertFalse(sub.contains(1));
        assertEquals(3, sub.size());
        // A range covering every value returns the set itself, not a new view.
        assertSame(n, n.subSet(0, 100));
        assertTrue(n.headSet(0).isEmpty());
    }

    @Test
    public void unionDifferenceAndMerge() {
        List<SortedSet<Integer>> sets = new ArrayList<SortedSet<Integer>>();
        sets.add(set(1, 4, 7));
        sets.add(set(2, 4, 8));
        // An empty member and a TreeSet member must not disturb the union; 4 and 7, each held
        // twice, are listed once.
        sets.add(set());
        sets.add(new TreeSet<Integer>(Arrays.asList(0, 7, 9)));

        SortedSetUnion<Integer> union = new SortedSetUnion<Integer>(sets);
        assertEquals(Arrays.asList(0, 1, 2, 4, 7, 8, 9), list(union));
        assertEquals(7, union.size());
        SortedSetUnion<Integer> grown = new SortedSetUnion<Integer>();
        // Adding to a union with no members first creates a SortedArraySet member for the value.
        grown.add(5);
        grown.add(3);
        assertEquals(Arrays.asList(3, 5), list(grown));
        assertEquals(Integer.valueOf(0), union.first());
        assertEquals(Integer.valueOf(9), union.last());
        // Range views of the union are unions of each member's own range.
        assertEquals(Arrays.asList(2, 4, 7), list(union.subSet(2, 8)));
        assertEquals(Arrays.asList(0, 1), list(union.headSet(2)));
        assertEquals(Arrays.asList(8, 9), list(union.tailSet(8)));
        assertTrue(union.contains(8));

        assertEquals(Arrays.asList(0, 1, 2, 4, 7, 8, 9), list(MergeSortedSets.merge(sets)));
        assertEquals(Arrays.asList(0, 1, 2, 4, 7, 8, 9), list(MergeSortedSets.merge(union)));
        // Merging an empty union yields an empty set, while first() on an empty union throws.
        assertTrue(MergeSortedSets.merge(new SortedSetUnion<Integer>()).isEmpty());
        try {
            new SortedSetUnion<Integer>().first();
            fail();
        } catch (NoSuchElementException expected) {
        }

        // 5 is not in the union, so subtracting it has no effect; 0, 4 and 9 are removed.
        SetDifference<Integer> diff = new SetDifference<Integer>(union, set(0, 4, 5, 9));
        assertEquals(Arrays.asList(1, 2, 7, 8), list(diff));
        assertEquals(4, diff.size());
        assertFalse(diff.contains(4));
        // Subtracting a set from itself leaves nothing, and subtracting an empty set changes
        // nothing.
        assertTrue(new SetDifference<Integer>(set(1, 2), set(1, 2)).isEmpty());
        assertEquals(Arrays.asList(1, 2), list(new SetDifference<Integer>(set(1, 2), set())));
    }

    @Test
    public void descendingMergeAndDifferenceKeepTheirOrder() {
        Comparator<Integer> down = Collections.reverseOrder();
        List<SortedSet<Integer>> sets = new ArrayList<SortedSet<Integer>>();
        sets.add(new SortedArraySet<Integer>(Arrays.asList(9, 5, 1), down));
        sets.add(new TreeSet<Integer>(down));
        // The TreeSet is filled through sets.get(1) after it has been added to the list.
        sets.get(1).addAll(Arrays.asList(8, 5, 2));
        SortedSet<Integer> merged = MergeSortedSets.merge(sets);
        // The merge follows the members' descending comparator and lists 5, held by both members,
        // once.
        assertEquals(Arrays.asList(9, 8, 5, 2, 1), list(merged));
        assertTrue(merged.contains(8));
        assertTrue(MergeSortedSets.merge(new SortedSetUnion<Integer>(sets)).contains(8));

        List<SortedSet<Integer>> parts = new ArrayList<SortedSet<Integer>>();
        parts.add(new SetDifference<Integer>(new SortedArraySet<Integer>(Arrays.asList(5, 3, 9), down),
                new SortedArraySet<Integer>(Arrays.asList(9), down)));
        parts.add(new SortedArraySet<Integer>(Arrays.asList(8, 4, 1), down));
        // A SetDifference can be a merge member: 5, 3, 9 minus 9 gives 5, 3, which interleaves
        // with 8, 4, 1.
        assertEquals(Arrays.asList(8, 5, 4, 3, 1), list(MergeSortedSets.merge(parts)));
    }

    @Test
    public void bulkOperationsOfTheInMemorySets() {
        SetDifference<Integer> difference = new SetDifference<Integer>(set(1, 2), set());
        assertArrayEquals(new Object[] {1, 2}, difference.toArray());
        assertArrayEquals(new Integer[] {1, 2}, difference.toArray(new Integer[0]));

        FixedSortedSet<Integer> fixed = new FixedSortedSet<Integer>(3);
        // The duplicate 5 is kept once; addAll still reports a change because 5 and 3 were added.
        assertTrue(fixed.addAll(Arrays.asList(5, 5, 3)));
        assertArrayEquals(new Integer[] {3, 5}, fixed.toArray(new Integer[0]));
        // removeAll returns true because 3 was present, even though 9 was not.
        assertTrue(fixed.removeAll(Arrays.asList(9, 3)));
        assertEquals(Arrays.asList(5), list(fixed));
        // The copy is independent: adding 7 to it leaves the source holding only 5.
        FixedSortedSet<Integer> copy = new FixedSortedSet<Integer>(fixed);
        copy.add(7);
        assertEquals(Arrays.asList(5, 7), list(copy));
        assertEquals(Arrays.asList(5), list(fixed));

        SortedArraySet<String> words = new SortedArraySet<String>(Arrays.asList("a", "B"), String.CASE_INSENSITIVE_ORDER);
        // Under CASE_INSENSITIVE_ORDER "A" matches "a", so retainAll keeps a, drops only B, and
        // returns true.
        assertTrue(words.retainAll(Arrays.asList("a", "A")));
        assertEquals(Arrays.asList("a"), list(words));

        List<SortedSet<Integer>> down = new ArrayList<SortedSet<Integer>>();
        down.add(new SortedArraySet<Integer>(Arrays.asList(1, 2, 3), Collections.<Integer>reverseOrder()));
        SortedSetUnion<Integer> union = new SortedSetUnion<Integer>(down);
        // After retainAll the union lists 2, 1, and first and last follow the member's reverse
        // order.
        union.retainAll(Arrays.asList(1, 2));
        assertEquals(Arrays.asList(2, 1), list(union));
        assertEquals(2, (int) union.first());
        assertEquals(1, (int) union.last());
    }

    @Test
    public void fixedKeySetMapStoresByKeyIndex() {
        // The key array fixes both the keys and their indexes: a is 0, b is 1, c is 2.
        FixedKeySetMap<String, Integer> map = new FixedKeySetMap<String, Integer>(new String[] {"a", "b", "c"});
        // put returns the previous value, or null for a key not yet set.
        assertNull(map.put("b", 2));
        assertEquals(Integer.valueOf(2), map.put("b", 3));
        map.put("c", 3);
        // size and values count only the keys that hold a value, here b and c.
        assertEquals(2, map.size());
        assertEquals(2, map.values().size());
        map.put("c", 4);
        assertEquals(Integer.valueOf(3), map.get("b"));
        // Index 1 is b's slot in the key array.
        assertEquals(Integer.valueOf(3), map.getByIndex(1));
        assertNull(map.get("a"));
        assertEquals(Integer.valueOf(4), map.remove("c"));
        assertEquals(1, map.size());
        assertFalse(map.containsKey("c"));
        // keySet lists only the keys still holding a value.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("b")), map.keySet());
    }

    @Test
    public void sequencesWalkInOrder() {
        // first and last consume the two ends, so peekFirst then sees 3; subSequence(4, 8) then
        // leaves 5, 7 out of 3, 5, 7.
        SortedSequence<Integer> seq = set(1, 3, 5, 7, 9).getSortedSequence();
        assertEquals(Integer.valueOf(1), seq.first());
        assertEquals(Integer.valueOf(9), seq.last());
        assertEquals(Integer.valueOf(3), seq.peekFirst());
        seq.subSequence(4, 8);
        assertEquals(Arrays.asList(5, 7), list(seq));
        // head(0) keeps only values below 0, which empties the sequence, and peekLast then gives
        // null rather than throwing.
        seq.head(0);
        assertTrue(seq.isEmpty());
        assertNull(seq.peekLast());

        // The wrapper reads the TreeSet into a list in its order, 2, 4, 6, and tail(3) drops 2.
        SortedSequence<Integer> wrapped = new SortedSequenceWrapper<Integer>(new TreeSet<Integer>(Arrays.asList(4, 2, 6)));
        wrapped.tail(3);
        assertEquals(Arrays.asList(4, 6), list(wrapped));
        assertEquals(2, wrapped.size());

        List<SortedSet<Integer>> parts = new ArrayList<SortedSet<Integer>>();
        parts.add(set(1, 5, 9));
        parts.add(new TreeSet<Integer>(Arrays.asList(2, 5, 8)));
        // 5, held by both parts, is listed once; after first and last take 1 and 9, peekFirst
        // shows 2.
        SortedSequenceUnion<Integer> union = new SortedSequenceUnion<Integer>(parts, null);
        assertEquals(Arrays.asList(1, 2, 5, 8, 9), list(union));
        assertEquals(Integer.valueOf(1), union.first());
        assertEquals(Integer.valueOf(9), union.last());
        assertEquals(Integer.valueOf(2), union.peekFirst());
        // tail(5) drops 2, so 5 and 8 remain, and two calls to first empty the union.
        union.tail(5);
        assertEquals(Integer.valueOf(5), union.first());
        assertEquals(Integer.valueOf(8), union.first());
        assertTrue(union.isEmpty());

        // The two sets are listed one after the other; after first and last take 1 and 6, two
        // values remain.
        SortedSplitSequence<Integer> split = new SortedSplitSequence<Integer>(set(1, 2), set(5, 6), 3, null);
        assertEquals(Arrays.asList(1, 2, 5, 6), list(split));
        assertEquals(Integer.valueOf(1), split.first());
        assertEquals(Integer.valueOf(6), split.last());
        assertEquals(2, split.size());
    }

    /**
     * Each method returns the index of a found key, or -(insertion point) - 1 for a missing one;
     * every even value values.get(i) - 1 belongs at index i, hence -i - 1.
     */
    @Test
    public void exponentialSearchFindsPresentAndAbsentKeys() {
        List<Integer> values = Arrays.asList(1, 3, 5, 7, 9, 11, 13, 15, 17);
        Comparator<Integer> natural = null;
        for (int i = 0; i < values.size(); i++) {
            assertEquals(i, ExponentialSearch.search(values, values.get(i), 0, values.size(), natural));
            assertEquals(-i - 1, ExponentialSearch.search(values, values.get(i) - 1, 0, values.size(), natural));
            assertEquals(i, ExponentialSearch.binarySearch(values, values.get(i), 0, values.size(), natural));
            assertEquals(-i - 1, ExponentialSearch.sequentialSearch(values, values.get(i) - 1, 0, values.size(), natural));
        }
        // 20 is above all nine values, so it belongs at index 9 and gives -10.
        assertEquals(-10, ExponentialSearch.search(values, 20, 0, values.size(), natural));
        // The insertion point indexes the whole list, not the range: 2 belongs before index 4, the
        // start of [4, 9), giving -5.
        assertEquals(-5, ExponentialSearch.search(values, 2, 4, 9, natural));
    }

    @Test
    public void arrayQueueIsFifoAndBounded() {
        ArrayQueue<String> q = new ArrayQueue<String>(3);
        assertNull(q.poll());
        q.add("a");
        q.add("b");
        try {
            q.add("c");
            fail("a queue of 3 slots holds 2");
        } catch (RuntimeException expected) {
        }
        // Once a poll frees a slot, "c" fits, and the order stays first in, first out.
        assertEquals("a", q.poll());
        q.add("c");
        assertEquals(2, q.size());
        assertEquals("b", q.poll());
        assertEquals("c", q.peek());
    }

    @Test
    public void rwLockedSetUsedFromTwoThreads() throws Exception {
        final RWLockedSortedArraySet<Integer> set = new RWLockedSortedArraySet<Integer>();
        Thread[] threads = new Thread[2];
        // One thread adds the even numbers below 2000 and the other the odd ones, each add under
        // the writer lock, so all 2000 values must arrive.
        for (int t = 0; t < 2; t++) {
            final int offset = t;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = offset; i < 2000; i += 2) {
                        set.writerLock();
                        try {
                            set.add(i);
                        } finally {
                            set.writerUnlock();
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        set.readerLock();
        try {
            assertEquals(2000, set.size());
            // subSet(10, 20) holds 10 through 19 and is itself RWLocked, since createSubset builds
            // a locked subset that shares the set's lock.
            SortedSet<Integer> sub = set.subSet(10, 20);
            assertTrue(sub instanceof RWLocked);
            assertEquals(10, sub.size());
        } finally {
            set.readerUnlock();
        }
    }
}
