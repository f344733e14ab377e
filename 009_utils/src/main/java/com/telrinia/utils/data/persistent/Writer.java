package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;

public interface Writer<V> extends Closeable {
    /**
     * Appends the value to the end of the index.
     * @param aV the value at the end of the current list so far.
     * @throws IOException If there is some I/O problem.
     */
    public void append(V aV) throws IOException;

    /**
     * In SetWriter, both close() and merge() flush buffered values first.
     */
    public void close() throws IOException;

    public void merge() throws IOException;
}
