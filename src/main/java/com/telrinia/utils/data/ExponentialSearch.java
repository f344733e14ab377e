package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.List;

public class ExponentialSearch {

	/**
	 * Implementation of an exponential search algorithm for a value in a sorted list.
	 *
	 * The algorithm first does an exponential search, doubling the step each time until it reaches an element
	 * that is not smaller than the value, then it looks for the correct position using binary search.
	 *
	 * @param list The list to search in
	 * @param val The val to search for
	 * @param start The start position to search. List needs to be sorted between [start, end)
	 * @param end The end position to search in [start, end)
	 * @param comparator The comparator used to compare
	 * @return the index of the value if found, otherwise -insertion point - 1
	 */

	public static <V> int search(List<V> list, V val, int start, int end, Comparator<? super V> comparator) {
		// An empty range returns -end - 1, the insertion point at end.
		if (start < end) {
			int cmp = compare(comparator,val,list.get(start));
			if (cmp > 0) {
				int guess = 1;
				int nextPos = start;
				// Probes start+1, +2, +4 and so on, capped at end-1. For start 0 and end 100 the
				// probes are 1, 3, 7, 15, 31, 63, 99.
				while (nextPos < end - 1) {
					nextPos = Math.min(nextPos + guess, end - 1);
					if (compare(comparator,val,list.get(nextPos)) <= 0) {
						// list[start] < val <= list[nextPos], so the answer lies in [start,
						// nextPos].
						return binarySearch(list, val, start, nextPos + 1, comparator);
					}
					start = nextPos;
					guess <<= 1;
				}
			} else {
				return cmp == 0 ? start : -start - 1;
			}
		}
		// val is greater than every element in range.
		return -end - 1;
	}

	public static <V> int binarySearch(List<V> list, V val, int start, int end, Comparator<? super V> comparator) {
		int cmp;
		while (start < end) {
			if ((cmp = compare(comparator,val,list.get(start))) <= 0) {
				return cmp == 0 ? start : -start - 1;
			}
			// From here the loop keeps list[start] < val < list[end-1].
			if ((cmp = compare(comparator,val,list.get(end - 1))) >= 0) {
				return cmp == 0 ? end - 1 : -end - 1;
			}

			int mid = start + ((end - start) >> 1);

			// Only a one-element range gives mid == start, and the two end checks above already
			// return in that case.
			if (mid == start) {
				return -(mid + 1) - 1;
			}
			// With two elements, val falls strictly between them, so the insertion point is
			// start+1.
			if (mid == end - 1) {
				return -mid - 1;
			}

			if ((cmp = compare(comparator, val, list.get(mid))) == 0) {
				return mid;
			}else if (cmp < 0) {
				end = mid + 1;
			} else {
				start = mid;
			}
		}
		return -end - 1;
	}

	/**
	 * Linear scan returning the first index whose element is not smaller than val.
	 */
	public static <V> int sequentialSearch(List<V> list, V val, int start, int end, Comparator<? super V> comparator) {
		int cmp;
		if (start < end) {
			if ((cmp = compare(comparator,val,list.get(start))) > 0) {
				if (start < end) {
					for (int i=start;i<end;i++) {
						if (compare(comparator,list.get(i),val) == 0) {
							return i;
						}
						if (compare(comparator,list.get(i),val) > 0) {
							return -i-1;
						}
					}
				}
			} else {
				return cmp == 0 ? start : -start - 1;
			}
		}
		return -end - 1;
	}

	private static <V> int compare(Comparator<? super V> comparator, V first, V second) {
		return (comparator == null ? ((Comparable)first).compareTo(second) : comparator.compare(first, second));
	}
}
