/*
 * Presents a read-only sorted bag whose values are spread over blocks of a file. A block index
 * gives each block's bounds and record count, and only the first block of the view is held in
 * memory. Other blocks are read on demand through a Reader shared by every view derived from the
 * same bag. tailBag, headBag and reorder build views that narrow the block set and the first/last
 * bounds. size, iteration and lookups combine the in-memory block with blocks read from disk,
 * trimming the block that holds the upper bound. The Collection mutators other than clear throw,
 * and close closes the shared reader.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.GroupIterator;
import com.telrinia.utils.data.SortedBag;
import com.telrinia.utils.data.SortedListBag;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class PersistentSortedBag<V> implements SortedBag<V>
{
   /**
    * A null comparator means natural ordering; see compare(V, V).
    */
   private Comparator<? super V> comparator;
   private Reader<V> reader;
   /**
    * Blocks of this view; the first entry's contents are already in currentBag, so size and the
    * iterator skip that entry.
    */
   private BlockIndex<V> blockIndex;
   /**
    * Bounds of the view; both are null when the view is empty.
    */
   private V first, last;
   /**
    * Contents of the view's first block, possibly narrowed by tailBag or headBag.
    */
   private SortedBag<V> currentBag;

   /** Creates a PersistentSortedBag with the specified collection block file
     *
     * @param recfile The collection block file
    */
   public PersistentSortedBag(CollectionBlockFile<V> recfile)  throws IOException
   {
      comparator = recfile.comparator();
      reader = recfile.getReader();
      blockIndex = recfile.getBlockIndex();
      if (!blockIndex.isEmpty())
      {
         first = blockIndex.first().getFirst();
         last = blockIndex.last().getLast();
         // Only the first block is read here; other blocks are read when a method needs them.
         currentBag = new SortedListBag<V>(read(blockIndex.first()), comparator, true);
      }
      else currentBag = new SortedListBag<V>(comparator);
   }

   private PersistentSortedBag(PersistentSortedBag<V> rs, V head, V tail, SortedSet<BlockRecord<V>> bset, SortedBag<V> cset)
   {
      comparator = rs.comparator;
      reader = rs.reader;
      // The cast relies on blockIndex.tailSet and headSet returning BlockIndex instances; any
      // other SortedSet fails here with ClassCastException.
      blockIndex = (BlockIndex<V>)bset;
      first = head;
      last = tail;
      currentBag = cset;
   }

   private PersistentSortedBag(PersistentSortedBag<V> rs, Comparator<? super V> c)
   {
      comparator = c;
      // The reader is the same object as the source's, so closing either bag closes it for both.
      reader = rs.reader;
      blockIndex = rs.blockIndex.reorder(c);
      first = rs.first;
      last = rs.last;
      currentBag = rs.currentBag != null ? rs.currentBag.reorder(c) : null;
   }

   public void useMemory(int sz) {reader.useMemory(sz);}

   public V first()
   {
      return first;
   }

   public V last()
   {
      return last;
   }

   public int size()
   {
      // Counts the in-memory block, then the stored counts of whole blocks between the first and
      // last block, then the part of the last block not beyond last. Example: currentBag 10, one
      // middle block of 8, and a last block with 3 elements below last plus 2 copies of last gives
      // 10 + 8 + 3 + 2 = 23.
      int sz = currentBag.size();

      if (!blockIndex.isEmpty())
      {
         BlockRecord<V> fbr = blockIndex.first();
         BlockRecord<V> lbr = blockIndex.last();

         for (BlockRecord<V> br : blockIndex)
         {
            // The first block is already counted through currentBag; the loop stops at the last
            // block, which is counted separately below.
            if ((br == fbr) || ((br != null) && (compare(br, fbr) == 0)))
               continue;
            else if ((br == lbr) || ((br != null) && (compare(br, lbr) == 0)))
               break;
            else
               sz += br.getRecordCount();
         }
         // With a single block, currentBag alone is the answer.
         if ((fbr == lbr) || (fbr == null) || (compare(fbr, lbr) == 0))
            return sz;

         // The last block lies wholly within the bound, so its stored count is used without
         // reading it.
         if (compare(lbr.getLast(), last) <= 0)
         {
            sz += lbr.getRecordCount();
            return sz;
         }

         //We really need to read the block to find out how many records are not included
         //in the bag
         SortedListBag<V> bag = new SortedListBag<V>(read(lbr), comparator, true);
         SortedBag<V> headBag = bag.headBag(last);

         // Copies equal to last are added on top of the elements below it, since a bag may hold
         // duplicates.
         sz += headBag.size() + groupSize(bag.getGroup(last));
      }

      return sz;
   }

   public boolean contains(Object o)
   {
      // The probe finds the first block that can hold o; the first block is answered from memory,
      // while any other block is read from disk on each call.
      SortedSet<BlockRecord<V>> set = blockIndex.tailSet(new BlockRecord<V>((V)o));
      if (!set.isEmpty())
      {
         if (compare(set.first(), blockIndex.first()) == 0)
            return currentBag.contains(o);
         else
         {
            SortedBag<V> nbag = new SortedListBag<V>(read(set.first()), comparator, true);
            return nbag.contains(o);
         }
      }
      return false;
   }

   public SortedBag<V> tailBag(V aV)
   {
      // When the view is empty or aV is at or before its first element, the whole view qualifies
      // and this is returned.
      if (first != null && compare(first, aV) < 0)
      {
         SortedSet<BlockRecord<V>> bset = blockIndex;
         SortedBag<V> cbag = currentBag.tailBag(aV);
         V head, tail;
         head = cbag.isEmpty() ? null : cbag.first();
         tail = last;

         // Nothing in memory reaches aV, so the block found by the probe becomes the in-memory
         // part; its entry stays first in bset, so the iterator skips it.
         if (head == null)
         {
            bset = blockIndex.tailSet(new BlockRecord<V>(aV));
            if (!bset.isEmpty() && (compare(bset.first(), blockIndex.first()) != 0))
            {
               cbag = new SortedListBag<V>(read(bset.first()), comparator, true).tailBag(aV);
               head = cbag.first();
            }
         }
         // No element reaches aV, so the view is empty with both bounds null.
         if (head == null)
            tail = null;
         return new PersistentSortedBag<V>(this, head, tail, bset, cbag);
      }
      return this;
   }

   public SortedBag<V> headBag(V aV)
   {
      // Returns this when the view is empty or aV lies beyond its last element.
      if (last != null && compare(last, aV) > 0)
      {
         SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord<V>(aV));
         SortedBag<V> cbag = currentBag.headBag(aV);

         V head = first, tail = null;
         SortedBag<V> lset = cbag;
         // The new tail comes from the last kept block, which has to be read unless it is the
         // in-memory first block.
         if (!bset.isEmpty() && (compare(blockIndex.first(), bset.last()) != 0))
            lset = new SortedListBag<V>(read(bset.last()), comparator, true).headBag(aV);
         if (!lset.isEmpty())
            tail = lset.last();
         // Nothing lies below aV, so the view is empty with both bounds null.
         if (tail == null)
            head = null;
         return new PersistentSortedBag<V>(this, head, tail, bset, cbag);
      }
      return this;
   }

   public SortedBag<V> subBag(V aV, V aV1)
   {
      return tailBag(aV).headBag(aV1);
   }

   public V next(V element)
   {
      // Looks in memory first; failing that, blocks from the probe position onward are read one at
      // a time until one yields a successor, and null is returned if none does.
      V ret = currentBag.next(element);
      if (ret == null)
      {
         SortedSet<BlockRecord<V>> bset = blockIndex.tailSet(new BlockRecord<V>(element));

         for (Iterator iter = bset.iterator(); iter.hasNext();)
         {
            BlockRecord<V> br = (BlockRecord<V>)iter.next();
            SortedBag<V> cbag = new SortedListBag<V>(read(br), comparator, true);
            ret = cbag.next(element);
            if (ret != null)
               break;
         }
      }
      return ret;
   }

   public V prev(V element)
   {
      V ret = currentBag.prev(element);
      // When the in-memory answer is that block's own last element, the block preceding the probe
      // position is read and asked instead, unless that block is the first one.
      if (ret != null && ret == currentBag.last())
      {
         SortedSet<BlockRecord<V>> bset = blockIndex.headSet(new BlockRecord<V>(element));

         if (!bset.isEmpty() && (compare(blockIndex.first(), bset.last()) != 0))
         {
            ret = new SortedListBag<V>(read(bset.last()), comparator, true).prev(element);
         }
      }
      return ret;
   }

   public Iterator<V> iterator()
   {
      // The iterator is bounded by last, so the block that passes it is trimmed.
      return new PersistentSortedBagIterator(currentBag, blockIndex, last);
   }

   public PersistentSortedBag<V> reorder(Comparator<? super V> c)
   {
      return new PersistentSortedBag<V>(this, c);
   }

   public int getCount(V element)
   {
      int count = 0;
      // Counts every copy by draining a group over tailBag(element); the count is zero when
      // element is absent.
      Group<V> grp = getGroup(element);

      if (grp != null)
      {
         while (grp.hasNext())
         {
            grp.next();
            count++;
         }
      }
      return count;
   }

   public Group<V> getGroup(V key)
   {
      // The group yields the leading run of tailBag(key) that compares equal to key.
      return new PSBGroup(key, tailBag(key).iterator());
   }

   public Iterator<Group<V>> groupBy(Comparator<? super V> c)
   {
      // A null comparator groups by the bag's own ordering.
      if (c == null)
         c = comparator;
      return new GroupIterator<V>(iterator(), c);
   }

   public boolean isEmpty()
   {
      // Decided from the in-memory portion alone, without reading any block.
      return currentBag.isEmpty();
   }

   public Comparator<? super V> comparator()
   {
      return comparator;
   }

   public void clear()
   {
      // Clearing closes the reader and drops the index and in-memory contents; see close.
      close();
   }

   /**
    * The bag is read-only: this and the other mutators, and containsAll, throw.
    */
   public boolean add(V aV)
   {
      throw new NotImplementedException();
   }

   public boolean remove(Object o)
   {
      throw new NotImplementedException();
   }

   public boolean containsAll(Collection<?> aObjects)
   {
      throw new NotImplementedException();
   }

   public boolean addAll(Collection<? extends V> aVs)
   {
      throw new NotImplementedException();
   }

   public boolean retainAll(Collection<?> aObjects)
   {
      throw new NotImplementedException();
   }

   public boolean removeAll(Collection<?> aObjects)
   {
      throw new NotImplementedException();
   }

   public Object[] toArray()
   {
      throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
   }

   public <T> T[] toArray(T[] aTs)
   {
      throw new UnsupportedOperationException("PersistantSortedBag.toArray method is not supported !!!");
   }

   /**
    * Walks an iterator positioned at the key and yields elements while they compare equal to it.
    * The first differing element ends the group by dropping the iterator, so that element is
    * consumed.
    */
   class PSBGroup implements Group<V>
   {
      private V first, next;
      private Iterator<V> viter;

      public PSBGroup(V aFirst, Iterator<V> iter)
      {
         next = null;
         viter = iter;
         first = aFirst;
      }

      public boolean hasNext()
      {
         // Reads at most one element ahead and holds it in next until next() hands it out.
         if ((next == null) && (viter != null) && viter.hasNext())
         {
            V v = viter.next();
            if (compare(v, first) == 0)
               next = v;
            else
               viter = null;
         }
         return (next != null);
      }

      public V next()
      {
         // Calling next() without first calling hasNext() still works, because hasNext() is
         // invoked here.
         if (next == null && !hasNext())
            throw new NoSuchElementException();
         V ret = next;
         next = null;
         return ret;
      }

      public V key()
      {
         return first;
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }

   /**
    * An IOException from the reader is ignored, and the index and in-memory contents are cleared
    * regardless.
    */
   public void close()
   {
      try
      {
         if (reader != null)
         {
            reader.close();
            // Nulling the reader makes a second close on this object skip the reader.
            reader = null;
         }
      }
      catch (IOException e) {}
      blockIndex.clear();
      currentBag.clear();
      first = last = null;
   }

   private int groupSize(Group<V> grp)
   {
      int size = 0;
      while (grp.hasNext())
      {
         grp.next();
         size++;
      }
      return size;
   }

   /**
    * With a null comparator, V must implement Comparable, or a ClassCastException follows.
    */
   private int compare(V aV, V aV1)
   {
      return (comparator == null ? ((Comparable)aV).compareTo(aV1) : comparator.compare(aV, aV1));
   }

   /**
    * Block records are compared with the index's own comparator; this is how the first and last
    * blocks are recognised.
    */
   private final int compare(BlockRecord<V> aV, BlockRecord<V> aV1)
   {
      Comparator<? super BlockRecord<V>> c = blockIndex.comparator();
      return (c == null ? ((Comparable)aV).compareTo(aV1) : c.compare(aV, aV1));
   }

   private List<V> read(BlockRecord<V> record)
   {
      // Casting to long before multiplying keeps offsets from overflowing int: block 300000 of
      // size 65536 starts at 19,660,800,000, beyond the int range.
      long pos = ((long)record.getBlockNum())*record.getBlockSize();
      return reader.read(pos);
   }

   private void readAhead(BlockRecord<V> record)
   {
      // Prefetching happens only with a ConcurrentReader; a null record means no block remains.
      if (record != null && (reader instanceof ConcurrentReader))
      {
         long pos = ((long)record.getBlockNum())*record.getBlockSize();
         ((ConcurrentReader)reader).readAhead(pos);
      }
   }

   /**
    * Walks the in-memory block, then each later block of the index in order, prefetching one block
    * ahead and trimming the block that passes tail.
    */
   class PersistentSortedBagIterator implements Iterator<V>
   {
      private SortedBag<V> cbag;
      private V tail;
      private Iterator<V> citer;
      private Iterator<BlockRecord<V>> biter;
      /**
       * The block to load once citer runs out; null when none remain.
       */
      private BlockRecord<V> nextBlock;

      PersistentSortedBagIterator(SortedBag<V> aCbag, SortedSet<BlockRecord<V>> aBset, V aTail)
      {
         cbag = aCbag;
         tail = aTail;
         citer = cbag.iterator();
         biter = aBset.iterator();
         // The first call discards the first index entry, whose contents are already in cbag; the
         // second call selects the following block and prefetches it.
         nextBlock();
         readAhead(nextBlock());
      }

      public boolean hasNext()
      {
         // True while a block remains, even before that block is read and trimmed.
         return citer.hasNext() || hasNextBlock();
      }

      private boolean hasNextBlock()
      {
         return (nextBlock != null);
      }

      private BlockRecord<V> nextBlock()
      {
         nextBlock = (biter.hasNext() ? biter.next() : null);
         return nextBlock;
      }

      public V next()
      {
         if (citer.hasNext())
            return citer.next();

         if (!hasNextBlock())
            throw new NoSuchElementException();

         {  //scope the variable
            BlockRecord<V> blockRecord = nextBlock;
            cbag = new SortedListBag<V>(read(blockRecord), comparator, true);

            // A block reaching beyond tail is cut so that every copy of tail stays and nothing
            // greater does. Example: block [5, 7, 7, 9] with tail 7 groups into 7 and 9, and
            // headBag(9) keeps [5, 7, 7].
            if (!cbag.isEmpty() && (compare(cbag.last(), tail) > 0))
            {
               SortedBag<V> tailBag = cbag.tailBag(tail);
               Iterator<Group<V>> iter = tailBag.groupBy(null);
               int cmp = compare(iter.next().key(), tail);

               if ((cmp == 0) && iter.hasNext())
               {
                  cbag = cbag.headBag(iter.next().key());
               }
               else
               {
                  cbag = cbag.headBag(tail);
               }
            }
            citer = cbag.iterator();
            // Prefetches the following block while this one's records are consumed.
            readAhead(nextBlock());
            return citer.next();
         }
      }

      public void remove()
      {
         throw new NotImplementedException();
      }
   }
}
