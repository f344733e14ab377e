package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.SortedSet;

/**
 * A sorted sequence over the values of any sorted set, read into a list once.
 *
 * @param <V> The type of the objects in the sequence
 */
public class SortedSequenceWrapper<V> extends SortedListSequence<V> {

    public SortedSequenceWrapper(SortedSet<V> aSet) {
        // The set's values are copied into a list once, so later changes to the set are not seen.
        // A null comparator is passed on as is.
        super(new ArrayList<V>(aSet), 0, aSet.size(), aSet.comparator());
    }
}
