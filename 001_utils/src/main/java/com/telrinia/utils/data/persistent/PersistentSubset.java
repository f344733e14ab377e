package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;
import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * PersistentSubset implements a SortedSet that is read from a block encoded
 * file.
 * Header blocks in the file are used to organize the ranges of records and
 * their locations in file.
 * A PersistentSubset is the implementation that maps a SortedSet on to
 * the block encoded file.
 */
@SuppressWarnings({"UnqualifiedMethodAccess"})
public class PersistentSubset<V> implements SortedSet<V> {

  /**
   * In order to create sub sets of PersistentSubsets,
   * this holds the set of all blocks.
   */
  private SortedSet<BlockRecord<V>> blockSet;

  /**
   * currentSet holds that list of elements that belong to the subset.
   */
  private SortedSet<V> currentSet;

  /**
   * The top level fis gets reused everywhere
   */
  private FileInputStream fis;

  /**
   * The top level channel gets reused
   */
  private FileChannel channel;

  /**
   * The top level dictionary is used everywhere
   */
  private IDictionary<String> dictionary;

  /**
   * The top level buffer is reused
   */
  private ByteBuffer buffer;

  /**
   * The first value for this Subset.
   * Useful because it is specific to the subset
   */
  private V first;

  /**
   * The last value for this Subset.
   * Useful because the last value of the currentSet is
   * not ultimatly the last value of this subset.
   */
  private V last;

  /**
   * Creates a new Subset from a SubsetFile, this will be the most common
   * usecase.
   *
   * @param recfile the SubsetFile that manages the above items
   *
   * @throws IOException if the file is not readable or is invalid
   */
  @SuppressWarnings({"unchecked"})
  protected PersistentSubset(SubsetFile<V> recfile) throws IOException {
    fis = new FileInputStream(recfile.getDataFile());
    channel = fis.getChannel();
    dictionary = recfile.getDictionary();
    blockSet = recfile.getBlockSet();
    // The cast requires the block set to be a BlockIndex. This one buffer, sized to a block, is
    // reused for every block read by this set and by all views derived from it.
    buffer = ByteBuffer.allocateDirect(((BlockIndex) blockSet).getBlockSize());
    if (!blockSet.isEmpty()) {
      first = blockSet.first().getFirst();
      last = blockSet.last().getLast();
      // Only the first block is loaded up front. Later blocks are read from disk when size,
      // contains, the sub-set methods or the iterator reach them.
      currentSet = new SortedArraySet<V>(read(blockSet.first()), true);
    } else {
      currentSet = new SortedArraySet<V>();
    }
  }

  /**
   * Creates a protected sub Subset, this is only used internally
   * @param rs the Subset this one is derived from
   * @param head the first value of this Subset
   * @param tail the last value of this Subset
   * @param bset the sub map of blocks for this Subset
   * @param cset the sub set of elements in the current block
   */
  protected PersistentSubset(PersistentSubset<V> rs,
                             V head, V tail,
                             SortedSet<BlockRecord<V>> bset, SortedSet<V> cset) {
    this.fis = null; // a view leaves the file to the set that opened it
    // A view shares the channel and buffer, so a read through any view repositions the same
    // channel and overwrites the same buffer.
    this.channel = rs.channel;    
    this.dictionary = rs.dictionary;
    this.blockSet = bset;
    this.currentSet = cset;
    this.buffer = rs.buffer;
    this.first = head;
    this.last = tail;
    this.currentSet = cset;
  }

  /**
   * Access the first element, note this is not
   * necessarily part of the set (if it is a sub subset)
   *
   * @see java.util.SortedSet#first
   *
   * @return first elment in the set
   */
  public V first() {
    return first;
  }

  /**
   * Access the last element, note this is not
   * necessarily part of the set (if it is a sub subset)
   *
   * @see java.util.SortedSet#last
   *
   * @return last elment in the set
   */
  public V last() {
    return last;
  }

  /**
   * Gets the size of the Subset.
   * If there are multiple blocks we have to read to the
   * block in question to determine the size of that block that
   * is part of the subset.
   * @see java.util.Collection#size
   *
   * @return the size of the set
   */
  @SuppressWarnings({"unchecked"})
  public int size() {
    // Count is the trimmed first block, plus the full counts of the middle blocks, plus the part
    // of the last block up to last. For example, a last block of 100 records whose tailSet(last)
    // holds 40 entries, starting with last itself, adds 100 - 40 + 1 = 61.
    int sz = currentSet.size();
    if(blockSet.isEmpty()) {
      return sz;
    }
    BlockRecord<V> fbr = blockSet.first();
    BlockRecord<V> lbr = blockSet.last();
    for(BlockRecord<V> br: blockSet) {
      if(br == fbr) {
        continue;
      }
      if(br == lbr) {
        break;
      }
      sz += br.getRecordCount();
    }
    // With a single block, currentSet already covers everything in range.
    if(fbr != lbr) {
      // The whole last block counts when its final record does not pass last. Otherwise the block
      // must be read.
      if(((Comparable) lbr.getLast()).compareTo(last) <= 0) {
        sz += lbr.getRecordCount();
      } else {
        // Need to read the block to get the count!
        SortedSet<V> set = new SortedArraySet<V>(read(lbr), true);
        SortedSet<V> tailSet = set.tailSet(last);
        sz += lbr.getRecordCount() - tailSet.size();
        if(!tailSet.isEmpty() && ((Comparable) tailSet.first()).compareTo(last)== 0) {
          sz++;
        }
      }
    }
    return sz;
  }

