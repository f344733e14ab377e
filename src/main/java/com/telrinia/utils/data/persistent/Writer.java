/*
 * Output side of a block file: it appends values or removes them by a comparator, and it is ended
 * with either close or discard.
 */
package com.telrinia.utils.data.persistent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Comparator;

public interface Writer<V> extends Closeable {

    public void append(V value) throws IOException;

    public void remove(V value, Comparator<? super V> comparator) throws IOException;
    
    public void close() throws IOException;
    
    public void discard() throws IOException;

    
}
