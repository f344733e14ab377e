/*
 * Presents the elements of one sorted set that are not in a second sorted set as a read-only
 * SortedSet view, without building the result. The difference is produced lazily by walking both
 * sets' iterators in step, so first, last, size and isEmpty all work by iterating. headSet,
 * tailSet and subSet apply the same bounds to both operands and wrap the slices in a new view.
 * Most mutators throw, except clear, which swaps in fresh empty operands. JUnit tests are embedded
 * at the end.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Test;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Represents a SortedSet which is really a difference of two SortedSets.
 * This class also provides an efficient iterator to go through the smaller sized difference.
 */
public class SetDifference<T> implements SortedSet<T>{
    /**
     * Elements to include; this is read through directly, so later changes to the set show up in
     * the view.
     */
    private SortedSet<T> plus;
    private SortedSet<T> minus;

    public SetDifference(){
        plus = new SortedArraySet<T>();
        minus = new SortedArraySet<T>();
    }
    /**
     * Both sets are kept by reference and must share natural ordering, because the iterator
     * compares elements by casting them to Comparable.
     */
    public SetDifference(SortedSet<T> aPlus, SortedSet<T> aMinus){
        plus = aPlus;
        minus = aMinus;
    }
    /**
     * Returns null for an empty difference instead of throwing NoSuchElementException.
     */
    public T first() {
        Iterator<T> iter = iterator();
        return iter.hasNext() ? iter.next() : null;
    }
    /**
     * Walks the entire difference to reach its final element.
     */
    public T last() {
        T last = null;
        for(T t : this){
            last = t;
        }
        return last;
    }
    /**
     * Slicing both operands at the same bound gives the slice of the difference; in the tests,
     * {0..5} with headSet(2) yields {0,1}.
     */
    public SortedSet<T> headSet(T aT) {
        return new SetDifference<T>( plus.headSet(aT), minus.headSet(aT));
    }
    public SortedSet<T> tailSet(T aT) {
        return new SetDifference<T>( plus.tailSet(aT), minus.tailSet(aT));
    }
    public SortedSet<T> subSet(T aT, T aT1) {
        return new SetDifference<T>( plus.subSet(aT, aT1), minus.subSet(aT, aT1));
    }
    /**
     * Null means natural ordering, which matches the Comparable casts in the iterator.
     */
    public Comparator<? super T> comparator(){
        return null;
    }
    /**
     * Counts by a full merge walk, so the cost grows with the sizes of both operands on every
     * call.
     */
    public int size() {
        int count = 0;
        for (T t : this){
            count++;
        }
        return count;
    }
    public boolean isEmpty() {
        return ! iterator().hasNext();
    }
    /**
     * Answers with direct lookups in both operands rather than by iterating.
     */
    public boolean contains(Object o) {
        return plus.contains(o) && ! minus.contains(o);
    }
    public Iterator<T> iterator() {
        return new SetDifferenceIterator(plus,minus);
    }
    public Object[] toArray() {
        ArrayList<T> list = new ArrayList<T>();
        list.addAll(this);
        return list.toArray();
    }
    public <V> V[] toArray(V[] aTs) {
        ArrayList<T> list = new ArrayList<T>();
        list.addAll(this);
        return list.toArray(aTs);
    }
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
    /**
     * Swaps in new empty sets instead of clearing the ones given to the constructor, so the
     * caller's sets are left untouched.
     */
    public void clear() {
        plus = new SortedArraySet<T>();
        minus = new SortedArraySet<T>();
    }

    /**
     * Merges two ascending iterators. Example: for plus {1,2,3} and minus {2}, 1 is kept because 2
     * is greater than 1; 2 is dropped on a match; 3 is kept once minus is used up.
     */
    class SetDifferenceIterator implements Iterator<T>{
        Iterator<T> iplus;
        Iterator<T> iminus;
        /**
         * Holds a plus element found but not yet returned; null means none is pending.
         */
        T nextPlus;
        T nextMinus;

        public SetDifferenceIterator(SortedSet<T> aPlus, SortedSet<T> aMinus) {
            iplus = aPlus.iterator();
            iminus = aMinus.iterator();
            nextPlus = null;
            // Preloads the first minus element; null here means minus has nothing left.
            nextMinus = iminus.hasNext() ? iminus.next() : null;
        }

