package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

// UNstable
// unmodifiable difference of 2 sorted sets plus - minus
// this has an unmodifiable sorted set interface but is backed by
// 2 sets of ordered sets.
// please do not use this unless u know what u r doing
public class SetDifference<T> implements SortedSet<T> {

    private Comparator<? super T> comparator = null;

    /**
     * The set is the elements of plus that are not in minus.
     */
    private SortedSet<T> plus;
    private SortedSet<T> minus;

    public SetDifference() {
        plus = new SortedArraySet<T>();
        minus = new SortedArraySet<T>();
    }

    public SetDifference (SortedSet<T> aPlus, SortedSet<T> aMinus)
    {
        plus = aPlus;
        minus = aMinus;
        // compare uses the comparator of plus for both sets, so minus must be ordered the same
        // way. A null comparator means natural ordering through Comparable.
        comparator = plus.comparator();
    }

    public T first() {
        Iterator<T> iter = iterator();
        // Returns null rather than throwing when the difference is empty.
        return iter.hasNext() ?  iter.next() : null;
    }

    public T last() {
        // get the last elemet of the iterator
        T last = null;
        // There is no index, so last walks the whole difference.
        for (Iterator<T> iter = iterator(); iter.hasNext(); )
            last = iter.next();
        return last;
    }

    public SortedSet<T> headSet(T aT) {
        // Both sets are cut with the same bounds, so the result is the difference within that
        // range. For example, plus 0-9, minus 6-9 and headSet(2) gives 0 and 1.
        return new SetDifference<T>(plus.headSet(aT),minus.headSet(aT));
    }

    public SortedSet<T> tailSet(T aT) {
        return new SetDifference<T>(plus.tailSet(aT),minus.tailSet(aT));
    }

    public SortedSet<T> subSet(T aT, T aT1) {
        return new SetDifference<T>(plus.subSet(aT, aT1),minus.subSet(aT,aT1));
    }

    // TODO fix this
    public Comparator<? super T> comparator() {
        return null;
    }

    public int size() {
        // Size is not stored, so each call walks the merge, linear in both sets.
        int count = 0;
        for (Iterator<T> iter = iterator(); iter.hasNext(); )
        {
            count++;
            iter.next();
        }
        return count;
    }

    public boolean isEmpty() {
        // Only needs to find the first element that survives.
        return !iterator().hasNext();
    }

    public boolean contains(Object o) {
        return  (plus.contains(o) && !minus.contains(o));
    }

    public Iterator<T> iterator() {
        return new SetDifferenceIterator(plus,minus);
    }

    public Object[] toArray() {
        ArrayList<T> list = new ArrayList<T>();
        for (T t : this) list.add(t);     // use the iterator to build the list
        return list.toArray();
    }

    public <V> V[] toArray(V[] aTs) {
        ArrayList<T> list = new ArrayList<T>();
        for (T t : this) list.add(t);     // use the iterator to build the list
        return list.toArray(aTs);    // delegate
    }

    // the following operations are not supported for this difference set
    public boolean add(T aT) {
        throw new NotImplementedException();
    }

    public boolean remove(Object o) {
        throw new NotImplementedException();
    }

    public boolean containsAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public boolean addAll(Collection<? extends T> aTs) {
        throw new NotImplementedException();
    }

    public boolean retainAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public boolean removeAll(Collection<?> aObjects) {
        throw new NotImplementedException();
    }

    public void clear() {
        // Replaces the backing sets with new empty ones and leaves the sets passed in untouched.
        plus = new SortedArraySet<T>();
        minus = new SortedArraySet<T>();
    }

    // comparator utilities
    private int compare (T aV, T aV1) {
        return (comparator == null) ? ((Comparable)aV).compareTo(aV1) : comparator.compare(aV,aV1);
    }

    /**
     * A merge walk over two iterators sorted the same way. nextMinus carries the smallest minus
     * element not yet passed over, and nextPlus holds a found element until next() hands it out.
     * Null marks "none", so the sets must not hold null.
     */
    class SetDifferenceIterator implements Iterator<T> {

        Iterator<T> iplus,iminus;
        T nextPlus;
        T nextMinus;

        public SetDifferenceIterator (SortedSet<T> aPlus, SortedSet<T> aMinus)
        {
            iplus = aPlus.iterator();
            iminus = aMinus.iterator();
            nextPlus = null;
            // Reads the first minus element before any plus element is read.
            nextMinus = (iminus.hasNext()) ? iminus.next() : null;
        }

