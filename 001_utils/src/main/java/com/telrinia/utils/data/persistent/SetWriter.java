/*
 * Buffers appended values in memory, then sorts each full batch and writes it as a new add subset
 * of the owning SetFile, so large inputs are split into chunks sized by the set file's maximum
 * subset size. close() writes the last batch, unions the chunks into one add subset when there is
 * more than one, deletes the chunks and closes the set file, which saves the dictionary.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.data.MultiSortedSet;
import com.telrinia.utils.data.SortedArraySet;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
A Writer that holds a list of Subsets from an append to handle huge amounts of data.

 */
public class SetWriter<V> implements Writer<V> {
  private SetFile<V> setfile;
  private transient List<SubsetFile<V>> list;
  private int recordSize = 0;
  private int recordCount = 0;
  private ArrayList <V> recordList = new ArrayList<V>();
  int setCount = 0;

  protected SetWriter(SetFile<V> setFile) throws IOException {
    this.setfile = setFile;
    list = new ArrayList<SubsetFile<V>>();
  }

  /**
   * The batch length is computed once, from the first value only.
   */
  public void append(V v) throws IOException {
    if(recordSize == 0) {
      setRecordSize(v);
    }
    recordList.add(v);
    setCount ++;
    // Example: a 100-byte record with the default 268,435,456-byte budget gives batches of
    // 2,684,354 values.
    if(setCount >= recordCount)
      write();
  }

  public void close() throws IOException {
    write();
    merge();
    setfile.close();
  }

  private void merge() throws IOException {
    // A single chunk is kept as the final subset; only two or more are unioned.
    if(list.size() > 1) {
      MultiSortedSet<V> union = new MultiSortedSet<V>();
      for(SubsetFile<V> ssf: list) {
        union.add(ssf.open());
      }
      SubsetFile<V> ssf = setfile.createSubset(true);
      Writer<V> bw = ssf.getWriter();
      try {
        for (V v : union) {
          bw.append(v);
        }
        bw.close();
      } catch(IOException e) {
        setfile.deleteSubset(ssf, true);
        throw e;
      } catch(Throwable e) {
        setfile.deleteSubset(ssf, true);
        throw new RuntimeException(e.toString(), e);
      }
      // The merged subset is not in list, so discard deletes only the chunks.
      discard();
    }
  }

  public void discard() {
    for(SubsetFile<V> ssf: list) {
      setfile.deleteSubset(ssf, true);
    }
    list.clear();
  }

  private void setRecordSize(V v) throws IOException {
    // Use a buffer to measure the record size
    int blockSize = setfile.getBlockSize();
    ByteBuffer buffer = ByteBuffer.allocate(blockSize);
    BlockObjectOutput boo = new BlockObjectOutput(buffer, setfile.getDictionary());
    ((Externalizable) v).writeExternal(boo);
    // The record size is the number of bytes the first value wrote into the scratch buffer.
    recordSize = buffer.position();
    recordCount = setfile.getMaxSubsetSize() / recordSize;
    recordList = new ArrayList <V> (recordCount);
  } 

  private void write() throws IOException {
    // Check if nothing has been written
    if (setCount > 0) {
      SortedArraySet<V> set = new SortedArraySet <V> (recordList);
      SubsetFile<V> ssf = setfile.createSubset(true);
      Writer<V> bw = ssf.getWriter();
      try {
        for(V v: set) {
          bw.append(v);
        }
        bw.close();
      } catch(IOException e) {
        setfile.deleteSubset(ssf, true);
        throw e;
      } catch(Throwable e) {
        setfile.deleteSubset(ssf, true);
        throw new InternalError(e.toString());
      }
      list.add(ssf);
      recordList.clear();
      setCount = 0;
    }
  }
}
