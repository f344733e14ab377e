/*
 * Lazily joins two sorted bags by key: each left element in a run of keys that compare equal is
 * paired with every right element of the same run, and each pair that passes the optional
 * constraint becomes one result through the combiner. With include, runs found on only one side
 * also yield results, paired with null. Nothing is stored: iteration, first, last and isEmpty each
 * rerun crossProduct, a merge walk over a CrossProductState holding one pointer and one shrinking
 * sub-bag per side. Each run it finds is wrapped in a CrossProductGroup that produces that run's
 * results.
 */
package com.telrinia.utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** This is a SortedBag that combines the elements of 2 other SortedBag objects.
 *  In general cross Product will include elements which are present in 2 Sorted Bags being cross producted
 */
public class CrossProduct<V> implements SortedBag<V>
{
  /**
   * Builds one result from a left and a right element of equal key; in outer mode the missing side
   * is passed as null, and a null result is skipped.
   */
  public interface Combine<V>
  {
    public V combine(V left, V right);
  }
  /**
   * Tested on each pair before combining; a rejected pair yields nothing, a null constraint
   * accepts every pair, and either argument may be null for unmatched runs.
   */
  public interface Constraint<V>
  {
    public boolean eval(V left, V right);
  }

  private Constraint<V> constraint;

  public Constraint getConstraint() {
    return constraint;
  }

  /**
   * CrossProductGroup reads this field for every pair, so a change affects iteration already under
   * way; derived views copy the value when created and do not see later changes.
   */
  public void setConstraint(Constraint aConstraint) {
    this.constraint = aConstraint;
  }

  private Combine<V> combiner;

  private SortedBag<V> lBag, rBag;
  private Comparator<V> comparator;
  private boolean left = false;
  private boolean right = false;


  public CrossProduct(SortedBag<V> lBag, SortedBag<V> rBag, Combine<V> combiner)
  {
    this.lBag = lBag;
    this.rBag = rBag;
    this.combiner = combiner;
  }

  public CrossProduct(SortedBag<V> lBag, SortedBag<V> rBag, Combine<V> combiner, Comparator<V> comp)
  {
    this.lBag = lBag.reorder(comp);
    this.rBag = rBag.reorder(comp);
    this.combiner = combiner;
    this.comparator = comp;
  }

  /**
   * Outer-join switches: aLeft keeps left runs with no equal right element, each left element
   * combined with null; aRight does the same for right runs; both give a full outer join.
   */
  public void include(boolean aLeft, boolean aRight)
  {
    this.left = aLeft;
    this.right = aRight;
  }

  public V first()
  {
    // The forward walk stops at the first run that yields anything; the walk itself never throws,
    // so an empty join is reported here.
    CrossProductState cps = new CrossProductState(lBag, rBag, true);
    crossProduct(cps, true);
    if (cps.xProductGroup == null || !cps.xProductGroup.hasNext())
      throw new NoSuchElementException();
    return cps.xProductGroup.next();
  }

  public V last()
  {
    // The backward walk stops at the highest-keyed run that yields anything, and the first
    // combination that run produces is returned.
    CrossProductState cps = new CrossProductState(lBag, rBag, false);
    crossProduct(cps, false);
    if (cps.xProductGroup == null || !cps.xProductGroup.hasNext())
      throw new NoSuchElementException();
    return cps.xProductGroup.next();
  }

  public SortedBag<V> headBag(V toElement)
  {
    // Both sources are cut by the same bound and wrapped in a new join that copies flags, combiner
    // and constraint.
    return new CrossProduct<V>(this, lBag.headBag(toElement), rBag.headBag(toElement));
  }

  public SortedBag<V> tailBag(V fromElement)
  {
    return new CrossProduct<V>(this, lBag.tailBag(fromElement), rBag.tailBag(fromElement));
  }

  public SortedBag<V> subBag(V fromElement, V toElement)
  {
    return new CrossProduct<V>(this, 
      lBag.subBag(fromElement, toElement),
      rBag.subBag(fromElement, toElement));
  }

  public V prev(V element)
  {
  	try {
  	  // The greatest result below element is the last of the join over both head bags; an empty
  	  // join becomes null.
  	  return new CrossProduct<V>(this, 
            lBag.headBag(element), 
            rBag.headBag(element)).last();
  	} catch (NoSuchElementException e) {
  	  return null;
  	}
  }

