/*
 * Buffers appended records in a TreeSet. Each time the count reaches the number of records that
 * fit in getMaxSubsetSize bytes, it writes them in sorted order as a new add subset through a
 * BlockWriter. Close flushes the remainder and then closes the whole SetFile, which saves its
 * dictionary.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.TreeSet;

public class SetWriter<V> implements Writer<V>
{
  private SetFile<V> setfile;
  private int recordSize = 0;
  private int recordCount = 0;
  private TreeSet<V> treeset = new TreeSet<V>();
  int setCount = 0;

  protected SetWriter(SetFile<V> i_rf)
    throws IOException
  {
    setfile = i_rf;
  }

  public void append(V i_rc)
      throws IOException
  {
    if (recordSize == 0) {
      setRecordSize(i_rc);
    }
    treeset.add(i_rc);
    // This counts appends, not distinct records, so duplicates dropped by the TreeSet still bring
    // the flush closer; with the 268435456-byte cap and 100-byte records, a flush happens every
    // 2684354 appends.
    setCount++;
    if (setCount >= recordCount) {
      write();
    }
  }

  public void close()
    throws IOException
  {
    write();
    setfile.close();
  }

  private void setRecordSize(V i_rc)
      throws IOException
  {
    int blockSize = setfile.getBlockSize();
    ByteBuffer buffer = ByteBuffer.allocate(blockSize);
    BlockObjectOutput boo = new BlockObjectOutput(buffer, setfile.getDictionary());
    ((Externalizable)i_rc).writeExternal(boo);
    recordSize = buffer.position();
    recordCount = setfile.getMaxSubsetSize()/recordSize;
  }

  private void write()
    throws IOException
  {
    if (setCount > 0) {
      SubsetFile<V> ssf = setfile.createSubset(true);
      BlockWriter<V> bw = new BlockWriter<V>(ssf);
      for (V v : treeset) {
        bw.append(v);
      }
      bw.close();
      treeset.clear();
      setCount = 0;
    }
  }
}
