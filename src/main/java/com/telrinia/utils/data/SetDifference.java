/*
 * Presents the elements of one sorted set that are absent from a second as a read-only SortedSet,
 * computed on every traversal rather than stored. SetDifferenceIterator walks both operands
 * together in ascending order and drops each minuend element equal to the current subtracted one.
 * size, first, last, isEmpty and toArray all run that walk, while contains asks both operands
 * directly. Range views wrap the operands' own range views in a new difference. The
 * element-changing methods and containsAll throw, and clear swaps in two empty sets.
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
 * Define a Set that is the difference between two sets
 */
public class SetDifference<T> implements SortedSet<T> {

	private SortedSet<T> plus;
	private SortedSet<T> minus;
	/**
	 * Null means natural ordering. The two-argument constructor copies it from the minuend, so the
	 * subtracted set must iterate in that same order for the merge walk to match elements.
	 */
	private Comparator<? super T> comparator = null;
	
	/**
	 * Default constructor
	 * 
	 * creates an empty set
	 */
	public SetDifference() {
		plus = new SortedArraySet<T>();
		minus = new SortedArraySet<T>();
	}
	
	/**
	 * Constructor
	 * 
	 * @param aPlus The minuend set
	 * @param aMinus the subtracted set
	 */
	public SetDifference(SortedSet<T> aPlus, SortedSet<T> aMinus) {
		plus = aPlus;
		minus = aMinus;
		comparator = plus.comparator();
	}
	
	@Override
	public T first() {
		Iterator<T> iter = this.iterator();
		// Returns null, not an exception, when the difference is empty.
		return (iter.hasNext()) ? iter.next() : null;
	}

	@Override
	public T last() {
		// Runs the full merge on every call and returns null when the difference is empty.
		T last = null;
		for (T t : this) {
			last = t;
		}
		return last;
	}

	@Override
	public SortedSet<T> headSet(T aT) {
		// Cutting both operands at the same bound equals cutting the difference, since an element
		// below aT can only be cancelled by an equal one also below aT.
		return new SetDifference<T>(plus.headSet(aT), minus.headSet(aT));
	}

	@Override
	public SortedSet<T> tailSet(T aT) {
		return new SetDifference<T>(plus.tailSet(aT), minus.tailSet(aT));
	}

	@Override
	public SortedSet<T> subSet(T aT, T aT1) {
		return new SetDifference<T>(plus.subSet(aT, aT1), minus.subSet(aT, aT1));
	}

	@Override
	public Comparator<? super T> comparator() {
		return comparator;
	}

