/*
 * Presents several sorted sets as one merged sorted sequence, each set turned into a
 * SortedSequence (its own when it implements IRandom, else a wrapper). Peeks and first/last pick
 * the smallest or largest head across the parts, using the shared comparator or natural order,
 * while head, tail and subSequence are applied to every part. Iteration is a k-way merge that
 * keeps one cursor per part in a sorted set keyed by each cursor's current value, and emits a
 * value held by several parts once.
 */
package com.telrinia.utils;

import com.telrinia.utils.data.IRandom;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.data.SortedSequence;
import com.telrinia.utils.data.SortedSequenceWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortedSequenceUnion<V> implements SortedSequence<V> {
    private List<SortedSequence<V>> list = new ArrayList<SortedSequence<V>>();
    private Comparator<? super V> comparator = null;

    public SortedSequenceUnion(List<SortedSet<V>> aList, Comparator<? super V> aComparator){
      comparator = aComparator;
      for (SortedSet<V> s : aList) {
          if (s instanceof IRandom) {
            list.add(((IRandom)s).getSortedSequence());
          } else {
            list.add(new SortedSequenceWrapper(s));
          }
      }
    }

    /**
     * Returns the smallest head among non-empty parts, or null when all are empty or give null
     * heads.
     */
    public V peekFirst() {
        V ret = null;
        for (SortedSequence<V> seq : list) {
            if (seq.isEmpty()) continue;
            V value = seq.peekFirst();
            if (value != null ) {
                if (ret == null || compare(ret, value) > 0) {
                    ret = value;
                }
            }
        }
        return ret;
    }

    public V peekLast() {
        V ret = null;
        for (SortedSequence<V> seq : list) {
            if (seq.isEmpty()) continue;
            V value = seq.peekLast();
            if (value != null ) {
                if (ret == null || compare(ret, value) < 0 ) {
                    ret = value;
                }
            }
        }
        return ret;
    }

    /**
     * Finds the smallest head like peekFirst but also collects every part whose head ties it, then
     * calls first() on each of them, so a value shared by several parts is handled in all of them
     * at once.
     */
    public V first() {
        if (isEmpty()) throw new NoSuchElementException();

        V ret = null;
        ArrayList<SortedSequence<V>> slist = new ArrayList<SortedSequence<V>>();
        for (SortedSequence<V> seq : list) {
            if (seq.isEmpty()) continue;
            V value = seq.peekFirst();
            if (value != null ) {
                int cmp = -1;
                // cmp only changes when ret is already set; a strict new minimum restarts the tie
                // group, and an equal head joins it.
                if (ret == null || (cmp = compare(ret, value)) > 0 ) {
                    ret = value;
                    slist.clear();
                    slist.add(seq);
                } else if (cmp == 0) {
                    slist.add(seq);
                }
            }
        }
        for (SortedSequence<V> s : slist) {
            s.first();
        }
        return ret;
    }

    public V last() {
        if (isEmpty()) throw new NoSuchElementException();

        V ret = null;
        ArrayList<SortedSequence<V>> slist = new ArrayList<SortedSequence<V>>();
        for (SortedSequence<V> seq : list) {
            if (seq.isEmpty()) continue;
            V value = seq.peekLast();
            if (value != null ) {
                int cmp = -1;
                if (ret == null || (cmp = compare(ret, value)) < 0 ) {
                    ret = value;
                    slist.clear();
                    slist.add(seq);
                } else if (cmp == 0) {
                    slist.add(seq);
                }
            }
        }
        for (SortedSequence<V> s : slist) {
            s.last();
        }
        return ret;
    }

    public void head(V v) {
      for (SortedSequence<V> s : list) {
            s.head(v);
      }
    }

    public void tail(V v) {
      for (SortedSequence<V> s : list) {
            s.tail(v);
      }
    }

    public void subSequence(V start, V end) {
      for (SortedSequence<V> s : list) {
            s.subSequence(start, end);
      }
    }

    /**
     * Sums the part sizes, so a value held by two parts counts twice, while the iterator yields it
     * once.
     */
    public int size() {
      int size = 0;
      for (SortedSequence<V> s : list) {
          size += s.size();
      }
      return size;
    }

    public boolean isEmpty() {
        for (SortedSequence<V> seq : list) {
            if (!seq.isEmpty()) return false;
        }
        return true;
    }

    public Iterator<V> iterator() {
        return new SequenceUnionIterator();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }


    /**
     * With no comparator the elements must be Comparable, otherwise the cast throws
     * ClassCastException.
     */
    private int compare(V first, V second) {
    return (comparator == null ? ((Comparable)first).compareTo(second) : comparator.compare(first, second));
    }

    /**
     * Implements the union of a set of sorted sequence.
     * The elements from all the sequences can be traversed in sorted order
     */
    public class SequenceUnionIterator implements Iterator<V>{
        SortedSet<SequenceIterator> set;


        public SequenceUnionIterator() {
            // Fewer than eight parts keep their cursors in a SortedArraySet, eight or more in a
            // TreeSet.
            set = (list.size() < 8 ? new SortedArraySet<SequenceIterator>() : new TreeSet<SequenceIterator>());
            for (SortedSequence<V> seq : list) {
                Iterator<V> seqIter = seq.iterator();
                if (seqIter.hasNext()) {
                    add(new SequenceIterator(seqIter.next(), seqIter));
                }
            }
        }

        /**
         * The sorted set rejects a cursor whose current value equals another cursor's, so the
         * cursor is advanced past the duplicate until it is accepted or its iterator runs out.
         * E.g. parts [1,3] and [1,2]: the second cursor's 1 is rejected, it moves to 2, and
         * iteration yields 1, 2, 3.
         */
        private void add(SequenceIterator si) {
            while (!set.add(si)) {
            	if (si.advance() == null)
            		break;
            }
        }
        public boolean hasNext() {
            return !set.isEmpty();
        }

        /**
         * Takes the cursor with the smallest value and removes it before advancing, since
         * advancing changes its sort key, then puts it back unless its iterator is exhausted.
         */
        public V next() {
        	if (set.isEmpty()) throw new NoSuchElementException();
            SequenceIterator first = set.first();
            V ret = first.m_next;
            set.remove(first);
            if (first.advance() != null) {
                add(first);
            }
            return ret;
        }
        public void remove(){throw new UnsupportedOperationException();}
    }

    class SequenceIterator implements Comparable {
        private V m_next;
        private Iterator<V> m_iter;

        public SequenceIterator(V aNext, Iterator<V> aIter) {
            m_next = aNext;
            m_iter = aIter;
        }

        public int compareTo(Object o) {
            SequenceIterator other = (SequenceIterator)o;
            // A cursor with a null value sorts before any other cursor.
            if (m_next == null) return -1;
            if (other.m_next == null) return 1;
            return SortedSequenceUnion.this.compare(m_next, other.m_next);
        }
        private V advance() {
            m_next = m_iter.hasNext()?m_iter.next():null;
            return m_next;
        }
    }
}
