package com.telrinia.utils.data;

/**
 * A sorted sequence that is consumed from both ends and narrowed by value.
 *
 * @param <V> The type of the objects in the sequence
 */
public interface SortedSequence<V> extends Iterable<V> {
    /** @return the first value, left in the sequence, or null when empty */
    V peekFirst();

    /** @return the last value, left in the sequence, or null when empty */
    V peekLast();

    /** Removes and returns the first value; NoSuchElementException when empty */
    V first();

    /** Removes and returns the last value; NoSuchElementException when empty */
    V last();

    /** Keeps only the values less than v */
    void head(V v);

    /** Keeps only the values greater than or equal to v */
    void tail(V v);

    /** Keeps only the values from start (inclusive) to end (exclusive) */
    void subSequence(V start, V end);

    int size();

    boolean isEmpty();
}
