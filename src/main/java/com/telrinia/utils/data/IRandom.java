/*
 * Lets a collection give a random element and a sorted sequence view.
 */
package com.telrinia.utils.data;

import java.util.Random;

public interface IRandom<V> {
    public V random(Random rand);
    public SortedSequence<V> getSortedSequence();
}
