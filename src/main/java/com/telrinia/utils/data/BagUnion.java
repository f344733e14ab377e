package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A view over a list of sorted bags. Queries fan out to every bag and the results are combined, so
 * an element held by several bags counts once per bag. Comparisons use the first bag's comparator,
 * or natural order when that is null.
 */
public class BagUnion<V> implements SortedBag<V>
{
    private List<SortedBag<V>> m_list = new ArrayList<SortedBag<V>>();
    private Comparator<? super V> m_comparator = null;
    private Comparator<? super V> m_order = null;
    private boolean reordered = false;

    public BagUnion()
    {
    }

    
    public BagUnion(List<SortedBag<V>> aList)
    {
        m_list.addAll(aList);
        // The comparator is taken from the first bag and stays null for an empty list.
        if (m_list.size()>0) m_comparator = m_list.get(0).comparator();
    }

    public void add(SortedBag<V> bag)
    {
        m_list.add(bag);
        // The comparator always follows the first bag; bags added later do not change it.
        if (m_list.size() > 0) m_comparator = m_list.get(0).comparator();
    }
    
    /**
     * Comparator
     *
     * @return {@link Comparator}
     */
    public Comparator<? super V> comparator()
    {
        return m_comparator;
    }

    /**
     * Recreates a new list with the new comparator provided
     *
     * @param c
     * @return bag
     */
    public SortedBag<V> reorder(Comparator<? super V> c)
    {
        // Each bag is reordered by c, so the new union's comparator comes from the first reordered
        // bag. Its grouping order is still this union's current order.
        BagUnion<V> union = new BagUnion<V>();
        for(SortedBag<V> bag : m_list){
            union.add(bag.reorder(c));
        }
        union.reordered = true;
        union.setOrder(getOrder());
        return union;
    }

    /**
     * If an Element exists it returns a count of that element
     * - else it returns zero
     *
     * @param element The element to be counted
     */
    public int getCount(V element)
    {
        int count = 0;
        for(SortedBag<V> bag : m_list){
            count += bag.getCount(element);
        }
        return count;
    }

    public Group<V> getGroup(V key)
    {
        List<Group<V>> list = new ArrayList<Group<V>>(m_list.size());
        for(SortedBag<V> bag : m_list){
            list.add(bag.getGroup(key));
        }
        // Each bag's group for the key is merged in grouping order, and groups that are already
        // exhausted are dropped by BUGroup.
        return new BUGroup<V>(key, list, getOrder());
    }

    public Iterator<Group<V>> groupBy(final Comparator<? super V> c)
    {
        // A null c falls back to the union's comparator, for both the merge and the grouping.
        return new GroupIterator<V>(new BagUnionIterator<V>(m_list, c!=null ? c : m_comparator, getOrder()), c!=null ? c : m_comparator);
    }

    /**
     *
     * @return the lowest value from a bag that acts as this comparator recommends
     * null if the bag is empty
     */
    public V first()
    {
        V ret = null;
        V lV;
        for (SortedBag<V> bag : m_list) {
            if(bag.isEmpty()) continue;
            lV = bag.first();
            // Empty bags and null values are skipped, and on a tie the earlier bag's value is
            // kept. Returns null when every bag is empty.
            if (lV != null && (ret == null || compare(ret, lV) > 0)) ret = lV;
        }
        return ret;
    }