  /**
   * Check for containment of an object
   * @param o the object to check.
   * @return true if it is contained in the Set
   * @see java.util.Collection#contains
   */
  @SuppressWarnings({"unchecked"})
  public boolean contains(Object o) {
    // The probe record selects the first block at or after o in block order. Only that block is
    // searched.
    SortedSet<BlockRecord<V>> set = blockSet.tailSet(new BlockRecord(o));
    if(!set.isEmpty()) {
      // Identity check: when the first block of this set is hit, currentSet already holds it and
      // no disk read is needed.
      if(set.first() == blockSet.first()) {
        return currentSet.contains(o);
      } else {
        SortedSet<V> nset = new SortedArraySet<V>(read(set.first()), true);
        return nset.contains(o);
      }
    }
    return false;
  }

  /**
   * Get the sub Set of tail values
   * @see java.util.SortedSet#tailSet
   * @param aV the lower containing boundry value
   * @return a new Subset reflecting the tail set
   */
  @SuppressWarnings({"unchecked"})
  public SortedSet<V> tailSet(V aV) {
    SortedSet<BlockRecord<V>> bset = blockSet.tailSet((BlockRecord) new BlockRecord<V>(aV));
    SortedSet<V> cset = currentSet.tailSet(aV);
    // An empty result keeps a null head and, below, a null tail.
    V head = cset.isEmpty()?null:cset.first();
    V tail = last;
    if(!bset.isEmpty()) {
      // If aV lies past the first block, that block is re-read and trimmed to values >= aV so it
      // becomes the new current set.
      if(bset.first() != blockSet.first()) {
        cset = new SortedArraySet<V>(read(bset.first()), true).tailSet(aV);
        head = cset.first();
      }
    }
    if(head == null) {
      tail = null;
    }
    return new PersistentSubset<V>(this, head, tail, bset, cset);
  }

  /**
   * Get the sub set of head values
   * @see java.util.SortedSet#headSet
   * @param aV the exclusive upper bound of the values desired;
   * @return a new Subset reflecting the head set
   */
  @SuppressWarnings({"unchecked"})
  public SortedSet<V> headSet(V aV) {
    SortedSet<BlockRecord<V>> bset = blockSet.headSet((BlockRecord) new BlockRecord<V>(aV));
    SortedSet<V> cset = currentSet.headSet(aV);
    // The lower bound is unchanged. Only the upper end needs finding.
    V head = first;
    V tail = null;
    SortedSet<V> lset = cset;
    // The tail value comes from the last remaining block, which is read unless it is the first
    // block already held in currentSet.
    if(!bset.isEmpty() && !blockSet.first().equals(bset.last())) {
      lset = new SortedArraySet<V>(read(bset.last()), true).headSet(aV);
    }
    if(!lset.isEmpty()) {
      tail = lset.last();
    }
    // An empty head set has both bounds null.
    if(tail == null) {
      head = null;
    }
    return new PersistentSubset<V>(this, head, tail, bset, cset);
  }

  /**
   * Get the sub set that contains values between the two boundaries provided.
   * @see java.util.SortedSet#subSet
   * @param aV lower containing boundary
   * @param aV1 exclusive upper boundary
   * @return a new Subset reflecting the sub set.
   */
  public SortedSet<V> subSet(V aV, V aV1) {
    // Lower bound inclusive, upper bound exclusive, as in SortedSet.
    return tailSet(aV).headSet(aV1);
  }

  /**
   * Get the iterator over this set.
   * @see java.util.Collection#iterator
   * @return an iterator that will work even when in block mode.
   */
  public Iterator<V> iterator() {
    // Iteration stops at this set's last value, even inside a partly covered final block.
    return new RecordSetIterator(currentSet, blockSet, last);
  }

  /**
   * Check for no elements
   * @see java.util.Collection#isEmpty
   * @return true if there are no elements
   */
  public boolean isEmpty() {
    return currentSet.isEmpty(); // don't really need to go to the disk.
  }

  /**
   * Get the comparator.
   * @see java.util.SortedSet#comparator
   * @return the comparator or we will get the natural comparison.
   */
  public Comparator<? super V> comparator() {
    // Null means natural ordering. Elements are cast to Comparable throughout.
    return null;
  }

  /**
   * Delete all entries.
   * @see java.util.Collection#clear
   */
  public void clear() {
    // Afterwards the set reads as empty and no block can be read.
    close(); // Closes the data file and drops the cached entries.
  }

  /**
   * This is an unsupported function
   * @see java.util.Set#add
   */
  public boolean add(V aV) {
    throw new NotImplementedException();
  }