  public V next(V element)
  {
  	V lnext = lBag.next(element);
  	V rnext = rBag.next(element);
  	if(lnext == null && rnext == null)
  	  return null;
  	SortedBag<V> lsubBag = lnext == null ? null : lBag.tailBag(lnext);
  	SortedBag<V> rsubBag = rnext == null ? null : rBag.tailBag(rnext);
  	// In outer mode an exhausted side is replaced by an empty bag so the other side's unmatched
  	// runs still count: with right set, lnext null and rnext r, the join yields combine(null, x)
  	// for each x in r's run that passes the constraint.
  	if(lsubBag == null && right && rsubBag != null)
  	  lsubBag = new SortedListBag<V>(lBag.comparator());
  	if(rsubBag == null && left && lsubBag != null)
  	  rsubBag = new SortedListBag<V>(rBag.comparator());
  	if(lsubBag == null || rsubBag == null)
  	  return null;
  	try {
  	  return new CrossProduct<V>(this, lsubBag, rsubBag).first();
  	} catch (NoSuchElementException e) {
  	  return null;
  	}
  }

  public Iterator<V> iterator()
  {
    return new CrossProductIterator();
  }

  public int size()
  {
    int i = 0;
    for (V v : this)
    {
      i++;
    }
    return i;
  }

  public boolean isEmpty()
  {
    CrossProductState cps = new CrossProductState(lBag, rBag, true);
    crossProduct(cps, true);
    return cps.xProductGroup == null || !cps.xProductGroup.hasNext();
  }

