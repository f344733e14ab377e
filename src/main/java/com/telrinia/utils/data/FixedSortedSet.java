/*
 * Keeps a sorted set in a fixed-capacity array, with elements packed in order at the front and
 * null in every unused slot. Inserts and removals scan linearly and shift neighbouring elements.
 * The array never grows, so an insert into a full array pushes out the largest element. Ordering
 * uses the given comparator or natural order, and range views and retainAll are not supported.
 */
package com.telrinia.utils.data;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

public class FixedSortedSet<V> implements SortedSet<V>{
    /**
     * Slots [0, size) hold the elements in ascending order and later slots are null; contains, add
     * and remove stop at the first null.
     */
    private V[] list;
    private Comparator<? super V> comparator = null;
    private int size = 0;
    

    /**
     * Default capacity is 20 elements.
     */
    public FixedSortedSet(){
        list = (V[])new Object[20];
    }

    public FixedSortedSet(int sz){
         list = (V[])new Object[sz];
    }

    public FixedSortedSet(int sz, Comparator<? super V> aComparator){
        list = (V[])new Object[sz];
        comparator = aComparator;
    }
    
    FixedSortedSet(FixedSortedSet<V> set) {
        // clone copies the array but not the elements, so both sets share the same element
        // objects.
        list = set.list.clone();
        size = set.size;
        comparator = set.comparator;
    }

    public int size() {
        return size;
    }

    public V first() {
        if (size == 0) throw new NoSuchElementException();
        return list[0];
    }

    public V last() {
       if (size == 0) throw new NoSuchElementException();
       return list[size-1];
    }

    public boolean isEmpty() {
        return size == 0 ;
    }
    
    public Iterator<V> iterator() {
        return new ArrayIterator();
    }

    public Comparator<? super V> comparator() {
        return comparator;
    }

    public boolean contains(Object o) {
        V target = (V)o;
        for (int i=0;i<size;i++) {
            V item = list[i];
            if (item == null) break;
            if (compare(item, target) == 0) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        for (int i=0;i<size;i++) {
            list[i] = null;
        }
        size = 0;
    }

    public Object[] toArray() {
        V array[] = (V[]) new Object[size];
        for (int i=0;i<size;i++) {
            array[i] = list[i];
        }
        return array;
    }

    public <T> T[] toArray(T[] aTs) {
        if (aTs.length < size) aTs = (T[]) Array.newInstance(aTs.getClass().getComponentType(), size);
        for(int i=0;i<size;i++) {
            aTs[i] = (T)list[i];
        }
        return aTs;
    }

    /**
     * Walks to the first slot that is empty or holds a larger element, then ripples the rest
     * right. E.g. [2,5,null] plus 3: 2 is smaller, at 5 the loop writes 3 and carries 5 into the
     * null slot, so size becomes 3. In a full [2,5,7] the carried 7 falls off the end, size stays
     * 3 and true is still returned.
     */
    public boolean add(V v) {
        for (int i=0; i<list.length;i++) {
            int c = 0;
            if (list[i] == null) {
                list[i] = v;
                size++;
                return true;
            }
            // An equal element already present makes the insert a no-op.
            if ((c = compare(list[i], v)) == 0){
                return false;
            }
            if (c < 0) continue;

            V prev = v;
            V tmp = null;
            int j=i;
            for(;j<list.length && prev != null ;j++) {
                tmp = list[j];
                list[j] = prev;
                prev = tmp;
            }
            if (prev == null){
                size++;
            }
            return true;
        }
        
        // Reached only when the array is full and every element is smaller than v.
        return false;
    }

    public boolean remove(Object o) {
        if (o == null) return false;
        V target = (V)o;
        // Shifts later elements left until a null has been copied down; if the shift reaches the
        // last slot, that slot is cleared since nothing follows to overwrite it.
        for(int i=0; i< list.length && list[i] != null ;i++) {
            if (compare(list[i], target) == 0){
                V tobeRemoved = list[i];
                size--;
                int j = i;
                for(;j < list.length -1;j++) {
                    list[j] = list[j+1];
                    if (list[j] == null) break;
                }
                if (j == list.length - 1 ) {
                    list[j] = null;   
                }
                return tobeRemoved != null;
            } 
        }
        return false;
    }

    public boolean removeAll(Collection<?> aObjects) {
        boolean ret = false;
        for(Object o : aObjects) {
            ret = remove(o) || ret;
        }
        return ret;
    }

    public boolean retainAll(Collection<?> aObjects) {throw new UnsupportedOperationException();}
    public SortedSet<V> subSet(V aV, V aV1) {throw new UnsupportedOperationException();}
    public SortedSet<V> headSet(V aV) {throw new UnsupportedOperationException();}
    public SortedSet<V> tailSet(V aV) {throw new UnsupportedOperationException();}
    public boolean containsAll(Collection<?> aObjects) {
        boolean ret = true;
        for(Object o : aObjects) {
            ret = ret && contains(o);
        }
        return ret;
    }

    public boolean addAll(Collection<? extends V> aVs) {
        boolean ret = false;
        for(V o : aVs) {
            ret = add(o) || ret;
        }
        return ret;
    }

    /**
     * Removes and returns the smallest element, or returns null without changing size when the set
     * is empty.
     */
    public V remove() {
        V first = list[0];
        int i=0;
        for ( ;i< list.length -1 && list[i] != null;i++) {
            list[i] = list[i+1];
        }
        // a full array leaves the last slot still holding the shifted element
        if (i == list.length - 1) {
            list[i] = null;
        }
        if (first != null) size--;
        return first;
    }

    private int compare(V first, V second) {
        return (comparator == null ? ((Comparable)first).compareTo(second) : comparator.compare(first, second));
    }

    /**
     * Reads slots [0, size) live, so changes made during iteration show up in it.
     */
    class ArrayIterator implements Iterator<V> {
        int index = 0;
        public boolean hasNext() {
            return index < size;
        }

        public V next() {
            if(index >= size) throw new NoSuchElementException();
            return list[index++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