    /**
     *
     * @return the highest value from the bag
     */
    public V last()
    {
        V ret = null;
        V lV;
        for (SortedBag<V> bag : m_list) {
            if(bag.isEmpty()) continue;
            lV = bag.last();
            // The largest value wins, and on a tie the earlier bag's value is kept. Returns null
            // when every bag is empty.
            if (lV != null && (ret == null || compare(ret, lV) < 0)) ret = lV;
        }
        return ret;
    }
    /**
     *
     * @param aV
     * @param aV1
     * @return A sub-bag from aV (inclusive) to aV1 (exclusive)
     */
    public SortedBag<V> subBag(final V aV, final V aV1)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s : m_list)
            bag.add(s.subBag(aV, aV1));
        // Views keep this union's reordered flag and order, so they group the same way.
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;
    }

    /**
     *
     * @param aV
     * @return A bag containing elements up to aV (exclusive)
     */
    public SortedBag<V> headBag(final V aV)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s : m_list)
            bag.add(s.headBag(aV));
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;
    }

    /**
     *
     * @param aV
     * @return A bag containing the elements after aV (inclusive)
     */
    public SortedBag<V> tailBag(final V aV)
    {
        BagUnion<V> bag = new BagUnion<V>();
        for(SortedBag<V> s : m_list)
            bag.add(s.tailBag(aV));
        bag.reordered = reordered;
        bag.setOrder(getOrder());
        return bag;
    }
    /**
     *
     * @param element
     * @return the next greatest element in the set
     * or null if the element is the last element
     */
    public V next(V element)
    {
        V next = null;
        V bnext;
        for (SortedBag<V> bag : m_list) {
            bnext = bag.next(element);
            // Returns the smallest of the per-bag successors, or null when no bag has one.
            if (bnext != null && (next == null || compare(bnext, next) < 0)) next = bnext;
        }
        return next;
    }
    /**
     *
     * @param element
     * @return the next lowest element in the set
     * null if the element is the first element
     */
    public V prev(V element)
    {
        V prev = null;
        V bprev;
        for(SortedBag<V> bag : m_list){
            bprev = bag.prev(element);
            // Returns the largest of the per-bag predecessors, or null when no bag has one.
            if(bprev != null && (prev == null || compare(bprev, prev)> 0)) prev = bprev;
        }
        return prev;
    }

    /**
     * Returns the number of elements in this collection.
     *
     * @return the number of elements in this collection.
     */
    public int size()
    {
        int count = 0;
        for(SortedBag<V> bag : m_list){
            count += bag.size();
        }
        return count;
    }

    /**
     * Returns <tt>true</tt> if this collection contains no elements.
     *
     * @return <tt>true</tt> if this collection contains no elements.
     */
    public boolean isEmpty()
    {
        for(SortedBag<V> bag : m_list){
            if(!bag.isEmpty()) return false;
        }
        // Also true when there are no bags.
        return true;
    }

    /**
     * Returns <tt>true</tt> if this collection contains the specified
     * element.
     *
     * @param o element whose presence in this collection is to be tested.
     * @return <tt>true</tt> if this set contains the specified element.
     * @throws ClassCastException if the type of the specified element
     *             is incompatible with this collection (optional).
     * @throws NullPointerException if the specified element is null and this
     *             collection does not support null elements (optional).
     */
    public boolean contains(Object o)
    {
        for(SortedBag<V> bag : m_list){
            if(bag.contains(o)) return true;
        }
        return false;
    }

    /**
     * Returns an iterator over the elements in this collection.  There are no
     * guarantees concerning the order in which the elements are returned
     * (unless this collection is an instance of some class that provides a
     * guarantee).
     *
     * @return an <tt>Iterator</tt> over the elements in this collection
     */
    public Iterator<V> iterator()
    {
        return new BagUnionIterator<V>(m_list, m_comparator, getOrder());
    }

    /**
     * Returns an array containing all of the elements in this collection. If
     * the collection makes any guarantees as to what order its elements are
     * returned by its iterator, this method must return the elements in the
     * same order. The returned array's {@linkplain Class#getComponentType
     * runtime component type} is <tt>Object</tt>.
     * <p/>
     * <p>The returned array will be "safe" in that no references to it are
     * maintained by this collection. (In other words, this method must
     * allocate a new array even if this collection is backed by an array).
     * The caller is thus free to modify the returned array.
     * <p/>
     * <p>This method acts as bridge between array-based and collection-based
     * APIs.
     *
     * @return an array containing all of the elements in this collection
     */
    public Object[] toArray()
    {
        // A single bag is delegated to directly, while several are merged through this union's
        // iterator. With no bags the result is an empty array.
        if(m_list.size()>1){
            ArrayList<V> list = new ArrayList<V>(size());
            for(V v : this) list.add(v);
            return list.toArray();
        }else if(m_list.size()==1) return m_list.get(0).toArray();
        return new Object[0];
    }

    /**
     * Returns an array containing all of the elements in this collection whose
     * runtime type is that of the specified array.  If the collection fits in
     * the specified array, it is returned therein.  Otherwise, a new array is
     * allocated with the runtime type of the specified array and the size of
     * this collection.
     * <p/>
     * <p>If the collection fits in the specified array with room to spare
     * (i.e., the array has more elements than the collection), the element in
     * the array immediately following the end of the collection is set to
     * <tt>null</tt>.  This is useful in determining the length of the
     * collection <i>only</i> if the caller knows that the collection does
     * not contain any <tt>null</tt> elements.)
     * <p/>
     * <p>If this collection makes any guarantees as to what order its elements
     * are returned by its iterator, this method must return the elements in
     * the same order.
     *
     * @param aVs the array into which the elements of this collection are to be
     *            stored, if it is big enough; otherwise, a new array of the same
     *            runtime type is allocated for this purpose.
     * @return an array containing the elements of this collection
     * @throws ArrayStoreException  if the runtime type of the specified array is not
     *                              a supertype of the runtime type of every element in this
     *                              collection.
     * @throws NullPointerException if the specified array is null.
     */
    public <T> T[] toArray(T[] aVs)
    {
        if(m_list.size()>1){
            ArrayList<V> list = new ArrayList<V>(size());
            for(V v : this) list.add(v);
            return list.toArray(aVs);
        }else if(m_list.size()==1) return m_list.get(0).toArray(aVs);
        // With no bags the given array is returned untouched.
        return aVs;
    }

    /**
     * Ensures that this collection contains the specified element (optional
     * operation).  Returns <tt>true</tt> if this collection changed as a
     * result of the call.  (Returns <tt>false</tt> if this collection does
     * not permit duplicates and already contains the specified element.)<p>
     * <p/>
     * Collections that support this operation may place limitations on what
     * elements may be added to this collection.  In particular, some
     * collections will refuse to add <tt>null</tt> elements, and others will
     * impose restrictions on the type of elements that may be added.
     * Collection classes should clearly specify in their documentation any
     * restrictions on what elements may be added.<p>
     * <p/>
     * If a collection refuses to add a particular element for any reason
     * other than that it already contains the element, it <i>must</i> throw
     * an exception (rather than returning <tt>false</tt>).  This preserves
     * the invariant that a collection always contains the specified element
     * after this call returns.
     *
     * @param element element whose presence in this collection is to be ensured.
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call.
     * @throws UnsupportedOperationException if the <tt>add</tt> operation
     *                                       is not supported by this collection.
     * @throws ClassCastException            if the class of the specified element
     *                                       prevents it from being added to this collection.
     * @throws NullPointerException          if the specified element is null and this
     *                                       collection does not support null elements.
     * @throws IllegalArgumentException      if some aspect of the specified
     *                                       element prevents it from being added to this collection.
     * @throws IllegalStateException         if the element cannot be added at this
     *                                       time due to insertion restrictions.
     */
    public boolean add(V element)
    {
        // New elements always go into the first bag. With no bags a SortedListBag is created, but
        // m_comparator is not taken from it. Always returns true.
        if(m_list.size()==0){
            m_list.add(new SortedListBag<V>());
        }
        m_list.get(0).add(element);
        return true;
    }

    /**
     * Removes a single instance of the specified element from this
     * collection, if it is present (optional operation).  More formally,
     * removes an element <tt>e</tt> such that
     * <tt>(o==null ?  e==null : o.equals(e))</tt>, if
     * this collection contains one or more such elements.  Returns
     * <tt>true</tt> if this collection contained the specified element (or
     * equivalently, if this collection changed as a result of the call).
     *
     * @param o element to be removed from this collection, if present.
     * @return <tt>true</tt> if an element was removed as a result of this call.
     * @throws ClassCastException            if the type of the specified element
     *                                       is incompatible with this collection (optional).
     * @throws NullPointerException          if the specified element is null and this
     *                                       collection does not support null elements (optional).
     * @throws UnsupportedOperationException if the <tt>remove</tt> operation
     *                                       is not supported by this collection.
     */
    public boolean remove(Object o)
    {
        boolean ret = false;
        for(SortedBag<V> bag : m_list){
            // Uses |= rather than || so every bag is visited. One instance is removed from each
            // bag that holds it.
            ret |= bag.remove(o);
        }
        return ret;
    }

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements
     * in the specified collection.
     *
     * @param aObjects collection to be checked for containment in this collection.
     * @return Returns <tt>true</tt> if this collection contains all of the
     *         elements in the specified collection.
     * @throws ClassCastException   if the types of one or more elements in the
     *                              specified collection are incompatible with this
     *                              collection (optional).
     * @throws NullPointerException if the specified collection contains one
     *                              or more null elements and this collection does not support null
     *                              elements (optional)
     *                              or if the specified collection is null.
     * @see #contains(Object)
     */
    public boolean containsAll(Collection<?> aObjects)
    {
        // An empty collection gives true.
        for (Object lV : aObjects) {
            if (!contains(lV)) return false;
        }
        return true;
    }

    /**
     * Adds all of the elements in the specified collection to this collection
     * (optional operation).
     *
     * @param aVs collection containing elements to be added to this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     * @throws UnsupportedOperationException if the <tt>addAll</tt> operation
     *                                       is not supported by this collection.
     * @throws ClassCastException            if the class of an element in the
     *                                       specified collection prevents it from being added to this
     *                                       collection.
     * @throws NullPointerException          if the specified collection contains
     *                                       one or more null elements and this collection does not support
     *                                       null elements, or if the specified collection is null.
     * @throws IllegalArgumentException      if some aspect of an element in the
     *                                       specified collection prevents it from being added to this
     *                                       collection.
     * @throws IllegalStateException         if not all the elements can be added at
     *                                       this time due to insertion restrictions.
     * @see #add(Object)
     */
    public boolean addAll(Collection<? extends V> aVs)
    {
        if(m_list.size()==0){
            // Always returns true, even for an empty collection.
            m_list.add(new SortedListBag<V>(aVs, null));
        }else m_list.get(0).addAll(aVs);
        return true;
    }

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection (optional operation).  In other words, removes
     * from this collection all of its elements that are not contained in the
     * specified collection.
     *
     * @param aObjects collection containing elements to be retained in this collection.
     * @return <tt>true</tt> if this collection changed as a result of the call.
     * @throws UnsupportedOperationException if the <tt>retainAll</tt> operation
     *                                       is not supported by this Collection.
     * @throws ClassCastException            if the types of one or more elements
     *                                       in this collection are incompatible with the specified
     *                                       collection (optional).
     * @throws NullPointerException          if this collection contains one or
     *                                       more null elements and the specified collection does not support
     *                                       null elements (optional),
     *                                       or if the specified collection is null.
     * @see #remove(Object)
     * @see #contains(Object)
     */
    public boolean retainAll(Collection<?> aObjects)
    {
        boolean ret = false;
        for(SortedBag<V> bag : m_list){
            // Every bag is visited even after one reports a change.
            ret |= bag.retainAll(aObjects);
        }
        return ret;
    }

    /**
     * Removes all this collection's elements that are also contained in the
     * specified collection (optional operation).  After this call returns,
     * this collection will contain no elements in common with the specified
     * collection.
     *
     * @param aObjects collection containing elements to be removed from this collection.
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call.
     * @throws UnsupportedOperationException if the <tt>removeAll</tt> method
     *                                       is not supported by this Collection.
     * @throws ClassCastException            if the types of one or more elements
     *                                       in this collection are incompatible with the specified
     *                                       collection (optional).
     * @throws NullPointerException          if this collection contains one or
     *                                       more null elements and the specified collection does not support
     *                                       null elements (optional),
     *                                       or if the specified collection is null.
     * @see #remove(Object)
     * @see #contains(Object)
     */
    public boolean removeAll(Collection<?> aObjects)
    {
        boolean ret = false;
        for(SortedBag<V> bag : m_list){
            // Every bag is visited even after one reports a change.
            ret |= bag.removeAll(aObjects);
        }
        return ret;
    }

    /**
     * Removes all of the elements from this collection (optional operation).
     * This collection will be empty after this method returns unless it
     * throws an exception.
     *
     * @throws UnsupportedOperationException if the <tt>clear</tt> method is not
     *                                       supported by this collection.
     */
    public void clear()
    {
        for (SortedBag<V> bag : m_list) {
            bag.clear();
        }
    }

    private int compare(V aV, V aV1)
    {
        // With no comparator, elements must be Comparable, otherwise ClassCastException is thrown.
        return m_comparator == null ? ((Comparable<V>) aV).compareTo(aV1) : m_comparator.compare(aV, aV1);
    }

    private void setOrder(Comparator<? super V> order)
    {
        this.m_order = order;
    }

    /**
     * Grouping order is the explicit order once reordered, otherwise the comparator.
     */
    private Comparator<? super V> getOrder()
    {
        if (reordered) return this.m_order;
        else return this.m_comparator;
    }
}
