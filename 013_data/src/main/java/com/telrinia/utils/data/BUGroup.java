/*
 * Merges several groups that share one key into a single group whose elements come out in
 * ascending order of the given comparator. Each non-empty group gets a BUGroupMember cursor kept
 * in a sorted set. next takes the smallest cursor and returns its element, then puts the cursor
 * back only if it still has an element.
 */
package com.telrinia.utils.data;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

class BUGroup<V> implements SortedBag.Group<V>
{
    private SortedSet<BUGroupMember<V>> m_set;
    private V first;

    BUGroup(V key, List<SortedBag.Group<V>> groups, Comparator<? super V> c)
    {
        m_set = (groups.size() < 8) ? new SortedArraySet<BUGroupMember<V>>() : new TreeSet<BUGroupMember<V>>();
        first = key;
        // index counts only the members actually added, so every member gets a distinct
        // tie-breaker and the set never drops one as a duplicate.
        int index = 0;
        for(SortedBag.Group<V> group:groups)
        {
            if (group.hasNext()) m_set.add(new BUGroupMember<V>(group, c, index++));
        }
    }

    public boolean hasNext()
    {
        return ! m_set.isEmpty();
    }

    public V next()
    {
        if (m_set.isEmpty()){
            throw new NoSuchElementException();
        }
        BUGroupMember<V> bm = m_set.first();
        V ret = bm.getNext();
        // The cursor leaves the set before it advances, because its place in the set depends on
        // its current element.
        m_set.remove(bm);
        if(null != bm.advance()) m_set.add(bm);
        return ret;
    }

    public V key()
    {
        return this.first;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }



}
