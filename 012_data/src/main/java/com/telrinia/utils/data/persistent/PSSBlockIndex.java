/*
 * Maintains a block index whose records are stored in a persistent sorted set file. The static
 * open method wraps the file in a SetFile ordered by a BlockRecord comparator, and add appends
 * each record through that file's writer. Close then flushes and merges the file. Reordered and
 * derived copies keep the same set file, writer and last block number as the index they came from.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.SortedArraySet;
import com.telrinia.utils.dictionary.IDictionary;

import java.io.IOException;
import java.util.Comparator;
import java.util.SortedSet;

/**
 * a Persistent SortedSet based implementation of a block index
 *
 */
class PSSBlockIndex <V> extends BlockIndex<V> {

  private SetFile<BlockRecord<V>> sf;
  private Writer<BlockRecord<V>> sw;
  /**
   * Block number of the most recently appended record, or -1 until add has stored one.
   */
  private int lastBlockNum = -1;

  private PSSBlockIndex(SetFile<BlockRecord<V>> setFile, Comparator<? super V> comparator, int size, IDictionary<String> dictionary) throws IOException {
    super();
    setDictionary(dictionary);
    this.sf = setFile;
    this.sortedBlockSet = this.sf.open();
    this.sw = this.sf.getWriter();
    this.blockSize = size;
    this.comparator = comparator;
    this.bComparator = this.sf.comparator();
  }

  public PSSBlockIndex() {
    super();
  }

  /**
   * The value comparator is wrapped in a BlockRecord comparator so the set file orders records by
   * their values.
   */
  public static <V> BlockIndex<V> open(IFile p, Comparator<? super V> comparator, int blockSize, IDictionary<String> dictionary) throws IOException {
    SetFile<BlockRecord<V>> sf = new SetFile<BlockRecord<V>>(p.toURI(), new BlockRecord.Comparator<V>(comparator), true);
    return new PSSBlockIndex<V>(sf, comparator, blockSize, dictionary);
  }

  private PSSBlockIndex(PSSBlockIndex<V> bindex, Comparator<? super V> comparator) {
    this.sf = bindex.sf;
    this.sw = bindex.sw;
    this.lastBlockNum = bindex.lastBlockNum;
    this.blockSize = bindex.blockSize;
    this.comparator = comparator;
    this.bComparator = new BlockRecord.Comparator<V>(comparator);
    // A persistent set can reorder itself; any other set is copied into an array-backed set sorted
    // by the new comparator.
    if (bindex.sortedBlockSet instanceof PersistentSortedSet) {
      this.sortedBlockSet = ((PersistentSortedSet<BlockRecord<V>>)bindex.sortedBlockSet).reorder(this.bComparator);
    } else {
      this.sortedBlockSet = new SortedArraySet<BlockRecord<V>>(bindex.sortedBlockSet, this.bComparator, true);            
    }
  }
  
  
  private PSSBlockIndex(PSSBlockIndex<V> bindex, SortedSet<BlockRecord<V>> set, int blockSize) {
    super(bindex, set, blockSize);
    this.sf = bindex.sf;
    this.sw = bindex.sw;
    this.lastBlockNum = bindex.lastBlockNum;
  }
  

  /**
   * The writer is closed before the set file, and the merge runs only after both are closed.
   */
  @Override
  public void close() throws IOException {
    this.sw.close();
    this.sf.close();
    this.sf.merge();
  }

  @Override
  public boolean add(BlockRecord<V> aBlockRecord) {
    // Returns false when there is no set file (no-argument constructor) or when the append throws;
    // a null record appends nothing but still returns true.
    if (this.sf != null) {
      try {
        if (aBlockRecord != null)  {
          this.sw.append(aBlockRecord);
          this.lastBlockNum = aBlockRecord.getBlockNum();
        }
        return true;
      } catch (IOException e) {
        return false;
      }      
    }
    return false;
  }
  
  @Override
  public int lastBlockNumAdded() {
    return this.lastBlockNum;
  }
  
  @Override
  public PSSBlockIndex<V> reorder(Comparator<? super V> c) {
    return new PSSBlockIndex<V>(this, c);
  }
  
  
  @Override
  BlockIndex<V> createInstance(BlockIndex<V> index, SortedSet<BlockRecord<V>> set, int blockSize) {
    return new PSSBlockIndex<V>((PSSBlockIndex<V>)index, set, blockSize);
  }

}