        public boolean hasNext() {
            while (nextPlus == null && iplus.hasNext()) {
                nextPlus = iplus.next();
                // An exhausted minus side counts as greater than any element, so the plus element
                // is kept.
                int cmp = nextMinus == null ? 1 : ((Comparable)nextMinus).compareTo(nextPlus);
                // advance the minus side until it catches up with the current plus element
                while(cmp<0){
                    nextMinus = null;
                    if (iminus.hasNext()) {
                        nextMinus = iminus.next();
                    } else {
                        cmp = 1;
                        break;
                    }
                    cmp = ((Comparable)nextMinus).compareTo(nextPlus);
                }
                // A match removes the element from the result and moves the minus side past it.
                if (cmp == 0) {
                    nextMinus = iminus.hasNext() ? iminus.next() : null;
                    nextPlus = null;
                } else {
                    // do nothing loop again
                }
            }
            return nextPlus != null;
        }

        /**
         * Returns null rather than throwing when the difference is used up. Clearing nextPlus lets
         * the next hasNext call fetch a new candidate.
         */
        public T next() {
            T ret = null;
            if (hasNext()) {
                ret = nextPlus;
                nextPlus = null;
            }
            return ret;
        }

        public void remove() {
            throw new NotImplementedException();
        }
    }

    /******************** tests *****************************/

    @Test
    public void test(){
        SortedArraySet<Integer> add = new SortedArraySet<Integer>();
        SortedArraySet<Integer> remove = new SortedArraySet<Integer>();
        for(int i=0; i<10; i++){
            add.add(i);
        }
        for(int i=0; i<10; i++){
            remove.add(i);
        }
        // Identical operands must give an empty view from every accessor.
        SetDifference<Integer> diff = new SetDifference<Integer>( add, remove);
        Assert.assertTrue(diff.isEmpty());
        Assert.assertTrue(diff.size()==0);
        Assert.assertTrue(diff.first()==null);
        Assert.assertTrue(diff.last()==null);
        Assert.assertFalse(diff.iterator().hasNext());
        Assert.assertTrue(diff.headSet(2).isEmpty());
        Assert.assertTrue(diff.tailSet(2).isEmpty());
        Assert.assertTrue(diff.subSet(2,8).isEmpty());
        // Removing only 6..9 leaves {0..5}, so subSet(2,8) holds 2..5, four elements.
        diff = new SetDifference<Integer>( add, remove.tailSet(6));
        Assert.assertFalse(diff.isEmpty());
        Assert.assertTrue(diff.size()==6);
        Assert.assertTrue(diff.first()==0);
        Assert.assertTrue(diff.last()==5);
        Assert.assertTrue(diff.iterator().hasNext());
        Assert.assertTrue(diff.headSet(2).size()==2);
        Assert.assertTrue(diff.headSet(2).last()==1);
        Assert.assertTrue(diff.tailSet(2).size()==4);
        Assert.assertTrue(diff.tailSet(2).first()==2);
        Assert.assertTrue(diff.subSet(2,8).size()==4);
    }

    @Test
    public void test1(){
        SortedArraySet<Integer> add = new SortedArraySet<Integer>();
        SortedArraySet<Integer> remove = new SortedArraySet<Integer>();
        Random rand = new Random();
        // Random values may repeat, so each set can hold fewer than twenty elements.
        for(int i=0; i<20; i++){
            add.add(rand.nextInt(100));
        }
        for(int i=0; i<20; i++){
            remove.add(rand.nextInt(100));
        }
        SetDifference<Integer> diff = new SetDifference<Integer>( add, remove);
        Iterator<Integer> iter = diff.iterator();
        while(iter.hasNext()){
            int n = iter.next();
            Assert.assertTrue(add.contains(n));
            Assert.assertFalse(remove.contains(n));
        }
        for(int n : add){
            Assert.assertTrue(remove.contains(n) || diff.contains(n));
        }
        for(int n : remove){
            Assert.assertTrue(add.contains(n) || ! diff.contains(n));
        }
    }
}
