/*
 * A closeable collection kept in a file: open reads it, getWriter returns a Writer for adding
 * elements, and delete removes it.
 */
package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public interface ICollectionFile<V> extends Closeable {
    Collection<V> open() throws IOException;
    Writer<V> getWriter() throws IOException;
    void delete() throws IOException;
    void useMemory(int memory);
}
