/*
 * Writes one subset's records as fixed-size blocks. It buffers records until a block's worth is
 * collected, serializes them through a BlockObjectOutput into a direct buffer and writes the block
 * to the data file. The subset's BlockIndex records each block's first and last record, record
 * size and count. Close flushes the last partial block and saves the index.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

import java.io.Externalizable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class BlockWriter<V> implements Writer<V>
{
  private SubsetFile<V> recfile;
  private FileOutputStream fos;
  private FileChannel channel;
  private int recordSize = 0;
  private int recordCount = 0;
  private ArrayList<V> list = new ArrayList<V>();
  private ByteBuffer buffer;

  protected BlockWriter(SubsetFile<V> i_rf)
    throws IOException
  {
    recfile = i_rf;
  }

  public void append(V i_rc)
      throws IOException
  {
    if (recordSize == 0) {
      // The record size is measured once, from the first record, and sets how many records fill a
      // block: 1048576-byte blocks and 100-byte records give 10485 per block.
      setRecordSize(i_rc);
    }
    list.add(i_rc);
    if (list.size() >= recordCount) {
      write();
    }
  }


  private void initWrite ()
    throws IOException
  {
    // This runs only on the first real write: the data file is truncated and the index is cleared,
    // so a writer replaces whatever the subset held before.
    if (fos == null) {
      fos = new FileOutputStream(recfile.getDataFile());
      channel = fos.getChannel();
      recfile.getBlockSet().clear();
      channel.position(0L);
      channel.truncate(0L);
      buffer = ByteBuffer.allocateDirect(recfile.getBlockSize());
    }
  }
  private void write ()
    throws IOException
  {
    if (list.size() > 0) {
      initWrite();
      buffer.clear();
      BlockObjectOutput boo = new BlockObjectOutput(buffer, recfile.getDictionary());
      for (V rc : list) {
        ((Externalizable)rc).writeExternal(boo);
      }
      // Zero padding keeps every block exactly getBlockSize bytes long; 10485 records of 100 bytes
      // leave 76 zero bytes at the end.
      int rem = buffer.remaining();
      for (int i = 0; i < rem; i++) {
        boo.writeByte(0);
      }
      buffer.flip();
      channel.write(buffer);
      recfile.getBlockSet().addBlock(list.get(0), list.get(list.size() - 1), recordSize, list.size());
      list.clear();
    }
 }

  public void close()
    throws IOException
  {
    write();
    FDUtils.close(fos);
   recfile.getBlockSet().save(recfile.getBlockFile());
    buffer = null;
  }

  private void setRecordSize(V i_rc)
      throws IOException
  {
    int blockSize = recfile.getBlockSize();
    ByteBuffer buffer = ByteBuffer.allocate(blockSize);
    BlockObjectOutput boo = new BlockObjectOutput(buffer, recfile.getDictionary());
    ((Externalizable)i_rc).writeExternal(boo);
    recordSize = buffer.position();
    recordCount = blockSize/recordSize;
  }
}
