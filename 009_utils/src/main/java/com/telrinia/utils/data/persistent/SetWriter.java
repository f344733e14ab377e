/*
 * Buffers appended values in a TreeSet in natural order and flushes them as a new sorted additive
 * subset whenever the buffered count reaches a limit derived from record size and the set file's
 * maximum subset size. close() and merge() flush first and then hand over to the set file.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.TreeSet;

/**
 * SetWriter helps create a SetFile. This is currently using memory
 * and not the disk.
 * This implementation is not thread safe.
 */
public class SetWriter <V> implements Writer<V> {
    private SetFile<V> setfile;
    private int recordSize = 0;
    private int recordCount = 0;
    private TreeSet<V> treeset = new TreeSet<V>();
    /**
     * Appends since the last flush; duplicates are counted here but collapse in the TreeSet.
     */
    int setCount = 0;

    protected SetWriter(SetFile<V> setFile) throws IOException {
        this.setfile = setFile;
    }

    public void append(V v) throws IOException {
        // Measured only from the first value, so every value is taken to serialize to that same
        // size.
        if (recordSize == 0) {
            setRecordSize(v);
        }
        treeset.add(v);
        setCount++;
        // Flushes once the buffered count reaches recordCount.
        if (setCount >= recordCount) {
            write();
        }
    }

    public void close() throws IOException {
        write();
        setfile.close();
    }

    public void merge() throws IOException {
        write();
        setfile.merge();
    }

    private void setRecordSize(V v) throws IOException {
        int blockSize = setfile.getBlockSize();
        // Serializes v into a scratch buffer; the bytes written become the record size, e.g. 64
        // bytes with a 16 MiB limit gives 262,144 values per flush.
        ByteBuffer buffer = ByteBuffer.allocate(blockSize);
        BlockObjectOutput boo = new BlockObjectOutput(buffer, setfile.getDictionary());
        ((Externalizable)v).writeExternal(boo);
        recordSize = buffer.position();
        recordCount = setfile.getMaxSubsetSize() / recordSize;
    }

    private void write() throws IOException {
        // Does nothing when nothing is buffered; otherwise writes a new registered additive subset
        // in sorted order and resets the buffer.
        if (setCount > 0) {
            SubsetFile<V> ssf = setfile.createSubset(true);
            BlockWriter<V> bw = new BlockWriter<V>(ssf);
            for(V v : treeset) {
                bw.append(v);                                                                
            }
            bw.close();
            treeset.clear();
            setCount = 0;
        }
    }
}
