/*
 * Adapts any SortedSet into a GradedSet by forwarding every SortedSet and Collection call to the
 * wrapped set. Subclasses supply the grade, maximum grade and must-match queries. Random picks and
 * sorted sequences use the wrapped set's own IRandom support when it has it, and otherwise fall
 * back to a generic path over the set.
 */
package com.telrinia.utils.data;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;

/**
 *	A simple GradedSet that wraps a SortedSet.
 *	Subclasses supply the grades.
 *
 */
public abstract class GradedSetWrapper<V> implements GradedSet<V> {
    /**
     * The backing set is stored by reference, so changes made through other references to it show
     * up here too.
     */
    SortedSet<V> m_set ;
    public GradedSetWrapper(SortedSet<V> set) {
        // A null argument gets a fresh empty SortedArraySet, so m_set is never null after
        // construction.
        if (set == null) set = new SortedArraySet<V>();
        m_set = set;
    }
    public abstract double getGrade(V element);
    public abstract double getMaxGrade();
    public abstract boolean isMustMatch();
    public V random(Random rand) {
        V v=null;
        if(!(m_set instanceof IRandom))
        {
            // Without IRandom the pick is a linear walk; on an empty set nextInt(0) throws
            // IllegalArgumentException.
            int randomI = rand.nextInt(m_set.size());
            for (Iterator<V> iter = m_set.iterator(); iter.hasNext();)
            {
                // randomI drops on every step, so the element at its starting index is taken; e.g.
                // randomI 1 skips the first element and takes the second. The loop still walks to
                // the end.
                if(0==randomI--) v = iter.next();
                else iter.next();
            }
        }
        else
            v =((IRandom<V>)m_set).random(rand);
        return v;
    }
    public SortedSequence<V> getSortedSequence() {
        SortedSequence<V> sseq = null;
        if (m_set instanceof IRandom)
        {
            sseq = ((IRandom<V>)m_set).getSortedSequence();
        }
        else
        {
            sseq = new SortedSequenceWrapper<V>(m_set);
        }
        return sseq;
    }
    public Comparator<? super V> comparator() {
        return m_set.comparator();
    }
    public SortedSet<V> subSet(V fromElement, V toElement){
        return m_set.subSet(fromElement,toElement);
    }
    public SortedSet<V> headSet(V toElement){
        return m_set.headSet(toElement);
    }
    public SortedSet<V> tailSet(V fromElement) {
        return m_set.tailSet(fromElement);
    }
    public V first() {
        return m_set.first();
    }

    public V last(){
        return m_set.last();
    }

    public int size(){
        return m_set.size();
    }
    public boolean isEmpty(){
        return m_set.isEmpty();
    }

    public boolean contains(Object o){
        return m_set.contains(o);
    }
    public Iterator<V> iterator(){
        return m_set.iterator();
    }
    public Object[] toArray(){
        return m_set.toArray();
    }
    public <T> T[] toArray(T[] a){
        return m_set.toArray(a);
    }
    public boolean add(V v){
        return m_set.add(v);
    }
    public boolean remove(Object o){
        return m_set.remove(o);
    }
    public boolean containsAll(Collection<?> c){
        return m_set.containsAll(c);
    }
    public boolean addAll(Collection<? extends V> c){
        return m_set.addAll(c);
    }
    public boolean retainAll(Collection<?> c){
        return m_set.retainAll(c);
    }
    public boolean removeAll(Collection<?> c){
        return m_set.removeAll(c);
    }
    public void clear(){
        m_set.clear();
    }
}