        /**
         * Example: plus {1,3,5} and minus {2,3} yield 1, then 5. At 1, minus 2 compares above. At
         * 3, 2 is skipped and the match drops 3 and exhausts minus. Then 5 compares as 1.
         */
        public boolean hasNext() {
            // scroll the 2 iterators
            while (nextPlus == null && iplus.hasNext())
            {
                // we have a next plus element
                nextPlus = iplus.next();
                // find a minus ele to compare to, if possible
                int cmp = (nextMinus == null) ? 1 : compare(nextMinus, nextPlus);
                // Minus elements below the current plus are skipped. Plus ascends, so they cannot
                // exclude any later element.
                while (cmp < 0)
                {
                    // if there is no next minus elment then we are done
                    nextMinus = null;
                    if (!iminus.hasNext())
                    {
                        // no more comparisons, plus elts are game
                        // force loop exit with cmp != 0, cmp != -1
                        cmp = 1;
                        break;
                    } else {
                        // we have a nextminus
                        nextMinus = iminus.next();
                        cmp = compare(nextMinus, nextPlus);
                    }
                }
                // while loop exited, either because we are out of elements or because cmp==0 or cmp == 1
                // if cmp == 0 then we need to advance since this plus elt is to be excluded
                if (cmp == 0)
                {
                    // scroll to the next minus elment
                    nextMinus = (iminus.hasNext()) ? iminus.next() : null;
                    // Clearing nextPlus makes the outer loop fetch the next plus element.
                    nextPlus = null;
                }
            }
            return (nextPlus != null) ? true : false;
        }

        public T next() {
            T ret = null;
            if (hasNext())
            {
                ret = nextPlus;
                // Clearing nextPlus lets the next hasNext fetch a new element. Once exhausted,
                // next returns null instead of throwing.
                nextPlus = null;
            }
            return ret;
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }

    @org.junit.Test
    public void test() {
    // add 0-9 with remove 0-9 gives an empty difference. With the tail of remove from 6 it gives
    // 0-5, and subSet(2,8) keeps 2-5.
    SortedArraySet<Integer> add = new SortedArraySet<Integer>();
    SortedArraySet<Integer> remove = new SortedArraySet<Integer>();

    for (int i=0; i<10; i++) add.add(i);
    for (int i=0; i<10; i++) remove.add(i);

    // remove all, diff is empty
    SetDifference<Integer> diff1 = new SetDifference<Integer>(add,remove);
    org.junit.Assert.assertTrue(diff1.isEmpty());
    org.junit.Assert.assertTrue(diff1.size() == 0);
    org.junit.Assert.assertTrue(diff1.first() == null);
    org.junit.Assert.assertTrue(diff1.last() == null);
    org.junit.Assert.assertFalse(diff1.iterator().hasNext());
    org.junit.Assert.assertTrue(diff1.headSet(2).isEmpty());
    org.junit.Assert.assertTrue(diff1.tailSet(2).isEmpty());
    org.junit.Assert.assertTrue(diff1.subSet(2,8).isEmpty());

    // remove bigger half, diff is smaller half 0-5
    SetDifference<Integer> diff2 = new SetDifference<Integer>(add,remove.tailSet(6));
    org.junit.Assert.assertFalse(diff2.isEmpty());
    org.junit.Assert.assertTrue(diff2.size() == 6);
    org.junit.Assert.assertTrue(diff2.first() == 0);
    org.junit.Assert.assertTrue(diff2.last() == 5);
    org.junit.Assert.assertTrue(diff2.iterator().hasNext());
    org.junit.Assert.assertTrue(diff2.headSet(2).size() == 2);
    org.junit.Assert.assertTrue(diff2.headSet(2).last() == 1);
    org.junit.Assert.assertTrue(diff2.tailSet(2).size() == 4);
    org.junit.Assert.assertTrue(diff2.tailSet(2).first() == 2);
    org.junit.Assert.assertTrue(diff2.subSet(2,8).size() == 4);

    }

    @org.junit.Test
    public void test1() {
        SortedArraySet<Integer> add = new SortedArraySet<Integer>();
        SortedArraySet<Integer> remove = new SortedArraySet<Integer>();

        Random rand = new Random();
        // Random values may repeat or overlap, but the checks hold for any draw. Every yielded
        // value is in add and not in remove, and every add value is either removed or contained.
        for (int i=0; i<20; i++) add.add(rand.nextInt(100));
        for (int i=0; i<20; i++) remove.add(rand.nextInt(100));

        SetDifference<Integer> diff1 = new SetDifference<Integer>(add,remove);

        for (Iterator<Integer> iter = diff1.iterator(); iter.hasNext(); )
        {
            int n = iter.next();
            org.junit.Assert.assertTrue(add.contains(n));
            org.junit.Assert.assertFalse (remove.contains(n));
        }
        for (int n : add)
        {
            org.junit.Assert.assertTrue(remove.contains(n) || diff1.contains(n));
        }
        for (int n : remove)
        {
            org.junit.Assert.assertTrue(add.contains(n) || !diff1.contains(n));
        }
        
    }

}