  /**
   * This is an unsupported function
   * @see java.util.Collection#remove
   */
  public boolean remove(Object o) {
    throw new NotImplementedException();
  }

  /**
   * This is an unsupported function
   * @see java.util.Collection#containsAll
   */
  public boolean containsAll(Collection<?> aObjects) {
    throw new NotImplementedException();
  }

  /**
   * This is an unsupported function 
   * @see java.util.Collection#addAll
   */
  public boolean addAll(Collection<? extends V> aVs) {
    throw new NotImplementedException();
  }

  /**
   * This is an unsupported function
   * @see java.util.Collection#retainAll
   */
  public boolean retainAll(Collection<?> aObjects) {
    throw new NotImplementedException();
  }

  /**
   * This is an unsupported function
   * @see java.util.Collection#removeAll
   */
  public boolean removeAll(Collection<?> aObjects) {
    throw new NotImplementedException();
  }

  /**
   * @see java.util.Collection#toArray
   */
  public Object[] toArray() {
    ArrayList<V> list = new ArrayList<V>();
    for (V v : this) list.add(v);
    return list.toArray();
  }

  /**
   * @see java.util.Collection#toArray
   */
  @SuppressWarnings({"unchecked"})
  public <T> T[] toArray(T[] aTs) {
    // Fills at most aTs.length elements into the given array and returns it. Slots past the last
    // element are left as they were.
    Iterator<V> iter = iterator();
    for (int i = 0; i < aTs.length; i++) {
      if(!iter.hasNext()) break;
      aTs[i] = (T) iter.next();
    }
    return aTs;
  }

  /**
   * Private method to read the records from disk
   * @return the list of records.
   */
  @SuppressWarnings({"unchecked"})
  private ArrayList<V> read(BlockRecord<V> record) {
    try
    {
      buffer.clear();
      int recordCount = record.getRecordCount();
      Class cv = record.getLast().getClass();
      // The long cast keeps the offset from overflowing: block 40000 of 65536 bytes is
      // 2,621,440,000, past Integer.MAX_VALUE.
      channel.position(((long) record.getBlockNum()) * record.getBlockSize());

      int size;
      size = channel.read(buffer);
      assert size >= recordCount * record.getRecordSize();

      // Switches the buffer from filling to reading the bytes just loaded.
      buffer.flip();
      BlockObjectInput boi = new BlockObjectInput(buffer, dictionary);

      ArrayList<V> list = new ArrayList<V>();

      for (int i = 0; i < recordCount; i++) {
        V v = (V) cv.newInstance();
        // Every record needs at least a full record size of bytes left in the block.
        if(boi.available() < record.getRecordSize()) {
          throw new IOException("Reading beyond block limits");
        }
        ((Externalizable) v).readExternal(boi);
        list.add(v);
      }
      return list;
    } catch (InstantiationException e) {
      throw new RuntimeException("Can not instantiate class " + e.toString(), e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Can not access class constructor" + e.toString(), e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Can not find class " + e.toString(), e);
    } catch (IOException e) {
      throw new RuntimeException("Can read data file " + e.toString(), e);
    }
  }

  public void close() {
    FDUtils.close(fis);
    // the sets may be views shared with other subsets: drop them, don't clear them
    blockSet = Collections.emptySortedSet();
    currentSet = Collections.emptySortedSet();
    dictionary = null;
    first = null;
    last = null;
    channel = null;
    buffer = null;
  }

  // Walks the current set, then reads each later block only when iteration reaches it.
  class RecordSetIterator implements Iterator<V> {
    private SortedSet<V> cset;
    private SortedSet<BlockRecord<V>> bset;
    private V tail;
    private Iterator<V> citer;
    private Iterator<BlockRecord<V>> biter;

    RecordSetIterator(SortedSet<V> aCset, SortedSet<BlockRecord<V>> aBset, V aTail) {
      cset = aCset;
      bset = aBset;
      tail = aTail;
      citer = cset.iterator();
      biter = bset.iterator();
      // The first block is already held in cset
      if (biter.hasNext()) {
        biter.next();
      }
    }

    public boolean hasNext() {
      return citer.hasNext() || biter.hasNext();
    }

    @SuppressWarnings({"unchecked"})
    public V next() {
      if (citer.hasNext()) {
        return citer.next();
      }
      BlockRecord<V> blockRecord = biter.next();
      cset = new SortedArraySet<V>(read(blockRecord), true);
      // Trim the block so that iteration stops at the tail value
      if (!cset.isEmpty() && ((Comparable) cset.last()).compareTo(tail) > 0) {
        Iterator<V> iter = cset.tailSet(tail).iterator();
        int cmp = ((Comparable) iter.next()).compareTo(tail);
        if (cmp == 0 && iter.hasNext()) {
          cset = cset.headSet(iter.next());
        } else if (cmp > 0) {
          cset = cset.headSet(tail);
        }
      }
      citer = cset.iterator();
      return citer.next();
    }

    public void remove() {
      throw new NotImplementedException();
    }
  }
}
