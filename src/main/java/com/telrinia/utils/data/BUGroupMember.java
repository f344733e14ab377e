/*
 * Walks one group's elements, so that BUGroup can merge groups sharing a key. m_next holds the
 * current element, or null after the group runs out, and advance fetches the next one. Cursors
 * order by their current element under the comparator. The id breaks ties, so two cursors holding
 * equal elements stay distinct in a sorted set.
 */
package com.telrinia.utils.data;

import java.util.Comparator;

class BUGroupMember<V> implements Comparable<BUGroupMember<V>>
{
    Comparator<? super V> comparator;
    SortedBag.Group<V> m_group;
    int index;
    V m_next;

    BUGroupMember(SortedBag.Group<V> group, Comparator<? super V> c, int id)
    {
        comparator = c;
        m_group = group;
        index = id;
        if (m_group.hasNext()) m_next = m_group.next();
    }


    V getNext()
    {
        return m_next;
    }

    public int compareTo(BUGroupMember<V> buMember) {
        // A cursor with no element sorts before the other one.
        if(m_next == null) return -1;
        if(buMember.m_next == null) return 1;
        int ret = compare(m_next, buMember.m_next);
        if (ret == 0)
        {
            if(index < buMember.index) ret = -1;
            if(index > buMember.index) ret = 1;
        }
        return ret;
    }

    private int compare(V first, V second)
    {
        return (comparator == null)?((Comparable) first).compareTo(second):comparator.compare(first,second);
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BUGroupMember<V> that = (BUGroupMember<V>) o;

        // Equality follows compareTo's tie-breaking: the ids match and the current elements
        // compare equal, or both are null.
        return index == that.index && (m_next == that.m_next ||
                (m_next != null && that.m_next != null && compare(m_next, that.m_next) == 0));

    }

    public int hashCode()
    {
        int result = index;
        result = 31 * result + (m_next != null ? m_next.hashCode() : 0);
        return result;
    }

    V advance() {
        m_next = (m_group.hasNext()) ? m_group.next() : null;
        return m_next;
    }
}
