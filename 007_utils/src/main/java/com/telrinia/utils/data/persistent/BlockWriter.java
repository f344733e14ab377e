package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

import java.io.Externalizable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Accumulates Externalizable records in memory until reached blockSize. When BlockWriter reaches blockSize, the buffer
 * will be written to the data file.
 */
public class BlockWriter<V> implements Writer<V> {
    private SubsetFile<V> recfile;
    private FileOutputStream fos;
    private FileChannel channel;
    private int recordSize = 0;
    private int recordCount = 0;
    private ArrayList<V> list = new ArrayList<V>();
    private ByteBuffer buffer;

    protected BlockWriter(SubsetFile<V> subsetFile) {
        recfile = subsetFile;
    }

    /**
     * Appends the record to the writing list. When the writing list size will reach record count, this will save block of
     * the data in the file.
     */
    public void append(V v) throws IOException {
        // The first record fixes the record size, and from it how many records make up a block.
        if (recordSize == 0) setRecordSize(v);
        list.add(v);
        // A block is written as soon as the list holds a block's worth of records.
        if (list.size() >= recordCount) write();
    }

    public void discard() {

    }

    private void initWrite() throws IOException {
        // Opened lazily on the first write. The data file is truncated and the block set cleared,
        // so the file is rewritten from scratch.
        if (fos == null) {
            fos = new FileOutputStream(recfile.getDataFile());
            channel = fos.getChannel();
            recfile.getBlockSet().clear();
            channel.position(0);
            channel.truncate(0);
            buffer = ByteBuffer.allocateDirect(recfile.getBlockSize());
        }
    }

    private void write() throws IOException {
        if (list.size() > 0) {
            initWrite();
            buffer.clear();
            BlockObjectOutput boo = new BlockObjectOutput(buffer, recfile.getDictionary());
            int count = 0;
            for (V v : list) {
                // The start position is saved so that a record which does not fit is rolled back
                // whole. That record and all later ones stay in the list for the next block.
                int pos = buffer.position();
                try {
                    ((Externalizable) v).writeExternal(boo);
                    count++;
                } catch (IOException e) {
                    buffer.position(pos);
                    break;
                } catch (BufferOverflowException e) {
                    buffer.position(pos);
                    break;
                }
            }
            // Zero padding makes every block exactly blockSize bytes. For example, with 4096 bytes
            // and 4000 used, 96 zero bytes are added.
            int rem = buffer.remaining();
            for (int i = 0; i < rem; i++) {
                boo.writeByte(0);
            }
            buffer.flip();
            channel.write(buffer);
            // The block entry records the first and last record written to this block, with the
            // record size and count.
            recfile.getBlockSet().addBlock(list.get(0), list.get(count - 1), recordSize, count);

            //The remaining list will contain the chunks that did not fit in the block and have to be written
            int leftover = list.size() - count;
            if (leftover == 0) {
                list.clear();
            } else {
                ArrayList<V> remlist = new ArrayList<V>();
                for (int i = 0; i < leftover; i++) {
                    remlist.add(list.get(count + i));
                }
                list.clear();
                list.addAll(remlist);

                //set record size for the new records since it might have changed
                setRecordSize(list.get(0));
            }
        }
    }

    /**
     * Forces all pending writes are written and closes the writer.
     */
    public void close() throws IOException {
        while (list.size() != 0) write();
        FDUtils.close(fos);
        recfile.getBlockSet().save(recfile.getBlockFile());
        buffer = null;
    }

    /**
     * Measures one record by writing it into a scratch buffer of block size. For example, 100
     * bytes in a 4096-byte block gives 40 records per block.
     */
    private void setRecordSize(V v) throws IOException {
        int blockSize = recfile.getBlockSize();
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        BlockObjectOutput boo = new BlockObjectOutput(buffer, recfile.getDictionary());
        ((Externalizable) v).writeExternal(boo);
        recordSize = buffer.position();
        recordCount = blockSize / recordSize;
    }
}
