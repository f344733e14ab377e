/*
 * Gives a SortedSet the GradedSet interface, leaving grades, the maximum grade and must-match
 * status to subclasses. Random picks and sorted sequences use the wrapped set's own IRandom
 * support when it has it; otherwise they fall back to walking its iterator or wrapping it in a
 * SortedSequenceWrapper. Most SortedSet calls pass straight through to the wrapped set, and return
 * null, false, zero or an empty result when that set is null.
 */
package com.telrinia.utils.data;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;

/**
 * Wraps any SortedSet to give it GradedSet behavior, with grading and random indexing.
 * Most operations delegate to the wrapped set.
 */
public abstract class GradedSetWrapper<V> implements GradedSet<V> {
    /**
     * The wrapped set. The constructor accepts null, which is why each delegating method checks
     * for it first.
     */
    SortedSet<V> m_set;

    public GradedSetWrapper(SortedSet<V> set) {
        m_set = set;
    }

    public abstract double getGrade(V element);
    public abstract double getMaxGrade();
    public abstract boolean isMustMatch();

    public V random(Random rand) {
        V v = null;

        // Without IRandom, an index in [0, size) is drawn and the iterator is walked to it. The
        // set must not be empty, since nextInt(0) throws IllegalArgumentException.
        if (!(m_set instanceof IRandom)) {
            int randomI = rand.nextInt(m_set.size());
            Iterator<V> iter = m_set.iterator();
            while (iter.hasNext()) {
                // The post-decrement compares before it counts down, so index 0 returns the first
                // element. For example, randomI 2 skips two elements and returns the third.
                if (0 == randomI--) {
                    v = iter.next();
                    return v;
                }
                iter.next();
            }
        } else {
            v = (V) ((IRandom)m_set).random(rand);
        }

        return v;
    }

    public SortedSequence<V> getSortedSequence() {
        SortedSequence<V> sseq = null;

        // An IRandom set supplies its own sequence; any other set gets a new SortedSequenceWrapper
        // on every call.
        if (m_set instanceof IRandom) {
            sseq = ((IRandom)m_set).getSortedSequence();
        } else {
            sseq = new SortedSequenceWrapper<V>(m_set);
        }

        return sseq;
    }

    public Comparator<? super V> comparator() {
        if (m_set != null) {
            return m_set.comparator();
        }
        return null;
    }

    public SortedSet<V> subSet(V fromElement, V toElement) {
        if (m_set != null) {
            return m_set.subSet(fromElement,toElement);
        }
        return null;
    }

    public SortedSet<V> headSet(V toElement) {
        if (m_set != null) {
            return m_set.headSet(toElement);
        }
        return null;
    }

    public SortedSet<V> tailSet(V fromElement) {
        if (m_set != null) {
            return m_set.tailSet(fromElement);
        }
        return null;
    }


    public V first() {
        if (m_set != null) {
            return m_set.first();
        }
        return null;
    }


    public V last() {
        if (m_set != null) {
            return m_set.last();
        }
        return null;
    }


    public int size() {
        if (m_set != null) {
            return m_set.size();
        }
        return 0;
    }

    public boolean isEmpty() {
        if (m_set != null) {
            return m_set.isEmpty();
        }
        return true;
    }

    public boolean contains(Object o) {
        return false;
    }

    public Iterator<V> iterator() {
        if (m_set != null) {
            return m_set.iterator();
        }
        return null;
    }

    public Object[] toArray() {
        return new Object[0];
    }

    public <T> T[] toArray(T[] a) {
        if (m_set != null) {
            return m_set.toArray(a);
        }
        return null;
    }

    public boolean add(V v) {
        if (m_set != null) {
            return m_set.add(v);
        }
        return false;
    }

    public boolean remove(Object o) {
        if (m_set != null) {
            return m_set.remove(o);
        }
        return false;    
    }

    public boolean containsAll(Collection<?> c) {
        if (m_set != null) {
            return m_set.containsAll(c);
        }
        return false;
    }

    public boolean addAll(Collection<? extends V> c) {
        if (m_set != null) {
            return m_set.addAll(c);
        }
        return false;
    }

    public boolean retainAll(Collection<?> c) {
        if (m_set != null) {
            return m_set.retainAll(c);
        }
        return false;
    }

    public boolean removeAll(Collection<?> c) {
        if (m_set != null) {
            return m_set.removeAll(c);
        }
        return false;
    }

    public void clear() {
        if (m_set != null) {
            m_set.clear();
        }
    }
}
