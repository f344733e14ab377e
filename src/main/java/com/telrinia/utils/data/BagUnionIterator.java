/*
 * Iterates the elements of several sorted bags in merged order, one key group at a time. Each
 * non-empty bag gets a BagIterator in a sorted set ordered by the key of its current group.
 * getFirst gathers every cursor whose current key ties with the smallest into a BUGroup, and next
 * drains that group. When the group runs out, advance moves those cursors on and getFirst builds
 * the next group.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

class BagUnionIterator<V> implements Iterator<V>
{
    private SortedSet<BagIterator<V>> m_set;
    private Comparator<? super V> order;
    private BUGroup<V> current;
    /**
     * Key group behind the current BUGroup. advance reads it, so advance must run before getFirst
     * resets it.
     */
    private SortedBag.Group<V> group = null;

    BagUnionIterator(List<SortedBag<V>> bags, Comparator<? super V> c, Comparator<? super V> order)
    {
        this.order = order;
        m_set = (bags.size() < 8) ? new SortedArraySet<BagIterator<V>>() : new TreeSet<BagIterator<V>>();
        int index = 0;
        for(SortedBag<V> bag:bags)
        {
            if (!bag.isEmpty()) m_set.add(new BagIterator<V>(bag, c, index++));
        }
        current = getFirst();
    }

    BagUnionIterator(List<SortedBag<V>> bags, Comparator<? super V> c)
    {
        this(bags, c, c);
    }

    public boolean hasNext()
    {
        return (current != null) && current.hasNext();
    }

    public V next()
    {
        if (!hasNext()){
            throw new NoSuchElementException();
        }
        V ret = current.next();
        if(! current.hasNext())
        {
            advance();
            current = getFirst();
        }
        return ret;

    }

    private BUGroup<V> getFirst()
    {
        List<SortedBag.Group<V>> groups = new ArrayList<SortedBag.Group<V>>();
        group = null;
        for(BagIterator<V> bi:m_set)
        {
            // The set iterates in key order, so groups with equal keys sit together at the front,
            // and the loop stops at the first different key.
            if (group == null) group = bi.m_next;
            if( 0 == bi.compare(group, bi.m_next))
            {
                groups.add(bi.m_next);
            }
            else
            {
                break;
            }
        }
        return (group == null)?null:new BUGroup<V>(group.key(), groups, order);
    }

    private void advance()
    {
        while( !m_set.isEmpty() && (group != null))
        {
            BagIterator<V> bi = m_set.first();
            // For example, take bags with group keys 1,3 and 1,2: both cursors on key 1 advance,
            // the set reorders to 2 then 3, and the next group holds only key 2.
            if (0 != bi.compare(group, bi.m_next)) break;
            m_set.remove(bi);
            if (null != bi.advance()) m_set.add(bi);
        }
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }



}
