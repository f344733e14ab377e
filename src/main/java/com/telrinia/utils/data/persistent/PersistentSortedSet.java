/*
 * Presents a read-only sorted set spread over file blocks. The first block of the view is held in
 * a SortedArraySet, and other blocks are read through a reader shared by every derived view. The
 * block index gives each block's bounds and record count, which size uses to avoid reading blocks,
 * while first and last bound the view. tailSet, headSet and reorder build narrowed views, and the
 * iterator trims the block holding the upper bound. The Collection mutators other than clear
 * throw, and close closes the shared reader.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedArraySet;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class PersistentSortedSet<V> implements SortedSet<V>, Closeable
{
   private Comparator<? super V> comparator;
   private Reader<V> reader;
   private BlockIndex<V> blockSet;
   private V first, last;
   /**
    * The first entry's contents are already in currentSet, so size and the iterator skip that
    * entry.
    */
   private SortedSet<V> currentSet;

   /** Creates a PersistentSortedSet with the specified collection block file
     *
     * @param recfile The collection block file
    */
   public PersistentSortedSet(CollectionBlockFile<V> recfile)  throws IOException
   {
      comparator = recfile.comparator();
      reader = recfile.getReader();
      blockSet = recfile.getBlockIndex();
      if (!blockSet.isEmpty())
      {
         first = blockSet.first().getFirst();
         last = blockSet.last().getLast();
         // Only the first block is read here; other blocks are read on demand.
         currentSet = new SortedArraySet<V>(read(blockSet.first()), comparator, true);
      }
      else currentSet = new SortedArraySet<V>(comparator);
   }

   private PersistentSortedSet(PersistentSortedSet<V> rs, V head, V tail, SortedSet<BlockRecord<V>> bset, SortedSet<V> cset)
   {
      comparator = rs.comparator;
      reader = rs.reader;
      // The cast relies on blockSet.tailSet and headSet returning BlockIndex instances; any other
      // SortedSet throws ClassCastException.
      blockSet = (BlockIndex<V>)bset;
      first = head;
      last = tail;
      currentSet = cset;
   }

   private PersistentSortedSet(PersistentSortedSet<V> rs, Comparator<? super V> c)
   {
      comparator = c;
      // The reader is the same object as the source's, so closing either set closes it for both.
      reader = rs.reader;
      blockSet = rs.blockSet.reorder(c);
      first = rs.first;
      last = rs.last;
      // Builds the in-memory part as a SortedArraySet ordered by c; the index is reordered
      // separately above.
      currentSet = rs.currentSet != null ? new SortedArraySet<V>(rs.currentSet, c, true) : null;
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
      // Counts the in-memory block, then the stored counts of blocks between the first and last
      // block, then the part of the last block not beyond last.
      int sz = currentSet.size();

      if (!blockSet.isEmpty())
      {
         BlockRecord<V> fbr = blockSet.first();
         BlockRecord<V> lbr = blockSet.last();

         for (BlockRecord<V> br : blockSet)
         {
            if ((br == fbr) || ((br != null) && (compare(br, fbr) == 0)))
               continue;
            else if ((br == lbr) || ((br != null) && (compare(br, lbr) == 0)))
               break;
            else
               sz += br.getRecordCount();
         }
         if ((fbr == lbr) || (fbr == null) || (compare(fbr, lbr) == 0))
            return sz;

         // The last block lies wholly within the bound, so its stored count is used without
         // reading it.
         if (compare(lbr.getLast(), last) <= 0)
         {
            sz += lbr.getRecordCount();
            return sz;
         }

         //We really need to read the block to find out how many records are not included in the set
         SortedArraySet<V> set = new SortedArraySet<V>(read(lbr), comparator, true);
         SortedSet<V> tailSet = set.tailSet(last);

         // Takes the block's count, minus the records at or after last, plus one if last itself is
         // present. Example: a block of 6 whose tail from 30 is [30, 40, 50] adds 6 - 3 + 1 = 4.
         sz += lbr.getRecordCount() - tailSet.size();
         if ((!tailSet.isEmpty()) && (compare(tailSet.first(), last) == 0))
            sz++;
      }

      return sz;
   }

   public boolean contains(Object o)
   {
      // Values beyond last are rejected before the index is touched, and so is every value when
      // the view is empty.
      if (last == null || compare(last, (V)o) < 0)
         return false;
      // The probe finds the first block that can hold o; the first block is answered from memory,
      // while any other block is read from disk.
      SortedSet<BlockRecord<V>> set = blockSet.tailSet(new BlockRecord<V>((V)o));
      if (!set.isEmpty())
      {
         if (compare(set.first(), blockSet.first()) == 0)
            return currentSet.contains(o);
         else
         {
            SortedSet<V> nset = new SortedArraySet<V>(read(set.first()), comparator, true);
            return nset.contains(o);
         }
      }
      return false;
   }

   public SortedSet<V> tailSet(V aV)
   {
      // Unlike the bag, this has no shortcut: the view is always rebuilt, even when aV precedes
      // first.
      SortedSet<BlockRecord<V>> bset = blockSet.tailSet(new BlockRecord<V>(aV));
      SortedSet<V> cset = currentSet.tailSet(aV);
      V head, tail;
      head = cset.isEmpty() ? null : cset.first();
      tail = last;

      // When the probe lands past the first block, that block is read and becomes the in-memory
      // part.
      if (!bset.isEmpty() && (compare(bset.first(), blockSet.first()) != 0))
      {
         SortedSet<V> block = new SortedArraySet<V>(read(bset.first()), comparator, true);
         cset = block.tailSet(aV);
         // cut the block after the view's last record
         if (last != null && block.contains(last))
         {
            // The cut keeps last itself. For block [10, 20, 30, 40] with aV 15 and last 30, the
            // element after 30 is 40, so subSet(15, 40) gives [20, 30]. If last is the block's
            // final element, the tail is kept whole.
            Iterator<V> after = block.tailSet(last).iterator();
            after.next();
            if (after.hasNext())
               cset = block.subSet(aV, after.next());
         }
         head = cset.isEmpty() ? null : cset.first();
      }
      // No element reaches aV, so the view is empty with both bounds null.
      if (head == null)
         tail = null;
      return new PersistentSortedSet<V>(this, head, tail, bset, cset);
   }

   public SortedSet<V> headSet(V aV)
   {
      SortedSet<BlockRecord<V>> bset = blockSet.headSet(new BlockRecord<V>(aV));
      SortedSet<V> cset = currentSet.headSet(aV);

      V head = first, tail = null;
      SortedSet<V> lset = cset;
      // The new tail comes from the last kept block, which has to be read unless it is the
      // in-memory first block.
      if (!bset.isEmpty() && (compare(blockSet.first(), bset.last()) != 0))
         lset = new SortedArraySet<V>(read(bset.last()), comparator, true).headSet(aV);
      if (!lset.isEmpty())
         tail = lset.last();
      if (tail == null)
         head = null;
      return new PersistentSortedSet<V>(this, head, tail, bset, cset);
   }

   public SortedSet<V> subSet(V aV, V aV1)
   {
      // aV is applied first, and aV1 then narrows that view.
      return tailSet(aV).headSet(aV1);
   }

   public PersistentSortedSet<V> reorder(Comparator<? super V> c)
   {
      return new PersistentSortedSet<V>(this, c);
   }

   public Iterator<V> iterator()
   {
      return new RecordSetIterator(currentSet, blockSet, last);
   }

   public boolean isEmpty()
   {
      // Decided from the in-memory portion alone, without reading any block.
      return currentSet.isEmpty();
   }

   public Comparator<? super V> comparator()
   {
      return comparator;
   }

   public void clear()
   {
      // Clearing closes the reader and drops the index and in-memory contents.
      close();
   }

   /**
    * The set is read-only: this and the other mutators, and containsAll, throw.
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
      throw new UnsupportedOperationException("PersistantSortedSet.toArray method is not supported !!!");
   }

   public <T> T[] toArray(T[] aTs)
   {
      throw new UnsupportedOperationException("PersistantSortedSet.toArray method is not supported !!!");
   }

   /**
    * An IOException from the reader is ignored, and the index and in-memory set are cleared
    * regardless.
    */
   public void close()
   {
      try
      {
         if (reader != null)
         {
            reader.close();
            reader = null;
         }
      }
      catch (IOException e) {}
      blockSet.clear();
      currentSet.clear();
      first = last = null;
   }

   /**
    * With a null comparator, V must implement Comparable, or a ClassCastException follows.
    */
   private final int compare(V aV, V aV1)
   {
      return (comparator == null ? ((Comparable)aV).compareTo(aV1) : comparator.compare(aV, aV1));
   }

   private final int compare(BlockRecord<V> aV, BlockRecord<V> aV1)
   {
      Comparator<? super BlockRecord<V>> c = blockSet.comparator();
      return (c == null ? ((Comparable)aV).compareTo(aV1) : c.compare(aV, aV1));
   }

   private ArrayList<V> read(BlockRecord<V> record)
   {
      long pos = ((long)record.getBlockNum())*record.getBlockSize();
      // The reader must return an ArrayList here, or a ClassCastException follows; the offset is
      // computed in long so it cannot overflow int.
      return (ArrayList<V>)reader.read(pos);
   }

   private void readAhead(BlockRecord<V> record)
   {
      if (record != null && (reader instanceof ConcurrentReader))
      {
         long pos = ((long)record.getBlockNum())*record.getBlockSize();
         ((ConcurrentReader)reader).readAhead(pos);
      }
   }

   /**
    * Walks the in-memory set, then each later block in index order, prefetching one block ahead
    * and trimming the block that passes tail.
    */
   class RecordSetIterator implements Iterator<V>
   {
      private SortedSet<V> cset;
      private V tail;
      private Iterator<V> citer;
      private Iterator<BlockRecord<V>> biter;
      private BlockRecord<V> nextBlock;

      RecordSetIterator(SortedSet<V> aCset, SortedSet<BlockRecord<V>> aBset, V aTail)
      {
         cset = aCset;
         tail = aTail;
         citer = cset.iterator();
         biter = aBset.iterator();
         // The first call discards the first index entry, whose contents are in cset; the second
         // call selects the following block and prefetches it.
         nextBlock();
         readAhead(nextBlock());
      }

      public boolean hasNext()
      {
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

         // Load the next block into a SortedArraySet and, if necessary, trim it to the tail using headSet.

         {  //scope the variable
            BlockRecord<V> blockRecord = nextBlock;

            // Read the appropriate block into a SortedArraySet
            cset = new SortedArraySet<V>(read(blockRecord),comparator,true);
            // Cuts the block after tail. For [5, 7, 9] with tail 7, the element after 7 is 9, so
            // headSet(9) keeps [5, 7]. If the first element at or past tail is greater than tail,
            // headSet(tail) drops it.
            if (!cset.isEmpty() && (compare(cset.last(), tail) > 0))
            {
               // Create an iterator that iterates over the tail set
               Iterator<V> iter = cset.tailSet(tail).iterator();
               // Get the first element
               int cmp = compare(iter.next(), tail);
               if ((cmp == 0) && iter.hasNext())
                  cset = cset.headSet(iter.next());
               else if (cmp > 0)
                  cset = cset.headSet(tail);
            }
            citer = cset.iterator();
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
