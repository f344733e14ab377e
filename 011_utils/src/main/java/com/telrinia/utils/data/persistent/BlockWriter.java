/*
 * Buffers appended records and writes them to the data file in fixed-size blocks, recording each
 * block's first and last record, size and count in the subset file's block index. The first append
 * serializes one record to measure it, which fixes how many records fit in a block. Each full list
 * is serialized into a direct buffer, zero-padded and written. close writes the last partial
 * block, closes the stream and saves the index.
 */
package com.telrinia.utils.data.persistent;

import com.telrinia.utils.FDUtils;

import java.io.Externalizable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Optimized writer which writes out blocks of records to disk
 */
public class BlockWriter<V> implements Writer<V> {
    private SubsetFile<V> recfile;
    private FileOutputStream fos;
    private FileChannel channel;
    private int recordSize = 0;
    private int recordCount = 0;
    /**
     * Records waiting for the current block; cleared after each block is written.
     */
    private ArrayList<V> list = new ArrayList<V>();
    private ByteBuffer buffer;

    protected BlockWriter(SubsetFile<V> subsetFile) {
        this.recfile = subsetFile;
    }

    /**
     * {@inheritDoc}
     */
    public void append(V v) throws IOException {
        // The size is measured once, from the first record, and every later record is assumed to
        // take the same number of bytes.
        if (recordSize == 0) {
            setRecordSize(v);
        }
        list.add(v);
        if (list.size() >= recordCount) {
            write();
        }
    }

    /**
     * The Block writer has no rollback semantics so this operation acts as a no-op
     */
    public void discard() {
    }

    private void initWrite() throws IOException {
        if (fos == null) {
            // Opened lazily on the first block write, so the data file is replaced and the old
            // block index cleared only once there is data to write.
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
            for (V v : list) {
                ((Externalizable) v).writeExternal(boo);
            }
            // zero out any remaining buffer space ..
            int rem = buffer.remaining();
            // Fills the rest of the buffer with zeros, so each block written is padded out to the
            // full buffer size.
            for (int i = 0; i < rem; i++) {
                boo.writeByte(0);
            }

            buffer.flip();
            channel.write(buffer);
            // The first and last list entries, in append order, become the block's key range, so
            // the range only bounds the block when records arrive sorted.
            recfile.getBlockSet().addBlock(list.get(0), list.get(list.size() - 1), recordSize, list.size());
            list.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        write();
        FDUtils.close(fos);
        recfile.getBlockSet().save(recfile.getBlockFile());
        buffer = null;
    }

    private void setRecordSize(V v) throws IOException {
        // setup a buffer of the right size
        int blockSize = recfile.getBlockSize();

        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        BlockObjectOutput boo = new BlockObjectOutput(buffer, recfile.getDictionary());
        ((Externalizable) v).writeExternal(boo);
        recordSize = buffer.position();
        // A 46-byte record in a 65536-byte block gives 1424 records per block; integer division
        // drops the 32-byte remainder, which is later zero-filled.
        recordCount = blockSize / recordSize;
    }
}
