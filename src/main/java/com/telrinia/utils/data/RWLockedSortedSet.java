/*
 * Joins the SortedSet contract with the RWLocked reader and writer calls.
 */
package com.telrinia.utils.data;

import java.util.SortedSet;

public interface RWLockedSortedSet<V> extends SortedSet<V>, RWLocked {
}