	@Override
	public int size() {
		int count = 0;
		for (T t : this) {
			count++;
		}
		
		return count;
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@Override
	public boolean contains(Object o) {
		return plus.contains(o) && !minus.contains(o);
	}

	@Override
	public Iterator<T> iterator() {
		return new SetDifferenceIterator(plus, minus); 
	}

	@Override
	public Object[] toArray() {
		ArrayList<T> list = new ArrayList<T>();
		for (T t : this) list.add(t);
		return list.toArray();
	}

	@Override
	public <V> V[] toArray(V[] aTs) {
		ArrayList<T> list = new ArrayList<T>();
		for (T t : this) list.add(t);
		return list.toArray(aTs);
	}

	@Override
	public boolean add(T aT) {
		throw new NotImplementedException();
	}

	@Override
	public boolean remove(Object o) {
		throw new NotImplementedException();
	}

	@Override
	public boolean containsAll(Collection<?> aObjects) {
		throw new NotImplementedException();
	}

	@Override
	public boolean addAll(Collection<? extends T> aTs) {
		throw new NotImplementedException();
	}

	@Override
	public boolean retainAll(Collection<?> aObjects) {
		throw new NotImplementedException();
	}

	@Override
	public boolean removeAll(Collection<?> aObjects) {
		throw new NotImplementedException();
	}

	@Override
	public void clear() {
		// Replaces the operands instead of emptying them, so the sets given to the constructor
		// keep their contents.
		plus = new SortedArraySet<T>();
		minus = new SortedArraySet<T>();
	}

	private int compare(T aV, T aV1) {
		// Without a comparator the elements are cast to Comparable, so elements that are not
		// Comparable raise ClassCastException.
		return (comparator == null) ? ((Comparable)aV).compareTo(aV1) : comparator.compare(aV, aV1);
	}
	
	/**
	 * nextMinus holds the smallest subtracted element not yet passed; nextPlus holds a checked
	 * minuend element waiting to be returned, with null meaning none is pending.
	 */
	class SetDifferenceIterator implements Iterator<T> {

		Iterator<T> iplus;
		Iterator<T> iminus;
		T nextPlus;
		T nextMinus;
		
		public SetDifferenceIterator(SortedSet<T> aPlus, SortedSet<T> aMinus) {
			iplus = aPlus.iterator();
			iminus = aMinus.iterator();
			nextPlus = null;
			nextMinus = (iminus.hasNext()) ? iminus.next() : null;
		}
		
		@Override
		public boolean hasNext() {
			
			// Stops as soon as a candidate is pending, so repeated hasNext calls change nothing.
			while ((nextPlus == null) && (iplus.hasNext())) {
				nextPlus = iplus.next();
				// cmp is compare(minus, plus); an exhausted subtracted side counts as greater, so
				// the candidate survives.
				int cmp = (nextMinus == null) ? 1 : compare(nextMinus, nextPlus);
				while (cmp <= -1) {
					nextMinus = null;
					if (iminus.hasNext()) {
						nextMinus = iminus.next();
						cmp = compare(nextMinus, nextPlus);
					}
					else {
						cmp = 1;
						break;
					}
				}
				// Equal elements cancel: the candidate is dropped and the subtracted side steps
				// once, which is enough because each side holds a value at most once. Example:
				// plus 0..9 and minus 6..9 yield 0..5.
				if (cmp == 0) {
					nextMinus = (iminus.hasNext()) ? iminus.next() : null;
					nextPlus = null;
				} 
			}
			return nextPlus != null;
		}

		@Override
		public T next() {
			T ret = null;
			// Returns null instead of throwing when the walk is exhausted.
			if (hasNext()) {
				ret = nextPlus;
				nextPlus = null;
			}
			return ret;
		}

		@Override
		public void remove() {			
			throw new NotImplementedException();
		}
	}

	/**
	 * 0..9 minus 6..9 is 0..5, so headSet(2) is {0,1}, tailSet(2) is {2,3,4,5}, and subSet(2, 8)
	 * keeps 2..5 after 6 and 7 cancel.
	 */
	@Test
	public void test() {
		SortedArraySet<Integer> add = new SortedArraySet<Integer>();
		SortedArraySet<Integer> remove = new SortedArraySet<Integer>();
		for (int i = 0; i < 10; ++i) {
			add.add(i);
		}
		
		for (int i = 0; i < 10; ++i) {
			remove.add(i);
		}
		
		SetDifference<Integer> diff1 = new SetDifference<Integer>(add, remove);
		Assert.assertTrue(diff1.isEmpty());
		Assert.assertTrue(diff1.size() == 0);
		Assert.assertTrue(diff1.first() == null);
		Assert.assertTrue(diff1.last() == null);
		Assert.assertTrue(!diff1.iterator().hasNext());
		Assert.assertTrue(diff1.headSet(2).isEmpty());
		Assert.assertTrue(diff1.tailSet(2).isEmpty());
		Assert.assertTrue(diff1.subSet(2, 8).isEmpty());
		
		SetDifference<Integer> diff2 = new SetDifference<Integer>(add, remove.tailSet(6));
		Assert.assertFalse(diff2.isEmpty());
		Assert.assertTrue(diff2.size() == 6);
		Assert.assertTrue(diff2.first() == 0);
		Assert.assertTrue(diff2.last() == 5);
		Assert.assertTrue(diff2.iterator().hasNext());
		Assert.assertTrue(diff2.headSet(2).size() == 2);
		Assert.assertTrue(diff2.headSet(2).last() == 1);
		Assert.assertTrue(diff2.tailSet(2).size() == 4);
		Assert.assertTrue(diff2.tailSet(2).first() == 2);
		Assert.assertTrue(diff2.subSet(2, 8).size() == 4);
		
	}


	/**
	 * Values are drawn from 0..99 and duplicates collapse, so each operand holds at most 20
	 * elements.
	 */
	@Test
	public void test1() {
		SortedArraySet<Integer> add = new SortedArraySet<Integer>();
		SortedArraySet<Integer> remove = new SortedArraySet<Integer>();
		Random rand = new Random();
		
		for (int i = 0; i < 20; ++i) {
			add.add(rand.nextInt(100));
		}
		
		for (int i = 0; i < 20; ++i) {			
			remove.add(rand.nextInt(100));
		}
		
		SetDifference<Integer> diff1 = new SetDifference<Integer>(add, remove);
		
		Iterator<Integer> iter = diff1.iterator();
		while (iter.hasNext()) {
			int n = iter.next();
			
			Assert.assertTrue(add.contains(n));
			Assert.assertFalse(remove.contains(n));
		}
		
		
		for (int n : add) {
			Assert.assertTrue(remove.contains(n) || diff1.contains(n));
		}

		for (int n : remove) {
			Assert.assertTrue(add.contains(n) || !diff1.contains(n));
		}
		
		
	}

}
