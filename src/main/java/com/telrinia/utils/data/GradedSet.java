package com.telrinia.utils.data;

import java.util.SortedSet;

/**
 *	A graded set is a sorted set where each element in the set has a grade.
 *
 */
public interface GradedSet<V> extends IRandom<V>, SortedSet<V>{

    /**
     * Sorted set whose elements each carry a grade.
     */
    public double getGrade(V element);
    public double getMaxGrade();
    public boolean isMustMatch();
}