  public boolean contains(Object o)
  {
    try
    {
      // The first result at or above o must compare equal to o; any exception, such as
      // NoSuchElementException from an empty tail, counts as absent.
      V v = tailBag((V) o).first();
      return compare(v, (V) o) == 0;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public Object[] toArray()
  {
    List<V> list = new ArrayList<V>();
    for (V v : this)
    {
      list.add(v);
    }
    return list.toArray();
  }

  public <T> T[] toArray(T[] aTs)
  {
    List<V> list = new ArrayList<V>();
    for (V v : this)
    {
      list.add(v);
    }
    return list.toArray(aTs);
  }

  public boolean containsAll(Collection<?> aObjects)
  {
    for (Object o : aObjects)
    {
      if (!contains(o))
        return false;
    }
    return true;
  }

  public boolean retainAll(Collection<?> aObjects)
  {
    throw new UnsupportedOperationException();
  }

  public void clear()
  {
    lBag.clear();
    rBag.clear();
  }

  public Comparator<? super V> comparator()
  {
    return lBag.comparator();
  }

  public int getCount(V element)
  {
    Group<V> cpg = getGroup(element);
    int count = 0;
    while (cpg.hasNext())
    {
      cpg.next();
      count++;
    }
    return count;
  }

  public boolean add(V element)
  {
    throw new UnsupportedOperationException();
  }

  public boolean addAll(Collection<? extends V> elements)
  {
    throw new UnsupportedOperationException();
  }

  public boolean remove(Object element)
  {
    throw new UnsupportedOperationException();
  }

  public boolean removeAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  public Iterator<Group<V>> groupBy(Comparator<? super V> c)
  {
    return new GroupIterator<V>(iterator(), c == null ? comparator() : c);
  }

  /**
   * Returns a group of all elements which are considered equal to the
   * specified element based on the comparator.
   */
  public Group<V> getGroup(V key)
  {
    // A side's group is kept only if the other side has the key or outer mode keeps that side
    // alone. Example: left false, key only in the left bag: rHas is false so lg becomes null, rg
    // is passed but empty, and the group yields nothing.
    Group<V> lg = lBag.getGroup(key);
    Group<V> rg = rBag.getGroup(key);
    boolean lHas = lg.hasNext(), rHas = rg.hasNext();
    return new CrossProductGroup(rHas || left ? lg : null, lHas || right ? rg : null, rBag);
  }

  public SortedBag<V> reorder(Comparator<? super V> c)
  {
    return new CrossProduct<V>(this, lBag.reorder(c), rBag.reorder(c));
  }

   private CrossProduct(CrossProduct<V> cp, SortedBag<V> lBag, SortedBag<V> rBag)
    {
      this.lBag = lBag;
      this.rBag = rBag;
      this.left = cp.left;
      this.right = cp.right;
      this.combiner = cp.combiner;
      this.constraint = cp.constraint;
    }

  // Advances the state's pointers until a non-empty group is found or both bags are exhausted.
  private void crossProduct(CrossProductState s, boolean first)
  {
    SortedBag<V> lbag = s.lbag;
    SortedBag<V> rbag = s.rbag;

    while (true)
    {
      if (s.lPtr == null && s.rPtr == null)
        break;
      // backward, the larger pointer moves: the comparison is turned round
      int cmp = 0;
      V lOld = s.lPtr, rOld = s.rPtr;
      // Equal keys form a joined group; otherwise an unmatched side, or a side whose partner
      // pointer is null, forms a group only when its outer flag is set.
      if (s.lPtr != null && s.rPtr != null && (cmp = first ? compare(s.lPtr, s.rPtr) : compare(s.rPtr, s.lPtr)) == 0)
      {
        s.xProductGroup = new CrossProductGroup(lbag.getGroup(s.lPtr), rbag.getGroup(s.rPtr), rbag);
      }
      else if ((cmp < 0 || s.rPtr == null) && left)
      {
        s.xProductGroup = new CrossProductGroup(lbag.getGroup(s.lPtr), null, rbag);
      }
      else if ((cmp > 0 || s.lPtr == null) && right)
      {
        s.xProductGroup = new CrossProductGroup(null, rbag.getGroup(s.rPtr), rbag);
      }

      if (s.lPtr == null)
      {
        s.rPtr = right ? adjuscentElement(rbag, s.rPtr, first) : null;
      }
      else if (s.rPtr == null)
      {
        s.lPtr = left ? adjuscentElement(lbag, s.lPtr, first) : null;
      }
      else if (cmp == 0)
      {
        s.rPtr = adjuscentElement(rbag, s.rPtr, first);
        s.lPtr = adjuscentElement(lbag, s.lPtr, first);
      }
      else if (cmp < 0)
      {
        // The lagging pointer catches up: in outer mode it steps one element so its unmatched run
        // is emitted, otherwise it jumps to the partner's key. Forward example, left off: lPtr 3
        // and rPtr 5 move lPtr to the first left element at or above 5.
        s.lPtr = left ? adjuscentElement(lbag, s.lPtr, first) :
          locateElement(lbag, s.rPtr, first);
      }
      else
      {
        s.rPtr = right ? adjuscentElement(rbag, s.rPtr, first) :
          locateElement(rbag, s.lPtr, first);
      }

      // tailBag keeps the new pointer, so forward cuts are always made; headBag(lOld) drops lOld
      // itself, so backward a side is cut only when its pointer moved, else its current run would
      // be lost.
      if (s.lPtr != null && (first || compare(s.lPtr, lOld) != 0))
        lbag = first ? lbag.tailBag(s.lPtr) : lbag.headBag(lOld);

      if (s.rPtr != null && (first || compare(s.rPtr, rOld) != 0))
        rbag = first ? rbag.tailBag(s.rPtr) : rbag.headBag(rOld);
      // A group whose pairs are all rejected or null is dropped and the walk goes on.
      if(s.xProductGroup != null && s.xProductGroup.hasNext())
  	     break;
      s.xProductGroup = null;
    }

    s.lbag = lbag;
    s.rbag = rbag;
  }

  private int compare(V aV, V aV1)
  {
    Comparator<? super V> comp = lBag.comparator();
    return comp == null ? ((Comparable) aV).compareTo(aV1) : comp.compare(aV, aV1);
  }

  private V locateElement(SortedBag<V> set, V current, boolean first)
  {
    return first ? firstElement(set, current) : lastElement(set, current);
  }

  private V adjuscentElement(SortedBag<V> bag, V current, boolean next)
  {
    return next ? bag.next(current) : bag.prev(current);
  }

  private V firstElement(SortedBag<V> bag, V current)
  {
    if (current == null)
    {
      return bag.isEmpty() ? null : bag.first();
    }
    SortedBag<V> tail = bag.tailBag(current);
    return tail.isEmpty() ? null : tail.first();
  }

  private V lastElement(SortedBag<V> bag, V current)
  {
    if (current == null)
    {
      return bag.isEmpty() ? null : bag.last();
    }
    if (bag.contains(current))
      return current;
    SortedBag<V> head = bag.headBag(current);
    return head.isEmpty() ? null : head.last();
  }

  private V nextElement(SortedBag<V> bag, V current)
  {
    if (current != null)
    {
      Iterator<Group<V>> tail = bag.tailBag(current).groupBy(null);
      if (tail.hasNext())
      {
        V v = tail.next().next();
        if (!v.equals(current))
          return v;
      }
      if (tail.hasNext())
        return tail.next().next();
    }
    return null;
  }

  private V prevElement(SortedBag<V> bag, V current)
  {
    if (current != null)
    {
      SortedBag<V> head = bag.headBag(current);
      return head.isEmpty() ? null : head.last();
    }
    return null;
  }

  /**
   * Resumable position of one walk: the group last found, one pointer per side and the sub-bags
   * still unwalked; pointers start on each bag's first element, or last for a backward walk, and
   * are null for an empty bag.
   */
  class CrossProductState
  {
    CrossProductGroup xProductGroup = null;
    V lPtr, rPtr;
    SortedBag<V> lbag;
    SortedBag<V> rbag;

    private CrossProductState(SortedBag<V> lBag, SortedBag<V> rBag, boolean first)
    {
      lPtr = locateElement(lBag, null, first);
      rPtr = locateElement(rBag, null, first);
      lbag = lBag;
      rbag = rBag;
    }
  }


  /**
   * next buffers one look-ahead result and null there means nothing is buffered; when the current
   * group runs dry, fill calls crossProduct for the next run.
   */
  class CrossProductIterator implements Iterator<V>
  {
    CrossProductState state;
    V next;

    public CrossProductIterator()
    {
      state = new CrossProductState(lBag, rBag, true);
      fill();
    }

    public boolean hasNext()
    {
      if (next == null)
      {
        if (state.xProductGroup != null && !state.xProductGroup.hasNext())
        {
          fill();
        }
        this.next = state.xProductGroup != null ? state.xProductGroup.next() : null;
      }
      return next != null;
    }

    public V next()
    {
      if (!hasNext())
        throw new NoSuchElementException();
      V ret = next;
      next = null;
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private void fill()
    {
      state.xProductGroup = null;
      crossProduct(state, true);
    }

  }

  /**
   * All results for one key: each left element in turn is paired with every right element, the
   * right group being refetched from rightBag per left element because it is used up after one
   * pass.
   */
  class CrossProductGroup implements Group<V>
  {
    private Group<V> left;
    private Group<V> right;
    private SortedBag<V> rightBag;
    private V first;


    private V currentLeft;
    private V next;

    private CrossProductGroup(Group<V> aLeft, Group<V> aRight, SortedBag<V> aRightBag)
    {
      // empty groups are treated as absent, as the user may create this
      // class by passing empty Groups
      this.left = aLeft != null && aLeft.hasNext() ? aLeft : null;

      this.right = aRight != null && aRight.hasNext() ? aRight : null;

      rightBag = aRightBag;
      first = aLeft != null ? aLeft.key() : aRight != null ? aRight.key() : null;
      advanceLeft();
    }

    public boolean hasNext()
    {
      while (next == null && (currentLeft != null || (left == null && right != null)))
      {
        V r = null;
        if (right != null)
        {
          // Right group used up: move to the next left element and refetch the right group; in
          // right-only mode this ends the group.
          if (!right.hasNext())
          {
            if (left != null)
            {
              advanceLeft();
              resetRight();
            }
            else
              break;
            continue;
          }
          else
            r = right.next();
        }
        // A rejected pair leaves next null and the loop continues; in left-only mode r stays null
        // and advanceLeft steps after each pair.
        if (constraint == null || constraint.eval(currentLeft, r))
        next = combiner.combine(currentLeft, r);

        if (right == null)
          advanceLeft();
      }
      return next != null;
    }

    public V next()
    {
      if (next == null && !hasNext())
        throw new NoSuchElementException();

      V ret = next;
      next = null;
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public V key()
    {
      return first;
    }

    private void advanceLeft()
    {
      currentLeft = left != null && left.hasNext() ? left.next() : null;
    }

    private void resetRight()
    {
      if (currentLeft != null && right != null)
      {
        right = rightBag.getGroup(first);

      }
    }
  }

}
